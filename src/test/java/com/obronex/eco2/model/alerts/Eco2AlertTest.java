/*
 * Checks alerts built from thermostat error codes and how alerts compare. Each code from 1 to 16
 * gets its own title and a priority equal to the code. Equality and hash depend on the alert's
 * content but not on its click action.
 */
package com.obronex.eco2.model.alerts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import com.obronex.eco2.R;
import com.obronex.eco2.base.Eco2Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
@Config(application = Eco2Application.class)
public class Eco2AlertTest {

    @Test
    public void fromErrorCodeGivesEachFlagItsOwnTitleAndPriority() {
        Set<String> titles = new HashSet<>();
        for (int code = 1; code <= 16; code++) {
            Eco2Alert alert = Eco2Alert.fromErrorCode(code);
            // The priority equals the code, so code 3 has priority 3.
            assertEquals(code, alert.priority);
            titles.add(alert.title);
        }
        // The main screen recognises the invalid-clock alert by its title alone.
        assertEquals(16, titles.size());
        assertEquals(Eco2Application.getAppContext().getString(R.string.alerts_error_10_title),
                Eco2Alert.fromErrorCode(10).title);
    }

    @Test
    public void alertsCompareByContentNotByClickAction() {
        // Each alert gets its own anonymous Runnable, so equal results show that the click action
        // is left out of equals and hashCode.
        Eco2Alert first = weakConnection(0xFFFF0000).setClickAction(new Runnable() {
            @Override
            public void run() {
            }
        }).build();
        Eco2Alert fresh = weakConnection(0xFFFF0000).setClickAction(new Runnable() {
            @Override
            public void run() {
            }
        }).build();
        assertEquals(first, fresh);
        assertEquals(first.hashCode(), fresh.hashCode());
        // Only the background colour differs here, and that is enough to make the alerts unequal.
        assertNotEquals(first, weakConnection(0xFF00FF00).build());
    }

    /**
     * Shared builder for the weak-connection alert; callers choose the colour and may add a click
     * action before build().
     */
    private static Eco2Alert.Builder weakConnection(int color) {
        return new Eco2Alert.Builder()
                .setTitleRes(R.string.alerts_weak_connection_title)
                .setSubtitleRes(R.string.alerts_weak_connection_subtitle)
                .setBackgroundColor(color);
    }
}
