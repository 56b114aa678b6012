/*
 * Shows a thermostat's seven-day heating schedule as a grid of clock views, lets the user zoom one
 * day's clock into an editor, save or discard its intervals, copy them to other days, and switch
 * between manual and schedule mode. The field aState drives a small state machine that back
 * presses, the OK menu item, clock clicks and animation callbacks all read and change. layoutView
 * holds the seven clocks in the grid, while layoutView2 is an overlay that takes the single clock
 * being zoomed, so zoomInClock and zoomOutClock move the view between the two containers. Schedule
 * and mode reads and writes all go through static Eco2Model calls. The screen closes itself on a
 * disconnect broadcast, on a lost connection, or when resumed outside the overview.
 */
package com.obronex.eco2.activities.schedule;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.obronex.eco2.R;
import com.obronex.eco2.application.Eco2Model;
import com.obronex.eco2.base.Eco2Activity;
import com.obronex.eco2.base.Eco2Application;
import com.obronex.eco2.model.thermostat.BLEThermostat;
import com.obronex.eco2.model.thermostat.properties.Mode;
import com.obronex.eco2.model.thermostat.properties.WeekdayIndex;
import com.obronex.eco2.model.thermostat.properties.WeekdaySchedule;
import com.obronex.eco2.util.InsetHelper;
import com.obronex.eco2.util.TintHelper;
import com.obronex.eco2.util.anim.AnimationAdapter;
import com.obronex.eco2.view.EditScheduleLayoutView;
import com.obronex.eco2.view.EditScheduleView;
import com.obronex.shared.model.ActiveInterval;
import com.obronex.shared.view.GlassPaneFrameLayout;
import com.obronex.shared.view.ViewUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EditScheduleActivity extends Eco2Activity
{
    public static final String TAG = "EditScheduleActivity";

    /**
     * Callers fill the launch intent with this before starting the activity; the room id goes
     * under the extra key "individualroomid".
     */
    public static void setupLaunchIntent(Intent intent, int aRoomId)
    {
        intent.putExtra("individualroomid", aRoomId);
    }

    /**
     * WEEKLY_OVERVIEW is the grid, EDIT_DAILY has one clock zoomed into the editor, COPY_DAILY
     * lets the user pick destination days for that clock's intervals, and MANUAL is entered by
     * updateManual when the thermostat is in manual mode.
     */
    enum State
    {
        WEEKLY_OVERVIEW,
        EDIT_DAILY,
        COPY_DAILY,
        MANUAL
    }

    /**
     * Current screen state, read by handleBackPressed, onOptionsItemSelected, the clock click
     * listener and the fade-in callback at the end of zoomOutClock.
     */
    private State aState;

    private GlassPaneFrameLayout glassPaneFrameLayout;
    private SwitchCompat manualSwitch;
    /**
     * Kept in a field so updateManual can detach it and reattach it around its own setChecked
     * call.
     */
    private CompoundButton.OnCheckedChangeListener manualOnCheckedChangeListener;
    private BroadcastReceiver disconnectReceiver;
    private MenuItem aOkMenuButton;
    private TextView textView;
    private View copyBar;
    private View bottomLayout;
    /**
     * Holds the seven day clocks; the edited clock is moved out of it during zoom-in and back into
     * it after zoom-out.
     */
    private EditScheduleLayoutView layoutView;
    /**
     * Overlay container stacked above layoutView in the same frame, holding only the clock that is
     * zooming or zoomed.
     */
    private EditScheduleLayoutView layoutView2;

    /**
     * The clock being edited or used as the copy source; the transition methods set it back to
     * null when they return to the overview.
     */
    private EditScheduleView aEditingEditScheduleView;
    /**
     * Schedule index 0 to 6 of the edited clock, where getWeekdayText treats 0 as Monday and 6 as
     * Sunday.
     */
    private int aEditWeekday;

    /**
     * Shifts the schedule index by one and wraps, so index 0 becomes fromInt(1) and index 6
     * becomes fromInt(0).
     */
    private static WeekdayIndex getWeekdayFromScheduleIndex(int aWeekday)
    {
        return WeekdayIndex.fromInt((aWeekday + 1) % 7);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Starting in the overview is what lets onResume build the grid instead of finishing the
        // activity.
        aState = State.WEEKLY_OVERVIEW;

        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setContentView(R.layout.edit_schedule);
        glassPaneFrameLayout = (GlassPaneFrameLayout) findViewById(R.id.middleView);

        textView = (TextView)findViewById(R.id.textView);
        bottomLayout = findViewById(R.id.bottomLayout);
        copyBar = findViewById(R.id.copybar);
        manualSwitch = (SwitchCompat) bottomLayout.findViewById(R.id.switch1);
        ImageView img = (ImageView)findViewById(R.id.schedule_roomsettings_home);
        Drawable drawable = ResourcesCompat.getDrawable(getResources(),R.drawable.ic_roomsettings_home,null);
        TintHelper.tintDrawable(drawable,R.color.active_red);
        img.setImageDrawable(drawable);

        layoutView = new EditScheduleLayoutView(this);
        layoutView2 = new EditScheduleLayoutView(this);

        glassPaneFrameLayout.addView(layoutView);
        glassPaneFrameLayout.addView(layoutView2);

        InsetHelper.applyWindowInsets(getWindow(), R.color.firstuse_background_dark);
        // Turns off child clipping on layoutView2 and every ancestor above it, so a clock drawn
        // beyond its container's bounds during the zoom animations is not cut off.
        setClipChildrenFalseForAllParents(layoutView2);

        manualOnCheckedChangeListener = new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b)
            {
                // A checked switch means schedule mode, so the manual flag passed on is the
                // negation of the switch state.
                updateManual(!b);
            }
        };
        manualSwitch.setOnCheckedChangeListener(manualOnCheckedChangeListener);

        // Registered on the application-wide local broadcast manager and removed again in
        // onDestroy; any thermostat disconnect broadcast closes this screen.
        LocalBroadcastManager.getInstance(Eco2Application.getAppContext()).registerReceiver(
                disconnectReceiver = new BroadcastReceiver()
                {
                    @Override
                    public void onReceive(Context context, Intent intent)
                    {
                        EditScheduleActivity.this.finish();
                    }
                }, new IntentFilter(BLEThermostat.BROADCAST_DISCONNECT_INTENT)
        );
    }

    @Override
    protected void onDestroy()
    {
        LocalBroadcastManager.getInstance(Eco2Application.getAppContext()).unregisterReceiver(disconnectReceiver);
        super.onDestroy();
    }

    @Override
    protected void setConnectionOk(boolean connectionOk)
    {
        super.setConnectionOk(connectionOk);
        // Losing the connection closes the editor rather than leaving it open on stale data.
        if(!connectionOk)
        {
            finish();
        }
    }

    /**
     * Recurses upward until getParent returns something that is not a ViewGroup, such as the
     * root's view parent, and then stops with a log line.
     */
    private void setClipChildrenFalseForAllParents(ViewGroup container)
    {
        Log.d(TAG, "setClipChildrenFalseForAllParents: setting clip children to false for " + container);
        container.setClipChildren(false);
        Object parentAsObject = container.getParent();
        if (parentAsObject instanceof ViewGroup)
        {
            setClipChildrenFalseForAllParents((ViewGroup) parentAsObject);
        }
        else
        {
            Log.d(TAG, "setClipChildrenFalseForAllParents: parent was a " + parentAsObject + " :(");
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // Only the overview is rebuilt here; resuming in any other state, including MANUAL,
        // finishes the activity instead of restoring the edit.
        if(aState==State.WEEKLY_OVERVIEW)
        {
            // Make sure copy bar is hidden
            copyBar.setVisibility(View.GONE);

            // Setup title, week days and handlers
            setupTitle();
            Map<Integer, List<ActiveInterval>> intervals = getWeekDayToIntervalMap();
            // Clearing first keeps repeated resumes from stacking a second set of clocks into the
            // grid.
            layoutView.removeAllViews();
            layoutView.addWeekdays(intervals);
            setupOnClick(layoutView);

            checkManual();
        }
        else
        {
            finish();
        }
    }

    private void checkManual()
    {
        // Reads the current mode from the model and applies it; updateManual then writes that same
        // mode back.
        updateManual(Eco2Model.getThermostatMode() == Mode.MANUAL);
    }

    /**
     * Greys out every clock through the unselected-destination flag when manual, sets aState,
     * writes the mode to the model and syncs the switch so that checked always means schedule
     * mode.
     */
    private void updateManual(boolean aManual)
    {
        int nbr = layoutView.getChildCount();
        for (int i = 0; i < nbr; i++)
        {
            EditScheduleView view = (EditScheduleView) layoutView.getChildAt(i);
            view.setCopyDestUnselectedState(aManual);
        }
        aState = aManual ? State.MANUAL : State.WEEKLY_OVERVIEW;
        glassPaneFrameLayout.setEnabled(aManual);
        textView.setText(R.string.schedule_weekly_schedule);

        // Without detaching the listener, setChecked below would call onCheckedChanged, which
        // calls updateManual again and writes the mode a second time.
        manualSwitch.setOnCheckedChangeListener(null);

        Eco2Model.setThermostatMode(aManual ? Mode.MANUAL : Mode.SCHEDULE);

        manualSwitch.setChecked(!aManual);

        manualSwitch.setOnCheckedChangeListener(manualOnCheckedChangeListener);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_edit_schedule, menu);
        // The OK item stays hidden until a single day is zoomed in; configureForSingleDayEditing
        // shows it and the return-to-overview methods hide it again.
        aOkMenuButton = menu.findItem(R.id.action_ok);
        aOkMenuButton.setVisible(false);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Builds a map from schedule index to at most three intervals, one per schedule period, each
     * stored as start plus length; a period with end 44 and start 36 becomes ActiveInterval(36,
     * 8), while one whose end is not after its start is skipped.
     */
    private Map<Integer, List<ActiveInterval>> getWeekDayToIntervalMap()
    {
        Map<Integer, List<ActiveInterval>> intervals = new HashMap<>();

        for (int i = 0; i < 7; i++)
        {
            WeekdayIndex weekDay = getWeekdayFromScheduleIndex(i);
            WeekdaySchedule schedule = Eco2Model.getThermostatSchedule(weekDay);
            List<ActiveInterval> ans = new ArrayList<>(3);
            if (schedule != null)
            {
                int end, start;
                start = schedule.getFirstPeriodStart();
                end = schedule.getFirstPeriodEnd();
                int length = end - start;
                if (length > 0)
                {
                    ans.add(new ActiveInterval(start, length));
                }
                start = schedule.getSecondPeriodStart();
                end = schedule.getSecondPeriodEnd();
                length = end - start;
                if (length > 0)
                {
                    ans.add(new ActiveInterval(start, length));
                }
                start = schedule.getThirdPeriodStart();
                end = schedule.getThirdPeriodEnd();
                length = end - start;
                if (length > 0)
                {
                    ans.add(new ActiveInterval(start, length));
                }
                // A day whose schedule is null gets no key at all rather than an empty list.
                intervals.put(i, ans);
            }
        }
        return intervals;
    }

    private void setupTitle()
    {
        this.setTitle(Eco2Model.getThermostatName());

    }

    /**
     * Gives every child a fresh zoom-in listener, which also replaces the toggle listeners set for
     * copy mode; each child is cast to EditScheduleView, so any other child type throws
     * ClassCastException.
     */
    private void setupOnClick(ViewGroup container)
    {
        View[] children = getChildren(container);
        for (View child : children)
        {
            final EditScheduleView v = (EditScheduleView) child;
            v.setOnClickListener(new MyOnClockClickListener(v));
        }

    }

    /**
     * Copies the children into an array before the caller iterates over them.
     */
    private View[] getChildren(ViewGroup parent)
    {
        int nbr = parent.getChildCount();
        View[] ans = new View[nbr];
        for (int i = 0; i < nbr; i++)
        {
            ans[i] = parent.getChildAt(i);
        }
        return ans;
    }

    /**
     * In EDIT_DAILY, unsaved changes raise the save-or-discard dialog and otherwise the clock
     * zooms out; COPY_DAILY goes back to editing the source day; the overview closes the activity.
     */
    @Override
    public boolean handleBackPressed()
    {
        if (aState == State.EDIT_DAILY)
        {
            if(aEditingEditScheduleView != null && aEditingEditScheduleView.changesMade())
            {
                showOkCancelDialog();
            }
            else
            {
                goFromEditDailyToWeeklyOverView();
            }
            return true;
        }
        else if (aState == State.WEEKLY_OVERVIEW)
        {
            finish();
            return true;
        }
        else if (aState == State.COPY_DAILY)
        {
            goFromCopyDailyToEditDaily();
            return true;
        }
        // Only MANUAL reaches this check; there the switch is unchecked, so the activity finishes.
        if(!manualSwitch.isChecked())
        {
            finish();
            return true;
        }
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Handle presses on the action bar items
        switch (item.getItemId())
        {
            // In the editor, OK saves the day and zooms out; in copy mode it writes the intervals
            // to every selected day and returns to the grid.
            case R.id.action_ok:
                if (aState == State.EDIT_DAILY)
                {
                    storeDailySchedule();
                    goFromEditDailyToWeeklyOverView();
                }
                else if (aState == State.COPY_DAILY)
                {
                    copyAndStoreDailySchedule();
                    goFromCopyDailyToWeeklyOverView();
                }
                else
                {
                    Log.e(TAG, "onOptionsItemSelected: unhandled state " + aState);
                }
                return true;
            case android.R.id.home:
                // The up arrow is routed through the same back handling, so unsaved edits still
                // raise the dialog.
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * The destination list always starts with the source day and adds each clock that is neither
     * unselected nor the copy source; each destination animates its clock from the old intervals
     * to the copied ones while the model is written for every listed day.
     */
    private void copyAndStoreDailySchedule()
    {
        List<ActiveInterval> intervalList = aEditingEditScheduleView.getActiveIntervalList();
        List<WeekdayIndex> days = new ArrayList<>();
        days.add(getWeekdayFromScheduleIndex(aEditWeekday));

        List<Animator> animatorList = new ArrayList<>();
        int nbr = layoutView.getChildCount();
        for (int i = 0; i < nbr; i++)
        {
            EditScheduleView view = (EditScheduleView) layoutView.getChildAt(i);
            if(!view.isCopyDestUnselectedState() && !view.isCopyFromState())
            {
                days.add(getWeekdayFromScheduleIndex(view.getWeekDay()));
                view.setActiveIntervalsForAnimation(intervalList);
                // ObjectAnimator resolves the property name to a setScheduleAnimationFactor(float)
                // method on the view and drives it from 0 to 1.
                Animator anim = ObjectAnimator.ofFloat(view, "ScheduleAnimationFactor", 0f, 1f);
                animatorList.add(anim);
            }
        }

        AnimatorSet animSet = new AnimatorSet();
        animSet.playTogether(animatorList);
        animSet.setDuration(1500);
        animSet.setInterpolator(new DecelerateInterpolator());
        animSet.addListener(new AnimatorListenerAdapter()
        {
            @Override
            public void onAnimationEnd(Animator animation)
            {
                // Once the blend finishes, every clock drops its animation intervals and records
                // what it now shows as its original schedule, so changesMade starts from the
                // copied values.
                int nbr = layoutView.getChildCount();
                for (int i = 0; i < nbr; i++)
                {
                    EditScheduleView view = (EditScheduleView) layoutView.getChildAt(i);
                    view.resetActiveIntervalAnimation();
                    view.updateOriginalScheduleToCurrent();
                }
            }
        });
        animSet.start();


        // The model writes happen right after the animation starts, not when it ends, so a
        // cancelled animation does not stop the copy from being stored.
        for (WeekdayIndex day : days)
        {
            Eco2Model.setThermostatSchedule(day, intervalList);
        }
        aEditingEditScheduleView.updateOriginalScheduleToCurrent();
    }

    private void resetDailySchedule()
    {
        // Restores the clock's intervals, discarding the unsaved edits before it zooms out.
        aEditingEditScheduleView.resetActiveIntervals();
    }

    /**
     * Writes the edited day to the model and then marks the view's current intervals as original,
     * so changesMade reports no pending edits afterward.
     */
    private void storeDailySchedule()
    {
        List<ActiveInterval> list = aEditingEditScheduleView.getActiveIntervalList();
        Eco2Model.setThermostatSchedule(getWeekdayFromScheduleIndex(aEditWeekday), list);
        aEditingEditScheduleView.updateOriginalScheduleToCurrent();
    }

    /**
     * The dialog cannot be dismissed by tapping outside, so the user has to choose: OK saves the
     * day and Cancel discards the edits; both then zoom back out to the grid.
     */
    private void showOkCancelDialog()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.schedule_back_dialog_title)
                .setCancelable(false)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        storeDailySchedule();
                        goFromEditDailyToWeeklyOverView();
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        resetDailySchedule();
                        goFromEditDailyToWeeklyOverView();
                    }
                });
        AlertDialog dialog = builder.create();
        dialog.show();

        // Applied after show.
        ViewUtil.uglyDialogColorFix(dialog, this.getResources());
    }

    /**
     * One listener per clock; a click while already in EDIT_DAILY is ignored, and otherwise the
     * clock becomes the edited day and zooms in.
     */
    private class MyOnClockClickListener implements View.OnClickListener
    {
        private final EditScheduleView esv;

        public MyOnClockClickListener(EditScheduleView aEsv)
        {
            esv = aEsv;
        }

        @Override
        public void onClick(final View view)
        {
            if (aState != State.EDIT_DAILY)
            {
                aState = State.EDIT_DAILY;
                aEditWeekday = esv.getWeekDay();
                aEditingEditScheduleView = esv;
                // Wires the clock's copy button to the copy-mode transition while this day is
                // being edited.
                aEditingEditScheduleView.addCopyButtonListener(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        goFromEditDailyToCopy();
                    }
                });
                bottomLayout.setVisibility(View.GONE);
                Runnable doneRunnable = new Runnable()
                {
                    @Override
                    public void run()
                    {
                        configureForSingleDayEditing();
                        // Hides the weekday label on the enlarged clock; zoomOutClock fades it
                        // back in from 0 to 255.
                        esv.weekDayTextPaint.setAlpha(0);
                    }
                };
                zoomInClock(view, doneRunnable);
            }
        }
    }

    // Hold a reference to the current animator,
    // so that it can be canceled mid-way.
    private AnimatorSet mCurrentAnimator;

    /**
     * Puts every clock into the unselected-destination state with a click that toggles its
     * selection, then marks the edited clock as copy source and zooms it back into the grid.
     */
    private void goFromEditDailyToCopy()
    {
        int nbr = layoutView.getChildCount();
        for (int i = 0; i < nbr; i++)
        {

            final EditScheduleView view = (EditScheduleView) layoutView.getChildAt(i);
            view.setCopyDestUnselectedState(true);
            view.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    view.toggleCopyDestSelected();
                }
            });
        }
        aEditingEditScheduleView.setCopyFromState(true);
        zoomOutClock(aEditingEditScheduleView);
        // Set after zoomOutClock starts but long before its fade ends, so the fade-in callback
        // sees COPY_DAILY and skips checkManual.
        aState = State.COPY_DAILY;
        copyBar.setVisibility(View.GONE);
        textView.setText(R.string.schedule_choose_copy);
    }

    /**
     * The state is set before zooming out so the fade-in callback runs checkManual. zoomOutClock
     * reads aEditingEditScheduleView synchronously to find the grid slot, so it must run before
     * the field is cleared below.
     */
    private void goFromEditDailyToWeeklyOverView()
    {
        Log.d(TAG, "goFromEditDailyToWeeklyOverView: ");
        aState = State.WEEKLY_OVERVIEW;
        zoomOutClock(aEditingEditScheduleView);

        int nbr = layoutView.getChildCount();
        for (int i = 0; i < nbr; i++)
        {
            final EditScheduleView view = (EditScheduleView) layoutView.getChildAt(i);
            view.setCopyDestUnselectedState(false);
            view.setCopyFromState(false);
        }
        aEditingEditScheduleView.setCopyFromState(false);
        setupOnClick(layoutView);
        aEditingEditScheduleView = null;

        copyBar.setVisibility(View.GONE);
        aOkMenuButton.setVisible(false);
        textView.setText(R.string.schedule_weekly_schedule);
        bottomLayout.setVisibility(View.VISIBLE);
    }

    /**
     * No zoom-out here because the copy source is already back in the grid; checkManual is called
     * directly instead of from a fade callback.
     */
    private void goFromCopyDailyToWeeklyOverView()
    {
        aState = State.WEEKLY_OVERVIEW;

        int nbr = layoutView.getChildCount();
        for (int i = 0; i < nbr; i++)
        {
            final EditScheduleView view = (EditScheduleView) layoutView.getChildAt(i);
            view.setCopyDestUnselectedState(false);
            view.setCopyFromState(false);
        }
        aEditingEditScheduleView.setCopyFromState(false);
        setupOnClick(layoutView);
        aEditingEditScheduleView = null;

        copyBar.setVisibility(View.GONE);
        aOkMenuButton.setVisible(false);
        textView.setText(R.string.schedule_weekly_schedule);
        bottomLayout.setVisibility(View.VISIBLE);
        checkManual();
    }

    private void goFromCopyDailyToEditDaily()
    {
        // Reuses the click listener to zoom the copy source back in; aState is COPY_DAILY at this
        // point, so the listener's check passes.
        new MyOnClockClickListener(aEditingEditScheduleView).onClick(aEditingEditScheduleView);
        aEditingEditScheduleView.setCopyFromState(false);
        int nbr = layoutView.getChildCount();
        for (int i = 0; i < nbr; i++)
        {
            EditScheduleView view = (EditScheduleView) layoutView.getChildAt(i);
            view.setCopyDestUnselectedState(false);
            view.setCopyFromState(false);
        }
    }

    /**
     * Cancels any running zoom, leaves edit mode, and animates the clock's position, size and
     * weekday-label alpha from its current bounds to its slot in the grid over 500 ms; afterward
     * the grid fades back in and the clock moves from layoutView2 back into layoutView.
     */
    private void zoomOutClock(final View view)
    {
        Log.d(TAG, "zoomOutClock: ");
        if (mCurrentAnimator != null)
        {
            mCurrentAnimator.cancel();
        }

        final EditScheduleView esv = (EditScheduleView) view;

        esv.setEditState(false);
        // Calculate the starting and ending bounds for the zoomed-out clock.
        final Rect startBounds = new Rect();
        final Rect finalBounds = new Rect();
        final Point globalOffset = new Point();

        // The start bounds are the global visible rectangle of the clock,
        // and the final bounds are the clock's slot in the weekly layout.
        // The start bounds are made relative to the view's global offset.
        view.getGlobalVisibleRect(startBounds, globalOffset);
        // The target slot comes from the grid layout's position for this weekday, with width and
        // height both set to the fixed clock size.
        int finalX = (int) layoutView.calcX(aEditingEditScheduleView.getWeekDay());
        int finalY = (int) layoutView.calcY(aEditingEditScheduleView.getWeekDay());
        finalBounds.left = finalX;
        finalBounds.top = finalY;
        finalBounds.bottom = finalY + EditScheduleLayoutView.size;
        finalBounds.right = finalBounds.left + EditScheduleLayoutView.size;


        // Subtracting the view's own global offset makes the start bounds relative to its own
        // top-left corner, the same origin the X and Y animations use.
        startBounds.offset(-globalOffset.x, -globalOffset.y);

        // Construct and run the parallel animation of the position (X, Y),
        // the view size and the weekday text alpha.
        AnimatorSet set = new AnimatorSet();
        // Size animates from the clock's current visible height down to the fixed grid clock size.
        int[] sizes = {startBounds.bottom - startBounds.top, EditScheduleLayoutView.size};

        // Create the alpha animator for the text
        ObjectAnimator anim = new ObjectAnimator();
        anim.setPropertyName("Alpha");
        anim.setTarget(esv.weekDayTextPaint);

        int startAlpha = 0;
        int endAlpha = 255;
        anim.setIntValues(startAlpha, endAlpha);

        set.play(ObjectAnimator.ofFloat(view, View.X, startBounds.left, finalBounds.left))
                .with(ObjectAnimator.ofFloat(view, View.Y, startBounds.top, finalBounds.top))
                .with(ObjectAnimator.ofInt(view, EditScheduleLayoutView.VIEW_SIZE, sizes))
                .with(anim);
        set.setDuration(500);
        set.setInterpolator(new DecelerateInterpolator());
        set.addListener(new AnimatorListenerAdapter()
        {
            @Override
            public void onAnimationEnd(Animator animation)
            {
                mCurrentAnimator = null;
                // Fade the weekly layout back in and move the view back into it
                // when the fade is done.
                Animation layoutFadeIn = AnimationUtils.loadAnimation(view.getContext(), R.anim.fadein_250_delay_0);
                layoutFadeIn.setAnimationListener(new AnimationAdapter()
                {
                    @Override
                    public void onAnimationStart(Animation animation)
                    {
                        glassPaneFrameLayout.setEnabled(true);
                    }

                    @Override
                    public void onAnimationEnd(Animation animation)
                    {
                        layoutView.setVisibility(View.VISIBLE);
                        // The clock returns to the grid only after the fade, so the grid stays
                        // hidden until then and the clock is never drawn in both places.
                        layoutView2.removeView(view);
                        layoutView.addView(view);
                        // The glass pane is disabled once the fade ends; checkManual then
                        // re-enables it when the thermostat is in manual mode.
                        glassPaneFrameLayout.setEnabled(false);
                        if(aState==State.WEEKLY_OVERVIEW)
                        {
                            checkManual();
                        }
                    }
                });
                layoutView.startAnimation(layoutFadeIn);

                // Restores a zoom-in click on this clock, replacing the null listener set by
                // zoomInClock and, in copy mode, the toggle listener set just before.
                view.setOnClickListener(new MyOnClockClickListener(esv));
            }

            @Override
            public void onAnimationCancel(Animator animation)
            {
                mCurrentAnimator = null;
            }
        });
        set.start();
        mCurrentAnimator = set;
    }

    /**
     * Ignores clicks on the clock and moves it into the overlay, then fades the grid out. After
     * the fade, it animates the clock's position, size and weekday-label alpha to the full width
     * of layoutView over 500 ms; on completion it runs the done runnable and then enables edit
     * state.
     */
    private void zoomInClock(final View view, final Runnable animationDoneRunnable)
    {
        // Ignore clicks on the view while it is zooming in.
        final EditScheduleView zoomingView = (EditScheduleView) view;
        view.setOnClickListener(null);

        layoutView.removeView(view);
        layoutView2.addView(view);

        if (mCurrentAnimator != null)
        {
            mCurrentAnimator.cancel();
        }

        // Calculate the starting and ending bounds for the zoomed-in clock.
        final Rect startBounds = new Rect();
        final Rect finalBounds = new Rect();
        final Point globalOffset = new Point();

        // The start bounds are the global visible rectangle of the clock,
        // and the final bounds are the global visible rectangle of the container
        // view. Also set the container view's offset as the origin for the
        // bounds, since that's the origin for the positioning animation
        // properties (X, Y).
        view.getGlobalVisibleRect(startBounds);
        layoutView.getGlobalVisibleRect(finalBounds, globalOffset);
        startBounds.offset(-globalOffset.x, -globalOffset.y);
        finalBounds.offset(-globalOffset.x, -globalOffset.y);

        float startScale;
        float aspectRatioStart = (float) startBounds.width() / startBounds.height();
        float aspectRatioFinal = (float) finalBounds.width() / finalBounds.height();
        if (aspectRatioFinal > aspectRatioStart)
        {
            startScale = (float) startBounds.height() / finalBounds.height();
        }
        else
        {
            startScale = (float) startBounds.width() / finalBounds.width();
        }

        float startAlpha = 1.0f;
        float endAlpha = 0.0f;
        float finalLeftFactor = 0;
        // The zoomed clock spans layoutView's width. finalLeft is always 0, so left is pinned
        // to 0 and the size becomes the full width; e.g. a width of 1080 gives size 1080 at x = 0.
        final float finalSize = finalBounds.width();
        final float finalLeft = finalLeftFactor * finalBounds.width() / 2;
        finalBounds.left = (int) finalLeft;

        view.setPivotX(0);
        view.setPivotY(0);

        Animation layoutFadeOut = AnimationUtils.loadAnimation(view.getContext(), R.anim.fadeout_250_delay_0);
        layoutView.startAnimation(layoutFadeOut);
        layoutFadeOut.setAnimationListener(new AnimationAdapter()
        {
            @Override
            public void onAnimationEnd(Animation animation)
            {
                layoutView.setVisibility(View.INVISIBLE);

                // Construct and run the parallel animation of the position (X, Y),
                // the view size and the weekday text alpha.
                AnimatorSet set = new AnimatorSet();
                ObjectAnimator anim = new ObjectAnimator();
                anim.setPropertyName("Alpha");
                anim.setTarget(zoomingView.weekDayTextPaint);
                // The label alpha animates as integers, here from 255 down to 0.
                anim.setIntValues(((int) (startAlpha * 255)), (int) (endAlpha * 255));
                set.play(ObjectAnimator.ofFloat(zoomingView, View.X, startBounds.left, finalBounds.left))
                        .with(ObjectAnimator.ofFloat(zoomingView, View.Y, startBounds.top, finalBounds.top))
                        .with(ObjectAnimator.ofInt(zoomingView, EditScheduleLayoutView.VIEW_SIZE, new int[]{EditScheduleLayoutView.size, (int) finalSize}))
                        .with(anim);
                set.setDuration(500);
                set.setInterpolator(new DecelerateInterpolator());
                set.addListener(new AnimatorListenerAdapter()
                {
                    @Override
                    public void onAnimationEnd(Animator animation)
                    {
                        mCurrentAnimator = null;
                        // Runs the caller's setup before edit state is switched on, so the OK
                        // button, title and copy bar are ready when editing starts.
                        animationDoneRunnable.run();

                        zoomingView.setEditState(true);

                    }

                    @Override
                    public void onAnimationCancel(Animator animation)
                    {
                        mCurrentAnimator = null;
                    }
                });
                set.start();
                // Stored after start so a later zoom-out can cancel it midway.
                mCurrentAnimator = set;
            }
        });
    }

    /**
     * Shows the OK item, a title naming the edited weekday, and the copy bar.
     */
    private void configureForSingleDayEditing()
    {
        aOkMenuButton.setVisible(true);
        textView.setText(getWeekdayText());
        copyBar.setVisibility(View.VISIBLE);
    }

    /**
     * Maps schedule index 0 to 6 onto Monday to Sunday and appends a space and the daily-schedule
     * string, so index 2 gives the Wednesday string followed by that suffix. For an index outside
     * 0 to 6, weekdayStr stays null and Java's string concatenation produces the text "null"
     * before the suffix.
     */
    private String getWeekdayText()
    {
        String weekdayStr = null;
        if (aEditWeekday == 0)
        {
            weekdayStr = getResources().getString(R.string.schedule_monday);
        }
        else if (aEditWeekday == 1)
        {
            weekdayStr = getResources().getString(R.string.schedule_tuesday);
        }
        else if (aEditWeekday == 2)
        {
            weekdayStr = getResources().getString(R.string.schedule_wednesday);
        }
        else if (aEditWeekday == 3)
        {
            weekdayStr = getResources().getString(R.string.schedule_thursday);
        }
        else if (aEditWeekday == 4)
        {
            weekdayStr = getResources().getString(R.string.schedule_friday);
        }
        else if (aEditWeekday == 5)
        {
            weekdayStr = getResources().getString(R.string.schedule_saturday);
        }
        else if (aEditWeekday == 6)
        {
            weekdayStr = getResources().getString(R.string.schedule_sunday);
        }
        weekdayStr += " " + getResources().getString(R.string.schedule_daily_schedule);
        return weekdayStr;
    }

}
