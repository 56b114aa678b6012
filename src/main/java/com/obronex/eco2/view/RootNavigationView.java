package com.obronex.eco2.view;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import com.obronex.eco2.R;
import com.obronex.eco2.application.Eco2Model;
import com.obronex.eco2.model.thermostat.properties.Mode;
import com.obronex.eco2.util.TintHelper;
import com.obronex.eco2.view.adapter.TemperatureAdapter;
import com.obronex.shared.view.GlassPaneView;
import com.obronex.shared.view.ScrollSelectorView;
import com.obronex.shared.view.mainscreencircle.MainCircleState;


/*
 This class controls the horizontal scrolling view in the main activity.
 It consists of three parts: CIRCLE, MENU and ROOMS, and snaps to one of them
 after the user stops scrolling.
 */

public class RootNavigationView extends HorizontalScrollView {
    private static final String TAG = "RootNavigationView";

    private MainScreenType active = MainScreenType.CIRCLE;//active fragment center,menu or rooms
    /**
     * Scroll X of the screen last chosen by snapTo or onMeasure.
     */
    private int snappedTo;
    /**
     * True from the start of a snap until onScrollChanged sees scrollX equal to snappedTo. While
     * true, touches are intercepted.
     */
    private boolean snapping = false;

    private CompoundButton.OnCheckedChangeListener scheduleSwitchChangedListener;


    private Runnable onScrollChangeListener;

    private int mainLeftX;      // X coordinate of left edge of main window
    private int roomsLeftX;     // X coordinate of left edge of room overview window
    private int roomsWidth;     // Width of room overview window

    private GlassPaneView glassPaneView;

    public RootNavigationView(Context context) {
        super(context);
    }

    public RootNavigationView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RootNavigationView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * The values are refreshed first, then the view jumps to CIRCLE without animation.
     */
    public void onActivityResume() {

        thermostatUpdated();
        snapTo(MainScreenType.CIRCLE, false);


    }

    public MainScreenType getActive() {
        return active;
    }

    public void setOnScrollChangeListener(Runnable r) {
        this.onScrollChangeListener = r;
    }

