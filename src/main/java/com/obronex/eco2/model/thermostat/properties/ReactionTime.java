/*
 * Converts a stored int to the reaction time setting, QUICK for 0 and MODERATE for 1.
 */
package com.obronex.eco2.model.thermostat.properties;

public enum ReactionTime {
    QUICK(0), MODERATE(1);

    public final int intValue;

    ReactionTime(int value) {
        intValue = value;
    }

    public static ReactionTime fromInt(int i) {
        switch (i) {
            case 0:
                return QUICK;
            case 1:
                return MODERATE;
        }
        // Any other value, such as 2, falls out of the switch and throws.
        throw new EnumConstantNotPresentException(ReactionTime.class, "" + i);
    }
}
