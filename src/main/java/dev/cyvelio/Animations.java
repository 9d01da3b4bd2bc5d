package dev.cyvelio;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.function.IntFunction;

/**
 * The animation materials. Refined animations sample shapes over the
 * 13x13 grid, one frame per tick.
 *
 * <p>Every animation also keeps its older rendering, reachable as
 * {@code name + "-legacy"}.
 */
final class Animations {

    private static final int S = 13;
    private static final int N = 169;
    private static final double C = (S - 1) / 2.0;
    private static final double TAU = Math.PI * 2.0;
    private static final int FULL = 255, MID = 140, DIM = 64;

    interface Clip {
        default long holdMs(int frame) {
            return -1;
        }

        int[] frame(int i);

        int length();

        boolean loops();
    }

    private interface Shader {
        double at(int x, int y);
    }

    private static final String[] BANG = {
            "###", "###", "###", ".#.", ".#.", ".#.", "...", "###", "###"};
    private static final int[] RANK = new int[N];
    private static final int[] RAIN_OFFSET = new int[S];
    private static final int[] RAIN_SPEED = new int[S];

    // Each cell gets a rank from one fixed shuffle (seed 7), so "the first
    // n cells" is the same random subset every time and the subsets nest.
    // The same generator then picks each rain column's offset and speed.
    static {
        Random random = new Random(7);
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < N; i++) {
            order.add(i);
        }
        Collections.shuffle(order, random);
        for (int i = 0; i < N; i++) {
            RANK[order.get(i)] = i;
        }
        for (int col = 0; col < S; col++) {
            // Offsets span the whole 22-tick rain period, so the columns start out of step.
            RAIN_OFFSET[col] = random.nextInt(22);
            RAIN_SPEED[col] = 1 + random.nextInt(2);
        }
    }

    static final String[] LIST = {"thinking", "working", "typing", "attention",
            "pulse", "error", "wave", "sparkle", "boot", "progress",
            "bloom", "burst", "fill", "breathe", "check"};

    static final String NAMES = String.join(", ", LIST);

    /** The curated set offered to a caller. The rest stay addressable by
     *  name, and the legacy names stay hidden. */
    static final String[] CURATED = {"thinking", "typing", "attention",
            "pulse", "error", "wave", "progress", "burst", "check"};
    /**
     * A separate copy, so writing into one array does not change the other.
     */
    static final String[] CALLER_CHOICES = CURATED.clone();

    /** Legacy or refined, decided by the {@code -legacy} suffix on the
     *  name. */
    static Clip byName(String name, int progress) {
        // Only the last "-legacy" is stripped, so "progress-legacy-legacy" reaches the
        // progress-legacy case. A name with no refined case, such as "success", goes through the
        // quantized legacy fallback.
        if (name.endsWith("-legacy")) {
            return legacy(name.substring(0, name.length() - "-legacy".length()),
                    progress);
        }
        return refined(name, progress);
    }

    private static Clip legacy(String name, int progress) {
        switch (name) {
            case "thinking": return thinking();
            case "working": return working();
            case "typing": return typing();
            case "attention": return attention();
            case "pulse": return pulse();
            case "check": case "success": return check();
            case "bloom": return bloom();
            case "burst": return burst();
            case "fill": return fill();
            case "breathe": return breathe();
            case "error": return error();
            case "wave": return wave();
            case "sparkle": return sparkle();
            case "boot": return boot();
            case "progress": return progressLegacy(progress);
            case "progress-legacy": return progressLegacy(progress);
            default:
                throw new IllegalArgumentException(
                        "unknown animation '" + name + "', try: " + NAMES);
        }
    }

    /** Snap a shaded level to the four fixed levels. */
    private static int quantize(int value) {
        // Cut-offs: 0 to 23 go dark, 24 to 99 DIM, 100 to 199 MID, 200 and up FULL. For example
        // 110 becomes MID.
        return value < 24 ? 0 : value < 100 ? DIM
                : value < 200 ? MID : FULL;
    }

    /** A ring of the given radius drawn at one level. */
    private static int[] ringAt(double radius, int level) {
        return shade((x, y) -> Math.abs(dist(x, y) - radius) <= 0.55
                ? level : 0);
    }

    /** The refined clips; names without a refined form fall back to their
     *  legacy frames, quantized to the fixed levels. */
    private static Clip refined(String name, int progress) {
        switch (name) {
            /** Looksee: the ring never moves; a bright arc sweeps it
                 *  clockwise with a stepped, fading trail behind it. */
            case "thinking":
                return clip(32, true, f -> shade((x, y) -> {
                    double radial = Math.abs(dist(x, y) - 4.6);
                    if (radial > 0.6) return 0;
                    // arc is how far a cell lies behind the head, which turns one full revolution
                    // over 32 frames. Within 0.55 rad is FULL, then MID to 1.3 and DIM to 2.0.
                    double arc = mod(f * TAU / 32 - clockwise(x, y), TAU);
                    return arc < 0.55 ? FULL
                            : arc < 1.3 ? MID : arc < 2.0 ? DIM : 0;
                }));
            /** Four streams run down alternate columns, each a bright
                 *  head with a fading two-pixel trail above it. */
            case "working":
                return clip(24, true, f -> {
                    int[] frame = new int[N];
                    for (int lane = 0; lane < 4; lane++) {
                        int x = 3 + lane * 2;
                        // The head moves down one row every two ticks, 0 to 11. Lanes sit 6 ticks,
                        // three rows, apart in columns 3, 5, 7 and 9.
                        int head = Math.floorMod(f + lane * 6, 24) / 2;
                        for (int trail = 0; trail < 3; trail++) {
                            int y = head - trail;
                            set(frame, x, y, trail == 0 ? FULL
                                    : trail == 1 ? MID : DIM);
                        }
                    }
                    return frame;
                });
            /** attention: the ! stays printed inside a ring that is dim
                 *  for the first half of the loop and brighter for the
                 *  second. */
            case "attention":
                return clip(32, true, f -> {
                    int strength = f < 16 ? DIM : MID;
                    int[] art = ringAt(5.7, strength);
                    sprite(art, BANG, 5, 2, FULL);
                    return art;
                });
            /** pulse: one ring grows out from the centre and shrinks back
                 *  over the loop. */
            case "pulse":
                return clip(36, true, f -> {
                    double range = 4.1;
                    // The radius added to the ring runs from 0 at f = 0 to 4.1 at f = 18 and back,
                    // so the ring spans 1.1 to 5.2.
                    double r = (0.5 - 0.5 * Math.cos(f * TAU / 36)) * range;
                    return ringAt(1.1 + r, FULL);
                });
            /** A sine line drifting sideways, with a dimmer row just below
                 *  it. */
            case "wave":
                return clip(32, true, f -> {
                    int[] frame = new int[N];
                    double phase = f / 32.0;
                    for (int x = 1; x < S - 1; x++) {
                        double body = x / (double) S;
                        // Rows stay within 3.5 to 8.5 before rounding, plus one for the dim row;
                        // the edge columns 0 and 12 are skipped.
                        int y = (int) Math.round(6 + 2.5 * Math.sin(
                                TAU * (body + phase)));
                        set(frame, x, y, FULL);
                        set(frame, x, y + 1, MID);
                    }
                    return frame;
                });
            /** sparkle: three fixed spots flash up as crosses one after
                 *  another, then rest as dim dots. */
            case "sparkle":
                return clip(36, true, f -> {
                    int[] frame = new int[N];
                    int[][] flash = {{3, 4}, {9, 5}, {6, 9}};
                    for (int i = 0; i < flash.length; i++) {
                        // Spots are staggered by 12 ticks. Each is a FULL cross for 6 ticks, a MID
                        // cross for 6 more, then a DIM dot.
                        int age = Math.floorMod(f - i * 12, 36);
                        int level = age < 6 ? FULL : age < 12 ? MID : DIM;
                        int[] spot = flash[i];
                        set(frame, spot[0], spot[1], level);
                        if (age < 12) {
                            set(frame, spot[0] - 1, spot[1], level);
                            set(frame, spot[0] + 1, spot[1], level);
                            set(frame, spot[0], spot[1] - 1, level);
                            set(frame, spot[0], spot[1] + 1, level);
                        }
                    }
                    return frame;
                });
            /** bloom: a ring opens outward, then settles into a check. */
            case "bloom":
                return clip(34, false, f -> {
                    if (f >= 24) return Faces.art("check", FULL);
                    // Radius grows from 1.0 at f = 0 to 5.3 at f = 23. Frames 24 to 33 hold the
                    // full check.
                    double r = f * 4.3 / 23.0 + 1.0;
                    int[] frame = ringAt(r, FULL);
                    if (f >= 16) {
                        // The check appears at mid level under the ring
                        // before it takes over completely.
                        int[] done = Faces.art("check", MID);
                        for (int i = 0; i < N; i++) {
                            // max keeps the FULL ring over the MID check where they overlap.
                            frame[i] = Math.max(frame[i], done[i]);
                        }
                    }
                    return frame;
                });
            /** burst: eight rays grow outward from the centre, then the
                 *  check settles. */
            case "burst":
                return clip(30, false, f -> {
                    if (f >= 20) return Faces.art("check", FULL);
                    int[] frame = new int[N];
                    int rays = 8;
                    // f stops at 19 here, near the sine's peak, so the length grows from 1 to
                    // about 5 and never shrinks back.
                    double length = Math.sin(Math.PI * f / 38) * 4.0 + 1.0;
                    for (int i = 0; i < rays; i++) {
                        // Each ray lights only a dash about 1.3 long at its tip, sampled every
                        // 0.4.
                        for (double r = Math.max(0, length - 1.3);
                             r <= length; r += 0.4) {
                            double angle = TAU * i / rays;
                            set(frame,
                                    (int) Math.round(C + Math.sin(angle) * r),
                                    (int) Math.round(C - Math.cos(angle) * r),
                                    FULL);
                        }
                    }
                    return frame;
                });
            /** fill: the ring fills clockwise, then the check settles. */
            case "fill":
                return clip(32, false, f -> {
                    if (f >= 24) return Faces.art("check", FULL);
                    // (f + 1) means the first frame already shows 1/24 of the ring and f = 23
                    // closes it.
                    double full = (f + 1) * TAU / 24;
                    return shade((x, y) -> {
                        double radial = Math.abs(dist(x, y) - 4.6);
                        if (radial > 0.6) return 0;
                        return clockwise(x, y) < full ? FULL : 0;
                    });
                });
            /** breathe: the core swells and settles once. */
            case "breathe":
                return clip(48, false, f -> {
                    // swell is 0 at f = 0 and f = 47, so the clip starts and ends at radius 1.4
                    // and peaks at 3.8.
                    double swell = Math.sin(Math.PI * f / 47.0);
                    double radius = 1.4 + swell * swell * 2.4;
                    return shade((x, y) -> {
                        double d = dist(x, y);
                        return d < radius - 1.1 ? FULL
                                : d < radius ? MID : 0;
                    });
                });
            /** boot: the ring lays down clockwise at mid level, then a
                 *  bright plus appears at the centre and stays. */
            case "boot":
                return clip(32, false, f -> {
                    int[] frame = shade((x, y) -> {
                        if (Math.abs(dist(x, y) - 4.7) > 0.6) return 0;
                        // The ring is fully laid from f = 19, and the plus follows at f = 20.
                        double laid = Math.min(1.0, (f + 1) / 20.0) * TAU;
                        return clockwise(x, y) <= laid ? MID : 0;
                    });
                    if (f >= 20) {
                        set(frame, 6, 5, FULL);
                        set(frame, 5, 6, FULL);
                        set(frame, 6, 6, FULL);
                        set(frame, 7, 6, FULL);
                        set(frame, 6, 7, FULL);
                    }
                    return frame;
                });
            case "progress":
                return progress(progress);
            default:
                break;
        }
        // Everything else keeps its legacy frames, quantized to the fixed
        // levels. Blank error frames show the cross at mid level instead.
        Clip base = legacy(name, progress);
        return clip(base.length(), base.loops(), frame -> {
            int[] f = base.frame(frame).clone();
            // The blank error frames are the blink ticks of the legacy X. The MID cross survives
            // quantize unchanged, so the blink dims instead of going dark.
            if (name.equals("error")
                    && Arrays.stream(f).noneMatch(v -> v > 0)) {
                f = Faces.art("cross", MID);
            }
            for (int i = 0; i < N; i++) {
                // Names without a refined case lose their soft values here: the typing dots at
                // rest, 60 + 195 * 0 = 60, become DIM.
                f[i] = quantize(f[i]);
            }
            return f;
        });
    }

    /** A single fixed frame. */
    static Clip still(int[] frame) {
        return clip(1, false, i -> frame);
    }

    /** Play parts one after another, each with its own length. */
    static Clip chain(List<Clip> parts) {
        int[] ends = new int[parts.size()];
        int total = 0;
        for (int i = 0; i < parts.size(); i++) {
            total += parts.get(i).length();
            ends[i] = total;
        }
        return clip(total, false, f -> {
            for (int i = 0; i < ends.length; i++) {
                if (f < ends[i]) {
                    // Parts are looked up by cumulative end: lengths 3 and 5 give ends 3 and 8, so
                    // f = 4 plays frame 1 of the second part. Past the total the frame is blank.
                    return parts.get(i).frame(f - (i == 0 ? 0 : ends[i - 1]));
                }
            }
            return new int[N];
        });
    }

    /** The same clip slowed down: each source frame is held {@code by}
     *  ticks; looping is unchanged. */
    static Clip slow(Clip clip, int by) {
        // by must be positive: with by = 3, ticks 0 to 2 all show source frame 0.
        return clip(clip.length() * by, clip.loops(),
                i -> clip.frame(i / by));
    }

    /** The same clip played {@code times} times, without looping. */
    static Clip repeat(Clip clip, int times) {
        // Clips of length 0 are never asked for a frame, so the % is not reached with 0.
        return clip(clip.length() * times, false,
                i -> clip.frame(i % clip.length()));
    }

    /** A blank board held for the given number of frames. */
    static Clip pause(int frames) {
        int[] blank = new int[N];
        return clip(frames, false, f -> blank);
    }

    /** Play a custom frame sequence, looping. */
    static Clip sequence(List<int[]> frames) {
        return clip(frames.size(), true, frames::get);
    }

    /** The same sequence with a hold time per frame, in milliseconds (one
     *  entry per source frame). */
    static Clip sequence(List<int[]> frames, int[] holdsMs) {
        Clip seq = sequence(frames);
        return new Clip() {
            @Override
            public int length() {
                return seq.length();
            }

            @Override
            public boolean loops() {
                return true;
            }

            @Override
            public int[] frame(int i) {
                return seq.frame(i);
            }

            @Override
            public long holdMs(int i) {
                // Indexed by source frame, so holdsMs needs at least one entry per frame. Clips
                // built any other way return -1 from holdMs.
                return holdsMs[i];
            }
        };
    }

    /** Scroll a wide strip through the window. */
    static Clip scroll(int[][] strip) {
        // The window offset runs from -S up to the strip's width.
        return clip(strip[0].length + S + 1, true,
                f -> Frames.window(strip, f - S));
    }

    /** Transitions blend levels from one frame to another; a per-pixel
     *  weight decides the order — wipe sweeps from the left, iris opens
     *  from the centre, dissolve follows the fixed cell ranking. Six
     *  shapes: none, fade, wipe, iris, dissolve, slide. */
    static Clip transition(String shape, int[] from, int[] to) {
        switch (shape) {
            case "none":
                // An instant cut: no frames at all.
                return clip(0, false, f -> to);
            case "fade":
                return clip(8, false, f -> mix(from, to,
                        p -> (f + 1) / 8.0));
            case "wipe":
                return clip(S, false, f -> mix(from, to,
                        p -> (p % S) <= f ? 1 : 0));
            case "iris":
                return clip(S - 3, false, f -> mix(from, to,
                        p -> dist(p % S, p / S) <= (f + 1) * 0.9 ? 1 : 0));
            case "dissolve":
                return clip(12, false, f -> mix(from, to, p ->
                        RANK[p] < (f + 1) * N / 12 ? 1 : 0));
            case "slide":
                return clip(S, false, f -> {
                    int[] frame = new int[N];
                    int offset = f + 1;
                    for (int y = 0; y < S; y++) {
                        for (int x = 0; x < S; x++) {
                            int src = x + offset;
                            // Both frames move left together by offset: columns still inside the
                            // old frame read from it, the rest read the new frame's left columns.
                            // At f = 12 the offset is 13 and the frame is all new.
                            int p = y * S + src;
                            frame[y * S + x] = src < S ? from[p]
                                    : to[p - S];
                        }
                    }
                    return frame;
                });
            default:
                throw new IllegalArgumentException("unknown transition '"
                        + shape + "', try: " + TRANSITIONS);
        }
    }

    static final String TRANSITIONS = "none, fade, wipe, iris, dissolve, slide";

    // -- the sampler --

    private static Clip clip(int length, boolean loops,
                             IntFunction<int[]> frames) {
        return new Clip() {
            @Override
            public int length() {
                return length;
            }

            @Override
            public boolean loops() {
                return loops;
            }

            @Override
            public int[] frame(int i) {
                // Copied before masking because still, pause and sequence hand back the same array
                // every time. Cells where Frames.exists is false are forced to 0 in every clip's
                // frames.
                int[] frame = frames.apply(i).clone();
                for (int p = 0; p < frame.length; p++) {
                    if (!Frames.exists(p % S, p / S)) {
                        frame[p] = 0;
                    }
                }
                return frame;
            }
        };
    }

    private interface Weight {
        double of(int p);
    }

    private static int[] mix(int[] a, int[] b, Weight w) {
        int[] frame = new int[N];
        for (int p = 0; p < N; p++) {
            double t = w.of(p);
            // t = 0 keeps a, t = 1 gives b, and values between blend linearly with rounding.
            frame[p] = (int) Math.round(a[p] + (b[p] - a[p]) * t);
        }
        return frame;
    }

    private static int[] shade(Shader shader) {
        int[] frame = new int[N];
        for (int y = 0; y < S; y++) {
            for (int x = 0; x < S; x++) {
                double v = shader.at(x, y);
                // Shaders may return any value; it is rounded and clamped to 0..255 here.
                frame[y * S + x] = (int) Math.round(Math.max(0, Math.min(255, v)));
            }
        }
        return frame;
    }

    private static double dist(int x, int y) {
        return Math.hypot(x - C, y - C);
    }

    /** Angle clockwise from 12 o'clock, so fills and sweeps read in the
     *  direction the eye expects. */
    private static double clockwise(int x, int y) {
        // atan2 with (x - C, C - y) gives 0 straight up and pi / 2 to the right. mod folds the
        // negative half into [0, TAU).
        return mod(Math.atan2(x - C, C - y), TAU);
    }

    private static double mod(double a, double m) {
        // Java's % keeps the sign of a, so adding m once and taking % again keeps the result in
        // [0, m).
        return ((a % m) + m) % m;
    }

    private static void set(int[] frame, int x, int y, int value) {
        // Cells off the grid are dropped without error; trails, shakes and rays rely on this near
        // the edges.
        if (x >= 0 && x < S && y >= 0 && y < S) {
            frame[y * S + x] = value;
        }
    }

    private static void box(int[] frame, int left, int top, int w, int h,
                            int value) {
        for (int y = top; y < top + h; y++) {
            for (int x = left; x < left + w; x++) {
                set(frame, x, y, value);
            }
        }
    }

    private static void sprite(int[] frame, String[] rows, int left, int top,
                               int value) {
        for (int y = 0; y < rows.length; y++) {
            for (int x = 0; x < rows[y].length(); x++) {
                if (rows[y].charAt(x) == '#') {
                    set(frame, left + x, top + y, value);
                }
            }
        }
    }

    private static List<int[]> line(int x0, int y0, int x1, int y1) {
        List<int[]> points = new ArrayList<>();
        int dx = Math.abs(x1 - x0), dy = -Math.abs(y1 - y0);
        int sx = x0 < x1 ? 1 : -1, sy = y0 < y1 ? 1 : -1;
        int err = dx + dy;
        while (true) {
            points.add(new int[]{x0, y0});
            if (x0 == x1 && y0 == y1) return points;
            int e2 = 2 * err;
            if (e2 >= dy) {
                err += dy;
                x0 += sx;
            }
            if (e2 <= dx) {
                err += dx;
                y0 += sy;
            }
        }
    }

    // -- the vector animations --

    /** A bright head sweeps clockwise around the ring with a fading trail
     *  behind it. */
    private static Clip thinking() {
        int n = 24;
        return clip(n, true, f -> shade((x, y) -> {
            double ring = Math.max(0, 1 - Math.abs(dist(x, y) - 5.0) / 0.9);
            double gazeAngle = TAU * f / n;
            double behind = mod(gazeAngle - clockwise(x, y), TAU);
            return FULL * ring * Math.max(0, 1 - behind / 2.8);
        }));
    }

    private static final int RAIN_PERIOD = 22;

    /** Code rain: every column carries a falling head with a four-pixel
     *  fading trail, each at its own speed and offset. */
    private static Clip working() {
        return clip(44, true, f -> {
            int[] frame = new int[N];
            for (int x = 0; x < S; x++) {
                // Head rows run -4 to 17 and set drops the rows outside the grid. 44 ticks is two
                // 22-tick periods, so columns of speed 1 and speed 2 both end where they began and
                // the loop is seamless.
                int head = (RAIN_SPEED[x] * f + RAIN_OFFSET[x])
                        % RAIN_PERIOD - 4;
                for (int t = 0; t < 5; t++) {
                    set(frame, x, head - t, (5 - t) * FULL / 5);
                }
            }
            return frame;
        });
    }

    /** Three dots rise and brighten in a staggered wave. */
    private static Clip typing() {
        int n = 20;
        return clip(n, true, f -> {
            int[] frame = new int[N];
            for (int i = 0; i < 3; i++) {
                double wave = Math.sin(TAU * f / n - i * TAU / 5);
                double crest = Math.max(0, wave);
                int lift = crest > 0.6 ? 1 : 0;
                box(frame, 1 + i * 4, 5 - lift, 3, 3,
                        (int) (60 + 195 * crest));
            }
            return frame;
        });
    }

    /** A ! inside a dim ring that breathes in and out. */
    private static Clip attention() {
        int n = 20;
        return clip(n, true, f -> {
            double breath = 0.5 + 0.5 * Math.cos(TAU * f / n);
            int[] frame = shade((x, y) -> {
                double ring = Math.max(0, 1 - Math.abs(dist(x, y) - 6.0) / 0.8);
                return 110 * breath * ring;
            });
            // The ! shows for the first 13 frames, then blinks off.
            if (f < 13) {
                sprite(frame, BANG, 5, 2, FULL);
            }
            return frame;
        });
    }

    /** Two rings radiate outward and fade, half a period apart — a
     *  heartbeat, not a spinner. */
    private static Clip pulse() {
        int n = 30;
        return clip(n, true, f -> shade((x, y) -> {
            double d = dist(x, y);
            double brightness = 0;
            for (int ring = 0; ring < 2; ring++) {
                // The two rings sit half a period apart. Each dims as its radius nears 7.5; where
                // they add past 255, shade clamps.
                double phase = mod((double) f / n + ring / 2.0, 1.0);
                double radius = phase * 7.5;
                brightness += Math.max(0, 1 - Math.abs(d - radius))
                        * (1 - radius / 7.5);
            }
            return FULL * brightness;
        }));
    }

    /** A filled core dissolves while a ring expands outward; then the
     *  whole form fades. */
    private static Clip bloom() {
        int grow = 22, fade = 12;
        return clip(grow + fade, false, f -> {
            double t = Math.min(1.0, (double) f / grow);
            double fadeOut = f >= grow
                    ? 1.0 - (double) (f - grow) / fade : 1.0;
            double r = t * 7.5;
            return shade((x, y) -> {
                double d = dist(x, y);
                double ring = (1 - 0.4 * t) * FULL
                        * Math.max(0, 1 - Math.abs(d - r) / 1.3);
                double core = (1 - t) * MID * Math.max(0, 1 - d / 6.5);
                return (ring + core) * fadeOut;
            });
        });
    }

    /** A star shoots out along eight rays and fades as it lands; it plays
     *  once, not as a loop. */
    private static Clip burst() {
        int rays = 8, n = 30;
        double angular = TAU / rays;
        return clip(n, false, f -> {
            double t = (double) f / n;
            double len = Math.min(1.0, t * 1.6) * 7.5;
            double fadeOut = t < 0.6 ? 1.0 : 1.0 - (t - 0.6) / 0.4;
            return shade((x, y) -> {
                double d = dist(x, y);
                if (d > len || d < len - 3.2) return 0;
                // off is the angle to the nearest ray. Times d it approximates the cell distance
                // from that ray.
                double off = Math.abs(mod(clockwise(x, y) + angular / 2,
                        angular) - angular / 2);
                double trail = Math.max(0, 1 - (len - d) / 3.2);
                return FULL * fadeOut * Math.max(0, 1 - off * d / 1.1)
                        * trail;
            });
        });
    }

    /** A disc fills clockwise over a faint outline; when full it holds
     *  bright, then fades out. */
    private static Clip fill() {
        int grow = 18, hold = 4, fadeOut = 10;
        return clip(grow + hold + fadeOut, false, f -> {
            if (f < grow) {
                double progress = (f + 1) * TAU / grow;
                return shade((x, y) -> {
                    if (dist(x, y) > 6.6) return 0;
                    return clockwise(x, y) < progress ? FULL : 20;
                });
            }
            double level = FULL;
            if (f >= grow + hold) {
                // The fade runs from FULL at f = 22 to about 25 at f = 31.
                level = FULL * (1.0 - (double) (f - grow - hold) / fadeOut);
            }
            double v = level;
            return shade((x, y) -> dist(x, y) > 6.6 ? 0 : v);
        });
    }

    /** The core swells twice, each time a little weaker. */
    private static Clip breathe() {
        int n = 34;
        return clip(n, false, f -> {
            double t = (double) f / n;
            // |sin| over one turn gives two humps, and the falling factor makes the second weaker.
            double breath = Math.abs(Math.sin(TAU * t)) * (1 - 0.45 * t);
            return shade((x, y) -> FULL * breath
                    * (1 - dist(x, y) * 0.35 / 6.5));
        });
    }

    /** A check mark draws itself, then a ring flashes once around it. */
    private static Clip check() {
        // The two strokes are 3 and 5 points, so the check draws over 8 ticks, one point per tick,
        // each two pixels tall.
        List<int[]> stroke = line(3, 7, 5, 9);
        stroke.addAll(line(6, 8, 10, 4));
        int draw = stroke.size();
        return clip(draw + 30, false, f -> {
            // After drawing, the ring flashes and fades out over 8 ticks.
            double sparks = f < draw ? 0 : Math.max(0, 1 - (f - draw) / 8.0);
            int[] frame = shade((x, y) -> sparks * FULL
                    * Math.max(0, 1 - Math.abs(dist(x, y) - 6.0) / 0.8));
            for (int i = 0; i < Math.min(f + 1, draw); i++) {
                int[] point = stroke.get(i);
                set(frame, point[0], point[1], FULL);
                set(frame, point[0], point[1] - 1, FULL);
            }
            return frame;
        });
    }

    /** An X draws itself, shakes sideways, blinks off twice, and then
     *  stays lit. */
    private static Clip error() {
        List<int[]> a = line(3, 3, 9, 9), b = line(9, 3, 3, 9);
        // Both diagonals are 7 points long, so b.get(i) stays in range with a's size.
        int draw = a.size();
        return clip(draw + 24, false, f -> {
            int[] frame = new int[N];
            // at counts ticks after the X is complete: it shakes for ticks 0 to 5 and goes dark at
            // ticks 8, 9, 12 and 13.
            int at = f - draw;
            if (at >= 8 && at < 16) {
                if ((at - 8) % 4 < 2) return frame;     // two pulses of dark
            }
            int shake = 0;
            if (at >= 0 && at < 6) {
                shake = at % 2 == 0 ? 1 : -1;
            }
            for (int i = 0; i < Math.min(f + 1, draw); i++) {
                set(frame, a.get(i)[0] + shake, a.get(i)[1], FULL);
                set(frame, a.get(i)[0] + shake + 1, a.get(i)[1], FULL);
                set(frame, b.get(i)[0] + shake, b.get(i)[1], FULL);
                set(frame, b.get(i)[0] + shake - 1, b.get(i)[1], FULL);
            }
            return frame;
        });
    }

    /** A soft sine band drifts sideways over a fainter echo just below
     *  it. */
    private static Clip wave() {
        int n = 40;
        return clip(n, true, f -> shade((x, y) -> {
            // One full drift per loop, so the last frame leads back into the first.
            double crest = C + 2.0 * Math.sin(TAU * ((double) x / S + (double) f / n));
            return FULL * Math.max(0, 1 - Math.abs(y - crest) / 0.9)
                    + MID * Math.max(0, 1 - Math.abs(y - crest - 1.5) / 0.6);
        }));
    }

    /** Five fixed stars twinkle in turn: each swells to a soft glow and
     *  eases back to a faint point. */
    private static Clip sparkle() {
        int n = 30;
        int[][] stars = {{3, 3}, {9, 4}, {6, 7}, {2, 9}, {10, 10}};
        return clip(n, true, f -> shade((x, y) -> {
            double v = 0;
            for (int i = 0; i < stars.length; i++) {
                // Each star peaks once per loop, a fifth of the loop after the one before; the
                // fourth power keeps the peak short and the rest faint.
                double glow = Math.pow(Math.max(0, Math.cos(TAU * ((double) f / n
                        - (double) i / stars.length))), 4);
                double d = Math.hypot(x - stars[i][0], y - stars[i][1]);
                v += (DIM / 2.0 + (FULL - DIM / 2.0) * glow)
                        * Math.max(0, 1 - d / (0.6 + 1.2 * glow));
            }
            return v;
        }));
    }

    /** A mid-level ring draws itself clockwise behind a bright head, then
     *  the core glows up and stays. */
    private static Clip boot() {
        int draw = 20, n = 36;
        return clip(n, false, f -> {
            double laid = Math.min(1.0, (f + 1.0) / draw) * TAU;
            // The core starts once the ring is closed and reaches FULL 8 frames later.
            double core = f < draw ? 0 : Math.min(1.0, (f - draw + 1) / 8.0);
            return shade((x, y) -> {
                double d = dist(x, y);
                double behind = laid - clockwise(x, y);
                double ring = Math.max(0, 1 - Math.abs(d - 5.0) / 0.9);
                double head = f < draw ? Math.max(0, 1 - behind / 0.8) : 0;
                return (behind >= 0 ? ring * (MID + (FULL - MID) * head) : 0)
                        + core * FULL * Math.max(0, 1 - d / 2.5);
            });
        });
    }

    /** progress: the ring fills clockwise by the clamped percentage and
     *  the number prints inside it. */
    private static Clip progress(int percent) {
        int clamped = Math.max(0, Math.min(100, percent));
        int[] frame = new int[N];
        Layers.Charging.ring(frame, clamped / 100.0, FULL, 1.0);
        int[][] strip = Frames.smallStrip(String.valueOf(clamped), FULL);
        // The number is centred horizontally with its top on row 4.
        Frames.stamp(frame, strip, (S - strip[0].length) / 2, 4);
        return still(frame);
    }

    /** The older progress look: a disc filled clockwise by the clamped
     *  percentage over a faint outline. */
    private static Clip progressLegacy(int percent) {
        // The percent becomes an angle from 12 o'clock: 25 fills to 3 o'clock.
        double line = Math.max(0, Math.min(100, percent)) * TAU / 100.0;
        return still(shade((x, y) -> {
            if (dist(x, y) > 6.6) return 0;
            // the filled part bright, the rest faint so the whole disc
            // reads as a container
            return clockwise(x, y) < line ? FULL : 18;
        }));
    }
}
