package dev.cyvelio;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

import java.util.Arrays;

/**
 * Music in, constellation out.  The {@link Capture} reads the audio the phone is already
 * playing (through android.media.audiofx.Visualizer, behind the android.permission.RECORD_AUDIO
 * permission) and the visualisers here turn it into frames. */
final class Visualizer {
    private Visualizer() {}

    private static final String TAG = "CyveLio";

    // ---- styles -------------------------------------------------------------------------------

    /** Three panel levels. */
    static final double FULL = 1.0, MID = 0.45, DIM = 0.18;

    static final String PULSE = "pulse", RING = "ring", BARS = "bars", STARS = "stars", RIBBON = "ribbon",
            VORTEX = "vortex";

    static final String[] STYLES = {PULSE, RING, BARS, STARS, RIBBON, VORTEX};
    static final String DEFAULT_STYLE = PULSE;

    /** Milliseconds between frames. */
    static final long FRAME_MS = 33;

    /** Maps older style names to their current ones. */
    static String canonical(String style) {
        // null becomes "", which no style matches, so isStyle returns false and draw throws.
        if (style == null) return "";
        switch (style) {
            case "wave": return STARS;
            case "orb":  return PULSE;
            default:     return style;
        }
    }

    static boolean isStyle(String style) {
        String s = canonical(style);
        for (String known : STYLES) if (known.equals(s)) return true;
        return false;
    }

    static String checkStyle(String style) {
        if (!isStyle(style))
            throw new IllegalArgumentException(
                    "no visualizer called '" + style + "'; there are " + String.join(", ", STYLES));
        // Returns the current name, so "wave" comes back as "stars".
        return canonical(style);
    }

    /** The three panel levels, lowest first.  A clamped spectrum value has to land on one of them. */
    static double shade(double value) {
        // Values under 0.05 stay dark; every other value lands on one of the three levels.
        if (value < 0.05) return 0;
        if (value < 0.4)  return DIM;
        if (value < 0.75) return MID;
        return FULL;
    }

    // ---- permission ---------------------------------------------------------------------------

    static boolean allowed(Context context) {
        return context.checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                == PackageManager.PERMISSION_GRANTED;
    }

    // ---- drawing ------------------------------------------------------------------------------

    /**
     * A whole 13x13 frame from one analyser snapshot.
     *
     * @param now          milliseconds, for the effects that move with time
     * @param maxBrightness 0-255, the brightest any pixel may be
     */
    static int[] draw(String style, Analyser a, long now, int maxBrightness) {
        switch (canonical(style)) {
            case PULSE:  return pulse(a, now, maxBrightness);
            case RING:   return ring(a, maxBrightness);
            case BARS:   return bars(a, maxBrightness);
            case STARS:  return stars(a, now, maxBrightness);
            case RIBBON: return ribbon(a, maxBrightness);
            case VORTEX: return vortex(a, maxBrightness);
            default:     throw new IllegalArgumentException("no visualizer called '" + style + "'");
        }
    }

    private static final int GRID_SIDE = 13;
    /**
     * The middle row and column of a 13-lamp side.
     */
    private static final double GRID_CENTRE = 6;

    // ---- pulse: a bass core, onset rings and a spectrum rim

