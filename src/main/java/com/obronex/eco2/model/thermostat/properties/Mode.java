package com.obronex.eco2.model.thermostat.properties;

/**
 * Class for defining Thermostat modes
 */
public enum Mode {
    UNKNOWN(-1), MANUAL(0), SCHEDULE(1), VACATION(2), PAUSE(4);

    public final int intValue;

    Mode(int value) {
        intValue = value;
    }

    /**
     * Returns the Mode for the given value.
     */
    public static Mode fromInt(int value) {
        // Raw values collapse, so the round trip is not exact: fromInt(3).intValue is 2 and
        // fromInt(5).intValue is 4. Only -1 yields UNKNOWN; any other unlisted value yields
        // MANUAL.
        switch (value) {
            case -1:
                return UNKNOWN;
            case 0:
                return MANUAL;
            case 1:
                return SCHEDULE;
            case 2:
            case 3:
                return VACATION;
            case 4:
            case 5:
                return PAUSE;
            default:
                return MANUAL; // return MANUAL, when encountering unexpected value
        }
    }

    /**
     * Never returns VACATION, PAUSE or UNKNOWN.
     */
    public static Mode fromReturnInt(int value) {
        /*
         * Only the scheduled states (1, 3 and 5) map to SCHEDULE,
         * everything else defaults to MANUAL.
         */
        switch (value) {
            case 1:
            case 3:
            case 5:
                return SCHEDULE;
            default:
                return MANUAL; // return MANUAL, when encountering unexpected value
        }
    }
}
