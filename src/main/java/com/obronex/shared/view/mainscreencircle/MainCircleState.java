/*
 * Enumerates circle states; ScheduleCircleState starts out holding UNKNOWN.
 */
package com.obronex.shared.view.mainscreencircle;

public enum MainCircleState {
    AT_HOME,
    AWAY,
    PAUSE,
    VACATION,
    ASLEEP,
    MANUAL,
    UNKNOWN
}
