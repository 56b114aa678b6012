/*
 * Maps the orientation flag between its int, boolean and enum forms: VERTICAL matches 1 and true,
 * HORIZONTAL matches 0 and false.
 */
package com.obronex.eco2.model.thermostat.properties;

public enum Orientation {
    VERTICAL(1), HORIZONTAL(0);

    public final int intValue;

    Orientation(int value) {
        intValue = value;
    }

    public static Orientation fromInt(int i) {
        switch (i) {
            case 0:
                return HORIZONTAL;
            case 1:
                return VERTICAL;
        }
        // Any int other than 0 or 1 ends up here and throws, whereas fromBool cannot fail.
        throw new EnumConstantNotPresentException(Orientation.class, "" + i);
    }

    public static Orientation fromBool(boolean b) {
        return (b) ? VERTICAL : HORIZONTAL;
    }

    public boolean toBool() {
        return (this == VERTICAL) ? true : false;
    }
}