    public void onActivityCreate() {
        ScrollSelectorView currentTemperature;
        ScrollSelectorView awayTemperature;
        ScrollSelectorView vacationTemperature;
        TextView notConnectedLabel;
        ConstraintLayout roomsPaneList;

        // This runs before layout, so the snap position is still 0. onMeasure scrolls to the real
        // CIRCLE position later.
        snapTo(MainScreenType.CIRCLE, false);

        currentTemperature  = findViewById(R.id.activity_main_right_current_temperature);
        awayTemperature     = findViewById(R.id.activity_main_right_away_temperature);
        vacationTemperature = findViewById(R.id.activity_main_right_vacation_temperature);
        notConnectedLabel   = findViewById(R.id.activity_main_right_not_connected);
        roomsPaneList       = findViewById(R.id.roomoverview_listview);
        glassPaneView       = findViewById(R.id.glassPane);

        // INVISIBLE rather than GONE keeps the room list's laid-out width, which onMeasure reads
        // for roomsWidth.
        roomsPaneList.setVisibility(Eco2Model.isConnected() ? View.VISIBLE : View.INVISIBLE);
        notConnectedLabel.setVisibility(Eco2Model.isConnected() ? View.GONE : View.VISIBLE);

        final TemperatureAdapter currentTemperatureAdapter = new TemperatureAdapter();
        currentTemperatureAdapter.setTextColorResId(R.color.text_white);
        currentTemperature.setAdapter(currentTemperatureAdapter);

        final TemperatureAdapter awayTemperatureAdapter = new TemperatureAdapter();
        awayTemperatureAdapter.setTextColorResId(R.color.text_white);
        awayTemperature.setAdapter(awayTemperatureAdapter);

        final TemperatureAdapter vacationTemperatureAdapter = new TemperatureAdapter();
        vacationTemperatureAdapter.setTextColorResId(R.color.text_white);
        vacationTemperature.setAdapter(vacationTemperatureAdapter);

        // Current temperature picker
        currentTemperature.setOnSelectionListener(new ScrollSelectorView.OnSelectionListener() {
            @Override
            public void itemSelected(int selectedItem) {
                // In manual mode the set point changes, otherwise the at home temperature
                if (Eco2Model.isConnectedAndAuthorized() && currentTemperatureAdapter.getItem(selectedItem) != null) {
                    // The item is cast to Double and narrowed to float, as the thermostat setters
                    // take float.
                    double selectedTemperature = ((Double) currentTemperatureAdapter.getItem(selectedItem)).floatValue();

                    if (Mode.MANUAL.equals(Eco2Model.getThermostatMode())) {
                        Eco2Model.getThermostat().setSetPointTemperature((float) selectedTemperature);
                    } else {
                        Eco2Model.getThermostat().setAtHomeTemperature((float) selectedTemperature);
                    }
                    // The model is changed first, then temperatures are recomputed, and only then
                    // are listeners notified, so they see consistent values.
                    Eco2Model.updateAllTemperatures();
                    Eco2Model.notifyThermostatUpdateListeners();
                }
            }
        }, 500);

        // Away temperature picker
        awayTemperature.setOnSelectionListener(new ScrollSelectorView.OnSelectionListener() {
            @Override
            public void itemSelected(int selectedItem) {
                if (Eco2Model.isConnectedAndAuthorized() && awayTemperatureAdapter.getItem(selectedItem) != null) {
                    double selectedTemperature = ((Double) awayTemperatureAdapter.getItem(selectedItem)).floatValue();
                    Eco2Model.getThermostat().setAwayTemperature((float) selectedTemperature);
                    Eco2Model.updateAllTemperatures();
                    Eco2Model.notifyThermostatUpdateListeners();
                }
            }
        }, 500);

        // Vacation temperature picker
        vacationTemperature.setOnSelectionListener(new ScrollSelectorView.OnSelectionListener() {
            @Override
            public void itemSelected(int selectedItem) {
                // Only applied while connected and authorized with a thermostat
                if (Eco2Model.isConnectedAndAuthorized() && vacationTemperatureAdapter.getItem(selectedItem) != null) {
                    double selectedTemperature = ((Double) vacationTemperatureAdapter.getItem(selectedItem)).floatValue();
                    Eco2Model.getThermostat().setVacationTemperature((float) selectedTemperature);
                    Eco2Model.updateAllTemperatures();
                    Eco2Model.notifyThermostatUpdateListeners();
                }
            }
        }, 500);

        currentTemperature.setEnabled(true);
        awayTemperature.setEnabled(true);
        vacationTemperature.setEnabled(true);

        SwitchCompat scheduleSwitch = findViewById(R.id.activity_main_right_schedule_switch);

        scheduleSwitch.setOnCheckedChangeListener(
                scheduleSwitchChangedListener = new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                        if (isChecked) {
                            // When a switch is ON Eco2Model.Mode is SCHEDULE
                            Eco2Model.setThermostatMode(Mode.SCHEDULE);
                        } else {
                            // When a switch is OFF Eco2Model.Mode is MANUAL
                            Eco2Model.setThermostatMode(Mode.MANUAL);
                        }
                    }
                });

        // preset schedule switch
        scheduleSwitch.setChecked(Eco2Model.getThermostatMode() == Mode.SCHEDULE);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The scroll bar is switched off again on every measure, before the superclass measures.
        super.setHorizontalScrollBarEnabled(false);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // We can only get the location and size of the main and rooms
        // windows after they have been measured and laid out in the
        // RootNavigationView.
        if (mainLeftX == 0) {

            Log.d(TAG, "onMeasure, initialising instance " + System.identityHashCode(this));

            View roomsView = findViewById(R.id.roomoverview_listview);

            if (roomsView != null && glassPaneView != null) {
                if (glassPaneView.getLeft() > 0) {
                    Log.d(TAG, "onMeasure, initialising part 2");

                    glassPaneView.setLockAndAcceptClicks(false);
                    mainLeftX = glassPaneView.getLeft();
                    roomsWidth = roomsView.getWidth();
                    // ROOMS starts where the main window ends, for example mainLeftX 800 and a
                    // rooms width 600 give roomsLeftX 1400.
                    roomsLeftX = mainLeftX + roomsView.getWidth();
                    // Click handlers are attached here rather than in onActivityCreate, so the
                    // buttons do nothing until this first full layout.
                    setupClickHandlers();

                    Log.d(TAG, "Scroll to initial position");
                    active = MainScreenType.CIRCLE;
                    snappedTo = getSnapPosition(active);
                    scrollTo(snappedTo, 0);
                }
            }
        }
    }

    private void setupClickHandlers() {

        View rooms = findViewById(R.id.main_rooms_button);
        rooms.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                snapTo(MainScreenType.ROOMS, true);
            }
        });


        View menu = findViewById(R.id.main_menu_button);
        menu.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                snapTo(MainScreenType.MENU, true);
            }
        });

        // Clicking the glass pane snaps back to the main wheel
        glassPaneView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                snapTo(MainScreenType.CIRCLE, true);
            }
        });
    }

    // The next two methods keep focus away from the child views.

    @Override
    protected boolean onRequestFocusInDescendants(int direction, Rect rect) {
        // don't give focus to any of the sub controls of the view...
        return true;
    }


    @Override
    public void requestChildFocus(View child, View focused) {
        // Ignore focus requests from children
    }

    //
    // Event handlers
    //

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // While snapping is true every touch is taken here, so the buttons and pickers underneath
        // cannot react mid-animation.
        if (snapping) {
            Log.d(TAG, "onInterceptTouchEvent, snapping = true");

            // Do not let views deeper down in the hierarchy
            // handle events while we are animating through
            // a scroll
            return true;
        }

        return super.onInterceptTouchEvent(ev);
    }

    /**
     * super handles the drag first. On release the view snaps: a snap that was already running is
     * restarted toward active, because the touch may have stopped it part way. Otherwise the
     * release is judged against the last snap target.
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (isEnabled()) {
            boolean retval = super.onTouchEvent(ev);
            switch (ev.getActionMasked()) {
                case MotionEvent.ACTION_UP:
                    if (snapping) {
                        // Resume snap in progress
                        snapTo(active, true);
                    } else {
                        // Need to snap if we are between views
                        int xpos = getScrollX();
                        handleUserScrollEnded(snappedTo - xpos);
                    }
            }
            return retval;
        } else
            return false;
    }

    /*
      The user interaction is now finished
      Decide on behaviour based on the last movement
      Ignore velocity
      */
    private void handleUserScrollEnded(int movement) {
        // movement is snappedTo minus the current scrollX, so a positive value means the content
        // was dragged toward MENU. The threshold is an eighth of the rooms width, for example 600
        // / 8 = 75 px. Until roomsWidth is set the threshold is 0, and every release counts as a
        // real swipe.
        if (Math.abs(movement) < roomsWidth / 8) {
            // Slight swipe, just go back the way you came from
            Log.d(TAG, "Slight swipe, snapping back.");
            smoothScrollTo(snappedTo, 0);
        } else {
            // Longer swipe cancels out the snap
            Log.d(TAG, "Real swipe, snapping to new position.");
            // A swipe toward the left moves one screen: from CIRCLE it goes to MENU, and from
            // ROOMS or MENU it goes to CIRCLE.
            if (movement > 0) {
                // Swiped from start and left - change active
                if (active == MainScreenType.CIRCLE) {
                    snapTo(MainScreenType.MENU, true);
                } else {
                    snapTo(MainScreenType.CIRCLE, true);
                }
            } else {
                // Swiped right
                if (active == MainScreenType.MENU) {
                    snapTo(MainScreenType.CIRCLE, true);
                } else {
                    snapTo(MainScreenType.ROOMS, true);
                }
            }
        }
    }

    // Override called after scrolling has had a chance to move
    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        // snapping is cleared only when scrollX lands exactly on the target. The listener runs on
        // every scroll step, not just at the end.
        if (snappedTo == getScrollX()) {
            Log.d(TAG, "snap completed");
            snapping = false;
        }
        if (onScrollChangeListener != null) {
            onScrollChangeListener.run();
        }
    }

    /**
     * active and snappedTo change at once, before any animation has finished. snapping is set only
     * when a move is needed. The glass pane blocks clicks on the main window whenever MENU or
     * ROOMS is shown, and a click on it returns to CIRCLE.
     */
    public void snapTo(MainScreenType selector, boolean animate) {
        active = selector;

        snappedTo = getSnapPosition(selector);
        if (getScrollX() != snappedTo) {
            // Snap only needed if we are not already at the desired position
            snapping = true;
            if (animate) {
                smoothScrollTo(snappedTo, 0);
            } else {
                scrollTo(snappedTo, 0);
            }
        }

        if (glassPaneView != null) {
            glassPaneView.setLockAndAcceptClicks(active != MainScreenType.CIRCLE);
        }
    }

    public void thermostatUpdated() {

        TextView notConnectedLabel = findViewById(R.id.activity_main_right_not_connected);
        ConstraintLayout roomsPaneList = findViewById(R.id.roomoverview_listview);

        roomsPaneList.setVisibility(Eco2Model.isConnected() ? View.VISIBLE : View.INVISIBLE);
        notConnectedLabel.setVisibility(Eco2Model.isConnected() ? View.GONE : View.VISIBLE);

        if (!Eco2Model.isConnectedAndAuthorized()) {
            // Not connected, just return
            return;
        }
        // Every temperature row is re-enabled first. The PAUSE check at the end must stay last,
        // since it greys the same children again.
        setAllTemperaturesEnabled(roomsPaneList, true);

        int drawableResourceId = R.drawable.ic_roomsettings_home;
        int labelResourceId = R.string.heating_at_home;

        float selectedCurrentTemperature;
        boolean switchState;
        switch (Eco2Model.getThermostatMode()) {
            case PAUSE:
                drawableResourceId = R.drawable.ic_roomsettings_pause;
                labelResourceId = R.string.heating_pause;
                selectedCurrentTemperature = Eco2Model.getThermostat().getSetPointTemperature();
                // If the "paused thermostat" had active schedule, then set the switch
                switchState = Eco2Model.getThermostat().getReturnMode() == Mode.SCHEDULE;
                break;
            case SCHEDULE:
                drawableResourceId = R.drawable.ic_roomsettings_home;
                labelResourceId = R.string.heating_at_home;
                selectedCurrentTemperature = Eco2Model.getThermostat().getAtHomeTemperature();
                switchState = true;
                break;
            case VACATION:
                drawableResourceId = R.drawable.ic_roomsettings_home;
                labelResourceId = R.string.heating_at_home;
                selectedCurrentTemperature = Eco2Model.getThermostat().getAtHomeTemperature();
                // If going back from vacation will go to "Manual", switch is off. Otherwise, if we return to "Schedule" switch is on.
                switchState = Eco2Model.getThermostat().getReturnMode() == Mode.MANUAL;
                if (switchState) {
                    drawableResourceId = R.drawable.ic_roomsettings_manual;
                    labelResourceId = R.string.heating_manual;
                }
                switchState = !switchState;
                break;
            default:
                drawableResourceId = R.drawable.ic_roomsettings_manual;
                labelResourceId = R.string.heating_manual;
                selectedCurrentTemperature = Eco2Model.getThermostat().getSetPointTemperature();
                switchState = false;
                break;
        }

        final SwitchCompat scheduleSwitch = findViewById(R.id.activity_main_right_schedule_switch);
        // The listener is detached around setChecked so that showing the model's state does not
        // call setThermostatMode.
        scheduleSwitch.setOnCheckedChangeListener(null);
        scheduleSwitch.setChecked(switchState);
        scheduleSwitch.setOnCheckedChangeListener(scheduleSwitchChangedListener);

        final ScrollSelectorView currentTemperaturePicker = findViewById(R.id.activity_main_right_current_temperature);
        ScrollSelectorView awayTemperaturePicker = findViewById(R.id.activity_main_right_away_temperature);
        ScrollSelectorView vacationTemperaturePicker = findViewById(R.id.activity_main_right_vacation_temperature);
        float awayTemperature = Eco2Model.getThermostat().getAwayTemperature();
        float vacationTemperature = Eco2Model.getThermostat().getVacationTemperature();
        float minTemp = Eco2Model.getThermostat().getMin();
        float maxTemp = Eco2Model.getThermostat().getMax();

        //// fill the values....
        // "Current temperature" picker is filled from min allowed to max allowed
        TemperatureAdapter currentAdapter = (TemperatureAdapter) currentTemperaturePicker.getAdapter();
        currentAdapter.update(minTemp, maxTemp);
        int index = currentAdapter.currentValueToIndex(selectedCurrentTemperature);
        // scroll to the current temperature
        currentTemperaturePicker.setSelection(index);

        // "Away temperature" picker is filled from min allowed to "At home" temperature
        TemperatureAdapter awayAdapter = (TemperatureAdapter) awayTemperaturePicker.getAdapter();
        // The upper bound is the at-home temperature, so the away picker never offers a value
        // above it.
        awayAdapter.update(minTemp, Eco2Model.getThermostat().getAtHomeTemperature());
        index = awayAdapter.currentValueToIndex(awayTemperature);
        // scroll to the away temperature
        awayTemperaturePicker.setSelection(index);

        // "Vacation temperature" picker is filled always from 5 to 28 degrees
        TemperatureAdapter vacationAdapter = (TemperatureAdapter) vacationTemperaturePicker.getAdapter();
        // These bounds are fixed and do not follow the thermostat's min and max.
        vacationAdapter.update(5.0, 28.0);
        index = vacationAdapter.currentValueToIndex(vacationTemperature);
        // scroll to vacation temperature
        vacationTemperaturePicker.setSelection(index);

        // Update also the other views status, depending on the vacation state.. grey out all views that cannot be selected
        ImageView currentView = findViewById(R.id.activity_main_right_current_icon);
        currentView.setImageDrawable(ContextCompat.getDrawable(getContext(), drawableResourceId));
        TextView currentText = findViewById(R.id.activity_main_right_current_text);
        currentText.setText(labelResourceId);

        boolean vacationActive = Eco2Model.isOnVacation();
        // The away row is usable only when not on vacation and the main circle is not in its
        // MANUAL state.
        boolean awayStatus = !vacationActive && Eco2Model.getMainCircleState() != MainCircleState.MANUAL;

        TintHelper.setViewEnabled(currentView, !vacationActive);
        TintHelper.setViewEnabled(currentText, !vacationActive);
        TintHelper.setViewEnabled(currentTemperaturePicker, !vacationActive);
        TintHelper.setViewEnabled(findViewById(R.id.activity_main_right_away), awayStatus);
        TintHelper.setViewEnabled(awayTemperaturePicker, awayStatus);
        TintHelper.setViewEnabled(findViewById(R.id.activity_main_right_schedule_icon), !vacationActive);
        TintHelper.setViewEnabled(findViewById(R.id.activity_main_right_schedule_text), !vacationActive);
        scheduleSwitch.setEnabled(!vacationActive);

        if (Eco2Model.getThermostatMode() == Mode.PAUSE) {
            // In case we are in "pause thermostat" scenario, then make 'temperature adjust' picker greyed out
            setAllTemperaturesEnabled(roomsPaneList, false);
        }
    }

    // Helper method to grey low contrast temperature views
    private void setAllTemperaturesEnabled(ConstraintLayout temperatureListPane, boolean enabled) {
        for (int i = 0; i < temperatureListPane.getChildCount(); i++) {
            View v = temperatureListPane.getChildAt(i);
            TintHelper.setViewEnabled(v, enabled);
        }
    }

    /*
    Snap positions measured in ScrollView UI Pixels
    */
    public int getSnapPosition(MainScreenType selector) {
        // Snap to the usual position in the ScrollView
        switch (selector) {
            // Left-to-right order is MENU at 0, CIRCLE at mainLeftX, ROOMS at roomsLeftX. Before
            // onMeasure has initialised, every target is 0.
            case CIRCLE:
                return mainLeftX;
            case ROOMS:
                return roomsLeftX;
        }
        // MENU always snaps to the left edge of the scroll range.
        return 0;
    }

    //Active screen enum of available rooms, menu and circle
    public enum MainScreenType {
        /**
         * Declared in the same left-to-right order as the snap positions.
         */
        MENU,
        CIRCLE,
        ROOMS
    }
}
