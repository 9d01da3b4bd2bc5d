package dev.cyvelio.gestures.lib;

import java.util.ArrayList;
import java.util.List;

/**
 * The shared feature vector computed over one segment of sensor samples.
 * <p>
 * Pure {@code java.util} arithmetic, no dependencies.
 * <p>
 * Features are axis-labelled and signed: per-axis peaks and energy fractions
 * ({@code *_px/py/pz}, {@code *_fx/fy/fz}), peak counts and direction
 * reversals ({@code lin_rev/gyr_rev}), total and per-axis rotation
 * ({@code rot_x/y/z_deg}), gravity orientation change, acceleration jerk and
 * pulse peaks ({@code jerk_peak}, {@code pulse_peak}), the count and rhythm
 * of hard spikes, and motion before the first and after the last spike.
 */
public final class Features {
    /**
     * Column order of the vector returned by extract. The writes in extract follow this order
     * exactly.
     */
    public static final String[] NAMES = {
            "dur_ms",
            "lin_peak", "lin_px", "lin_py", "lin_pz", "lin_rms",
            "lin_fx", "lin_fy", "lin_fz", "lin_axis", "lin_pk", "lin_rev", "lin_sharp",
            "gyr_peak", "gyr_px", "gyr_py", "gyr_pz", "gyr_rms",
            "gyr_fx", "gyr_fy", "gyr_fz", "gyr_axis", "gyr_pk", "gyr_rev",
            "ratio", "rot_deg", "rot_x_deg", "rot_y_deg", "rot_z_deg",
            "rot_net_deg", "grav_change_deg", "grav_z0", "grav_z1",
            "jerk_peak", "pulse_peak", "spike_z_sign", "pulse_z_frac",
            "spike_count", "spike_gap_ms", "spike_gap_min_ms", "spike_ratio",
            "pre_lin", "pre_gyr", "post_lin", "post_gyr"
    };

    /** Minimum peak-detection threshold for the linear acceleration and
     *  gyroscope streams in {@link #motion}. */
    public static final double LIN_PEAK_FLOOR = 2.0, GYR_PEAK_FLOOR = 0.8;

    // Peak and spike detector parameters:
    public static final double PEAK_RESET = 0.5;    // detector re-arms below thr*this
    public static final long SPIKE_WIDTH_MS = 40;   // spike must fall back within this
    public static final long SPIKE_DEAD_MS = 60;    // minimum gap between spike starts
    public static final double SPIKE_FLOOR = 1.8;   // absolute floor on the spike gate
    public static final double SPIKE_FRACTION = 0.2; // ...and as a fraction of pulse_peak
    public static final double PEAK_FRACTION = 0.4;  // peak threshold as a fraction of the stream peak

    private Features() {}

    /** Whether a feature measures motion intensity. */
    public static boolean strength(String name) {
        return name.equals("lin_peak") || name.equals("lin_px")
                || name.equals("lin_py") || name.equals("lin_pz")
                || name.equals("lin_rms") || name.equals("gyr_peak")
                || name.equals("gyr_px") || name.equals("gyr_py")
                || name.equals("gyr_pz") || name.equals("gyr_rms")
                || name.equals("rot_deg") || name.equals("jerk_peak")
                || name.equals("pulse_peak");
    }

    /** Whether a feature counts integers rather than a continuous level. */
    public static boolean discrete(String name) {
        return name.equals("lin_axis") || name.equals("gyr_axis")
                || name.equals("lin_pk") || name.equals("lin_rev")
                || name.equals("gyr_pk") || name.equals("gyr_rev")
                || name.equals("spike_count") || name.equals("spike_z_sign");
    }

    /** Per-feature floor value. */
    public static double floor(String name) {
        // Order matters: specific names and prefixes are tested before the broad "gyr"/"lin" ones.
        // For example, lin_fx gets 0.1, not 0.5, and grav_change_deg gets 15 through "_deg". Names
        // that match nothing, such as spike_count, get 0.
        if (name.equals("dur_ms")) return 60.0;
        if (name.startsWith("spike_gap")) return 40.0;
        if (name.equals("spike_ratio")) return 0.15;
        if (name.equals("pre_lin") || name.equals("post_lin")) return 0.4;
        if (name.equals("pre_gyr") || name.equals("post_gyr")) return 0.25;
        if (name.equals("pulse_peak")) return 0.5;
        if (name.endsWith("_deg")) return 15.0;
        if (name.equals("pulse_z_frac")) return 0.3;
        if (name.startsWith("lin_f") || name.startsWith("gyr_f")) return 0.1;
        if (name.startsWith("grav_z")) return 0.15;
        if (name.equals("ratio")) return 0.1;
        if (name.equals("lin_sharp")) return 0.5;
        if (name.startsWith("jerk")) return 50.0;
        if (name.startsWith("gyr")) return 0.3;
        if (name.startsWith("lin")) return 0.5;  // peaks, px/py/pz, rms
        return 0.0;
    }