    private static int[] pulse(Analyser a, long now, int max) {
        int[] f = new int[GRID_SIDE * GRID_SIDE];
        // With no bass the core radius is 0.5, so only the centre lamp lights; full bass reaches
        // 3.1.
        double core = a.bass() * 2.6 + 0.5;
        long[] ages = a.onsetAges(now);
        boolean sparkle = a.hat() > 0.5;
        for (int y = 0; y < GRID_SIDE; y++)
            for (int x = 0; x < GRID_SIDE; x++) {
                if (!Frames.exists(x, y)) continue;
                double r = Math.hypot(x - GRID_CENTRE, y - GRID_CENTRE);
                double v = 0;
                if (r <= core) v = r <= core - 1.2 ? FULL : MID;
                if (r < 0.5) v = Math.max(v, a.beat() > 0.5 ? FULL : MID);
                // Each recent onset sends a ring outwards, fading as it ages.
                for (long age : ages) {
                    // A ring starts at radius 0.8 and by ONSET_LIFE_MS, 650 ms, has reached 7.8,
                    // beyond the lamps 6 away along the axes.
                    double ring = age / 1000.0 * GRID_CENTRE * 1.8 + 0.8;
                    if (Math.abs(r - ring) < 0.55)
                        v = Math.max(v, age < 180 ? FULL : age < 400 ? MID : DIM);
                }
                // The rim shows the spectrum, low at the bottom and high at the top.
                if (r >= 5.3) {
                    // Angle from straight up: the top lamp maps to position 1, the highest note,
                    // the bottom lamp to 0, and left and right mirror each other at 0.5.
                    double position = 1 - Math.abs(Math.atan2(x - GRID_CENTRE, GRID_CENTRE - y)) / Math.PI;
                    v = Math.max(v, shade(a.at(position)));
                    // The sparkle pattern changes every 60 ms.
                    if (sparkle && r >= 5.6 && noise(x, y, now / 60) < 0.14) v = FULL;
                }
                f[y * GRID_SIDE + x] = clamp(max * v);
            }
        return f;
    }

    // ---- ring: the spectrum as spokes reaching out from the centre

    private static int[] ring(Analyser a, int max) {
        int[] f = new int[GRID_SIDE * GRID_SIDE];
        for (int y = 0; y < GRID_SIDE; y++)
            for (int x = 0; x < GRID_SIDE; x++) {
                if (!Frames.exists(x, y)) continue;
                int r = (int) Math.round(Math.hypot(x - GRID_CENTRE, y - GRID_CENTRE));
                double position = 1 - Math.abs(Math.atan2(x - GRID_CENTRE, GRID_CENTRE - y)) / Math.PI;
                // A level of 1 reaches 6 lamps, the rim; below 0.16 a spoke has no length.
                int reach = (int) Math.floor(a.at(position) * 6.4);
                double v = 0;
                if (r == 0) v = a.beat() > 0.5 ? FULL : DIM;
                else if (r <= reach) v = r == reach ? FULL : r == reach - 1 ? MID : DIM;
                else {
                    int peak = (int) Math.floor(a.peakAt(position) * 6.4);
                    if (r == peak && peak > reach) v = MID;
                }
                f[y * GRID_SIDE + x] = clamp(max * v);
            }
        return f;
    }

    // ---- bars: a mirrored spectrum, lows in the middle

    private static int[] bars(Analyser a, int max) {
        int[] f = new int[GRID_SIDE * GRID_SIDE];
        for (int x = 0; x < GRID_SIDE; x++) {
            // Column 6 shows the lowest band and both edge columns the highest.
            double position = Math.abs(x - GRID_CENTRE) / GRID_CENTRE;
            // A level of 1 gives 6 rows each way, up to the panel edge.
            int half = (int) Math.floor(a.at(position) * 6.9);
            int peak = (int) Math.floor(a.peakAt(position) * 6.9);
            for (int y = 0; y < GRID_SIDE; y++) {
                if (!Frames.exists(x, y)) continue;
                int dy = (int) Math.abs(y - GRID_CENTRE);
                double v = 0;
                if (dy == 0) v = half != 0 ? MID : DIM;
                else if (dy <= half) v = dy == half ? FULL : dy == half - 1 ? MID : DIM;
                else if (dy == peak && peak > half) v = MID;
                f[y * GRID_SIDE + x] = clamp(max * v);
            }
        }
        return f;
    }

    /** The loudest of four neighbouring bands: group 0 is the lows, 2 the highs. */
    private static double third(Analyser a, int group) {
        double level = 0;
        // Group 0 reads bands 0-3, group 2 bands 8-11; b / 11 lands exactly on band b because
        // sample spreads position over BANDS - 1. Only groups 0 to 2 stay inside the spectrum.
        for (int b = group * 4; b < group * 4 + 4; b++)
            level = Math.max(level, a.at(b / 11.0));
        return level;
    }

