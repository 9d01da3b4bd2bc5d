package dev.cyvelio.gestures.lib;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

/**
 * Finds gesture reps in a recording. A rep is: a LOUD stretch carrying several
 * punchy samples, flanked by quiet.
 *
 * Loudness is the largest of three scaled channels: the magnitude of kind 0
 * samples, the magnitude of kind 2 samples, and the short-term pulse of kind 1
 * samples (their change over a handful of milliseconds).
 */
public final class Segmenter {

    // Energy that opens a rep, and energy that still counts as loud once it is open.
    public static final double ON = 1.0;
    public static final double OFF = 0.5;
    /** Divisors that bring each channel onto the common energy scale. */
    public static final double P0 = 2.0;
    public static final double A0 = 3.5;
    public static final double G0 = 2.5;
    /** A rep whose loud part lasts no longer than this counts as a tap. */
    public static final long TAP_LIKE_MS = 200;
    public static final int MIN_LOUD = 2;

    /** Quiet needed to close a rep; taps wait longer. */
    public static final long QUIET_MS = 350;
    public static final long QUIET_TAP_MS = 700;
    /** Longest stretch. A rep still loud by then is closed there. */
    public static final long MAX_MS = 3000;
    /** Nothing opens a rep during this long after the first sample. */
    public static final long ARM_MS = 1000;

    /** Padding before the onset and after the offset of a rep. */
    public static final long PRE_MS = 150;
    public static final long POST_MS = 300;

    /** Deviation of a sample from the mean of the samples seen within the last WINDOW_MS. */
    public static final class Pulse {
        public static final long WINDOW_MS = 40;
        public static final int MIN_SAMPLES = 4;

        private final ArrayDeque<Sample> recent = new ArrayDeque<>();
        public double value;
        public double z;

        public double feed(Sample s) {
            // Drops samples more than WINDOW_MS older than this one, which assumes times never go
            // backwards.
            while (!recent.isEmpty() && s.t - recent.peekFirst().t > WINDOW_MS) {
                recent.pollFirst();
            }
            // Until the window holds MIN_SAMPLES earlier samples, the pulse stays 0 and kind 1
            // adds no energy.
            if (recent.size() >= MIN_SAMPLES) {
                double mx = 0, my = 0, mz = 0;
                for (Sample b : recent) {
                    mx += b.x;
                    my += b.y;
                    mz += b.z;
                }
                int n = recent.size();
                mx /= n;
                my /= n;
                mz /= n;
                double dx = s.x - mx, dy = s.y - my, dz = s.z - mz;
                value = Math.sqrt(dx * dx + dy * dy + dz * dz);
                z = dz;
            } else {
                value = 0;
                z = 0;
            }
            // Added only after measuring, so the mean never includes the sample it is compared
            // against.
            recent.addLast(s);
            return value;
        }
    }

    private final Pulse pulse = new Pulse();
    private double lin, gyr, knock;
    private long firstAt = Long.MIN_VALUE;
    private double energy;
    private boolean active;
    private long onset, lastLoud;
    private int loud;
    private double peak;

    public double energy() {
        return energy;
    }

    public boolean active() {
        return active;
    }

    /**
     * Feed one sample. Returns a Segment when a rep just closed, else null.
     */
    public Segment feed(Sample s) {
        if (firstAt == Long.MIN_VALUE) firstAt = s.t;
        switch (s.kind) {
            case Sample.LIN -> this.lin = s.magnitude();
            case Sample.ACC -> this.knock = pulse.feed(s);
            case Sample.GYR -> this.gyr = s.magnitude();
            default -> {
                return null;
            }
        }
        // Each channel keeps its last value until another sample of its kind arrives. Example: lin
        // 7.0 gives 7.0 / 3.5 = 2.0.
        this.energy = Math.max(this.lin / A0, Math.max(this.gyr / G0, this.knock / P0));
        long now = s.t;

        // Priming window: nothing is judged during the first ARM_MS.
        if (now - firstAt < ARM_MS) return null;

        if (!active) {
            if (energy >= ON) {
                active = true;
                onset = now;
                lastLoud = now;
                loud = 1;
                peak = energy;
            }
            return null;
        }
        // OFF sits below ON, so dips between 0.5 and 1.0 keep an open rep alive without being able
        // to open one.
        if (energy >= OFF) {
            lastLoud = now;
            loud++;
            if (energy > peak) peak = energy;
        }
        // Short, tap-like reps wait longer for quiet before they close.
        boolean tapLike = lastLoud - onset <= TAP_LIKE_MS;
        // Example: onset 1000 and last loud 1150 make it tap-like, so it closes at 1850 or later.
        boolean quiet = (now - lastLoud) >= (tapLike ? QUIET_TAP_MS : QUIET_MS);
        boolean stuck = (now - onset) >= MAX_MS;
        if (!quiet && !stuck) return null;

        active = false;
        // A rep with only its opening sample is dropped, and active is already cleared so the next
        // loud sample can open a new one.
        if (loud < MIN_LOUD) return null;
        // A stuck rep ends at the current sample; otherwise it ends at the last loud one.
        long off = stuck ? now : lastLoud;
        // Example: onset 1100 and offset 1400 give the window 950 to 1700, unless that starts
        // before the first sample.
        return new Segment(Math.max(this.firstAt, onset - PRE_MS), off + POST_MS, onset, off, this.peak);
    }

    /**
     * @return the segments a whole recording segments into
     */
    public static List<Segment> segments(Recording r) {
        Segmenter seg = new Segmenter();
        List<Segment> out = new ArrayList<>();
        // A rep still open when the samples run out is never returned.
        for (Sample s : r.samples) {
            Segment done = seg.feed(s);
            if (done != null) out.add(done);
        }
        return out;
    }

    public static final class Segment {
        /**
         * Window bounds: onset-PRE → offset+POST, clamped to the recording start.
         */
        public final long start, end;
        /** Where loudness itself began and ended. */
        public final long onset, offset;
        /** Peak loudness energy (1.0 = ON). */
        public final double peakEnergy;

        public Segment(long start, long end, long onset, long offset, double peakEnergy) {
            this.start = start;
            this.end = end;
            this.onset = onset;
            this.offset = offset;
            this.peakEnergy = peakEnergy;
        }

        @Override
        public String toString() {
            return "segment " + start + "-" + end + " ms (loud " + onset + "-" + offset + ", peak " + peakEnergy + ")";
        }
    }
}