    /** Column index of a named feature (throws if unknown). */
    public static int index(String name) {
        for (int i = 0; i < NAMES.length; i++) if (NAMES[i].equals(name)) return i;
        throw new IllegalArgumentException("no feature " + name);
    }

    // Pre/post context windows: the 270ms ending 30ms before the first
    // spike and the 250ms starting 50ms after the last one.
    public static final long PRE_TO_MS = 30, PRE_FROM_MS = 300;
    public static final long POST_FROM_MS = 50, POST_TO_MS = 300;
    public static final long GRAV_EDGE_MS = 100;

    public static double[] extract(List<Sample> seg, long start, long end) {
        double[] f = new double[NAMES.length];
        int i = 0;
        f[i++] = end - start;

        // Sample kinds: 0 linear acceleration, 1 accelerometer, 2 gyroscope, 3 gravity
        List<Sample> lin = Recording.ofKind(seg, Sample.LIN);
        List<Sample> gyr = Recording.ofKind(seg, Sample.GYR);
        List<Sample> acc = Recording.ofKind(seg, Sample.ACC);
        List<Sample> grv = Recording.ofKind(seg, Sample.GRV);

        // -- Linear acceleration/gyro: magnitude profile + signed geometry --
        double[] lm = motion(lin, LIN_PEAK_FLOOR);
        for (double v : lm) f[i++] = v;      // lin_peak,px,py,pz,rms,fx,fy,fz,axis,pk,rev,sharp
        double[] wm = motion(gyr, GYR_PEAK_FLOOR);
        // Only the first 11 gyro values are copied. The gyro sharpness at index 11 has no column
        // in NAMES, so copying all 12 would shift every later feature.
        for (int k = 0; k < 11; k++) f[i++] = wm[k]; // gyr_peak..gyr_rev
        // The +0.1 keeps the ratio finite when there is no linear motion. For example, a gyro peak
        // of 2 with a linear peak of 0 gives 20.
        f[i++] = wm[0] / (lm[0] + 0.1);                            // ratio

        // -- Rotation: total angle, per-axis net angle, net vector angle --
        double rad = 0, nx = 0, ny = 0, nz = 0;
        for (int k = 1; k < gyr.size(); k++) {
            Sample prev = gyr.get(k - 1), s = gyr.get(k);
            // Gyro dt is not floored. A zero dt simply adds nothing. Values are treated as rad/s,
            // and each step uses the later sample.
            double dt = (s.t - prev.t) / 1000.0;
            rad += s.magnitude() * dt;
            nx += s.x * dt; ny += s.y * dt; nz += s.z * dt;
        }
        double toDeg = 180 / Math.PI;
        f[i++] = rad * toDeg;
        f[i++] = nx * toDeg;
        f[i++] = ny * toDeg;
        f[i++] = nz * toDeg;
        f[i++] = Math.sqrt(nx * nx + ny * ny + nz * nz) * toDeg;

        // -- Gravity-based orientation at the segment edges --
        double[] g0 = meanGravity(grv, start, start + GRAV_EDGE_MS);
        // For segments shorter than 200 ms, the two edge windows overlap.
        double[] g1 = meanGravity(grv, end - GRAV_EDGE_MS, end);
        f[i++] = angleDeg(g0, g1);      // grav_change_deg
        f[i++] = unitZ(g0);             // grav_z0
        f[i++] = unitZ(g1);             // grav_z1

        // -- Impact transients: jerk (sharpness) and gated spikes --
        // Spikes: pulse above the gate that falls back within SPIKE_WIDTH_MS
        // and starts at least SPIKE_DEAD_MS after the previous spike.
        double jerkPeak = 0;
        int n = acc.size();
        for (int k = 1; k < n; k++) {
            Sample prev = acc.get(k - 1), s = acc.get(k);
            // Duplicate timestamps would divide by zero, so dt is floored at 1 ms.
            double dt = Math.max(1, s.t - prev.t) / 1000.0;
            double j = Math.sqrt((s.x - prev.x) * (s.x - prev.x)
                    + (s.y - prev.y) * (s.y - prev.y)
                    + (s.z - prev.z) * (s.z - prev.z)) / dt;
            if (j > jerkPeak) jerkPeak = j;
        }
        Segmenter.Pulse pulse = new Segmenter.Pulse();
        double[] pv = new double[n], pz = new double[n];
        double pulsePeak = 0, pulseZFrac = 0;
        for (int k = 0; k < n; k++) {
            pv[k] = pulse.feed(acc.get(k));
            pz[k] = pulse.z;
            if (pv[k] > pulsePeak) {
                pulsePeak = pv[k];
                // Taken at the sample where the pulse peaks. pv[k] is above 0 here, so the
                // division is defined.
                pulseZFrac = Math.abs(pz[k]) / pv[k];
            }
        }
        // For example, a pulse peak of 20 gives a gate of 4, while a pulse peak of 5 gives the
        // floor of 1.8.
        double gate = Math.max(SPIKE_FLOOR, SPIKE_FRACTION * pulsePeak);
        List<double[]> spikes = spikes(acc, pv, pz, gate);
        int spikeCount = spikes.size();
        double zSum = 0, spikeGapMin = 0, spk1 = 0, spk2 = 0;
        for (int k = 0; k < spikeCount; k++) {
            double[] sp = spikes.get(k);
            zSum += sp[2];
            if (k > 0) {
                double gap = sp[0] - spikes.get(k - 1)[0];
                // The first gap (k == 1) seeds the minimum.
                spikeGapMin = (k == 1) ? gap : Math.min(spikeGapMin, gap);
            }
            // Tracks the two tallest spike heights for spike_ratio.
            if (sp[1] > spk1) { spk2 = spk1; spk1 = sp[1]; }
            else if (sp[1] > spk2) spk2 = sp[1];
        }
        long first = spikeCount > 0 ? (long) spikes.get(0)[0] : 0;
        long last = spikeCount > 0 ? (long) spikes.get(spikeCount - 1)[0] : 0;

        f[i++] = jerkPeak;
        f[i++] = pulsePeak;
        // Sum of the per-spike signs, so this is the majority sign. A tie gives 0.
        f[i++] = spikeCount > 0 ? Math.signum(zSum) : 0.0; // spike_z_sign
        f[i++] = pulseZFrac;
        f[i++] = spikeCount;
        // Mean spacing across all spikes. For example, starts at 100, 250 and 400 ms give 150.
        f[i++] = spikeCount >= 2 ? (last - first) / (double) (spikeCount - 1) : 0;
        f[i++] = spikeCount >= 2 ? spikeGapMin : 0; // spike_gap_min_ms
        f[i++] = spk1 > 0 ? spk2 / spk1 : 0;       // spike_ratio

        // -- Motion BEFORE the first spike and AFTER the last one; without
        // spikes, fixed offsets from the segment edges are used instead.
        long atkStart = spikeCount > 0 ? first : start + 150;
        long atkEnd = spikeCount > 0 ? last : end - 300;
        f[i++] = rms(lin, atkStart - PRE_FROM_MS, atkStart - PRE_TO_MS);
        f[i++] = rms(gyr, atkStart - PRE_FROM_MS, atkStart - PRE_TO_MS);
        f[i++] = rms(lin, atkEnd + POST_FROM_MS, atkEnd + POST_TO_MS);
        f[i++] = rms(gyr, atkEnd + POST_FROM_MS, atkEnd + POST_TO_MS);

        // Catches any mismatch between the writes above and NAMES. Adding, removing or reordering
        // a feature must be done in both places.
        if (i != NAMES.length) throw new IllegalStateException("feature count " + i + " != " + NAMES.length);
        return f;
    }

