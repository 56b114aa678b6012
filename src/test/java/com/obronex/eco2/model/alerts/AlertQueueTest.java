/*
 * Checks that the alert queue drops an alert equal to one already queued, and that it calls its
 * listener once for each real change, polls included.
 */
package com.obronex.eco2.model.alerts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.obronex.eco2.base.Eco2Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Eco2Application.class)
public class AlertQueueTest {

    /**
     * Counts listener calls; JUnit makes a new instance for each test, so it starts at 0.
     */
    private int modifications;

    @Test
    public void equalAlertsQueueOnceAndEveryChangeNotifies() {
        AlertQueue queue = new AlertQueue();
        queue.setModificationListener(new AlertQueue.ModificationListener() {
            @Override
            public void onModified(AlertQueue q) {
                modifications++;
            }
        });
        Eco2Alert first = Eco2Alert.fromErrorCode(3);
        queue.offer(first);
        // Error flags are re-offered on every update; an equal alert is not queued again.
        queue.offer(Eco2Alert.fromErrorCode(3));
        queue.offer(Eco2Alert.fromErrorCode(1));
        assertEquals(2, queue.size());
        // Two changes came from code 3 and code 1; the equal second code 3 added none.
        assertEquals(2, modifications);
        // assertSame: the queued object is the first one offered, not its equal duplicate.
        assertSame(first, queue.peek());

        queue.remove(Eco2Alert.fromErrorCode(5)); // not queued: no change
        queue.remove(Eco2Alert.fromErrorCode(1));
        assertSame(first, queue.poll());
        assertNull(queue.poll());
        // Four changes: two offers, the removal of code 1 and the one poll that returned an alert;
        // the absent remove and the empty poll add nothing.
        assertEquals(4, modifications);
    }
}