    // ---- ribbon: three waves, one per third of the spectrum

    private static int[] ribbon(Analyser a, int max) {
        int[] f = new int[GRID_SIDE * GRID_SIDE];
        for (int group = 0; group < 3; group++) {
            double level = third(a, group);
            // Base rows 9, 6 and 3 put the lows at the bottom.
            int base = 9 - group * 3;
            // Half width runs 1 to 4, so a wave spans columns 2 to 10 at most.
            int half = (int) Math.floor(3.9 * level) + 1;
            double phase = group * 1.5 + a.travel() * 0.65;
            // The low wave flashes on a beat, the high wave on a hat.
            boolean transientNow = group == 0 ? a.beat() > 0.5 : group == 2 && a.hat() > 0.5;
            // Starting at base means the first column never draws a join.
            int previous = base;
            for (int x = 6 - half; x <= half + 6; x++) {
                double wave = Math.sin((x - 6) * 0.65 - phase);
                int y = (int) Math.round(wave * level * 1.25) + base;
                double v = level > 0.12 && (wave > 0.45 || transientNow) ? FULL : MID;
                dot(f, x, y + 1, DIM, max);
                // Join a step in the wave to the column before.
                if (x > 6 - half && y != previous) dot(f, x, previous, MID, max);
                previous = y;
                dot(f, x, y, v, max);
            }
        }
        return f;
    }

    // ---- vortex: three spiral arms, one per third of the spectrum

    private static int[] vortex(Analyser a, int max) {
        int[] f = new int[GRID_SIDE * GRID_SIDE];
        double phase = a.travel() * 0.28;
        for (int group = 0; group < 3; group++) {
            double level = third(a, group);
            // Arms reach from 1.5 to 5.5 lamps; group angles sit 120 degrees apart and the angle
            // falls with radius, which makes the spiral.
            double reach = 4.0 * level + 1.5;
            for (double r = 1; r <= reach; r += 0.18) {
                double angle = group * Math.PI * 2 / 3 + phase - 0.22 * r;
                if (level > 0.12) star(f, r, angle - 0.28, DIM, max);
                star(f, r, angle, r > reach - 0.8 && level > 0.12 ? FULL : MID, max);
            }
        }
        dot(f, 6, 6, a.beat() > 0.5 ? FULL : MID, max);
        return f;
    }

    /** Raises one lamp to at least the given shade, if the panel has a lamp there. */
    private static void dot(int[] f, int x, int y, double v, int max) {
        if (!Frames.exists(x, y)) return;
        int i = y * GRID_SIDE + x;
        f[i] = Math.max(f[i], clamp(max * v));
    }

    // ---- stars: music moving space perspective

    private static final int    STAR_COUNT = 18;
    private static final double STAR_LAP = 7.5;   // radial distance of one lap

    /** Stars that fly out from the centre.  Travel sets how far each has flown; further out
     * reads brighter; at speed each star draws a streak behind it. */
    private static int[] stars(Analyser a, long now, int max) {
        int[] f = new int[GRID_SIDE * GRID_SIDE];
        double travel = a.travel();
        boolean warp = a.speed() > 4;     // fast enough to stretch into streaks

        for (int i = 0; i < STAR_COUNT; i++) {
            double pace = 0.75 + noise(i, 0, 0) * 0.5;          // each star its own pace
            // The noise term staggers the stars so they do not all start together; pace runs from
            // 0.75 to 1.25.
            double distance = travel * pace + noise(i, 1, 0) * STAR_LAP;
            int lap = (int) Math.floor(distance / STAR_LAP);        // which lap this star is on
            double slot = distance - lap * STAR_LAP;
            // Radius runs from -0.5 to 7.0 over a lap; star drops anything under 0.6 or over 6.6,
            // so the ends of each lap are not drawn.
            double radius = slot - 0.5;                         // start just outside the centre
            double angle = noise(i, 2, lap) * 2 * Math.PI;          // a fresh direction every lap
            // Further out reads brighter.
            double v = radius < 2.2 ? DIM : radius < 4.4 ? MID : FULL;
            star(f, radius, angle, v, max);
            if (warp) star(f, radius - 1, angle, DIM, max);     // a streak, not a dot
        }

        // The centre lamp follows the bass; an onset lights it fully.
        double bass = a.bass();
        double h = a.beat() > 0.5 ? FULL : bass > 0.6 ? FULL : bass > 0.25 ? MID : DIM;
        // Row 6, column 6: index 84.
        int centre = GRID_SIDE / 2 * GRID_SIDE + GRID_SIDE / 2;
        f[centre] = Math.max(f[centre], clamp(h * max));
        return f;
    }

