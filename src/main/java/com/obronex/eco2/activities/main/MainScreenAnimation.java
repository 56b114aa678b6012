/*
 * Drives the main screen's center circle. It picks which controller state to show (at home, away,
 * asleep, manual, pause, vacation or unknown) and animates the icons, title and circle from one
 * state to the next. It also runs the vacation overlay, the alert banner and the device-list blur.
 * thermostatUpdated is the entry point: it reads Eco2Model, then either plays the initial launch
 * animation when the circle is UNKNOWN or starts a leave/enter transition when the state derived
 * for the current time differs, and finally refreshes the circle data. Three pieces of state are
 * shared: the ScheduleCircleState handed to ScheduleCircleView, displayedControllerMode and
 * gracePeriodEnd. Transitions open a grace period during which presses are ignored and model
 * updates are deferred. Times are quarter-hour indices from 0 to 95, or minutes since midnight
 * from 0 to 1440.
 */
package com.obronex.eco2.activities.main;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.IdRes;
import androidx.core.content.res.ResourcesCompat;

import com.obronex.eco2.R;
import com.obronex.eco2.application.Eco2Model;
import com.obronex.eco2.model.thermostat.VirtualThermostat;
import com.obronex.eco2.model.thermostat.properties.Mode;
import com.obronex.eco2.util.Analytics;
import com.obronex.eco2.util.TintHelper;
import com.obronex.eco2.util.anim.AnimUtil;
import com.obronex.eco2.util.anim.AnimationAdapter;
import com.obronex.eco2.view.RootNavigationView;
import com.obronex.eco2.view.overlays.OverlayDialog;
import com.obronex.shared.comm.Util;
import com.obronex.shared.model.ActiveInterval;
import com.obronex.shared.view.BlurImageView;
import com.obronex.shared.view.mainscreencircle.MainCircleState;
import com.obronex.shared.view.mainscreencircle.PlannedVacationController;
import com.obronex.shared.view.mainscreencircle.ScheduleCircleState;
import com.obronex.shared.view.mainscreencircle.ScheduleCircleView;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Every view it works on is looked up from the root navigation view or the activity. Its methods
 * change views and start animations, so they are meant to run on the main thread.
 */
public class MainScreenAnimation {

    private static final String TAG = "MainScreenAnimation";

    /**
     * Bound to the main looper. It posts the virtual thermostat disclaimer and the deferred model
     * update that runs when a grace period ends.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private final RootNavigationView rootView;
    private final MainActivity activity;
    private final ScheduleCircleView schedule;
    private final BlurImageView deviceListBackgroundBlurView;
    /**
     * Set by onActivityResume and cleared by onActivityPause. While it is false, thermostatUpdated
     * handles only the disconnected case and ignores everything else.
     */
    private boolean isResumed;
    @SuppressWarnings("FieldCanBeLocal")
    private BannerDismissListener bannerDismissListener;
    /**
     * A single instance whose time index, today's intervals and circle state are pushed to the
     * schedule view through setNextState. Transitions compare their target against its active
     * state.
     */
    private ScheduleCircleState state;
    /**
     * The mode last chosen for display. configureOverrideButtons and setAutoTitleText both switch
     * on it. It is null while disconnected, and configureOverrideButtons then does nothing.
     */
    private MainCircleState displayedControllerMode;
    /**
     * An end time on the SystemClock.elapsedRealtime clock, in ms. Zero counts as already expired,
     * because elapsedRealtime is positive.
     */
    private long gracePeriodEnd = 0;
    /**
     * Non-null exactly while a banner shown by showBanner is up. hideBanner uses it as the flag
     * that decides whether there is anything to dismiss.
     */
    private String currentAlertTitle = null;
    /**
     * Lets thermostatUpdated spot a switch from a real to a virtual thermostat, which resets the
     * circle to UNKNOWN so the launch animation plays again.
     */
    private boolean previousThermostatWasVirtual;

    /**
     * Looks up the circle and blur views once, starts with a fresh ScheduleCircleState and hides
     * every center icon, so nothing shows until the first connected thermostatUpdated runs the
     * launch animation.
     */
    MainScreenAnimation(RootNavigationView mainView, MainActivity activity) {
        rootView = mainView;
        this.activity = activity;
        schedule = mainView.findViewById(R.id.schedule_view);
        deviceListBackgroundBlurView = mainView.findViewById(R.id.device_list_background_blur);
        state = new ScheduleCircleState();
        hideAllAnimationViews();
    }

    public ScheduleCircleState getState() {
        return state;
    }

    /**
     * Chooses the state to show, pushes it to the circle and plays that state's intro. It then
     * calls updateCircleData, which in schedule mode can immediately start an auto transition if
     * the schedule points elsewhere.
     */
    private void runInitialLaunchAnimation() {
        Log.d(TAG, "runInitialLaunchAnimation: ");
        MainCircleState ctrlMode = selectInitialCircleState();
        // Blocks presses and defers model updates for 1.9 s while the intro plays.
        setGracePeriod(1900);
        state.setCircleState(ctrlMode);
        schedule.setNextState(state);
        // Restores the full size and opacity that the disconnected branch of thermostatUpdated
        // shrinks to 0.75 scale and 0.5 alpha.
        schedule.setScaleX(1);
        schedule.setScaleY(1);
        schedule.setAlpha(1);

        hide(R.id.schedule_centerframe2);
        rootView.findViewById(R.id.schedule_centerframe1).setVisibility(View.VISIBLE);

        // There is no default branch, so a state not listed starts no intro and the center frame
        // stays as hidden above.
        switch (ctrlMode) {
            case AWAY:
                startAway(rootView, schedule, state);
                break;

            case MANUAL:
                startManual(rootView, schedule, state);
                break;

            case ASLEEP:
                startAsleep(rootView, schedule, state);
                break;

            case VACATION:
                startVacation(rootView, schedule, state);
                break;

            case AT_HOME:
                startAtHome(rootView, schedule, state);
                break;

            case PAUSE:
                startPause(rootView, schedule, state);
                break;

            case UNKNOWN:
                startUnknown(rootView, schedule, state);
                break;
        }

        updateCircleData();
    }

    /**
     * Puts the center back to a blank state. Frame 1 stays visible and the overlay frame goes
     * GONE, while icons, title, timer and tag become INVISIBLE so the layout keeps their space.
     */
    private void hideAllAnimationViews() {
        rootView.findViewById(R.id.schedule_centerframe1).setVisibility(View.VISIBLE);
        rootView.findViewById(R.id.main_overlay_frame).setVisibility(View.GONE);
        hide(R.id.schedule_centerframe2);
        hide(R.id.schedule_centerframe_house);
        hide(R.id.schedule_centerframe_man);
        hide(R.id.schedule_centerframe_tag);
        hide(R.id.schedule_centerframe1_timer);
        hide(R.id.schedule_centerframe_title);
    }

    private void hide(@IdRes int id) {
        hide(rootView.findViewById(id));
    }

    /**
     * Stops any running view animation before hiding, so an earlier fade does not keep acting on
     * the view after this call.
     */
    private void hide(final View v) {
        v.clearAnimation();
        v.setVisibility(View.INVISIBLE);
    }

    /**
     * UNKNOWN has no icons or title, so its "intro" just clears the center.
     */
    private void startUnknown(ViewGroup rootView, ScheduleCircleView schedule, ScheduleCircleState state) {
        hideAllAnimationViews();
    }

    /**
     * Starts from Eco2Model's circle state and records the result in displayedControllerMode. Only
     * AT_HOME is refined: inside an at-home interval it stays AT_HOME, otherwise it becomes ASLEEP
     * or AWAY by the clock. For example, model AT_HOME at 23:30 with no interval covering it gives
     * ASLEEP, and at 14:00 it gives AWAY. Other states come back unchanged.
     */
    private MainCircleState selectInitialCircleState() {
        displayedControllerMode = Eco2Model.getMainCircleState();
        int currentTimeIndex = calculateCurrentTimeIndex();
        List<ActiveInterval> activeIntervalsToday = Eco2Model.getActiveIntervalsToday();

        // The time index has to be in the state before the check below, which reads it back from
        // there.
        state.setCurrentTimeIndex(currentTimeIndex);
        if (displayedControllerMode == MainCircleState.AT_HOME) {
            // if at home decide on awake by checking if we're away or not
            if (isAtHome(state.getCurrentTimeIndex(), activeIntervalsToday)) {
                displayedControllerMode = MainCircleState.AT_HOME;
            } else {
                displayedControllerMode = (isAsleep(currentTimeIndex, activeIntervalsToday) ? MainCircleState.ASLEEP : MainCircleState.AWAY);
            }
        }

        return displayedControllerMode;
    }

    @SuppressWarnings("UnusedParameters")
    private void updateCircleData() {
        int currentTimeIndex = calculateCurrentTimeIndex();
        state.setCurrentTimeIndex(currentTimeIndex);

        List<ActiveInterval> activeTodayIntervals = Eco2Model.getActiveIntervalsToday();
        state.setActiveTodayIntervals(activeTodayIntervals);

        // are we running automatic mode?
        if (Mode.SCHEDULE.equals(Eco2Model.getThermostatMode())) {
            MainCircleState currentState = state.getActiveState();
            boolean atHomeNow = isAtHome(currentTimeIndex, activeTodayIntervals);
            // Only AWAY or ASLEEP switch to at home here. If the circle is at home already, or in
            // some other state such as PAUSE, nothing is started even when now lies inside an
            // interval.
            boolean switchingToAtHome = atHomeNow && (currentState == MainCircleState.AWAY || currentState == MainCircleState.ASLEEP);
            if (switchingToAtHome) {
                leaveAwayAutoEnterAtHomeAuto();
            } else {
                if (!atHomeNow) {
                    // decide if asleep or away
                    boolean asleep = isAsleep(currentTimeIndex, activeTodayIntervals);

                    // Any active state other than the expected one triggers the transition. That
                    // covers leaving AT_HOME, and also going from AWAY to ASLEEP when the clock
                    // reaches 22:00 outside every interval.
                    if (currentState != (asleep ? MainCircleState.ASLEEP : MainCircleState.AWAY)) {
                        // going from at home to asleep or away
                        leaveAtHomeAutoEnterAwayAuto(asleep);
                    }
                }
            }
        }

        // we have to update text if there's a planned vacation
        if (Eco2Model.isOnVacation()) {
            // Only has an effect when a vacation is planned; the date range then replaces the
            // title text.
            updateVacationIntervalSubtext();
        }

        Log.d(TAG, "updateCircleData: setNextState(" + state.getActiveState() + ")");
        // The view receives the updated state object; invalidate makes it redraw even when the
        // active state did not change.
        schedule.setNextState(state);
        schedule.invalidate();
    }

