package dev.cyvelio.gestures.lib;

import java.util.ArrayDeque;
import java.util.Locale;

/**
 * The rules that turn readings into gestures.
 *
 * <p>A tap window ({@link #notTap}) holds two strikes of similar size within a gap range,
 * while the phone neither moved, turned nor tilted much. A shake is {@link #SHAKE_PEAKS}
 * peaks over a level in reversing directions, close together; a new peak is only taken
 * after the reading fell below {@link #SHAKE_RESET} of the level.
 */
public final class Rules {

    private Rules() {}

    public static final double TAP_LIN = 12.0;

    /** rad/s. */
    public static final double TAP_GYR = 3.0;

    public static final double TAP_ROT = 60.0;

    /** deg of gravity. */
    public static final double TAP_GRAV = 12.0;

    public static final long TAP_GAP_MIN_MS = 120;

    public static final long TAP_GAP_MAX_MS = 700;

    public static final double TAP_PULSE = 1.8;

    public static final double TAP_RATIO = 0.30;

    /**
     * Why a window is not a tap, or {@code ""} if it is one. Returned rather than decided so
     * that a board can say, in plain language, what nearly happened.
     */
    public static String notTap(double[] f) {
        // Checks run in a fixed order and only the first failure is reported, so a weak pulse
        // hides every other reason.
        double pulse = f[Features.index("pulse_peak")];
        double spikes = f[Features.index("spike_count")];
        double gap = f[Features.index("spike_gap_ms")];
        double ratio = f[Features.index("spike_ratio")];
        double lin = f[Features.index("lin_peak")];
        double gyr = f[Features.index("gyr_peak")];
        double grav = f[Features.index("grav_change_deg")];
        double rot = f[Features.index("rot_deg")];
        if (pulse < TAP_PULSE) return String.format(Locale.US, "pulse %.1f < %.1f", pulse, TAP_PULSE);
        // The count must be exactly 2. Fractional values are truncated only in the message.
        if (spikes != 2) return String.format(Locale.US, "%d taps, not 2", (long) spikes);
        if (gap < TAP_GAP_MIN_MS || gap > TAP_GAP_MAX_MS)
            return String.format(Locale.US, "gap %.0f ms not in %d-%d", gap, TAP_GAP_MIN_MS, TAP_GAP_MAX_MS);
        if (ratio < TAP_RATIO) return String.format(Locale.US, "taps unalike: ratio %.2f < %.2f", ratio, TAP_RATIO);
        if (lin > TAP_LIN) return String.format(Locale.US, "moved too much: lin %.1f > %.0f", lin, TAP_LIN);
        if (gyr > TAP_GYR) return String.format(Locale.US, "turned too fast: gyr %.1f > %.1f", gyr, TAP_GYR);
        if (rot > TAP_ROT) return String.format(Locale.US, "turned too far: %.0f deg > %.0f", rot, TAP_ROT);
        if (grav > TAP_GRAV) return String.format(Locale.US, "tilted: gravity moved %.0f deg > %.0f", grav, TAP_GRAV);
        return "";
    }

    public static boolean isTap(double[] f) { return notTap(f).isEmpty(); }

    /**
     * One line of everything a board needs in order to explain a refusal or an acceptance.
     */
    public static String tapSummary(double[] f) {
        return String.format(Locale.US,
                "pulse %.1f, %d taps, gap %.0f ms, ratio %.2f, lin %.1f, gyr %.1f, turned %.0f deg, gravity %.0f deg",
                f[Features.index("pulse_peak")], (long) f[Features.index("spike_count")],
                f[Features.index("spike_gap_ms")], f[Features.index("spike_ratio")],
                f[Features.index("lin_peak")], f[Features.index("gyr_peak")],
                f[Features.index("rot_deg")], f[Features.index("grav_change_deg")]);
    }

    // The shake: three direction reversals.
    public static final double SHAKE_GYR = 7.0;   // rad/s

    public static final double SHAKE_LIN = 10.0;  // m/s²

    public static final double SHAKE_RESET = 0.5;

    public static final int SHAKE_PEAKS = 3;

    public static final long SHAKE_GAP_MIN_MS = 40;

    public static final long SHAKE_GAP_MAX_MS = 450;

    public static final long SHAKE_WINDOW_MS = 1200;

    public static final long SHAKE_REFRACTORY_MS = 1500;

    public static final long SHAKE_ARM_MS = 500;

    /** Shake detector over the gyroscope and linear acceleration. Feed in time order. */
    public static final class Shake {

