/*
 * Holds up to three daily periods, each a start and end int, which Gson serializes through the
 * @Expose fields. Each setter validates its pair before writing either field, so a rejected pair
 * leaves the previous values in place. clear zeroes all six fields, and equals, hashCode and
 * asString cover the same six fields in the same order.
 */
package com.obronex.eco2.model.thermostat.properties;

import com.google.gson.annotations.Expose;

public class WeekdaySchedule {
    @Expose
    private int firstPeriodStart;
    @Expose
    private int firstPeriodEnd;
    @Expose
    private int secondPeriodStart;
    @Expose
    private int secondPeriodEnd;
    @Expose
    private int thirdPeriodStart;
    @Expose
    private int thirdPeriodEnd;

    public void setFirstPeriod(int start, int end) {
        throwIfInvalid(start, end);
        firstPeriodStart = start;
        firstPeriodEnd = end;
    }

    public int getFirstPeriodStart() {
        return firstPeriodStart;
    }

    public int getFirstPeriodEnd() {
        return firstPeriodEnd;
    }

    public void setSecondPeriod(int start, int end) {
        throwIfInvalid(start, end);
        secondPeriodStart = start;
        secondPeriodEnd = end;
    }

    public int getSecondPeriodStart() {
        return secondPeriodStart;
    }

    public int getSecondPeriodEnd() {
        return secondPeriodEnd;
    }

    public void setThirdPeriod(int start, int end) {
        throwIfInvalid(start, end);
        thirdPeriodStart = start;
        thirdPeriodEnd = end;
    }

    public int getThirdPeriodStart() {
        return thirdPeriodStart;
    }

    public int getThirdPeriodEnd() {
        return thirdPeriodEnd;
    }

    /**
     * Throws only when both values are positive and start is not below end. For example, (480,
     * 360) and (480, 480) throw, while (0, 480) and (480, 0) pass because a zero side skips the
     * check.
     */
    private void throwIfInvalid(int start, int end) {
        // Only checked when both start and end are positive
        if (start >= end && start > 0 && end > 0)
            throw new InvalidPeriodDeclarationException(start, end);
    }

    /**
     * Zero pairs are what an unset period holds after construction, so this returns the schedule
     * to its freshly created state.
     */
    public void clear() {
        firstPeriodStart = 0;
        firstPeriodEnd = 0;
        secondPeriodStart = 0;
        secondPeriodEnd = 0;
        thirdPeriodStart = 0;
        thirdPeriodEnd = 0;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;

        WeekdaySchedule that = (WeekdaySchedule) o;

        if (firstPeriodStart != that.firstPeriodStart)
            return false;
        if (firstPeriodEnd != that.firstPeriodEnd)
            return false;
        if (secondPeriodStart != that.secondPeriodStart)
            return false;
        if (secondPeriodEnd != that.secondPeriodEnd)
            return false;
        if (thirdPeriodStart != that.thirdPeriodStart)
            return false;
        return thirdPeriodEnd == that.thirdPeriodEnd;
    }

    /**
     * Combines the six fields in the same order as equals, so schedules that are equal also hash
     * alike.
     */
    @Override
    public int hashCode() {
        int result = firstPeriodStart;
        result = 31 * result + firstPeriodEnd;
        result = 31 * result + secondPeriodStart;
        result = 31 * result + secondPeriodEnd;
        result = 31 * result + thirdPeriodStart;
        result = 31 * result + thirdPeriodEnd;
        return result;
    }

    @Override
    public String toString() {
        return "First: " + firstPeriodStart + " to " + firstPeriodEnd + " Second: " + secondPeriodStart + " to "
                + secondPeriodEnd + " Third: " + thirdPeriodStart + " to " + thirdPeriodEnd;
    }

    /**
     * Gives the six values separated by commas in first, second, third order. For example, a
     * schedule with only two periods set yields 360,480,960,1350,0,0.
     */
    public String asString() {
        return firstPeriodStart + "," + firstPeriodEnd + "," + secondPeriodStart + "," + secondPeriodEnd + ","
                + thirdPeriodStart + "," + thirdPeriodEnd;
    }

    /**
     * Because this is unchecked, callers of the setters need no throws clause, and the message
     * reports both offending values.
     */
    public static class InvalidPeriodDeclarationException extends RuntimeException {
        public InvalidPeriodDeclarationException(int s, int e) {
            super(String.format("Period start must be less than period end! %s >= %s", s, e));
        }
    }
}
