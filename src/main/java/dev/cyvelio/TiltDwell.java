package dev.cyvelio;

/** Turns tilt samples into direction steps: a tilt of at least 15deg held for
 * 1 second fires and repeats; below 8deg, or when flat or moving fast, it resets. */
final class TiltDwell {
  private int direction; private long since = -1, last = -1; private boolean fired;
  void reset() { direction = 0; since = last = -1; fired = false; }

  int feed(double angle, double speed, boolean flat, long elapsedMs) {
    // A gap over 300ms, or time going backwards, restarts tracking.
    if (last >= 0 && (elapsedMs < last || elapsedMs - last > 300)) reset();
    last = elapsedMs;
    if (!Double.isFinite(angle) || !Double.isFinite(speed) || flat || speed > .60) {
      direction = 0; since = -1; fired = false; return 0;
    }
    int want = angle >= 15 ? 1 : angle <= -15 ? -1 : 0;
    if (Math.abs(angle) < 8) { direction = 0; since = -1; fired = false; return 0; }
    // Between 8 and 15 degrees the direction is kept but the dwell restarts.
    if (want == 0) { since = elapsedMs; return 0; }
    if (want != direction) { direction = want; since = elapsedMs; fired = false; return 0; }
    // Moving since forward repeats the step every further second held.
    if (since >= 0 && elapsedMs - since >= 1000) { since = elapsedMs; return direction; }
    return 0;
  }
}
