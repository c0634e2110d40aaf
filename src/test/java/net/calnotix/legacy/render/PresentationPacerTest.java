/*
 * Checks PresentationPacer's deadlines with made-up nanosecond times at a target of 50 per second,
 * where INTERVAL is 20,000,000 ns.
 */
package net.calnotix.legacy.render;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PresentationPacerTest {
    private static final long INTERVAL = 1_000_000_000L / 50;

    @Test
    public void deadlinesKeepTheCadenceAndRestartAfterALongStall() {
        PresentationPacer pacer = new PresentationPacer();
        assertTrue(pacer.isDue(0L, 50));
        pacer.presented(1_000L, 50);
        assertFalse(pacer.isDue(1_000L + INTERVAL - 1, 50));
        assertTrue(pacer.isDue(1_000L + INTERVAL, 50));
        // Presenting a little late keeps the cadence: the next deadline is two intervals after the first.
        pacer.presented(1_000L + INTERVAL + 5_000L, 50);
        assertFalse(pacer.isDue(1_000L + 2 * INTERVAL - 1, 50));
        assertTrue(pacer.isDue(1_000L + 2 * INTERVAL, 50));
        // More than four intervals late restarts from the present.
        long late = 1_000L + 10 * INTERVAL;
        pacer.presented(late, 50);
        assertFalse(pacer.isDue(late + INTERVAL - 1, 50));
        // A new target or 0 (uncapped) is due at once.
        assertTrue(pacer.isDue(late + 1, 60));
        assertTrue(pacer.isDue(late + 2, 0));
    }
}