    /** Signed geometry over a sensor stream: peak, per-axis peaks, rms,
     *  per-axis energy fractions and the dominant axis, peak count,
     *  direction reversals between peaks, and sharpness (peak/rms). */
    private static double[] motion(List<Sample> s, double floor) {
        double peak = 0, px = 0, py = 0, pz = 0, ex = 0, ey = 0, ez = 0;
        for (Sample v : s) {
            double m = v.magnitude();
            if (m > peak) peak = m;
            px = Math.max(px, Math.abs(v.x));
            py = Math.max(py, Math.abs(v.y));
            pz = Math.max(pz, Math.abs(v.z));
            ex += v.x * v.x;
            ey += v.y * v.y;
            ez += v.z * v.z;
        }
        double energy = ex + ey + ez;
        double rms = s.isEmpty() ? 0 : Math.sqrt(energy / s.size());
        double fx = energy > 0 ? ex / energy : 0;
        double fy = energy > 0 ? ey / energy : 0;
        double fz = energy > 0 ? ez / energy : 0;
        // Ties go to x, then y. An empty stream has all fractions 0 and reports axis 0.
        int axis = (fx >= fy && fx >= fz) ? 0 : (fy >= fz ? 1 : 2);

        // Direction reversals: a peak whose direction points against the
        // previous peak's (dot product < 0).
        double threshold = Math.max(floor, peak * PEAK_FRACTION);
        int pk = 0, rev = 0;
        boolean above = false;
        double lx = 0, ly = 0, lz = 0;
        for (Sample v : s) {
            double m = v.magnitude();
            // Hysteresis: a new peak is counted only after the magnitude drops below half the
            // threshold.
            if (m < threshold * PEAK_RESET) above = false;
            if (!above && m >= threshold) {
                above = true;
                // Compares against the first above-threshold sample of the previous peak, not its
                // maximum.
                if (pk > 0 && v.x * lx + v.y * ly + v.z * lz < 0) rev++;
                pk++;
                lx = v.x;
                ly = v.y;
                lz = v.z;
            }
        }
        // The +0.01 keeps this finite for a zero rms. An empty stream gives 0.
        double sharpness = peak / (rms + 0.01);
        return new double[]{peak, px, py, pz, rms, fx, fy, fz, axis, pk, rev, sharpness};
    }

