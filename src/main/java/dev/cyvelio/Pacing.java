package dev.cyvelio;

import android.os.SystemClock;

/**
 * Deadline-based waits for drawing threads, with a smoothed measure of how
 * late they wake up.
 */
final class Pacing {
    private Pacing() {
    }

    /** Raises the calling thread to display priority so animation keeps
     * its cadence. */
    static void forDrawing() {
        try {
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_DISPLAY);
        } catch (Exception ignored) {
            // Priority is only a preference, never worth failing over.
        }
    }

    /** Sleeps until the deadline on the elapsed-realtime clock. */
    static void sleepUntil(long deadlineMs) throws InterruptedException {
        // Deadlines are on the elapsed-realtime clock. A passed deadline returns at once and
        // records no lateness.
        long remaining = deadlineMs - SystemClock.elapsedRealtime();
        if (remaining <= 0) return;
        Thread.sleep(remaining);
        note(SystemClock.elapsedRealtime() - deadlineMs);
    }

    /** Waits on a monitor until the deadline or a notification, whichever
     * comes first. The caller must hold the monitor. */
    static void waitUntil(Object monitor, long deadlineMs) throws InterruptedException {
        long remaining = deadlineMs - SystemClock.elapsedRealtime();
        // This check also matters because wait(0) would block until notified, with no timeout.
        if (remaining <= 0) return;
        monitor.wait(remaining);
        long late = SystemClock.elapsedRealtime() - deadlineMs;
        // An early return on notification says nothing about lateness.
        if (late >= 0) note(late);
    }

    private static volatile double slackMs;

    private static void note(long lateMs) {
        // The first sample seeds the average, and each later sample weighs 10%. For example, 4
        // then 14 gives 5.
        slackMs = slackMs == 0 ? lateMs : slackMs * 0.9 + lateMs * 0.1;
    }

    /** Smoothed lateness past the deadlines, in milliseconds. */
    static double slackMs() {
        return slackMs;
    }
}
