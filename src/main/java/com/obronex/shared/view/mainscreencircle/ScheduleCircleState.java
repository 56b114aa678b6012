/*
 * Holds the values for one rendering of the schedule circle: a circle state, a current time index,
 * a flag for an empty living zone, and today's active intervals. It is a plain holder whose
 * setters store values as given. The state defaults to UNKNOWN and the interval list to an empty
 * list, so getters never return null unless null is set.
 */
package com.obronex.shared.view.mainscreencircle;

import com.obronex.shared.model.ActiveInterval;

import java.util.Collections;
import java.util.List;

public class ScheduleCircleState {

    private MainCircleState circleState = MainCircleState.UNKNOWN;
    private int currentTimeIndex;

    private boolean emptyLivingZone;

    /**
     * The default is immutable; setActiveTodayIntervals stores the caller's list by reference and
     * the getter returns that same list.
     */
    private List<ActiveInterval> activeTodayIntervals = Collections.emptyList();

    public int getCurrentTimeIndex() {
        return currentTimeIndex;
    }

    public void setCurrentTimeIndex(int currentTimeIndex) {
        this.currentTimeIndex = currentTimeIndex;
    }

    public void setCircleState(MainCircleState circleState) {
        this.circleState = circleState;
    }

    /**
     * Returns the value stored by setCircleState.
     */
    public MainCircleState getActiveState() {
        return circleState;
    }

    public List<ActiveInterval> getActiveTodayIntervals() {
        return activeTodayIntervals;
    }

    public void setActiveTodayIntervals(List<ActiveInterval> intervals) {
        this.activeTodayIntervals = intervals;
    }

    public void setEmptyLivingZone(boolean emptyLivingZone) {
        this.emptyLivingZone = emptyLivingZone;
    }

    public boolean isEmptyLivingZone() {
        return emptyLivingZone;
    }
}