    /** Gated spikes: pulse above the gate for a brief run, separated by dead
     *  time. Returns {start_ms, height, sign of pulse z at start} per accepted spike. */
    static List<double[]> spikes(List<Sample> acc, double[] pv, double[] pz, double gate) {
        List<double[]> out = new ArrayList<>();
        int n = acc.size();
        boolean above = false;
        // Starting at half of Long.MIN_VALUE lets the first spike always pass the dead-time test
        // without t0 - lastSpikeStart overflowing.
        long lastSpikeStart = Long.MIN_VALUE / 2;
        for (int k = 0; k < n; k++) {
            if (pv[k] < gate * PEAK_RESET) above = false;
            if (!above && pv[k] >= gate) {
                above = true;
                long t0 = acc.get(k).t;
                int j = k + 1;
                boolean brief = false;
                // A spike is "brief" only if the pulse falls below gate*PEAK_RESET within
                // SPIKE_WIDTH_MS of its start. A run still high when the samples end is rejected.
                while (j < n && acc.get(j).t - t0 <= SPIKE_WIDTH_MS) {
                    if (pv[j] < gate * PEAK_RESET) { brief = true; break; }
                    j++;
                }
                // A run rejected here still leaves the detector armed-off until the pulse drops. A
                // spike rejected for dead time does not move lastSpikeStart.
                if (brief && t0 - lastSpikeStart >= SPIKE_DEAD_MS) {
                    double peak = pv[k];
                    j = k + 1;
                    while (j < n && acc.get(j).t - t0 <= SPIKE_WIDTH_MS && pv[j] >= gate * PEAK_RESET) {
                        peak = Math.max(peak, pv[j]);
                        j++;
                    }
                    out.add(new double[]{t0, peak, Math.signum(pz[k])});
                    lastSpikeStart = t0;
                }
            }
        }
        return out;
    }

    private static double rms(List<Sample> s, long from, long to) {
        double e = 0;
        int n = 0;
        for (Sample v : s) {
            // Both window ends are inclusive. An empty window returns 0.
            if (v.t < from || v.t > to) continue;
            e += v.x * v.x + v.y * v.y + v.z * v.z;
            n++;
        }
        return n == 0 ? 0 : Math.sqrt(e / n);
    }

    /** Mean gravity vector in [from,to]; falls back to the first or last
     *  sample when none lie in the window. */
    private static double[] meanGravity(List<Sample> g, long from, long to) {
        double x = 0, y = 0, z = 0;
        int n = 0;
        for (Sample s : g) {
            if (s.t >= from && s.t <= to) {
                x += s.x;
                y += s.y;
                z += s.z;
                n++;
            }
        }
        if (n == 0 && !g.isEmpty()) {
            // If the window ends at or before the first sample, the first sample is used.
            // Otherwise the last one is used.
            Sample s = (to <= g.get(0).t) ? g.get(0) : g.get(g.size() - 1);
            return new double[]{s.x, s.y, s.z};
        }
        return n == 0 ? new double[]{0, 0, 0} : new double[]{x / n, y / n, z / n};
    }

    private static double angleDeg(double[] a, double[] b) {
        double na = Math.sqrt(a[0] * a[0] + a[1] * a[1] + a[2] * a[2]);
        double nb = Math.sqrt(b[0] * b[0] + b[1] * b[1] + b[2] * b[2]);
        // A zero vector, which happens when there is no gravity data, reports no change.
        if (na == 0 || nb == 0) return 0;
        double c = (a[0] * b[0] + a[1] * b[1] + a[2] * b[2]) / (na * nb);
        // Rounding can push the cosine slightly outside [-1, 1], where acos returns NaN.
        return Math.acos(Math.max(-1, Math.min(1, c))) * 180 / Math.PI;
    }

    private static double unitZ(double[] g) {
        double n = Math.sqrt(g[0] * g[0] + g[1] * g[1] + g[2] * g[2]);
        // A zero vector gives 0 rather than NaN.
        return n == 0 ? 0 : g[2] / n;
    }
}
