/*
 * Turns sensor samples into fixed-rate sequences and measures how alike two such sequences are.
 * resample walks the linear-acceleration and gyroscope samples with one forward cursor each,
 * interpolating onto a 10 ms grid and dividing each sensor by its own fixed scale. distance aligns
 * two sequences with a banded dynamic-time-warping table kept in two rolling rows, then divides
 * the total cost by the combined length. Detector uses distance both to set its shape threshold
 * and to check new gestures against it.
 */
package dev.cyvelio.gestures.lib;

import java.util.Arrays;
import java.util.List;

/**
 * Shape matching for whole motion gestures: resamples linear acceleration and
 * gyroscope onto a 100 Hz grid and compares sequences by banded DTW.
 */
public final class Dtw {
    public static final int RATE = 100;
    public static final double LIN_SCALE = 10.0;   // m/s2
    public static final double GYR_SCALE = 5.0;    // rad/s
    public static final int CHANNELS = 6;
    public static final long STEP_MS = 10L;
    // Sakoe-Chiba band: a fraction of the longer sequence, at least BAND_MIN,
    // widened to the length difference so an alignment always exists.
    public static final double BAND = 0.15;
    public static final int BAND_MIN = 10;

    private Dtw() {}

    /** Resample a recording onto a fixed grid, linear interpolation. */
    public static double[][] resample(List<Sample> seg, long t0, long t1) {
        // kind 0: linear acceleration, kind 2: gyroscope
        List<Sample> lin = Recording.ofKind(seg, Sample.LIN);
        List<Sample> gyr = Recording.ofKind(seg, Sample.GYR);
        // The grid includes both ends: t0 0 and t1 95 give 10 rows at 0, 10, ..., 90.
        int n = (int) ((t1 - t0) / STEP_MS) + 1;
        double[][] out = new double[n][CHANNELS];
        // Because grid times increase, the cursors only move forward, so each sample list must be
        // in time order. A sensor with no samples leaves its three channels at 0.
        int li = 0, gi = 0;
        for (int k = 0; k < n; k++) {
            long t = t0 + k * STEP_MS;
            li = fill(lin, li, t, out[k], 0, LIN_SCALE);
            gi = fill(gyr, gi, t, out[k], 3, GYR_SCALE);
        }
        return out;
    }

    private static int fill(List<Sample> s, int i, long t, double[] row, int at, double scale) {
        if (s.isEmpty()) {
            return i;
        }
        // Moves to the last sample at or before t. Before the first sample, i stays 0 and that
        // sample's value is held; after the last sample, the last value is held.
        while (i + 1 < s.size() && s.get(i + 1).t <= t) {
            i++;
        }
        Sample a = s.get(i);
        if (i + 1 < s.size() && t > a.t) {
            Sample b = s.get(i + 1);
            // Here b.t > t > a.t, so the divisor is positive: a at 0 ms with x 2, b at 20 ms with
            // x 4 and t 10 ms give u 0.5 and x 3, stored as 0.3 after the linear scale.
            double u = (double) (t - a.t) / (b.t - a.t);
            row[at] = (a.x + (b.x - a.x) * u) / scale;
            row[at + 1] = (a.y + (b.y - a.y) * u) / scale;
            row[at + 2] = (a.z + (b.z - a.z) * u) / scale;
        } else {
            row[at] = a.x / scale;
            row[at + 1] = a.y / scale;
            row[at + 2] = a.z / scale;
        }
        return i;
    }

    /**
     * Squared Euclidean distance over all six scaled channels.
     */
    private static double cost(double[] a, double[] b) {
        double s = 0;
        for (int c = 0; c < CHANNELS; c++) {
            double d = a[c] - b[c];
            s += d * d;
        }
        return s;
    }

    /** Length-normalized Sakoe-Chiba DTW. */
    public static double distance(double[][] a, double[][] b) {
        int na = a.length, nb = b.length;
        if (na == 0 || nb == 0) {
            return Double.POSITIVE_INFINITY;
        }
        // Lengths 100 and 60 give max(10, 15) = 15, then widening to the length difference gives
        // 40, so the final cell (100, 60) stays reachable.
        int band = Math.max(BAND_MIN, (int) Math.ceil(BAND * Math.max(na, nb)));
        band = Math.max(band, Math.abs(na - nb));
        double inf = Double.POSITIVE_INFINITY;
        double[] prev = new double[nb + 1];
        double[] cur = new double[nb + 1];
        Arrays.fill(prev, inf);
        // Only the corner starts at 0, so every path begins at (0, 0); cells outside the band stay
        // infinite.
        prev[0] = 0;
        for (int i = 1; i <= na; i++) {
            Arrays.fill(cur, inf);
            int jlo = Math.max(1, i - band), jhi = Math.min(nb, i + band);
            for (int j = jlo; j <= jhi; j++) {
                double c = cost(a[i - 1], b[j - 1]);
                double m = Math.min(prev[j], Math.min(cur[j - 1], prev[j - 1]));
                cur[j] = c + m;
            }
            // Swapping reuses two arrays instead of a full table; after the loop, prev holds the
            // last row.
            double[] t = prev;
            prev = cur;
            cur = t;
        }
        // Dividing by na + nb stops long recordings from scoring worse only because of their
        // length.
        return prev[nb] / (na + nb);
    }
}