    private static void star(int[] f, double radius, double angle, double v, int max) {
        // Both limits hold before rounding, so a star is never placed more than 6.6 from the
        // centre.
        if (radius < 0.6 || radius > GRID_CENTRE + 0.6) return;     // too close or off the panel
        int x = (int) Math.round(GRID_CENTRE + Math.cos(angle) * radius);
        int y = (int) Math.round(GRID_CENTRE + Math.sin(angle) * radius);
        if (!Frames.exists(x, y)) return;                            // no lamp there
        int i = y * GRID_SIDE + x;
        f[i] = Math.max(f[i], clamp(max * v));
    }

    /** A deterministic hash of three numbers to 0..1. */
    static double noise(long a, long b, long c) {
        long h = a * -7046029254386353131L + b * -4658895280553007687L + c * -7723592293110705685L;
        h = (h ^ (h >>> 31)) * 9202493588570546565L;
        h ^= h >>> 27;
        // Keeps the low 24 bits, giving values in [0, 1) in steps of 2^-24.
        return (h & 0xFFFFFFL) / (double) 0x1000000;
    }

    private static int clamp(double v) {
        // Rounds, then pins to 0..255, so a max above 255 cannot overflow a pixel.
        return (int) Math.round(Math.max(0, Math.min(255, v)));
    }

    // ---- the analyser ------------------------------------------------------------------------------

    /**
     * Reduce a Visualizer FFT to the handful of numbers the styles draw from.
     *
     * <p>Takes the interleaved {@code byte[]} FFT straight from
     * {@link android.media.audiofx.Visualizer#getFft}, averages it into logarithmic bands
     * (musical pitch is roughly logarithmic, so the bands should be too) and smooths with a
     * fast attack and slow release -- beats snap, tails decay.  State and smoothing is per-band.
     *
     * <p>{@link #feed} is clock-driven: {@code now} is an argument.  A silent stretch decays
     * everything to nothing and stops generating onsets.
     */
    static final class Analyser {
        static final int BANDS = 12;
        static final double LOW_HZ = 40, HIGH_HZ = 14000;

        /** Bands at or below this read as silence. */
        static final double GATE = 0.08;
        static final double RELEASE_S = 0.20;

        static final double ATTACK = 0.8;
        static final double GAMMA = 1.5;
        static final double FLOOR = 0.1;           // the lowest a ceiling may fall
        static final double CEILING_RELEASE = 0.08; // share of a ceiling lost per second
        static final double SHARE = 0.45;          // of the loudest ceiling, the least a band is judged against
        static final double FLOOR_SHARE = 0.6;     // of a band's own average, what counts as its floor
        static final double AVERAGE_S = 1.5;
        static final double PEAK_FALL_PER_S = 2.0;
        static final long   PEAK_HOLD_MS = 350;
        static final double ONSET_AVERAGE_S = 1.0;
        static final double ONSET_RATIO = 1.35;
        static final double ONSET_STEP = 0.015;
        static final double ONSET_RISE = 0.01; // must also rise this much over the last frame
        static final double HAT_FALL_S = 0.09;
        static final double BEAT_FALL_S  = 0.16;
        static final long   HAT_GAP_MS   = 110;
        static final long   ONSET_GAP_MS = 220;
        static final long   ONSET_LIFE_MS = 650;   // how long an onset stays visible
        static final int    ONSETS_KEPT = 4;
        static final double SPEED_BEAT = 6;         // extra speed at a fresh beat
        private static final int GAPS_KEPT = 8;            // gaps used for the tempo median
        static final double SPEED_DRIVE = 6;       // forward speed, in lamps a second, at full energy
        static final double DRIVE_S = 0.5;         // how quickly drive follows energy
        static final double SPEED_REST = 0.8;      // resting speed
        static final double SPEED_S = 0.25;        // how quickly speed follows its target

