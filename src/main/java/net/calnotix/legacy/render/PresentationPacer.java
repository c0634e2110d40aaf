/*
 * Paces presentation to a target rate: isDue reports whether the next deadline has passed, and
 * presented advances that deadline after each present. A changed rate or a reset clears the
 * deadline, which makes the next check due at once; a rate of zero or below means every check is
 * due.
 */
package net.calnotix.legacy.render;

final class PresentationPacer {
    private int targetFps = Integer.MIN_VALUE;
    private long nextDeadlineNanos;

    boolean isDue(long nowNanos, int fps) {
        int clean = Math.max(0, fps);
        if (clean != targetFps) {
            targetFps = clean;
            nextDeadlineNanos = 0L;
        }
        return clean == 0 || nextDeadlineNanos == 0L || nowNanos >= nextDeadlineNanos;
    }

    void presented(long nowNanos, int fps) {
        int clean = Math.max(0, fps);
        if (clean == 0) {
            targetFps = 0;
            nextDeadlineNanos = 0L;
            return;
        }
        if (clean != targetFps) {
            targetFps = clean;
            nextDeadlineNanos = 0L;
        }
        long interval = Math.max(1L, 1_000_000_000L / clean);
        // At 60 fps the interval is 16,666,666 ns. Lagging more than four intervals behind
        // restarts the schedule from now; otherwise the deadline steps forward by whole intervals
        // until it passes now, keeping a steady cadence.
        if (nextDeadlineNanos == 0L || (nowNanos - nextDeadlineNanos) > interval * 4L) {
            nextDeadlineNanos = nowNanos + interval;
        } else {
            do {
                nextDeadlineNanos += interval;
            } while (nextDeadlineNanos <= nowNanos);
        }
    }

    void reset() {
        nextDeadlineNanos = 0L;
    }

    int getTargetFps() {
        return targetFps <= 0 ? 0 : targetFps;
    }
}