        private final Channel gyr = new Channel("gyro", SHAKE_GYR);
        private final Channel lin = new Channel("lin", SHAKE_LIN);
        private long startedAt = Long.MIN_VALUE;
        /**
         * Half of MIN_VALUE, so s.t - firedAt cannot overflow before the first shake.
         */
        private long firedAt = Long.MIN_VALUE / 2;

        /** Why the most recent {@link #feed} fired, for a log. Empty if it never did. */
        public String last = "";

        /** True on the sample that completes a shake. */
        public boolean feed(Sample s) {
            if (s.kind != Sample.GYR && s.kind != Sample.LIN) return false;
            // The arming delay counts from the first gyroscope or linear reading, not from the
            // first reading of any kind.
            if (startedAt == Long.MIN_VALUE) startedAt = s.t;
            Channel c = s.kind == Sample.GYR ? gyr : lin;
            int n = c.feed(s.t, s.x, s.y, s.z);
            // Either channel alone can complete a shake, and the two never add their peaks
            // together.
            if (n < SHAKE_PEAKS) return false;
            // Not in the first SHAKE_ARM_MS, and not again within SHAKE_REFRACTORY_MS of the last one.
            boolean armed = s.t - startedAt > SHAKE_ARM_MS && s.t - firedAt > SHAKE_REFRACTORY_MS;
            // A chain that is not yet armed keeps its count, so the next reversing peak can fire
            // once the delay has passed.
            if (!armed) return false;
            firedAt = s.t;
            // Both counts restart, so the peaks that fired cannot count toward the next shake.
            gyr.count = 0; lin.count = 0;
            last = String.format(Locale.US, "%s: %d reversing peaks over %.0f, last %.1f",
                    c.name, n, c.level, s.magnitude());
            return true;
        }

        private static final class Channel {
            final String name;
            final double level;
            int count;
            long lastAt;
            long windowStart;
            boolean in;
            double lx, ly, lz;

            Channel(String name, double level) { this.name = name; this.level = level; }

            int feed(long t, double x, double y, double z) {
                double m = Math.sqrt(x * x + y * y + z * z);
                // Hysteresis: at the gyroscope level of 7 rad/s, the reading must fall below 3.5
                // before another peak is taken.
                if (m < level * SHAKE_RESET) in = false; // ready for a new peak
                if (in || m < level) return 0;           // same peak, or below the line
                in = true;
                long gap = t - lastAt;
                // A negative dot product means the new peak points more than 90° away from the
                // last one.
                boolean turned = count > 0 && lx * x + ly * y + lz * z < 0; // opposite to the last peak
                if (!turned || gap < SHAKE_GAP_MIN_MS || gap > SHAKE_GAP_MAX_MS) {
                    count = 1; windowStart = t; // start counting again
                } else count++;
                lastAt = t; lx = x; ly = y; lz = z;
                // Past the window this returns 1 but leaves the count standing. The chain can then
                // only restart through a bad gap or a peak that does not reverse.
                return t - windowStart <= SHAKE_WINDOW_MS ? count : 1;
            }
        }
    }

    /**
     * Taps over a stream of samples. Accelerometer pulses that clear a threshold are grouped
     * into impacts; an impact counts when it is short and mostly along z. Two counted impacts
     * within {@link #PAIR_GAP_MAX_MS} make a double tap, unless the first had a counted impact
     * just before it, the two are too close, or the phone turned or tilted around them.
     * {@link #feed} returns {@link #NOTHING}, {@link #TAP}, {@link #DOUBLE} or {@link #REFUSED}.
     */
    public static final class Taps {

        /** Threshold = the floor while quiet; {@code SWAY_K} × the RMS of recent sub-threshold pulse once moving. */
        public static final double SWAY_K = 3.0;

        public static final long SWAY_MS = 1000;

        /** Force floors, in the order of {@link #SENSITIVITIES}. */
        public static final double[] FLOORS = {1.6, 2.5, 4.0};
        public static final String[] SENSITIVITIES = {"soft", "normal", "firm"};

        /** The force floor a sensitivity names, or the "normal" one when it names none. */
        public static double floorFor(String sensitivity) {
            // A null or unknown name falls through to "normal".
            for (int i = 0; i < SENSITIVITIES.length; i++)
                if (SENSITIVITIES[i].equals(sensitivity)) return FLOORS[i];
            return FLOORS[1]; // normal
        }