        private final double[] target = new double[BANDS];
        private final double[] level = new double[BANDS];
        private final double[] ceiling = new double[BANDS];
        private final double[] average = new double[BANDS];
        private double[] lastMeasured = new double[BANDS];

        private long last;
        private int onsetCount;
        /**
         * Half of Long.MIN_VALUE, so that now minus it cannot overflow yet stays far beyond any
         * gap; the very first onset always clears ONSET_GAP_MS.
         */
        private long lastOnset = Long.MIN_VALUE / 2;
        private long lastHat = Long.MIN_VALUE / 2;
        private final long[] onsets = new long[ONSETS_KEPT];   // monotonic ms, last few
        private final long[] gaps   = new long[GAPS_KEPT];     // separations between them

        /**
         * Empty onset slots also use the halved minimum, so onsetAges reads them as far too old
         * and leaves them out.
         */
        Analyser() { Arrays.fill(ceiling, FLOOR); Arrays.fill(onsets, Long.MIN_VALUE / 2); }

        /** Has any sound ever cleared the gate? */
        boolean hasSignal() { return any; }
        private boolean any;

        // ---- feeding it
        private final double[] peak = new double[BANDS];
        private final long[]   peakAt = new long[BANDS];

        /** One analyser frame.  {@code fft} holds interleaved real and imaginary bytes for
         * bins from 0 to samplingRate/2. */
        void update(byte[] fft, int samplingRateHz, long now) {
            int n = fft.length;
            int bins = n / 2;
            double[] sum = new double[BANDS];
            int[] count = new int[BANDS];
            double span = Math.log(HIGH_HZ / LOW_HZ);
            // Starting at bin 1 skips the first byte pair, which holds the DC and Nyquist real
            // parts rather than one complex bin.
            for (int i = 1; i < bins; i++) {
                double hz = i * (double) samplingRateHz / n;
                if (hz < LOW_HZ || hz >= HIGH_HZ) continue;
                // Bands split LOW_HZ..HIGH_HZ evenly on a log scale: 440 Hz gives
                // log(11)/log(350)*12 = 4.9, so band 4.
                int band = (int) (Math.log(hz / LOW_HZ) / span * BANDS);
                if (band < 0 || band >= BANDS) continue;
                double re = fft[2 * i], im = fft[2 * i + 1];
                sum[band] += (re * re + im * im) / (128 * 128);   // bin power, 0..1-ish
                count[band]++;
            }
            double[] measured = new double[BANDS];
            for (int b = 0; b < BANDS; b++)
                measured[b] = compress(count[b] == 0 ? 0 : Math.sqrt(sum[b] / count[b]));
            beatless = false;                      // real audio; onsets may fire
            feed(measured, now);
        }

        /** RMS to 0..1 with logarithmic compression. */
        static double compress(double rms) {
            // Maps RMS 0 to 0 and 1 to 1; RMS 0.1 gives log10(4)/log10(31), about 0.40.
            return Math.log10(1 + rms * 30) / Math.log10(31);
        }

        /** The inverse of {@link #compress}: brings a 0..1 value back to the RMS that made it. */
        static double expand(double measured) {
            return (Math.pow(31, measured) - 1) / 30;
        }

        private double lowLast, highLast, lowMean, highMean;

