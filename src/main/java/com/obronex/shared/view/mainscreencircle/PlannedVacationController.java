/*
 * Drives a vacation-planning overlay in which a calendar range picker and two hour selectors
 * together fill in a leaving and a return time, which are handed to a listener when the OK button
 * is pressed. The constructor looks up the views, builds the hidden hour selectors, then seeds the
 * calendar, either with a given start/end pair or with no selection. Every date pick goes through
 * updateSelectedDates, which keeps the hour already chosen and moves both selectors to match.
 * Selector scrolls change only the hour of the stored dates. All paths end in refreshGuiDetails,
 * which writes the stored dates into the text views.
 */
package com.obronex.shared.view.mainscreencircle;

import android.app.Activity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obronex.shared.R;
import com.obronex.shared.comm.Util;
import com.obronex.shared.view.CircularListAdapter;
import com.obronex.shared.view.ScrollSelectorView;
import com.squareup.timessquare.CalendarPickerView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class PlannedVacationController {

    /**
     * Added to an hour before it is passed to a selector's setSelection.
     */
    private static final int LIST_OFFSET = 1073741807;

    private final String TAG = PlannedVacationController.class.getSimpleName();

    public interface OnOkListener {
        void onOk(Date leavingTime, Date returnTime);
    }

    private Activity activity;

    private View leavingPlaceholder;
    private View leavingDetails;
    private TextView leavingDate;
    private TextView leavingTime;

    private View returningPlaceholder;
    private View returningDetails;
    private TextView returnDate;
    private TextView returnTime;

    /**
     * Current leaving and return times; null until a date is picked or a start/end pair is passed
     * in, and never cleared afterwards.
     */
    private Date leavingTimeDate;
    private Date returnTimeDate;

    private ScrollSelectorView leavingSelector;
    private ScrollSelectorView returnSelector;

    private LinearLayout dateTimeSection;
    /**
     * At most one of these is true at a time, because each toggle closes the other selector first.
     */
    private boolean showingLeavingSelector = false;
    private boolean showingReturnSelector = false;

    public PlannedVacationController(Activity activity, final View view, final OnOkListener okListener, Date startDate, Date endDate) {
        this.activity = activity;
        final CalendarPickerView calendar = (CalendarPickerView) view.findViewById(R.id.overlay_calendar_view);

        leavingPlaceholder = view.findViewById(R.id.calendar_leaving_placeholder_text);
        leavingDetails = view.findViewById(R.id.calendar_leaving_details);
        leavingDate = (TextView) view.findViewById(R.id.calendar_leave_date_text);
        leavingTime = (TextView) view.findViewById(R.id.calendar_leave_time_text);

        returningPlaceholder = view.findViewById(R.id.calendar_returning_placeholder_text);
        returningDetails = view.findViewById(R.id.calendar_returning_details);
        returnDate = (TextView) view.findViewById(R.id.calendar_return_date_text);
        returnTime = (TextView) view.findViewById(R.id.calendar_return_time_text);

        setupTimeSelectors(view);
        setupCalendar(calendar, startDate, endDate);

        // Passing null here stops the picker's listener from reacting to out-of-range picks.
        calendar.setOnInvalidDateSelectedListener(null);
        calendar.setOnDateSelectedListener(new CalendarPickerView.OnDateSelectedListener() {
            @Override
            public void onDateSelected(Date date) {

                // Only the return selector is closed on a new date; an open leaving selector stays
                // visible.
                if (showingReturnSelector) {
                    toggleShowReturnSelector();
                }

                updateSelectedDates(calendar.getSelectedDates());
            }

            @Override
            public void onDateUnselected(Date date) {

            }
        });

        final View okButton = view.findViewById(R.id.main_overlay_ok);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // OK is accepted only when both times exist, leaving is strictly before return,
                // and return is still in the future; otherwise a toast asks for two dates and the
                // listener is not called.
                boolean allParamsSet = (leavingTimeDate != null && returnTimeDate != null);

                if (allParamsSet &&
                        leavingTimeDate.before(returnTimeDate) &&
                        returnTimeDate.after(new Date())) {

                    okButton.setActivated(true);
                    okListener.onOk(leavingTimeDate, returnTimeDate);
                } else {
                    Toast.makeText(view.getContext(),R.string.vacation_activate_plan_vacation_need_two_dates, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    private void setupTimeSelectors(View view) {

        // Setup time selector list items
        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(this.activity, R.layout.time_selector_item);
        // Twenty-four hour labels, so list index i stands for hour i of the day.
        arrayAdapter.addAll(getClockStrings());
        dateTimeSection = (LinearLayout) view.findViewById(R.id.date_time_section);

        // Setup leave time selector
        leavingSelector = (ScrollSelectorView) view.findViewById(R.id.leave_selector);
        leavingSelector.setGradientColor(view.getResources().getColor(R.color.background_color));
        leavingSelector.setAdapter(new CircularListAdapter(arrayAdapter));
        leavingSelector.setOnSelectionListener(new ScrollSelectorView.OnSelectionListener() {
            @Override
            public void itemSelected(int selectedIndex) {
                // Scrolling before any date is chosen changes nothing, since there is no date
                // whose hour can be set.
                if (leavingTimeDate != null) {
                    // The modulo folds the large circular index back to an hour in 0..23.
                    leavingTimeDate = setHourOfDay(leavingTimeDate, selectedIndex % 24);
                    refreshGuiDetails();
                }
            }
        }, 500);

        // Setup return time selector
        returnSelector = (ScrollSelectorView) view.findViewById(R.id.return_selector);
        returnSelector.setGradientColor(view.getResources().getColor(R.color.background_color));
        returnSelector.setAdapter(new CircularListAdapter(arrayAdapter));
        returnSelector.setOnSelectionListener(new ScrollSelectorView.OnSelectionListener() {
            @Override
            public void itemSelected(int selectedIndex) {
                if (returnTimeDate != null) {
                    returnTimeDate = setHourOfDay(returnTimeDate, selectedIndex % 24);
                    refreshGuiDetails();
                }
            }
        }, 500);

        // Hide time selectors normally
        dateTimeSection.removeView(leavingSelector);
        dateTimeSection.removeView(returnSelector);

        View leaveTimeWrapper = view.findViewById(R.id.calendar_leave_time_text_wrapper);
        leaveTimeWrapper.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleShowLeavingSelector();
            }
        });

        View returnTimeWrapper = view.findViewById(R.id.calendar_return_time_text_wrapper);
        returnTimeWrapper.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleShowReturnSelector();
            }
        });

    }

    private void toggleShowLeavingSelector() {
        // Closing the return selector first cannot recurse back here, since showingLeavingSelector
        // is still false at that point.
        if (showingReturnSelector) {
            toggleShowReturnSelector();
        }

        if (!showingLeavingSelector) {
            // Inserted as the second child of the date/time section.
            dateTimeSection.addView(leavingSelector, 1);
        } else {
            dateTimeSection.removeView(leavingSelector);
        }

        showingLeavingSelector = !showingLeavingSelector;
    }

    private void toggleShowReturnSelector() {
        if (showingLeavingSelector) {
            toggleShowLeavingSelector();
        }

        if (!showingReturnSelector) {
            // Inserted as the third child, after the leaving selector has been removed if it was
            // showing.
            dateTimeSection.addView(returnSelector, 2);
        } else {
            dateTimeSection.removeView(returnSelector);
        }

        showingReturnSelector = !showingReturnSelector;
    }

    private void setupCalendar(CalendarPickerView calendar, Date startDate, Date endDate) {
        // Both dates are needed; a single non-null date is treated the same as none.
        boolean hasSelection = startDate != null && endDate != null;

        if (hasSelection) {
            leavingTimeDate = startDate;
            returnTimeDate = endDate;

            List<Date> defaultDates = new ArrayList<>(2);
            defaultDates.add(leavingTimeDate);
            defaultDates.add(returnTimeDate);

            Calendar nextYear = Calendar.getInstance();
            nextYear.add(Calendar.YEAR, 1);

            Date now = new Date();
            // The range starts at the earlier of the stored leaving date and now, so a leaving
            // date already in the past stays inside the selectable range.
            Date leaveTime = leavingTimeDate.before(now) ? leavingTimeDate : now;

            calendar.init(leaveTime, nextYear.getTime())
                    .inMode(CalendarPickerView.SelectionMode.RANGE)
                    .withSelectedDates(defaultDates);

            // Runs before any hour is picked; because leavingTimeDate and returnTimeDate already
            // hold the passed dates, their hours are kept as they are.
            updateSelectedDates(defaultDates);
            refreshGuiDetails();
            return;
        }

        Calendar nextYear = Calendar.getInstance();
        nextYear.add(Calendar.YEAR, 1);

        // Without a stored pair, selection is limited to the span from now to one year ahead.
        calendar.init(new Date(), nextYear.getTime())
                .inMode(CalendarPickerView.SelectionMode.RANGE);

        updateSelectedDates(Collections.<Date>emptyList());
        refreshGuiDetails();
    }

    private void updateSelectedDates(List<Date> dates) {
        // An empty list shows only the leaving placeholder; the returning placeholder is INVISIBLE
        // rather than GONE, so it keeps its space in the layout. The stored times are left
        // unchanged.
        if (dates.size() == 0) {
            leavingPlaceholder.setVisibility(View.VISIBLE);
            leavingDetails.setVisibility(View.GONE);

            returningPlaceholder.setVisibility(View.INVISIBLE);
            returningDetails.setVisibility(View.GONE);
        } else {
            leavingPlaceholder.setVisibility(View.GONE);
            returningPlaceholder.setVisibility(View.GONE);
            leavingDetails.setVisibility(View.VISIBLE);
            returningDetails.setVisibility(View.VISIBLE);

            Date selectedLeavingDate = dates.get(0);
            // With only one day picked, first and last are the same date, so leaving and return
            // start out on the same day.
            Date selectedReturningDate = dates.get(dates.size() - 1);

            // The previously chosen hour carries over to the newly picked day, with 12 as the
            // default. Example: a leaving time at 18:00 and a new first day give that new day at
            // 18:00.
            int leavingHourDefault = (leavingTimeDate != null) ? getHourOfDay(leavingTimeDate) : 12;
            leavingTimeDate = setHourOfDay(selectedLeavingDate, leavingHourDefault);
            int leaveHour = getHourOfDay(leavingTimeDate);
            // Moving the selector can fire its listener, which re-sets the same hour on
            // leavingTimeDate.
            leavingSelector.setSelection(leaveHour + LIST_OFFSET);

            int returningHourDefault = (returnTimeDate != null) ? getHourOfDay(returnTimeDate) : 12;
            returnTimeDate = setHourOfDay(selectedReturningDate, returningHourDefault);
            int returnHour = getHourOfDay(returnTimeDate);
            returnSelector.setSelection(returnHour + LIST_OFFSET);
        }
        refreshGuiDetails();
    }

    private void refreshGuiDetails() {
        // Each side is written only when its time exists, so a missing time leaves whatever text
        // the view already had.
        if (leavingTimeDate != null) {
            leavingDate.setText(Util.getDateString(leavingTimeDate, activity));
            leavingTime.setText(getTimeString(leavingTimeDate));
        }

        if (returnTimeDate != null) {
            returnDate.setText(Util.getDateString(returnTimeDate, activity));
            returnTime.setText(getTimeString(returnTimeDate));
        }
    }

    private String getTimeString(Date date) {
        // Uses the user's time format, the same one that labels the hour selectors.
        return Util.getUserTimeFormat(activity).format(date);
    }

    private int getHourOfDay(Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        return cal.get(Calendar.HOUR_OF_DAY);
    }

    /**
     * Changes only the hour field; day, minutes and seconds come from the given date, and a new
     * Date is returned.
     */
    private Date setHourOfDay(Date date, int hour) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.set(Calendar.HOUR_OF_DAY, hour);
        return cal.getTime();
    }

    private List<String> getClockStrings() {
        List<String> clockStrings = new ArrayList<>();

        Calendar cal = Calendar.getInstance();
        // Hour 24 rolls over to midnight of the next day under Calendar's lenient default, so the
        // first label is hour 0.
        cal.set(Calendar.HOUR_OF_DAY, 24);
        cal.set(Calendar.MINUTE, 0);

        for (int i = 0; i < 24; i++) {
            clockStrings.add(getTimeString(cal.getTime()));
            // Each step adds one hour, producing labels for hours 0 through 23 in order.
            cal.add(Calendar.HOUR, 1);
        }

        return clockStrings;
    }
}
