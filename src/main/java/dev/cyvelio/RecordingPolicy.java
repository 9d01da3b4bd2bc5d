package dev.cyvelio;

/** Debounces recording activity with a one-second quiet period after capture ends. */
final class RecordingPolicy {
    static final long QUIET_MS = 1_000L;

    private boolean capturing;
    private long quietUntil;
    private long latest = Long.MIN_VALUE;

    synchronized void observe(boolean active, long now) {
        long mono = monotonic(now);
        if (active) {
            capturing = true;
            quietUntil = 0L;
        } else if (capturing) {
            capturing = false;
            // Saturates at Long.MAX_VALUE instead of overflowing.
            quietUntil = mono > Long.MAX_VALUE - QUIET_MS
                    ? Long.MAX_VALUE : mono + QUIET_MS;
        }
    }

    synchronized boolean blocked(long now) {
        long mono = monotonic(now);
        return capturing || mono < quietUntil;
    }

    synchronized long remainingMs(long now) {
        long mono = monotonic(now);
        // For example, capture ends at 5000, so quietUntil is 6000. At 5400 this returns 600 and
        // blocked is true; from 6000 it returns 0.
        return capturing ? Long.MAX_VALUE : Math.max(0L, quietUntil - mono);
    }

    synchronized long quietUntil() {
        return quietUntil;
    }

    /** Clamps a caller clock so a bad argument cannot move an armed expiry earlier. */
    private long monotonic(long now) {
        // Negative clocks count as 0, and a clock older than the latest seen is ignored.
        latest = Math.max(latest, Math.max(0L, now));
        return latest;
    }
}