        /** At or above this peak an impact must last at least {@link #IMPACT_RING_MS} to count. */
        public static final double IMPACT_HARD = 5.0;
        public static final long IMPACT_RING_MS = 5;
        /** Crossings closer than this belong to one impact. */
        public static final long IMPACT_MERGE_MS = 90;
        /** The longest impact still counted as a tap. */
        public static final long IMPACT_MAX_MS = 250;
        /** Minimum share of the peak along z for an impact to count. */
        public static final double IMPACT_Z_FRAC = 0.60;
        /** With the screen on, an impact below this peak and without a positive push does not count. */
        public static final double TOUCH_MAX = 4.0;
        public static final long PAIR_GAP_MIN_MS = 100;
        public static final long PAIR_GAP_MAX_MS = 900;
        public static final double PAIR_GYR = 4.0;  // rad/s, over the pair and half a second before it
        public static final double PAIR_GRAV_DEG = 15.0;
        public static final long QUIET_BEFORE_MS = 500;
        public static final long REFRACTORY_MS = 600;
        public static final long KEEP_MS = 2500;
        public static final long LOOK_BACK_MS = 500;
        public static final double GRAVITY_ALPHA = 0.03;

        /**
         * Results of feed.
         */
        public static final int NOTHING = 0, TAP = 1, DOUBLE = 2, REFUSED = 3;

        public static final class Impact {
            public long start, last;
            public double peak, threshold;
            public boolean counted, quietBefore;
            /** Share of the peak along z ({@link #IMPACT_Z_FRAC}). */
            public double zFrac;
            /** The pulse's z component when the impact opened. */
            public double push;
        }

        private final Segmenter.Pulse pulse = new Segmenter.Pulse();
        private final double floor;

        /**
         * The host's word that the screen is on. While set, an impact below {@link #TOUCH_MAX}
         * whose push is not positive is not counted.
         */
        public volatile boolean screenOn;

        /** A detector with the given force floor. */
        public Taps(double floor) { this.floor = floor; }

        public Taps(double floor, boolean screenOn) {
            this.floor = floor;
            this.screenOn = screenOn;
        }

        /** A detector with the "normal" floor. */
        public Taps() { this(FLOORS[1]); }

        /**
         * The bar an impulse must clear: the floor, or {@link #SWAY_K} times the RMS of the
         * sub-threshold pulse over the last {@link #SWAY_MS}, if that is higher.
         */
        public double threshold() {
            if (sway.isEmpty()) return floor;
            // Math.max(0, …) absorbs a slightly negative sum left by repeated floating-point
            // subtraction. Example: an RMS of 1.0 gives 3.0, which beats the "normal" floor of
            // 2.5.
            return Math.max(floor, Math.sqrt(Math.max(0, swaySum) / sway.size()) * SWAY_K);
        }
        /** Sum of the squared sub-threshold pulse values in the sway window. */
        private double swaySum;
        private Impact current, pending;
        private boolean gravitySeen;
        private double gx, gy, gz;
        private final ArrayDeque<double[]> sway = new ArrayDeque<>();
        private final ArrayDeque<double[]> gyr = new ArrayDeque<>();
        private final ArrayDeque<double[]> grav = new ArrayDeque<>();

        /** End of the last counted impact. */
        private long lastCounted = Long.MIN_VALUE / 2;
        private long refractoryUntil = Long.MIN_VALUE / 2;

        public String last = "";

        /** The counted impact closed by the latest {@link #feed}, or null. */
        public Impact heard;
        public int feed(Sample s) {
            // Cleared on every call, so it only reports an impact closed by this very reading.
            heard = null;
            if (s.kind == Sample.GYR) {
                gyr.addLast(new double[]{ s.t, s.magnitude() });
                while (!gyr.isEmpty() && s.t - gyr.peekFirst()[0] > KEEP_MS)
                    gyr.pollFirst();
                return NOTHING;
            }
            if (s.kind != Sample.ACC) return NOTHING;

            // The gravity estimate is a low-pass filter seeded from the first reading. Each
            // reading moves it 3% of the way toward the new value.
            if (!gravitySeen) { gx = s.x; gy = s.y; gz = s.z; gravitySeen = true; }
            else {
                gx += GRAVITY_ALPHA * (s.x - gx);
                gy += GRAVITY_ALPHA * (s.y - gy);
                gz += GRAVITY_ALPHA * (s.z - gz);
            }
            grav.addLast(new double[]{ s.t, gx, gy, gz });
            while (!grav.isEmpty() && s.t - grav.peekFirst()[0] > KEEP_MS)
                grav.pollFirst();

            double v = pulse.feed(s);
            double zFrac = v > 0 ? Math.abs(pulse.z) / v : 0;
            long t = s.t;
            int event = NOTHING;

            // An impact closes only when a later accelerometer reading arrives more than
            // IMPACT_MERGE_MS after its last crossing. A tap is therefore reported late, and never
            // if the stream stops.
            if (current != null && t - current.last > IMPACT_MERGE_MS) event = close(t);
            // An open impact keeps the threshold it was opened against.
            double th = current == null ? threshold() : current.threshold;

            if (v >= th) {
                if (current == null) {
                    current = new Impact();
                    current.start = current.last = t;
                    current.peak = v;
                    current.zFrac = zFrac;
                    current.threshold = th;
                    current.push = pulse.z;
                } else {
                    current.last = t;
                    if (v > current.peak) { current.peak = v; current.zFrac = zFrac; }
                }
            } else if (current == null) {
                sway.addLast(new double[]{ t, v * v });
                swaySum += v * v;
            }
            while (!sway.isEmpty() && t - sway.peekFirst()[0] > SWAY_MS)
                swaySum -= sway.pollFirst()[1];
            return event;
        }

