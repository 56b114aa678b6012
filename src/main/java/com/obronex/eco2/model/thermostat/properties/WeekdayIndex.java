package com.obronex.eco2.model.thermostat.properties;

/**
 * Days of the week. intValue indexes the thermostat's seven day schedules, with Sunday as 0.
 */
public enum WeekdayIndex {
    MONDAY(1), TUESDAY(2), WEDNESDAY(3), THURSDAY(4), FRIDAY(5), SATURDAY(6), SUNDAY(0);

    public final int intValue;

    WeekdayIndex(int value) {
        intValue = value;
    }

    /**
     * Accepts both numberings in use: 0 to 6 with Sunday as 0 (Calendar.DAY_OF_WEEK - 1), and
     * 1 to 7 with Monday as 1 (the thermostat's schedule characteristics). So 0 and 7 both give
     * SUNDAY. Like Orientation.fromInt there is no fallback: any other value throws
     * EnumConstantNotPresentException.
     */
    public static WeekdayIndex fromInt(int i) {
        switch (i) {
            case 0:
            case 7:
                return SUNDAY;
            case 1:
                return MONDAY;
            case 2:
                return TUESDAY;
            case 3:
                return WEDNESDAY;
            case 4:
                return THURSDAY;
            case 5:
                return FRIDAY;
            case 6:
                return SATURDAY;
        }
        throw new EnumConstantNotPresentException(WeekdayIndex.class, "" + i);
    }
}
