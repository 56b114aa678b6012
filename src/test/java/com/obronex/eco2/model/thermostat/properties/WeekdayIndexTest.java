package com.obronex.eco2.model.thermostat.properties;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class WeekdayIndexTest {

    @Test
    public void fromIntAcceptsSundayZeroAndMondayOneNumberings() {
        // Calendar.DAY_OF_WEEK - 1: 0 to 6 with Sunday as 0; the round trip is exact.
        for (int i = 0; i <= 6; i++) {
            assertEquals(i, WeekdayIndex.fromInt(i).intValue);
        }
        // Thermostat characteristics: 1 to 7 with Monday as 1, so 7 is Sunday too.
        assertEquals(WeekdayIndex.MONDAY, WeekdayIndex.fromInt(1));
        assertEquals(WeekdayIndex.SATURDAY, WeekdayIndex.fromInt(6));
        assertEquals(WeekdayIndex.SUNDAY, WeekdayIndex.fromInt(7));
        assertEquals(WeekdayIndex.SUNDAY, WeekdayIndex.fromInt(0));
    }
}