    /**
     * Scans the intervals, which are in minutes since midnight, and reports whether the
     * quarter-hour index lies inside any of them. An empty list gives false.
     */
    private boolean isAtHome(int currentTimeIndex, List<ActiveInterval> intervals) {
        for (ActiveInterval interval : intervals) {
            int startIndex = interval.start / 15;
            int intervalIndices = interval.duration / 15;

            // The end index is exclusive. An interval with start 420 and duration 60 covers
            // indices 28 through 31, so at 08:00 (index 32) this no longer reports at home. Start and
            // duration are cut to whole quarter hours, so a start of 425 also maps to index 28.
            if (currentTimeIndex >= startIndex && currentTimeIndex < (startIndex + intervalIndices)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Returns false in MANUAL and inside any at-home interval. Otherwise it decides by the current
     * wall-clock hour, not by the index passed in. For example, 05:59 gives true, 06:00 gives
     * false, and 22:00 gives true.
     */
    private boolean isAsleep(int currentTimeIndex, List<ActiveInterval> intervals) {
        if (Eco2Model.getMainCircleState() == MainCircleState.MANUAL) {
            return false;
        }

        // if at home we're not asleep
        if (isAtHome(currentTimeIndex, intervals)) {
            return false;
        }

        // TODO: how to handle this w/multiple gaps between intervals?

        // not at home, so sleep or away time
        // asleep if the hour is 22:00 or later, or before 06:00
        Date now = new Date();
        // Uses the default time zone, so the hour is local time.
        Calendar cal = Calendar.getInstance();
        cal.setTime(now);
        boolean lateNight = (cal.get(Calendar.HOUR_OF_DAY) >= 22);
        boolean morning = (cal.get(Calendar.HOUR_OF_DAY) < 6);

        return (lateNight || morning);
    }

    /**
     * Reused on every call to calculateCurrentTimeIndex instead of allocating a new Calendar each
     * time.
     */
    private final Calendar calendar = Calendar.getInstance();

    /**
     * Converts local time to a quarter-hour index, from 0 for 00:00 to 95 for 23:45. For example,
     * 08:07 is 487 minutes, which gives index 32.
     */
    private int calculateCurrentTimeIndex() {
        // how many minutes since midnight
        Date now = new Date();
        calendar.setTime(now);
        int hours = calendar.get(Calendar.HOUR_OF_DAY);
        int minutes = calendar.get(Calendar.MINUTE);

        return ((minutes + (hours * 60)) % 1440) / 15;
    }

    /**
     * Loads the manual icon into the house view and leaves the man hidden. Once the circle's
     * scale-in ends, it fades in the title and the icon together.
     */
    private void startManual(final View rootView, final ScheduleCircleView schedule, final ScheduleCircleState state) {
        final Context ctx = rootView.getContext();
        Log.d(TAG, "startManual");

        final ImageView hand = rootView.findViewById(R.id.schedule_centerframe_house);
        final ImageView man = rootView.findViewById(R.id.schedule_centerframe_man);
        final TextView title = rootView.findViewById(R.id.schedule_centerframe_title);

        hand.setImageResource(R.drawable.ic_mode_manual);
        hide(hand);
        hide(man);
        hide(title);
        title.setTextColor(ResourcesCompat.getColor(ctx.getResources(), R.color.text_black, null));
        title.setText(R.string.mode_manual);

        // The schedule view plays the intro itself; the icon fades wait for its end callback so
        // they start only after the circle is in place.
        Animation introAnim = AnimationUtils.loadAnimation(ctx, R.anim.fadein_scaling_500_delay_500);
        introAnim.setAnimationListener(new AnimationAdapter() {
            @Override
            public void onAnimationEnd(Animation animation) {
                AnimUtil.fadeIn(title, R.anim.fadein_1000_delay_0);
                AnimUtil.fadeIn(hand, R.anim.fadein_scaling_x85_400_manualmode);
            }
        });

        schedule.startAnimation(introAnim);
    }

    /**
     * Cross-fades from whatever is shown to manual. The timer is hidden at once and the tag fades
     * out if it is showing. The house and title fade out in parallel, and each one's end callback
     * brings in its manual replacement.
     */
    private void leaveModeEnterManualMode() {
        setGracePeriod(1900);
        Log.d(TAG, "leaveModeEnterManualMode");

        final Context ctx = rootView.getContext();
        final ImageView house = rootView.findViewById(R.id.schedule_centerframe_house);
        final ImageView man = rootView.findViewById(R.id.schedule_centerframe_man);
        final TextView title = rootView.findViewById(R.id.schedule_centerframe_title);

        hide(R.id.schedule_centerframe1_timer);
        AnimUtil.fadeOutIfVisible(rootView.findViewById(R.id.schedule_centerframe_tag));

        AnimUtil.fadeOut(man);
        Animation titleFadeOut = AnimUtil.fadeOut(title);
        Animation houseFadeOut = AnimUtil.fadeOut(house);
        houseFadeOut.setAnimationListener(new AnimationAdapter() {
            @Override
            public void onAnimationEnd(Animation animation) {
                // The circle only switches to MANUAL once the house has faded out. Until then,
                // updateCircleData and the leave methods still see the previous active state.
                displayedControllerMode = MainCircleState.MANUAL;
                configureOverrideButtons();
                state.setCircleState(MainCircleState.MANUAL);
                schedule.invalidate();

                house.setImageResource(R.drawable.ic_mode_manual);
                AnimUtil.fadeIn(house, R.anim.fadein_scaling_x85_400_manualmode);
            }
        });
        titleFadeOut.setAnimationListener(new AnimationAdapter() {
            @Override
            public void onAnimationEnd(Animation animation) {
                // The title is made invisible before its text changes, so the new text never
                // flashes at full opacity before its fade-in starts.
                hide(title);
                title.setTextColor(ResourcesCompat.getColor(ctx.getResources(), R.color.text_black, null));
                title.setText(R.string.mode_manual);
                AnimUtil.fadeIn(title, R.anim.fadein_250_delay_500);
            }
        });
    }

    /**
     * Steps run in sequence: the circle scales in, then the title fades in, and only when the
     * title has finished does the moon fade in.
     */
    private void startAsleep(final View rootView, final ScheduleCircleView schedule, final ScheduleCircleState state) {
        final Context ctx = rootView.getContext();
        Log.d(TAG, "startAsleep");

        final ImageView moon = rootView.findViewById(R.id.schedule_centerframe_house);
        final ImageView man = rootView.findViewById(R.id.schedule_centerframe_man);
        final TextView title = rootView.findViewById(R.id.schedule_centerframe_title);

        hide(moon);
        hide(man);
        hide(title);

        moon.setImageResource(R.drawable.ic_mode_sleep);
        title.setTextColor(ResourcesCompat.getColor(ctx.getResources(), R.color.text_black, null));
        title.setText(R.string.mode_asleep);

        Animation introAnim = AnimationUtils.loadAnimation(ctx, R.anim.fadein_scaling_500_delay_500);
        introAnim.setAnimationListener(new AnimationAdapter() {
            @Override
            public void onAnimationEnd(Animation animation) {
                AnimUtil.fadeIn(title, R.anim.fadein_1000_delay_0).setAnimationListener(new AnimationAdapter() {
                    @Override
                    public void onAnimationEnd(Animation animation) {
                        AnimUtil.fadeIn(moon, R.anim.fadein_asleep_moon);
                    }
                });
            }
        });

        schedule.startAnimation(introAnim);
    }

    /**
     * Clears the timer and every icon, then hands over to startPauseAnimation after the circle
     * intro. The transition into pause reuses that same step.
     */
    private void startPause(final ViewGroup rootView, final ScheduleCircleView schedule, final ScheduleCircleState state) {
        final Context ctx = rootView.getContext();
        Log.d(TAG, "startPause");

        final ImageView man = rootView.findViewById(R.id.schedule_centerframe_man);
        final ImageView house = rootView.findViewById(R.id.schedule_centerframe_house);
        final TextView title = rootView.findViewById(R.id.schedule_centerframe_title);
        final TextView timer = rootView.findViewById(R.id.schedule_centerframe1_timer);

        hide(timer);
        hide(man);
        hide(house);
        hide(title);

        Animation introAnim = AnimationUtils.loadAnimation(ctx, R.anim.fadein_scaling_500_delay_500);
        introAnim.setAnimationListener(new AnimationAdapter() {
            @Override
            public void onAnimationEnd(Animation animation) {

                startPauseAnimation(title, house, timer);
            }
        });

        schedule.startAnimation(introAnim);
    }

    /**
     * Sets the pause icon and title text and fades both in. When the icon's fade ends it calls
     * updatePauseTimer, so the timer is handled only once the icon is visible.
     */
    private void startPauseAnimation(final TextView title, final ImageView house, final TextView timer) {
        final Context ctx = house.getContext();

        house.setImageResource(R.drawable.ic_mode_pause);
        title.setTextColor(ResourcesCompat.getColor(ctx.getResources(), R.color.text_black, null));
        title.setText(R.string.mode_pause);

        AnimUtil.fadeIn(title, R.anim.fadein_1000_delay_0);
        Animation houseFadeIn = AnimUtil.fadeIn(house, R.anim.fadein_scaling_height_1000_delay_0);
        houseFadeIn.setAnimationListener(new AnimationAdapter() {
            @Override
            public void onAnimationEnd(Animation animation) {
                updatePauseTimer(timer);
            }
        });
    }

    /**
     * Only fades the timer out if it is showing, so in pause the timer ends up hidden.
     */
    private void updatePauseTimer(TextView timer) {
        AnimUtil.fadeOutIfVisible(timer);
    }

    /**
     * Hides the house, man and title, then starts startAwayAnimation when the circle's intro ends.
     */
    private void startAway(final View rootView, final ScheduleCircleView schedule, final ScheduleCircleState state) {
        final Context ctx = rootView.getContext();
        Log.d(TAG, "startAway");

        final ImageView house = rootView.findViewById(R.id.schedule_centerframe_house);
        final ImageView man = rootView.findViewById(R.id.schedule_centerframe_man);
        final TextView title = rootView.findViewById(R.id.schedule_centerframe_title);

        hide(house);
        hide(man);
        hide(title);

        Animation introAnim = AnimationUtils.loadAnimation(ctx, R.anim.fadein_scaling_500_delay_500);
        introAnim.setAnimationListener(new AnimationAdapter() {
            @Override
            public void onAnimationEnd(Animation animation) {
                startAwayAnimation(house, man, title);
            }
        });

        schedule.startAnimation(introAnim);
    }

    /**
     * The title and house fade in together; the man is chained on the house's end callback, so it
     * appears last.
     */
    private void startAwayAnimation(final ImageView house, final ImageView man, final TextView title) {
        final Context ctx = house.getContext();

        house.setImageResource(R.drawable.ic_mode_away_house);
        man.setImageResource(R.drawable.ic_mode_away_man);
        title.setTextColor(ResourcesCompat.getColor(ctx.getResources(), R.color.text_black, null));
        title.setText(R.string.mode_away);

        AnimUtil.fadeIn(title, R.anim.fadein_1000_delay_0);
        Animation houseFadeIn = AnimUtil.fadeIn(house, R.anim.fadein_1000_delay_0);
        houseFadeIn.setAnimationListener(new AnimationAdapter() {
            @Override
            public void onAnimationEnd(Animation animation) {
                AnimUtil.fadeIn(man, R.anim.fadein_1000_delay_250);
            }
        });
    }

    /**
     * Sets the suitcase and tag images and the vacation title before the circle intro. The tag
     * starts tilted and then swings once its fade-in ends.
     */
    private void startVacation(final View rootView, final ScheduleCircleView schedule, final ScheduleCircleState state) {
        final Context ctx = rootView.getContext();
        Log.d(TAG, "startVacation");

        final ImageView case_ = rootView.findViewById(R.id.schedule_centerframe_house);
        final ImageView man = rootView.findViewById(R.id.schedule_centerframe_man);
        final ImageView tag = rootView.findViewById(R.id.schedule_centerframe_tag);
        final TextView title = rootView.findViewById(R.id.schedule_centerframe_title);

        hide(man);
        hide(case_);
        hide(tag);
        hide(title);

        case_.setImageResource(R.drawable.ic_mode_vacation_case);
        tag.setImageResource(R.drawable.ic_mode_vacation_tag);
        title.setTextColor(ResourcesCompat.getColor(ctx.getResources(), R.color.text_black, null));
        title.setText(R.string.mode_vacation);
        // Called after setText, so when a vacation is planned the start and end dates overwrite
        // the word set just above.
        updateVacationIntervalSubtext();

        Animation introAnim = AnimationUtils.loadAnimation(ctx, R.anim.fadein_scaling_500_delay_500);
        introAnim.setAnimationListener(new AnimationAdapter() {
            @Override
            public void onAnimationEnd(Animation animation) {
                // The tag fades in with its rotation property at -55. It is reset to 0 at the end,
                // so only the loaded rotate animation turns the view from then on.
                tag.setRotation(-55);
                AnimUtil.fadeIn(title, R.anim.fadein_1000_delay_0);
                AnimUtil.fadeIn(case_, R.anim.fadein_1000_delay_0);
                AnimUtil.fadeIn(tag, R.anim.fadein_1000_delay_0).setAnimationListener(new AnimationAdapter() {
                    @Override
                    public void onAnimationEnd(Animation animation) {
                        tag.setRotation(0);
                        Animation anim = AnimationUtils.loadAnimation(ctx, R.anim.rotate_55_for_1000_delay_250);
                        tag.startAnimation(anim);
                    }
                });

            }
        });

        schedule.startAnimation(introAnim);
    }

    /**
     * Does nothing unless a vacation is planned. Otherwise it formats the start and end with the
     * user's short date format and writes them into the title on two lines, with the start above
     * the end.
     */
    private void updateVacationIntervalSubtext() {
        if (!Eco2Model.isVacationPlanned()) return;
        DateFormat userDateFormat = Util.getUserShortDateFormat(rootView.getContext());
        String vacationStart = userDateFormat.format(Eco2Model.getVacationStart());
        String vacationEnd = userDateFormat.format(Eco2Model.getVacationEnd());
        String interval = vacationStart + "\n" + vacationEnd;
        ((TextView) rootView.findViewById(R.id.schedule_centerframe_title)).setText(interval);
    }

    /**
     * Shows the house and man tinted red with a red title, and chains the man's fade-in after the
     * house's.
     */
    private void startAtHome(final View rootView, final ScheduleCircleView schedule, final ScheduleCircleState state) {
        final Context ctx = rootView.getContext();
        Log.d(TAG, "startAtHome");

        final ImageView house = rootView.findViewById(R.id.schedule_centerframe_house);
        final ImageView man = rootView.findViewById(R.id.schedule_centerframe_man);
        final TextView title = rootView.findViewById(R.id.schedule_centerframe_title);

        hide(house);
        hide(man);
        hide(title);

        {
            Drawable drawable = ResourcesCompat.getDrawable(rootView.getResources(), R.drawable.ic_mode_home_house, null);
            TintHelper.tintDrawable(drawable, R.color.active_red);
            house.setImageDrawable(drawable);
        }
        {
            Drawable drawable = ResourcesCompat.getDrawable(rootView.getResources(), R.drawable.ic_mode_home_man, null);
            TintHelper.tintDrawable(drawable, R.color.active_red);
            man.setImageDrawable(drawable);
        }
        title.setTextColor(ResourcesCompat.getColor(ctx.getResources(), R.color.text_red, null));
        title.setText(R.string.mode_at_home);

        Animation introAnim = AnimationUtils.loadAnimation(ctx, R.anim.fadein_scaling_500_delay_500);
        introAnim.setAnimationListener(new AnimationAdapter() {
            @Override
            public void onAnimationEnd(Animation animation) {
                AnimUtil.fadeIn(title, R.anim.fadein_1000_delay_0);
                AnimUtil.fadeIn(house, R.anim.fadein_1000_delay_0).setAnimationListener(new AnimationAdapter() {
                    @Override
                    public void onAnimationEnd(Animation animation) {
                        AnimUtil.fadeIn(man, R.anim.fadein_1000_delay_250);
                    }
                });
            }
        });

        schedule.startAnimation(introAnim);
    }

    /**
     * Moves the center to asleep or away depending on the clock. It returns without animating if
     * the circle already shows the right one; for example, active ASLEEP at 23:00 outside every
     * interval returns at once. Otherwise it fades out the icons, timer and title and swaps in the
     * new ones when the house fade ends.
     */
    private void leaveOverrideEnterAwayAuto() {
        final boolean asleep = isAsleep(calculateCurrentTimeIndex(), Eco2Model.getActiveIntervalsToday());
        MainCircleState currState = state.getActiveState();

        if (currState == MainCircleState.ASLEEP && asleep) return;
        if (currState == MainCircleState.AWAY && !asleep) return;

        // The grace period starts only after the early returns, so a call that changes nothing
        // leaves presses and updates unblocked.
        setGracePeriod(1900);
        Log.d(TAG, "leaveOverrideEnterAwayAuto");

        final Context ctx = rootView.getContext();
        final ImageView house = rootView.findViewById(R.id.schedule_centerframe_house);
        final ImageView man = rootView.findViewById(R.id.schedule_centerframe_man);
        final TextView timer = rootView.findViewById(R.id.schedule_centerframe1_timer);
        final TextView title = rootView.findViewById(R.id.schedule_centerframe_title);

        AnimUtil.fadeOut(man);
        AnimUtil.fadeOut(timer);
        Animation houseFadeOut;
        Animation titleFadeOut;

        // While the circle is animating an at-home extend, the icons and title fade out with a
        // delay, so they stay in place during the stretch.
        if (schedule.isAnimatingAtHomeExtend()) {
            houseFadeOut = AnimUtil.fadeOut(house, R.anim.fadeout_500_delay_250);
            titleFadeOut = AnimUtil.fadeOut(title, R.anim.fadeout_500_delay_250);
        } else {
            houseFadeOut = AnimUtil.fadeOut(house);
            titleFadeOut = AnimUtil.fadeOut(title);
        }

        final boolean fadeInActivePeriods;
        final MainCircleState circleState = state.getActiveState();
        // Coming from a state without the auto display, such as PAUSE, the active periods are
        // hidden right away and faded back in once the circle has switched. From ASLEEP, AWAY or
        // AT_HOME they stay as they are.
        if (circleState != MainCircleState.ASLEEP && circleState != MainCircleState.AWAY && circleState != MainCircleState.AT_HOME) {
            schedule.setActivePeriodsAlpha(0);
            fadeInActivePeriods = true;
        } else {
            fadeInActivePeriods = false;
        }


        houseFadeOut.setAnimationListener(new AnimationAdapter() {
            @Override
            public void onAnimationEnd(Animation animation) {
                // The circle state only changes after the house has faded out, so the ring and the
                // icons switch at the same moment.
                state.setCircleState(asleep ? MainCircleState.ASLEEP : MainCircleState.AWAY);

                schedule.invalidate();
                if (asleep) {
                    house.setImageResource(R.drawable.ic_mode_sleep);
                    title.setTextColor(ResourcesCompat.getColor(ctx.getResources(), R.color.text_black, null));
                    // In the asleep branch the man stays faded out; only the moon image appears,
                    // in the house view.
                    AnimUtil.fadeIn(house, R.anim.fadein_asleep_moon);
                } else {
                    house.setImageResource(R.drawable.ic_mode_away_house);
                    man.setImageResource(R.drawable.ic_mode_away_man);
                    AnimUtil.fadeIn(house, R.anim.fadein_250_delay_500);
                    AnimUtil.fadeIn(man, R.anim.fadein_250_delay_500);
                }

                if (fadeInActivePeriods) {
                    // ObjectAnimator finds the "activePeriodsAlpha" property through its setter by
                    // name at runtime. Renaming setActivePeriodsAlpha on ScheduleCircleView breaks
                    // this without any compile error. The 500 ms start delay lines up with the
                    // icon fade-in.
                    ObjectAnimator anim = ObjectAnimator.ofFloat(schedule, "activePeriodsAlpha", 0f, 1f);
                    anim.setDuration(250);
                    anim.setStartDelay(500);
                    anim.start();
                }
            }
        });
        titleFadeOut.setAnimationListener(new AnimationAdapter() {
            @Override
            public void onAnimationEnd(Animation animation) {
                // Hidden before the text changes so the new label only appears through its own
                // fade-in.
                hide(title);
                title.setTextColor(ResourcesCompat.getColor(ctx.getResources(), R.color.text_black, null));
                title.setText(asleep ? R.string.mode_asleep : R.string.mode_away);
                AnimUtil.fadeIn(title, R.anim.fadein_250_delay_500);
            }
        });
    }

    /**
     * Fades the active periods out immediately and disables the vacation button. When the house
     * fade ends, it records PAUSE, updates the buttons and the circle, then reuses
     * startPauseAnimation, which also sets the pause title.
     */
    private void leaveAutoEnterPause() {
        setGracePeriod(1900);
        {
            ObjectAnimator anim = ObjectAnimator.ofFloat(schedule, "activePeriodsAlpha", 1f, 0f);
            anim.setDuration(250);
            anim.setStartDelay(0);
            anim.start();
        }

        // Disabled at once instead of waiting for the fade to end; configureOverrideButtons keeps
        // it disabled for PAUSE.
        TintHelper.setViewEnabled(rootView.findViewById(R.id.activity_main_left_vacation), false);
        final Context ctx = rootView.getContext();
        Log.d(TAG, "leaveAutoEnterPause");

        AnimUtil.fadeOutIfVisible(rootView.findViewById(R.id.schedule_centerframe_tag));

        final ImageView house = rootView.findViewById(R.id.schedule_centerframe_house);
        final ImageView man = rootView.findViewById(R.id.schedule_centerframe_man);
        final TextView timer = rootView.findViewById(R.id.schedule_centerframe1_timer);
        final TextView title = rootView.findViewById(R.id.schedule_centerframe_title);

        AnimUtil.fadeOut(man);
        AnimUtil.fadeOut(title);
        Animation houseFadeOut = AnimUtil.fadeOut(house);
        houseFadeOut.setAnimationListener(new AnimationAdapter() {
            @Override
            public void onAnimationEnd(Animation animation) {

                displayedControllerMode = MainCircleState.PAUSE;
                configureOverrideButtons();

                state.setCircleState(MainCircleState.PAUSE);
                schedule.invalidate();

                startPauseAnimation(title, house, timer);
            }
        });
    }

    /**
     * Returns without animating if the circle is already at home. Otherwise it fades out the
     * current icons, timer and title, and brings in the red house, man and title once each fade
     * ends.
     */
    private void leaveOverrideEnterAtHomeAuto() {
        MainCircleState currState = state.getActiveState();

        if (currState == MainCircleState.AT_HOME) {
            return;
        }

        setGracePeriod(1900);
        Log.d(TAG, "leaveOverrideEnterAtHomeAuto");

        final ImageView house = rootView.findViewById(R.id.schedule_centerframe_house);
        final ImageView man = rootView.findViewById(R.id.schedule_centerframe_man);
        final TextView timer = rootView.findViewById(R.id.schedule_centerframe1_timer);
        final TextView title = rootView.findViewById(R.id.schedule_centerframe_title);

        AnimUtil.fadeOut(man);
        AnimUtil.fadeOut(timer);

        final Animation houseFadeOut = AnimUtil.fadeOut(house);
        final Animation titleFadeOut = AnimUtil.fadeOut(title);

        final boolean fadeInActivePeriods;
        final MainCircleState circleState = state.getActiveState();
        // Same rule as in leaveOverrideEnterAwayAuto, except the active periods come back with no
        // start delay here.
        if (circleState != MainCircleState.ASLEEP && circleState != MainCircleState.AWAY && circleState != MainCircleState.AT_HOME) {
            fadeInActivePeriods = true;
            schedule.setActivePeriodsAlpha(0);
        } else {
            fadeInActivePeriods = false;
        }

        houseFadeOut.setAnimationListener(new AnimationAdapter() {
            @Override
            public void onAnimationEnd(Animation animation) {

                state.setCircleState(MainCircleState.AT_HOME);

                schedule.invalidate();

                {
                    Drawable drawable = ResourcesCompat.getDrawable(rootView.getResources(), R.drawable.ic_mode_home_house, null);
                    TintHelper.tintDrawable(drawable, R.color.active_red);
                    house.setImageDrawable(drawable);
                }
                {
                    Drawable drawable = ResourcesCompat.getDrawable(rootView.getResources(), R.drawable.ic_mode_home_man, null);
                    TintHelper.tintDrawable(drawable, R.color.active_red);
                    man.setImageDrawable(drawable);
                }
                AnimUtil.fadeIn(house, R.anim.fadein_250_delay_500);
                AnimUtil.fadeIn(man, R.anim.fadein_250_delay_500);

                if (fadeInActivePeriods) {
                    ObjectAnimator anim = ObjectAnimator.ofFloat(schedule, "activePeriodsAlpha", 0f, 1f);
                    anim.setDuration(250);
                    anim.setStartDelay(0);
                    anim.start();
                }
            }
        });
        // The title swaps on its own fade-out callback, independently of the house, since both
        // fades run at once.
        titleFadeOut.setAnimationListener(new AnimationAdapter() {
            @Override
            public void onAnimationEnd(Animation animation) {
                title.setTextColor(ResourcesCompat.getColor(title.getResources(), R.color.text_red, null));
                title.setText(R.string.mode_at_home);
                AnimUtil.fadeIn(title, R.anim.fadein_250_delay_500);
            }
        });
    }

    /**
     * Resets the title from displayedControllerMode. AT_HOME turns it red. AWAY re-checks the
     * clock, so at 23:00 outside every interval it shows the asleep text. MANUAL shows the manual
     * text. Any other mode leaves the title as it is.
     */
    private void setAutoTitleText() {
        final TextView title = rootView.findViewById(R.id.schedule_centerframe_title);
        switch (displayedControllerMode) {
            case AT_HOME:
                title.setTextColor(ResourcesCompat.getColor(title.getResources(), R.color.text_red, null));
                title.setText(R.string.mode_at_home);
                break;
            case AWAY:
                final boolean asleep = isAsleep(calculateCurrentTimeIndex(), Eco2Model.getActiveIntervalsToday());
                title.setTextColor(ResourcesCompat.getColor(title.getResources(), R.color.text_black, null));
                title.setText(asleep ? R.string.mode_asleep : R.string.mode_away);
                break;
            case MANUAL:
                title.setTextColor(ResourcesCompat.getColor(title.getResources(), R.color.text_black, null));
                title.setText(R.string.mode_manual);
                break;
        }
    }

    /**
     * If the circle is not at home yet, it switches to AT_HOME immediately and cross-fades the
     * icons and title. It then works out, in minutes, which span the at-home period should stretch
     * over, and animates that span.
     */
    private void extendAtHomeNowFromOverlay() {
        MainCircleState currState = state.getActiveState();

        boolean wasAtHome = currState == MainCircleState.AT_HOME;
        if (!wasAtHome) {
            // set the state to at home before we animate the extend
            state.setCircleState(MainCircleState.AT_HOME);

            final ImageView house = rootView.findViewById(R.id.schedule_centerframe_house);
            final ImageView man = rootView.findViewById(R.id.schedule_centerframe_man);
            final TextView timer = rootView.findViewById(R.id.schedule_centerframe1_timer);
            final TextView title = rootView.findViewById(R.id.schedule_centerframe_title);

            AnimUtil.fadeOut(man);
            AnimUtil.fadeOut(timer);

            final Animation houseFadeOut = AnimUtil.fadeOut(house);
            final Animation titleFadeOut = AnimUtil.fadeOut(title);

            houseFadeOut.setAnimationListener(new AnimationAdapter() {
                @Override
                public void onAnimationEnd(Animation animation) {
                    Drawable drawable = ResourcesCompat.getDrawable(rootView.getResources(), R.drawable.ic_mode_home_house, null);
                    TintHelper.tintDrawable(drawable, R.color.active_red);
                    house.setImageDrawable(drawable);

                    drawable = ResourcesCompat.getDrawable(rootView.getResources(), R.drawable.ic_mode_home_man, null);
                    TintHelper.tintDrawable(drawable, R.color.active_red);
                    man.setImageDrawable(drawable);

                    AnimUtil.fadeIn(house, R.anim.fadein_250_delay_500);
                    AnimUtil.fadeIn(man, R.anim.fadein_250_delay_500);

                    ObjectAnimator anim = ObjectAnimator.ofFloat(schedule, "activePeriodsAlpha", 0f, 1f);
                    anim.setDuration(250);
                    anim.setStartDelay(0);
                    anim.start();
                }
            });
            titleFadeOut.setAnimationListener(new AnimationAdapter() {
                @Override
                public void onAnimationEnd(Animation animation) {
                    title.setTextColor(ResourcesCompat.getColor(title.getResources(), R.color.text_red, null));
                    title.setText(R.string.mode_at_home);
                    AnimUtil.fadeIn(title, R.anim.fadein_250_delay_500);
                }
            });
        }

        ActiveInterval found;
        // Rounded down to the quarter hour: at 08:07 the index is 32, so now is 480.
        final int now = state.getCurrentTimeIndex() * 15;

        // Example with intervals 420+120 and 1020+240. At now 600, the next interval starts at
        // 1020, after now, so the stretch covers 600 to 1020. At now 480, the 420 interval covers
        // now, so after is 540, next is 1020, and the stretch covers 540 to 1020. With no interval
        // at or after now, the stretch runs from now to 1440.
        if (null != (found = getNextActiveInterval(now))) {
            if (found.start > now) {
                // now is in an inactive period so extend from now to the next active period
                extendAtHomeOverrideLater(now, found.start);
            } else {
                // now is in an active period - extend from end of that period to either the next
                // active period, or midnight, if there are no more active periods
                int after = found.start + found.duration;
                int next = findNextActiveOrMidnight(after);
                // Back-to-back intervals give next equal to after. For example, an interval ending
                // at 540 and another starting at 540 leave nothing to stretch.
                if (next > after) {
                    extendAtHomeOverrideLater(after, next);
                }
            }
        } else {
            // okay, past last active period -- if we haven't reached midnight yet
            // then we can still extend from now until midnight
            if (now < 1440) {
                extendAtHomeOverrideLater(now, 1440);
            }
        }

        schedule.invalidate();
    }

    /**
     * Returns the start of the interval that getNextActiveInterval finds, or 1440 when none is
     * left. If an interval covers start, its own start, which can be at or before start, is
     * returned; the caller only stretches when the result lies after its start point.
     */
    private int findNextActiveOrMidnight(int start) {
        ActiveInterval found = getNextActiveInterval(start);
        if (null != found) {
            return found.start;
        }

        // if there's no more active intervals then we return midnight.
        return 1440;
    }

    /**
     * Turns the span into an ActiveInterval of start and length in minutes. The length is also
     * passed on to decide how long the animation runs.
     */
    private void extendAtHomeOverrideLater(int start, int end) {
        // interval points are in minutes since midnight
        int diff = end - start;

        // animate the at home period stretching over the interval from start to end
        stretctAtHomePeriod(diff, new ActiveInterval(start, diff));
    }

    /**
     * Returns the first interval, in list order, that starts at or after start or still covers it,
     * with the end exclusive. For example, with 420+120, start 480 returns it because its end,
     * 540, is after 480; start 540 moves on to the next interval. It is the "next" interval only
     * if the list is sorted by start. An empty list gives null.
     */
    private ActiveInterval getNextActiveInterval(int start) {

        for (ActiveInterval i : state.getActiveTodayIntervals()) {
            if (i.start >= start) {
                return i;
            } else if ((i.start + i.duration) > start) {
                return i;
            }
        }
        return null;
    }

    /**
     * Clamps the length to 100..1500 minutes and uses three times that in ms, capped at 500.
     * Durations therefore range from 300 to 500 ms: a 60-minute span gives 300 ms, and 420 minutes
     * gives 500 ms. The grace period is set to the same duration when the call is made.
     */
    private void stretctAtHomePeriod(int length, ActiveInterval activeInterval) {

        if (length < 100) length = 100;
        else if (length > 1500) length = 1500;
        schedule.setAtHomeModeInterval(activeInterval);

        // Like activePeriodsAlpha, "atHomeModeStretch" is found by name, so ScheduleCircleView
        // needs a matching setAtHomeModeStretch(float) setter.
        ObjectAnimator anim = ObjectAnimator.ofFloat(schedule, "atHomeModeStretch", 0, 1);
        long durationMs = length * 3;
        durationMs = durationMs > 500 ? 500 : durationMs; // max is 500
        anim.setDuration(durationMs);
        anim.setStartDelay(200);
        anim.start();
        setGracePeriod(durationMs);
    }

    /**
     * Plays the reverse of the stretch over 500 ms after a 200 ms delay, behind a 1.5 s grace
     * period, and drops the interval from the view when it finishes.
     */
    private void shrinkAtHomePeriod(final ActiveInterval activeInterval) {
        setGracePeriod(1500);

        // From here on, getNextActiveInterval finds no intervals in the state until
        // updateCircleData loads them from Eco2Model again.
        state.setActiveTodayIntervals(new ArrayList<ActiveInterval>());

        schedule.setAtHomeModeInterval(activeInterval);
        // The animator does not apply its start value during the 200 ms start delay, so the
        // stretch is set to 1 here and the full interval shows until the shrink begins.
        schedule.setAtHomeModeStretch(1);

        ObjectAnimator anim = ObjectAnimator.ofFloat(schedule, "atHomeModeStretch", 1, 0);
        anim.setDuration(500);
        anim.setStartDelay(200);
        anim.addListener(new AnimatorListenerAdapter() {

            @Override
            public void onAnimationEnd(Animator animation) {
                schedule.setAtHomeModeInterval(null);
            }
        });
        anim.start();
    }

    /**
     * Has no early return, so it also runs when the circle is already at home. When the house fade
     * ends, it sets AT_HOME, redraws, and fades the red house, man and title back in together.
     */
    private void leaveAwayAutoEnterAtHomeAuto() {
        setGracePeriod(1900);
        final Context ctx = rootView.getContext();
        Log.d(TAG, "leaveAwayAutoEnterAtHomeAuto");

        AnimUtil.fadeOutIfVisible(rootView.findViewById(R.id.schedule_centerframe_tag));

        final ImageView house = rootView.findViewById(R.id.schedule_centerframe_house);
        final ImageView man = rootView.findViewById(R.id.schedule_centerframe_man);
        final TextView title = rootView.findViewById(R.id.schedule_centerframe_title);

        AnimUtil.fadeOut(man);
        AnimUtil.fadeOut(title);
        Animation houseFadeOut = AnimUtil.fadeOut(house);
        houseFadeOut.setAnimationListener(new AnimationAdapter() {
            @Override
            public void onAnimationEnd(Animation animation) {

                state.setCircleState(MainCircleState.AT_HOME);

                schedule.invalidate();

                {
                    Drawable drawable = ResourcesCompat.getDrawable(rootView.getResources(), R.drawable.ic_mode_home_house, null);
                    TintHelper.tintDrawable(drawable, R.color.active_red);
                    house.setImageDrawable(drawable);
                }
                {
                    Drawable drawable = ResourcesCompat.getDrawable(rootView.getResources(), R.drawable.ic_mode_home_man, null);
                    TintHelper.tintDrawable(drawable, R.color.active_red);
                    man.setImageDrawable(drawable);
                }
                title.setTextColor(ResourcesCompat.getColor(ctx.getResources(), R.color.text_red, null));
                title.setText(R.string.mode_at_home);
                AnimUtil.fadeIn(house, R.anim.fadein_250_delay_500);
                AnimUtil.fadeIn(man, R.anim.fadein_250_delay_500);
                AnimUtil.fadeIn(title, R.anim.fadein_250_delay_500);
            }
        });
    }

    /**
     * The reverse of leaveAwayAutoEnterAtHomeAuto. The caller decides asleep from the clock, and
     * it picks the moon or the away house and man.
     */
    private void leaveAtHomeAutoEnterAwayAuto(final boolean asleep) {
        setGracePeriod(1900);
        final Context ctx = rootView.getContext();
        Log.d(TAG, "leaveAtHomeAutoEnterAwayAuto");

        final ImageView house = rootView.findViewById(R.id.schedule_centerframe_house);
        final ImageView man = rootView.findViewById(R.id.schedule_centerframe_man);
        final TextView title = rootView.findViewById(R.id.schedule_centerframe_title);

        AnimUtil.fadeOut(man);
        // The title and house fades run in parallel with separate end callbacks. The circle state
        // changes only in the house callback.
        Animation titleFadeOut = AnimUtil.fadeOut(title);
        Animation houseFadeOut = AnimUtil.fadeOut(house);

        final boolean fadeInActivePeriods;
        final MainCircleState circleState = state.getActiveState();
        if (circleState != MainCircleState.ASLEEP && circleState != MainCircleState.AWAY && circleState != MainCircleState.AT_HOME) {
            fadeInActivePeriods = true;
            schedule.setActivePeriodsAlpha(0);
        } else {
            fadeInActivePeriods = false;
        }

        houseFadeOut.setAnimationListener(new AnimationAdapter() {
            @Override
            public void onAnimationEnd(Animation animation) {
                state.setCircleState(asleep ? MainCircleState.ASLEEP : MainCircleState.AWAY);

                schedule.invalidate();
                if (asleep) {
                    house.setImageResource(R.drawable.ic_mode_sleep);
                    title.setTextColor(ResourcesCompat.getColor(ctx.getResources(), R.color.text_black, null));
                    AnimUtil.fadeIn(house, R.anim.fadein_asleep_moon);
                } else {
                    house.setImageResource(R.drawable.ic_mode_away_house);
                    man.setImageResource(R.drawable.ic_mode_away_man);
                    AnimUtil.fadeIn(house, R.anim.fadein_250_delay_500);
                    AnimUtil.fadeIn(man, R.anim.fadein_250_delay_500);
                }

                if (fadeInActivePeriods) {
                    ObjectAnimator anim = ObjectAnimator.ofFloat(schedule, "activePeriodsAlpha", 0f, 1f);
                    anim.setDuration(250);
                    anim.setStartDelay(500);
                    anim.start();
                }
            }
        });
        titleFadeOut.setAnimationListener(new AnimationAdapter() {
            @Override
            public void onAnimationEnd(Animation animation) {
                title.setTextColor(ResourcesCompat.getColor(ctx.getResources(), R.color.text_black, null));
                title.setText(asleep ? R.string.mode_asleep : R.string.mode_away);
                AnimUtil.fadeIn(title, R.anim.fadein_250_delay_500);
            }
        });
    }

    /**
     * Hides the timer at once and fades out the man, title and house. When the house fade ends, it
     * records VACATION, updates the buttons and circle, and brings in the suitcase and the
     * swinging tag.
     */
    private void leaveAutoEnterVacationMode() {
        setGracePeriod(1900);
        final Context ctx = rootView.getContext();
        Log.d(TAG, "leaveAutoEnterVacationMode");

        // get elements
        final ImageView house = rootView.findViewById(R.id.schedule_centerframe_house);
        final ImageView man = rootView.findViewById(R.id.schedule_centerframe_man);
        final TextView title = rootView.findViewById(R.id.schedule_centerframe_title);
        final ImageView tag = rootView.findViewById(R.id.schedule_centerframe_tag);

        // hide unnecessary old elements
        hide(R.id.schedule_centerframe1_timer);

        AnimUtil.fadeOut(man);
        Animation titleFadeOut = AnimUtil.fadeOut(title);
        Animation houseFadeOut = AnimUtil.fadeOut(house);
        houseFadeOut.setAnimationListener(new AnimationAdapter() {
            @Override
            public void onAnimationEnd(Animation animation) {

                displayedControllerMode = MainCircleState.VACATION;
                configureOverrideButtons();

                state.setCircleState(MainCircleState.VACATION);
                schedule.invalidate();

                house.setImageResource(R.drawable.ic_mode_vacation_case);
                AnimUtil.fadeIn(house, R.anim.fadein_250_delay_500);
                // The tag's -55 tilt is applied in onAnimationStart, after the fade's start delay,
                // so the earlier rotation stays in place until the tag actually starts to appear.
                AnimUtil.fadeIn(tag, R.anim.fadein_250_delay_500).setAnimationListener(new AnimationAdapter() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        tag.setRotation(-55);
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        tag.setRotation(0);
                        Animation anim = AnimationUtils.loadAnimation(ctx, R.anim.rotate_55_for_1000_delay_250);
                        tag.startAnimation(anim);
                    }
                });

            }
        });
        titleFadeOut.setAnimationListener(new AnimationAdapter() {
            @Override
            public void onAnimationEnd(Animation animation) {
                title.setTextColor(ResourcesCompat.getColor(ctx.getResources(), R.color.text_black, null));
                title.setText(R.string.mode_vacation);
                // Runs after setText so a planned vacation's date range takes the place of the
                // vacation word.
                updateVacationIntervalSubtext();
                AnimUtil.fadeIn(title, R.anim.fadein_250_delay_500);
            }
        });
    }

    /**
     * Picks the transition out of an override. Manual in the model goes to the manual display;
     * otherwise the schedule decides between at home and away or asleep. The tag is faded out
     * first in every case.
     */
    private void leaveModeEnterAuto() {
        AnimUtil.fadeOutIfVisible(rootView.findViewById(R.id.schedule_centerframe_tag));

        if (Eco2Model.getMainCircleState() == MainCircleState.MANUAL) {
            leaveModeEnterManualMode();
        } else {

            if (isAtHome(calculateCurrentTimeIndex(), Eco2Model.getActiveIntervalsToday())) {
                leaveOverrideEnterAtHomeAuto();
            } else {
                leaveOverrideEnterAwayAuto();
            }
        }
    }


    /**
     * Does nothing when no overlay is open. It restores the button setup for the model's current
     * state before hiding the overlay. AT_HOME and MANUAL enable the buttons directly; other
     * states go through configureOverrideButtons, which depends on displayedControllerMode. hide()
     * then clears overlayHandler.
     */
    public void handleCloseOverlayPressed() {
        if (overlayHandler == null) return;

        switch (Eco2Model.getMainCircleState()) {

            case AT_HOME:
            case MANUAL:
                enableAllOverrideButtonsIfNoPlannedVacation();
                break;

            default:
                configureOverrideButtons();
        }

        overlayHandler.hide();
    }


    private interface OverlayHandlerInterface {
        void hide();
    }

    /**
     * Non-null exactly while an overlay is open. thermostatUpdated drops updates while it is set,
     * and the vacation button press toggles on it.
     */
    private OverlayHandlerInterface overlayHandler;

    /**
     * Always ends by enabling the vacation button; the planned-vacation check only decides which
     * title text is refreshed. With a planned vacation and the thermostat in VACATION mode it
     * shows the dates. With no planned vacation it restores the auto title.
     */
    protected void enableAllOverrideButtonsIfNoPlannedVacation() {

        if (Eco2Model.isVacationPlanned()) {
            if (Eco2Model.getThermostatMode() == Mode.VACATION) {
                updateVacationIntervalSubtext();
            }
        } else {
            setAutoTitleText();
        }
        setVacationButtonEnabled(true);
    }

    /**
     * Looks up the vacation button on each call and lets TintHelper apply the enabled or disabled
     * look.
     */
    protected void setVacationButtonEnabled(boolean enabled) {
        final View vacationButton = rootView.findViewById(R.id.activity_main_left_vacation);
        TintHelper.setViewEnabled(vacationButton, enabled);
    }

    /**
     * Base for a full-screen overlay over the circle. The whole setup runs in the constructor:
     * inflate the layout, wire the buttons, blur a screenshot of the circle, fade out the banner
     * and circle, fill in the text, lock navigation and take over Back. The abstract hooks are
     * called from this constructor, so a subclass's own field initializers have not run yet when
     * they execute.
     */
    private abstract class OverlayHandler implements OverlayHandlerInterface {

        final MainActivity activity;
        final ScheduleCircleView schedule;
        final ViewGroup rootView;
        final Context ctx;
        final Resources res;
        final LayoutInflater inflater;
        final ViewGroup overlayFrame;
        final BlurImageView blurView;
        final TextView heading;
        final TextView summary;
        final ViewGroup buttonsFrame;
        final Button leftBtn;
        final Button rightBtn;
        /**
         * Fixed when the overlay opens. It is true when the thermostat is in any mode other than
         * SCHEDULE or MANUAL, such as VACATION or PAUSE, and it picks the confirm-leave text
         * instead of the initial choices.
         */
        final boolean leavingOverrideMode;

        protected OverlayHandler(final MainActivity activity, final ScheduleCircleView schedule, final ViewGroup rootView, final int overlayResId) {
            this.activity = activity;
            this.schedule = schedule;
            this.rootView = rootView;
            this.ctx = rootView.getContext();
            this.res = ctx.getResources();
            this.inflater = LayoutInflater.from(ctx);

            overlayFrame = rootView.findViewById(R.id.main_overlay_frame);
            // Clears any earlier overlay content first, so repeated opens do not stack layouts.
            overlayFrame.removeAllViews();

            // Attached to the frame, so the lookups below through rootView find the newly inflated
            // views.
            inflater.inflate(overlayResId, overlayFrame, true);
            overlayFrame.setClickable(true);

            blurView = rootView.findViewById(R.id.blurred_schedule_view);
            heading = rootView.findViewById(R.id.main_overlay_heading);
            summary = rootView.findViewById(R.id.main_overlay_summary);
            buttonsFrame = rootView.findViewById(R.id.main_overlay_buttons_frame);
            leftBtn = buttonsFrame.findViewById(R.id.main_overlay_left_btn);
            rightBtn = buttonsFrame.findViewById(R.id.main_overlay_right_btn);

            // set up the default button
            Drawable drawable = ResourcesCompat.getDrawable(rootView.getResources(), R.drawable.ic_dialog_run, null);
            TintHelper.tintDrawableWithColorStateList(drawable, R.color.button_tint_list);
            // The left button gets this icon by default; subclasses change only the text.
            leftBtn.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);

            rootView.findViewById(R.id.main_overlay_close).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    handleCloseOverlayPressed();
                }
            });

            leftBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    overlayLeftButtonSelected();
                }
            });

            rightBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    overlayRightButtonSelected();
                }
            });

            // The bitmap is recycled right after startBlurAnimation returns, so that call has to
            // be done with it by then.
            Bitmap bmp = AnimUtil.takeScreenShot(activity, schedule);
            blurView.startBlurAnimation(bmp);
            bmp.recycle();

            // fade stuff out
            fadeOutButtonsOnOverlayStart();
            AnimUtil.fadeOut(rootView.findViewById(R.id.mainscreen_alert_banner_frame));
            AnimUtil.fadeOut(schedule);

            final Mode thermostatMode = Eco2Model.getThermostatMode();
            leavingOverrideMode = thermostatMode != Mode.SCHEDULE && thermostatMode != Mode.MANUAL;

            if (leavingOverrideMode) {
                configureConfirmLeaveOverride();
            } else {
                configureInitialState();
            }

            AnimUtil.fadeIn(overlayFrame, R.anim.fadein_1000_delay_0);
            lockRootNavigation();
            // Back goes through the same close path as the close button until hide() clears the
            // handler.
            activity.setBackhandler(new Runnable() {
                @Override
                public void run() {
                    handleCloseOverlayPressed();
                }
            });

            // don't allow the user to click stuff while animating
            setGracePeriod(700);
        }

        protected abstract void fadeOutButtonsOnOverlayStart();

        protected abstract void configureConfirmLeaveOverride();

        /**
         * Overrides have to call this first. It shows the summary and both buttons, deactivates
         * the left button and hides the set-point selector while the overlay is up.
         */
        @CallSuper
        protected void configureInitialState() {
            summary.setVisibility(View.VISIBLE);
            buttonsFrame.setVisibility(View.VISIBLE);
            leftBtn.setVisibility(View.VISIBLE);
            rightBtn.setVisibility(View.VISIBLE);
            leftBtn.setActivated(false);
            activity.findViewById(R.id.set_point_selector).setVisibility(View.INVISIBLE);
        }

        protected abstract void overlayLeftButtonSelected();

        public abstract void overlayRightButtonSelected();

        /**
         * Overrides have to call this. Clearing overlayHandler makes the next vacation press open
         * a fresh overlay and lets thermostatUpdated handle updates again. Its 600 ms grace
         * replaces any longer grace already running.
         */
        @CallSuper
        @Override
        public void hide() {
            setGracePeriod(600);
            blurView.removeBlur();

            AnimUtil.fadeOut(overlayFrame, R.anim.fadeout_500_delay_0);
            AnimUtil.fadeIn(schedule);

            unlockRootNavigation();
            overlayHandler = null;
            activity.setBackhandler(null);
            activity.findViewById(R.id.set_point_selector).setVisibility(View.VISIBLE);
        }
    }

    /**
     * The vacation overlay. Its text depends on whether the thermostat is in an override and
     * whether a vacation is planned. The right button opens the planner in place of the overlay
     * content.
     */
    private class VacationOverlayHandler extends OverlayHandler {

        protected VacationOverlayHandler(MainActivity activity, ScheduleCircleView schedule, ViewGroup rootView) {
            super(activity, schedule, rootView, R.layout.fragment_main_overlay);
        }

        /**
         * The system name banner goes GONE while the overlay is open; the hide override shows it
         * again.
         */
        @Override
        protected void fadeOutButtonsOnOverlayStart() {
            // hide system name banner
            hideSystemName();
        }

        @SuppressWarnings("SameParameterValue")
        private void showSystemName() {
            View systemNameBanner = activity.findViewById(R.id.main_screen_system_name_container);
            if (systemNameBanner != null) {
                systemNameBanner.setVisibility(View.VISIBLE);
            }

        }

        private void hideSystemName() {
            View systemNameBanner = activity.findViewById(R.id.main_screen_system_name_container);
            if (systemNameBanner != null) {
                systemNameBanner.clearAnimation();
                systemNameBanner.setVisibility(View.GONE);
            }
        }

        /**
         * With a planned vacation it offers to cancel it or edit it; otherwise it offers to start
         * a vacation now or plan one. The right button's planner icon is set again every time, and
         * the vacation button is marked activated.
         */
        @Override
        protected void configureInitialState() {
            super.configureInitialState();

            if (Eco2Model.isVacationPlanned()) {
                heading.setText(R.string.vacation_deactivate_planned_title);
                summary.setText(R.string.vacation_deactivate_planned_confirmation_tagline);
                leftBtn.setText(R.string.yes);
                rightBtn.setText(R.string.vacation_edit);
            } else {
                heading.setText(R.string.vacation_activate_vacation);
                summary.setText(makeVacationText());

                leftBtn.setText(R.string.vacation_activate_now);
                rightBtn.setText(R.string.vacation_activate_plan);
            }

            // always configure to the default so it doesn't stick
            Drawable drawable = ResourcesCompat.getDrawable(rootView.getResources(), R.drawable.ic_dialog_planner, null);
            TintHelper.tintDrawableWithColorStateList(drawable, R.color.button_tint_list);
            rightBtn.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);

            View vacationMode = rootView.findViewById(R.id.activity_main_left_vacation);
            vacationMode.setActivated(true);
        }

        /**
         * Replaces the literal "%1$s" with the formatted vacation temperature instead of calling
         * String.format, so only that exact placeholder is filled.
         */
        private String makeVacationText() {
            return res.getString(R.string.vacation_activate_subtitle).replace("%1$s", Eco2Model.getFormattedVacationTemperature());
        }

        /**
         * Used when the overlay opens during an override and asks to end it; the right button
         * again leads to the planner.
         */
        @Override
        protected void configureConfirmLeaveOverride() {

            // hide the set point selector while the overlay is shown
            View ssp = activity.findViewById(R.id.set_point_selector);
            ssp.setVisibility(View.INVISIBLE);

            heading.setText(R.string.vacation_deactiviate_current_title);
            summary.setText(R.string.vacation_deactiviate_current_subtitle);
            leftBtn.setText(R.string.yes);
            rightBtn.setText(R.string.vacation_edit);
        }

        /**
         * Hides the overlay first, which clears overlayHandler and sets a 600 ms grace. A planned
         * vacation is cancelled. Otherwise an override goes back to the thermostat's return mode
         * with the matching animation, or vacation starts now. If the final notification reaches
         * thermostatUpdated while a grace period runs, that update is deferred until the grace
         * period ends.
         */
        @Override
        public void overlayLeftButtonSelected() {
            hide();

            if (Eco2Model.isVacationPlanned()) {
                // cancel the planned vacation
                setAutoTitleText();
                Eco2Model.setVacation(null, null);
            } else {
                // active a current vacation
                if (leavingOverrideMode) {
                    // put us back in the return mode
                    Eco2Model.setThermostatMode(Eco2Model.getThermostat().getReturnMode());
                    MainScreenAnimation.this.leaveModeEnterAuto();

                } else {
                    // configure the mode
                    Eco2Model.setThermostatMode(Mode.VACATION);

                    // configure UI
                    MainScreenAnimation.this.leaveAutoEnterVacationMode();
                }
            }

            Eco2Model.notifyThermostatUpdateListeners();
        }

        @Override
        public void overlayRightButtonSelected() {
            showPlannedVacation();
        }

        @Override
        public void hide() {
            super.hide();
            showSystemName();
        }

        /**
         * Swaps the overlay content for the planner, which starts from the stored vacation dates.
         * On OK the new dates are saved. If a vacation is running it is left for the return mode,
         * and the vacation animation plays again if the new plan covers now. The overlay then
         * closes.
         */
        private void showPlannedVacation() {
            overlayFrame.removeAllViews();
            View view = inflater.inflate(R.layout.main_overlay_planned_vacation, overlayFrame, true);
            new PlannedVacationController(activity, view, new PlannedVacationController.OnOkListener() {
                @Override
                public void onOk(Date start, Date end) {
                    Eco2Model.setVacation(start, end);

                    boolean inVacation = Mode.VACATION.equals(Eco2Model.getThermostatMode());
                    if (inVacation) {
                        // leave the current vacation and return to the previous mode
                        Eco2Model.setThermostatMode(Eco2Model.getThermostat().getReturnMode());

                        if (Eco2Model.isInPlannedVacation()) {
                            leaveAutoEnterVacationMode();
                        }
                    }

                    handleCloseOverlayPressed();
                }
            }, Eco2Model.getVacationStart(), Eco2Model.getVacationEnd());

            overlayFrame.findViewById(R.id.main_overlay_cancel).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    handleCloseOverlayPressed();
                }
            });
            // The close button in the planner layout gets a listener that does nothing, so only OK
            // or Cancel leave the planner.
            overlayFrame.findViewById(R.id.main_overlay_close).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // eat it
                }
            });
        }
    }

    /**
     * Ignored during a grace period. Otherwise it closes an open overlay, or opens the schedule
     * dialog when no overlay is open.
     */
    public void handleScheduleModePressed(MainActivity activity) {
        if (!isNotGraceLimited()) {
            return;
        }

        if (overlayHandler != null) {
            handleCloseOverlayPressed();
        } else {
            new OverlayDialog().show(activity, OverlayDialog.STATE_SCHEDULE);
        }

    }

    /**
     * Ignored during a grace period. Otherwise it toggles the vacation overlay: an open overlay
     * closes, and when none is open a new one is built, which also takes over Back.
     */
    public void handleVacationModePressed(MainActivity activity) {

        final boolean gestureRestricted = !isNotGraceLimited();
        if (gestureRestricted) return;

        if (overlayHandler != null) {
            handleCloseOverlayPressed();
        } else {
            overlayHandler = new VacationOverlayHandler(activity, schedule, rootView);
        }
    }

    /**
     * Replaces the end time instead of extending it, so a shorter call can cut a longer grace
     * short. Values are capped at 2000 ms: 1900 gives now + 1900, while 5000 gives now + 2000.
     */
    public void setGracePeriod(long ms) {
        if (ms > 2000) ms = 2000;
        gracePeriodEnd = SystemClock.elapsedRealtime() + ms;
    }

    /**
     * Strictly after the end time, so at exactly gracePeriodEnd input is still blocked.
     */
    public boolean isNotGraceLimited() {
        return SystemClock.elapsedRealtime() > gracePeriodEnd;
    }

    /**
     * Zero lies before any elapsedRealtime value, so the next isNotGraceLimited call returns true.
     */
    public void resetGrace() {
        gracePeriodEnd = 0;
    }

    /**
     * Disables the root navigation view while an overlay or the blurred device list is showing;
     * unlockRootNavigation turns it back on.
     */
    private void lockRootNavigation() {
        rootView.findViewById(R.id.main_root_navigation_view).setEnabled(false);
    }

    private void unlockRootNavigation() {
        rootView.findViewById(R.id.main_root_navigation_view).setEnabled(true);
    }

    /**
     * Sets the banner content and fades it in. The title is stored as the flag that hideBanner
     * checks. The caret shows only for interactive banners. Tapping the icon hides the banner, and
     * tapping the frame runs the callback when one was given.
     */
    public void showBanner(String title, String summary, int bgColor, Drawable icon, final Runnable haloClickCallback, boolean isInteractive) {
        currentAlertTitle = title;

        RelativeLayout frame = rootView.findViewById(R.id.mainscreen_alert_banner_frame);
        TextView heading = frame.findViewById(R.id.alert_heading);
        TextView bodyText = frame.findViewById(R.id.alert_summary);
        ImageView visual = frame.findViewById(R.id.alert_icon);

        View caret = frame.findViewById(R.id.alert_caret);
        caret.setVisibility(isInteractive ? View.VISIBLE : View.INVISIBLE);
        visual.setImageDrawable(icon);

        // if there is an icon, clicking it hides the banner
        if (icon != null) {
            visual.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    hideBanner();
                }
            });
        }

        // clicking on the banner gives a callback if haloClickCallback is non-null
        frame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (haloClickCallback == null) return;
                haloClickCallback.run();
            }
        });

        frame.setBackgroundColor(bgColor);
        heading.setText(title);
        bodyText.setText(summary);
        AnimUtil.fadeIn(frame);
    }

    /**
     * Does nothing without a shown banner. Clearing the title first means repeated calls notify
     * the listener only once per banner.
     */
    public void hideBanner() {
        if (currentAlertTitle == null) return;
        currentAlertTitle = null;
        AnimUtil.fadeOutIfVisible(rootView.findViewById(R.id.mainscreen_alert_banner_frame));
        notifyBannerDismissListener();
    }

    void setBannerDismissListener(BannerDismissListener bannerDismissListener) {
        this.bannerDismissListener = bannerDismissListener;
    }

    /**
     * Reads the field once into a local, so the null check and the call use the same listener.
     */
    void notifyBannerDismissListener() {
        BannerDismissListener l = bannerDismissListener;
        if (l == null) return;
        l.onBannerDismissed();
    }

    interface BannerDismissListener {

        void onBannerDismissed();
    }

    /**
     * With doBlur, it blurs a screenshot taken with the system name hidden and restores the name
     * afterwards. It then locks navigation and makes the blur view clickable, so it takes taps
     * behind the list. Then the list expands.
     */
    public void showDeviceList(final View deviceListHolder, boolean doBlur) {
        deviceListBackgroundBlurView.setClickable(false);
        deviceListHolder.clearAnimation();

        if (doBlur) {
            // hide system name since we don't want it to become blurred
            final View systemNameHolder = rootView.findViewById(R.id.main_screen_system_name_container);
            systemNameHolder.setVisibility(View.INVISIBLE);

            // take a screen shot to blur
            Bitmap bmp = AnimUtil.takeScreenShot(activity, deviceListBackgroundBlurView);

            // restore the system name
            systemNameHolder.setVisibility(View.VISIBLE);

            deviceListBackgroundBlurView.startBlurAnimation(bmp);
            bmp.recycle();

            lockRootNavigation();
            deviceListBackgroundBlurView.setClickable(true);
        }

        final Animation expand = AnimationUtils.loadAnimation(deviceListHolder.getContext(), R.anim.device_list_animation);
        deviceListHolder.setVisibility(View.VISIBLE);
        deviceListHolder.startAnimation(expand);
    }

    /**
     * Runs only while the holder is visible. It unlocks navigation, removes the blur if shown, and
     * plays the expand animation backwards through ReverseInterpolator. The holder is set GONE as
     * that animation starts.
     */
    public void closeDeviceList(final View deviceListHolder) {
        deviceListBackgroundBlurView.setClickable(false);

        if (deviceListHolder.getVisibility() != View.GONE && deviceListHolder.getVisibility() != View.INVISIBLE) {
            deviceListHolder.clearAnimation();
            unlockRootNavigation();

            if (deviceListBackgroundBlurView.getVisibility() == View.VISIBLE) {
                deviceListBackgroundBlurView.removeBlur();
            }

            final Animation collapse = AnimationUtils.loadAnimation(deviceListHolder.getContext(), R.anim.device_list_animation);
            collapse.setAnimationListener(new AnimationAdapter() {
                @Override
                public void onAnimationStart(Animation animation) {
                    super.onAnimationStart(animation);
                    deviceListHolder.setVisibility(View.GONE);
                }
            });
            collapse.setInterpolator(new AnimUtil.ReverseInterpolator());
            deviceListHolder.startAnimation(collapse);
        }
    }

    /**
     * VACATION keeps the vacation button enabled, PAUSE and UNKNOWN disable it, and every other
     * mode goes through enableAllOverrideButtonsIfNoPlannedVacation. A null mode changes nothing.
     */
    private void configureOverrideButtons() {
        if (displayedControllerMode != null) {
            switch (displayedControllerMode) {

                case VACATION:
                    setVacationButtonEnabled(true);
                    break;
                case PAUSE:
                case UNKNOWN:
                    setVacationButtonEnabled(false);
                    break;
                default:
                    enableAllOverrideButtonsIfNoPlannedVacation();
                    break;
            }
        }
    }

    public boolean hasOverlayActive() {
        return overlayHandler != null;
    }


    /**
     * Resets the active-period alpha to 1 in case a fade was cut off, and closes any overlay that
     * is still open.
     */
    public void onActivityResume() {
        isResumed = true;
        deviceListBackgroundBlurView.setClickable(false);
        schedule.setActivePeriodsAlpha(1);

        if (hasOverlayActive()) {
            // close the overlay
            handleCloseOverlayPressed();
        }
    }

    /**
     * Closes any open overlay and clears the grace period, so the first update after resuming is
     * handled at once instead of being deferred.
     */
    public void onActivityPause() {
        isResumed = false;
        if (hasOverlayActive()) {
            // we should avoid leaving this active once we leave the activity
            handleCloseOverlayPressed();
        }

        resetGrace();
    }

    @SuppressWarnings("UnnecessaryLocalVariable")
    public void thermostatUpdated() {

        Log.d(TAG, "Thermostat updated!");

        boolean connected = Eco2Model.isConnectedAndAuthorized();
        boolean vacation = connected && Mode.VACATION.equals(Eco2Model.getThermostatMode());
        boolean pause = connected && Mode.PAUSE.equals(Eco2Model.getThermostatMode());

        if (connected) {
            TextView temp = activity.findViewById(R.id.main_room_temp);
            float celsius = Eco2Model.getThermostat().getRoomTemperature();
            // Float.toString uses a dot, which is swapped for a comma before the degree sign is
            // added. The span shrinks the single character after the comma to 80%: 21.5 becomes
            // "21,5°", the comma is at 2, and the span covers index 3, the "5".
            SpannableString roomTempText = new SpannableString(Float.toString(celsius).replace(".", ",") + "\u00B0");
            int commaPos = roomTempText.toString().indexOf(",");
            roomTempText.setSpan(new RelativeSizeSpan(0.8f), commaPos + 1, commaPos + 2, 0);
            temp.setText(roomTempText);
        }

        activity.findViewById(R.id.main_rooms_button).setVisibility(connected ? View.VISIBLE : View.GONE);

        schedule.setVisibility(connected ? View.VISIBLE : View.INVISIBLE);

        View v = activity.findViewById(R.id.set_point_selector);
        v.setVisibility(connected ? View.VISIBLE : View.INVISIBLE);
        // The set point cannot be changed during vacation or pause.
        TintHelper.setViewEnabled(v, !vacation && !pause);

        // Disconnected: the circle shrinks to 0.75 scale and 0.5 alpha and goes to UNKNOWN, so the
        // next connected update plays the launch animation again. displayedControllerMode becomes
        // null, so configureOverrideButtons leaves the buttons alone until then.
        if (!connected) {
            setGracePeriod(1000);
            hideAllAnimationViews();
            displayedControllerMode = null;
            setVacationButtonEnabled(false);

            state.setCircleState(MainCircleState.UNKNOWN);
            schedule.setScaleX(0.75f);
            schedule.setScaleY(0.75f);
            schedule.setAlpha(0.5f);
            schedule.setNextState(state);
            schedule.invalidate();
            return;
        }

        if (!isResumed) {
            // we're not in the UI yet so not our business
            Log.d(TAG, "Thermostat update event ignored because the activity is in the background");
            return;
        }

        // Updates that arrive while the overlay is open are dropped here, not deferred.
        if (overlayHandler != null) {
            // we're trying to block input
            return;
        }

        if (!isNotGraceLimited()) {
            // we're running an animation and will process an update afterwards
            Log.d(TAG, "Ignoring thermostat update event due to grace period");
            // Several updates during one grace period collapse into a single notification when it
            // ends.
            scheduleModelUpdateAfterGracePeriod();
            return;
        }

        Log.d(TAG, "Reacting to thermostat update");

        // Only a switch from a real thermostat to a virtual one resets the circle; later updates
        // with the same virtual thermostat do not.
        if (Eco2Model.getThermostat() instanceof VirtualThermostat) {
            // switching to a virtual thermostat restarts the initial animation
            if (!previousThermostatWasVirtual) {
                state.setCircleState(MainCircleState.UNKNOWN);
            }
            previousThermostatWasVirtual = true;
        } else {
            previousThermostatWasVirtual = false;
        }

        // AT_HOME, AWAY and ASLEEP collapse to AT_HOME or AWAY. An active ASLEEP therefore differs
        // from AWAY and goes through leaveModeEnterAuto, where leaveOverrideEnterAwayAuto returns
        // early if the clock still says asleep.
        MainCircleState ctrlMode = getStateForCurrentTime();
        MainCircleState prevCtrlMode = state.getActiveState();

        Log.d(TAG, "modelUpdated: ctrlMode=" + ctrlMode + ", circleState="
                + prevCtrlMode + ", displayedControllerMode=" + displayedControllerMode);

        if (prevCtrlMode == MainCircleState.UNKNOWN) {
            // For a real thermostat, execution continues below with prevCtrlMode still holding
            // UNKNOWN.
            runInitialLaunchAnimation();
            configureOverrideButtons();

            if (Eco2Model.getThermostat() instanceof VirtualThermostat) {
                // The state is no longer UNKNOWN and a 1.9 s grace period is running, so a
                // re-entrant update is deferred until that period ends.
                Eco2Model.notifyThermostatUpdateListeners();

                // show the virtual thermostat disclaimer after the initial state animation
                long after = isResumed ? 300 : 1000;

                mainHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        new OverlayDialog().show(activity, OverlayDialog.TYPE_CONNECT, OverlayDialog.STATE_SCHEDULE);
                    }
                }, after);
                return;
            }
        }

        if (ctrlMode != prevCtrlMode) {

            Log.d(TAG, "modelUpdated: animating ctrlMode=" + ctrlMode + ", state.getActiveState()=" + state.getActiveState());
            switch (ctrlMode) {
                case AWAY:
                    Analytics.send(Analytics.Category.STATE_CHANGED, "Away");
                    leaveModeEnterAuto();
                    break;
                case AT_HOME:
                    Analytics.send(Analytics.Category.STATE_CHANGED, "At home");
                    leaveModeEnterAuto();
                    break;
                case PAUSE:
                    Analytics.send(Analytics.Category.STATE_CHANGED, "Pause");
                    leaveAutoEnterPause();
                    break;
                case VACATION:
                    Analytics.send(Analytics.Category.STATE_CHANGED, "Vacation");
                    leaveAutoEnterVacationMode();
                    break;
                case MANUAL:
                    Analytics.send(Analytics.Category.STATE_CHANGED, "Manual");
                    leaveModeEnterManualMode();
                    break;
                default:
                    Log.e(TAG, "No handling of switch to mode " + ctrlMode);
                    break;
            }
        }

        // Records the collapsed mode, so an asleep display is stored as AWAY; setAutoTitleText
        // works out asleep again from the clock.
        displayedControllerMode = ctrlMode;
        configureOverrideButtons();

        updateCircleData();
    }

    /**
     * Collapses the three schedule states into AT_HOME or AWAY using today's intervals and the
     * current index; any other state is returned as the model reports it.
     */
    private MainCircleState getStateForCurrentTime() {
        switch (Eco2Model.getMainCircleState()) {
            case AT_HOME:
            case AWAY:
            case ASLEEP:
                boolean inHomePeriod = isAtHome(calculateCurrentTimeIndex(), Eco2Model.getActiveIntervalsToday());
                return inHomePeriod ? MainCircleState.AT_HOME : MainCircleState.AWAY;
            default:
                return Eco2Model.getMainCircleState();
        }
    }

    /**
     * Posts the single update runnable for the time left in the grace period, replacing any copy
     * already pending. Nothing is posted once the period has passed; with exactly 0 ms left it
     * runs on the next loop.
     */
    private void scheduleModelUpdateAfterGracePeriod() {
        long now = SystemClock.elapsedRealtime();
        long remaining = gracePeriodEnd - now;
        if (remaining < 0) {
            return;
        }

        mainHandler.removeCallbacks(gracePeriodRunnable);
        mainHandler.postDelayed(gracePeriodRunnable, remaining);
    }

    /**
     * Held in a field so removeCallbacks can find the same instance that an earlier call posted.
     */
    private final Runnable gracePeriodRunnable = new Runnable() {
        @Override
        public void run() {
            Eco2Model.notifyThermostatUpdateListeners();
        }
    };

    /**
     * Null when no banner is showing.
     */
    public String getCurrentAlertTitle() {
        return currentAlertTitle;
    }

    /**
     * Sets the state of the main circle.
     *
     * @param circleState the state to apply to the circle
     */
    public void setCurrentState(MainCircleState circleState) {
        // Changes only the state object; it does not call setNextState or invalidate the circle.
        state.setCircleState(circleState);
    }
}