        private int close(long now) {
            var c = current;
            current = null;
            long gap = c.last - c.start;
            c.counted = gap <= IMPACT_MAX_MS && c.zFrac >= IMPACT_Z_FRAC
                    && !(screenOn && c.push <= 0 && c.peak < TOUCH_MAX) && !(c.peak >= IMPACT_HARD && gap < IMPACT_RING_MS);
            // Taken before the update, so the quiet check further on compares against the previous
            // counted impact.
            long lastHit = lastCounted;
            if (c.counted) lastCounted = c.last;
            // During refractory nothing pairs, and each counted impact extends the refractory, so
            // steady knocking keeps it closed.
            if (c.start < refractoryUntil) { if (c.counted) refractoryUntil = c.last + REFRACTORY_MS; return NOTHING; }
            // An uncounted impact breaks the pair, so a double tap needs two consecutive counted
            // impacts.
            if (!c.counted) { pending = null; return NOTHING; }

            heard = c;
            var first = pending;
            // The pair gap runs from start to start. A later impact falls through and becomes the
            // new pending tap.
            if (first != null && c.start - first.start <= PAIR_GAP_MAX_MS) {
                long interval = c.start - first.start;
                String why = "";
                // Fastest rotation from LOOK_BACK_MS before the first tap until now, and the
                // tilt between gravity from before the first tap and gravity now.
                double turned = 0;
                for (double[] g : gyr) {
                    if (g[0] >= first.start - LOOK_BACK_MS && g[0] <= now) turned = Math.max(turned, g[1]);
                }
                double[] before = null;
                for (double[] g : grav) {
                    // Finds the last gravity estimate from at least LOOK_BACK_MS before the first
                    // tap. If none is that old, the oldest one kept is used.
                    if (g[0] > first.start - LOOK_BACK_MS) break;
                    before = g;
                }
                if (before == null && !grav.isEmpty()) before = grav.peekFirst();
                double degrees = before == null ? 0 : angle(before[1], before[2], before[3], gx, gy, gz);

                if (!first.quietBefore) why = "taps before it (a walk, a knock)";
                else if (interval < PAIR_GAP_MIN_MS) why = String.format(Locale.US, "too close: %d ms", interval);
                else if (turned > PAIR_GYR) why = String.format(Locale.US, "turned %.1f rad/s", turned);
                else if (degrees > PAIR_GRAV_DEG) why = String.format(Locale.US, "tilted %.0f deg", degrees);
                last = String.format(Locale.US, "2 taps %d ms apart, peaks %.1f and %.1f over %.1f, turned %.1f, tilted %.0f deg",
                        interval, first.peak, c.peak, c.threshold, turned, degrees);
                if (!why.isEmpty()) {
                    // The second tap may open the next pair, but not as a quiet one.
                    last = "refused (" + why + "): " + last;
                    c.quietBefore = false;
                    pending = c;
                    return REFUSED;
                }
                pending = null;
                refractoryUntil = c.last + REFRACTORY_MS;
                return DOUBLE;
            }

            // A tap is quiet when nothing was counted just before it.
            c.quietBefore = c.start - lastHit >= LOOK_BACK_MS;
            pending = c;
            last = String.format(Locale.US, "tap heard: peak %.1f over %.1f, %d ms", c.peak, c.threshold, gap);
            return TAP;
        }

        static double angle(double ax, double ay, double az, double bx, double by, double bz) {
            double na = Math.sqrt(ax * ax + ay * ay + az * az);
            double nb = Math.sqrt(bx * bx + by * by + bz * bz);
            if (na == 0 || nb == 0) return 0;
            double c = (ax * bx + ay * by + az * bz) / (na * nb);
            // Rounding can push the cosine slightly past ±1, where acos would return NaN.
            return Math.acos(Math.max(-1, Math.min(1, c))) * 180 / Math.PI;
        }
    }

}