        /** Drive one frame from bands already in 0..1.  Clock-driven, so the whole
         * smoothing/peak/gate contract is testable without FFT bytes in the picture. */
        void feed(double[] measured, long now) {
            // The first frame, any frame after a now of 0, and a clock that steps backwards all
            // give dt 0, so nothing decays or integrates on that frame.
            double dt = last == 0 ? 0 : Math.max(0, (now - last) / 1000.0);
            last = now;
            double fall = Math.exp(-dt / RELEASE_S);
            double[] clamped = new double[BANDS];
            for (int b = 0; b < BANDS; b++) {
                clamped[b] = Math.max(0, Math.min(1, measured[b]));
                if (clamped[b] > GATE) any = true;
                // The ceiling follows a band up instantly and back down slowly.
                ceiling[b] = Math.max(FLOOR, Math.max(clamped[b], ceiling[b] * (1 - CEILING_RELEASE * dt)));
            }
            lastMeasured = clamped;
            // No band is judged against less than SHARE of the loudest ceiling.
            double loudest = FLOOR;
            for (double c : ceiling) loudest = Math.max(loudest, c);

            for (int b = 0; b < BANDS; b++) {
                double c = Math.max(ceiling[b], loudest * SHARE);
                // Each band is also judged against its own slow average, so a steady
                // noise floor reads as nothing.
                double floor = average[b] * FLOOR_SHARE;
                average[b] += (clamped[b] - average[b]) * Math.min(1, dt / AVERAGE_S);
                // Gated, or at or under its floor, a band reads 0; otherwise it is placed between
                // floor and ceiling. Clamped 0.5, floor 0.18, ceiling 0.82 gives 0.5, which GAMMA
                // turns into 0.35.
                double displayed = clamped[b] <= GATE ? 0
                        : c <= floor ? 0
                        : Math.max(0, Math.min(1, (clamped[b] - floor) / (c - floor)));
                displayed = Math.pow(displayed, GAMMA);
                target[b] = displayed;

                // Attack closes 80% of the gap per frame whatever dt is; release decays by
                // exp(-dt/RELEASE_S), about 0.85 per 33 ms frame.
                level[b] = displayed > level[b]
                        ? level[b] + (displayed - level[b]) * ATTACK
                        : Math.max(displayed, level[b] * fall);

                // The peak rises instantly, holds for PEAK_HOLD_MS, then falls.
                if (level[b] >= peak[b]) { peak[b] = level[b]; peakAt[b] = now; }
                else if (now - peakAt[b] > PEAK_HOLD_MS) peak[b] = Math.max(level[b], peak[b] - PEAK_FALL_PER_S * dt);
            }
            double sum = 0;
            for (double l : level) sum += l;
            energy = sum / BANDS;
            bass = Math.max(level[0], Math.max(level[1], level[2]));

            // Onsets are detected on the raw bands, not the smoothed levels.
            double rawLow = (expand(clamped[0]) + expand(clamped[1]) + expand(clamped[2])) / 3;
            double rawHigh = (expand(clamped[9]) + expand(clamped[10]) + expand(clamped[11])) / 3;

            // With lowMean 0.1 a kick needs rawLow above 0.15, at least 0.01 up on the last frame,
            // and more than 220 ms since the previous kick.
            boolean kick = !beatless
                    && rawLow > lowMean * ONSET_RATIO + ONSET_STEP
                    && rawLow > lowLast + ONSET_RISE
                    && now - lastOnset > ONSET_GAP_MS;
            if (kick) {
                beat = 1;
                // Written before onsetCount is bumped, so slot (count-1) mod 8 holds the gap
                // ending at this onset; there is no gap before the first.
                if (onsetCount > 0) gaps[(onsetCount - 1) % GAPS_KEPT] = now - lastOnset;
                lastOnset = now;
                onsets[onsetCount++ % ONSETS_KEPT] = now;
            } else beat *= Math.exp(-dt / BEAT_FALL_S);

            boolean tick = !beatless
                    && rawHigh > highMean * ONSET_RATIO + ONSET_STEP
                    && rawHigh > highLast + ONSET_RISE
                    && now - lastHat > HAT_GAP_MS;
            if (tick) { hat = 1; lastHat = now; } else hat *= Math.exp(-dt / HAT_FALL_S);

            // The means move only after the tests, so a hit does not raise its own threshold.
            lowMean += (rawLow - lowMean) * Math.min(1, dt / ONSET_AVERAGE_S);
            highMean += (rawHigh - highMean) * Math.min(1, dt / ONSET_AVERAGE_S);
            lowLast = rawLow;
            highLast = rawHigh;

            // Speed follows a slow drive from energy plus a kick from each beat; travel
            // integrates it.
            drive += (energy - drive) * Math.min(1, dt / DRIVE_S);
            // Target speed runs from 0.8 lamps a second at rest up to 12.8 with full drive and a
            // fresh beat; stars turns to streaks above 4.
            double target = SPEED_REST + drive * SPEED_DRIVE + beat * SPEED_BEAT;
            speed += (target - speed) * Math.min(1, dt / SPEED_S);
            travel += speed * dt;
        }

        // ---- signals exposed to the engine

        /** Feeds the last measured bands again so the smoothing keeps moving between readings. */
        void settle(long now) { feed(lastMeasured, now); }

        double[] levels() { return level.clone(); }
        double[] peaks()  { return peak.clone(); }

        /** 0..1 along the spectrum; 0 is the lowest note, 1 the highest. */
        double at(double position) { return sample(level, position); }
        double peakAt(double position) { return sample(peak, position); }

        private static double sample(double[] bands, double position) {
            // Linear interpolation between neighbouring bands: position 0.5 lands at 5.5, halfway
            // between bands 5 and 6. The position is clamped to 0..1 first, and j is capped so
            // position 1 does not index past band 11.
            double p = Math.max(0, Math.min(1, position)) * (BANDS - 1);
            int i = (int) Math.floor(p);
            int j = Math.min(BANDS - 1, i + 1);
            double frac = p - i;
            return bands[i] * (1 - frac) + bands[j] * frac;
        }

        double bass()   { return bass; }
        double beat()   { return beat; }   // decays between onsets
        double hat()    { return hat; }
        double energy() { return energy; }
        double drive()  { return drive; }  // slow average of energy
        double speed()   { return speed; } // lamps a second
        double travel()  { return travel; }
        int onsetCount() { return onsetCount; }

        /**
         * Ages (now − onset time) in ms of the recent bass onsets no older than
         * ONSET_LIFE_MS.  Youngest first.
         */
        long[] onsetAges(long nowMs) {
            long[] out = new long[ONSETS_KEPT];
            int n = 0;
            for (int i = 0; i < ONSETS_KEPT; i++) {
                // Future times give a negative age and are left out, as are onsets older than
                // ONSET_LIFE_MS.
                long age = nowMs - onsets[i];
                if (age >= 0 && age <= ONSET_LIFE_MS) out[n++] = age;
            }
            Arrays.sort(out, 0, n);   // youngest first
            return Arrays.copyOf(out, n);
        }

        /** Median inter-onset interval → BPM.  0 until four gaps exist. */
        double tempo() {
            // Only gaps already written are used: onsetCount - 1 of them, at most GAPS_KEPT.
            int n = Math.min(GAPS_KEPT, Math.max(0, onsetCount - 1));
            if (n < 4) return 0;
            long[] g = Arrays.copyOf(gaps, n);
            Arrays.sort(g);
            long median = g[g.length / 2];
            // A median gap of 476 ms gives 60000 / 476, about 126 BPM.
            return median > 0 ? 60000.0 / median : 0;
        }

        /** A steady kick every 476 ms plus an off-beat hat, for showing the styles without
         * any audio. */
        void demo(long now) {
            // A 476 ms bar, about 126 BPM; the kick fades to nothing in the first 149 ms and the
            // hat sits half a bar later.
            double bar = (now % 476) / 476.0;
            double kick = Math.max(0, 1 - bar * 3.2);
            double hat = Math.max(0, 1 - ((now + 238) % 476) / 476.0 * 4);
            double[] m = new double[BANDS];
            for (int b = 0; b < BANDS; b++) {
                double body = b < 3 ? 1.0 : b < 8 ? 0.55 : 0.40;
                double rumble = 0.5 + 0.5 * Math.sin(now / (230.0 + 37 * b) + b * 1.7);
                m[b] = (b < 3 ? 0.90 * kick + 0.10 * rumble
                      : b < 8 ? rumble * (0.55 * kick + 0.35)
                      :         0.80 * hat + 0.20 * rumble) * body;
            }
            beatless = false;
            feed(m, now);
            // Set after feed, so the demo counts as signal even when its bands never clear GATE.
            any = true;   // the demo counts as signal
        }

        /** Slow, beatless drift to keep the glyph alive without audio. */
        void drift(long now) {
            double[] m = new double[BANDS];
            for (int b = 0; b < BANDS; b++)
                m[b] = 0.28 + 0.32 * (0.5 + 0.5 * Math.sin(now / (1700.0 + 260 * b) + b * 2.1));
            // Onsets stay off until update or demo sets this back to false; settle keeps whatever
            // the last source chose.
            beatless = true;
            feed(m, now);
            any = true;
        }

        private boolean beatless;                  // drift suppresses onsets

        private double hat, beat, energy, bass, drive, speed, travel;
    }

    // ---- the live capture ----------------------------------------------------------------------

    /** Owns the audio effect on the global output mix and a reusable FFT buffer. */
    static final class Capture {
        private android.media.audiofx.Visualizer effect;
        private byte[] fft;
        private int rateHz;

        // Kept to explain a silent capture.
        private volatile String problem = "";
        private long readings;
        private int silentRuns;

        /** Starts capturing the global output mix; false if it cannot. */
        synchronized boolean start(Context context) {
            // A second start while running keeps the existing effect and reports success.
            if (effect != null) return true;
            if (!allowed(context)) { problem = "no microphone access"; return false; }
            android.media.audiofx.Visualizer v = null;
            try {
                // Session 0 is the global output mix.
                v = new android.media.audiofx.Visualizer(0);
                // The largest capture size, at most 1024.
                int size = android.media.audiofx.Visualizer.getCaptureSizeRange()[1];
                size = Math.min(1024, size);
                v.setCaptureSize(size);
                v.setScalingMode(android.media.audiofx.Visualizer.SCALING_MODE_NORMALIZED);
                v.setEnabled(true);
                // getSamplingRate reports milliHertz, so this divides down to Hz and never goes
                // below 8000.
                rateHz = Math.max(8000, v.getSamplingRate() / 1000);
                fft = new byte[size];
                effect = v;
                problem = "";
                silentRuns = 0;
                Log.i(TAG, "visualizer: capturing " + size + " samples at " + rateHz + " Hz");
                return true;
            } catch (Exception e) {
                // Any failure here means the effect refused; report it rather than crash.
                problem = "the audio effect could not start: " + e.getMessage();
                Log.w(TAG, "visualizer: " + problem);
                // The effect is not yet in the field that stop() releases, so it is released here.
                if (v != null) v.release();
                stop();
                return false;
            }
        }

        synchronized void stop() {
            if (effect != null) {
                try { effect.setEnabled(false); effect.release(); } catch (Exception ignored) {}
                effect = null;
                Log.i(TAG, "visualizer: stopped");
            }
        }

        boolean running() { return effect != null; }

        /** Why capture is not working, or empty. */
        String problem() { return problem; }

        /** Readings taken so far. */
        long readings() { return readings; }

        /** Readings arrive but are all zero. */
        boolean muted() { return effect != null && silentRuns > 45; }

        /** Pull one FFT frame from the engine and feed the analyser.  Returns false when
         * no frame could be read. */
        synchronized boolean read(Analyser analyser, long now) {
            android.media.audiofx.Visualizer v = effect;
            if (v == null) return false;
            try {
                if (v.getFft(fft) != android.media.audiofx.Visualizer.SUCCESS) return false;
                boolean silent = true;
                // Starts at 2 for the same reason as update: the first pair is not one complex
                // bin.
                for (int i = 2; i < fft.length; i++)
                    if (fft[i] != 0) { silent = false; break; }
                silentRuns = silent ? silentRuns + 1 : 0;
                readings++;
                analyser.update(fft, rateHz, now);
                return true;
            } catch (Exception e) {
                problem = "capture failed: " + e.getMessage();
                return false;
            }
        }
    }
}
