package dev.cyvelio.gestures.lib;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Recording quality: which reps in a recording are the gesture and which are not. A rep is
 * judged by how far its features lie from the median of the other reps, in units of a scaled
 * median absolute deviation plus a floor.
 */
public final class Quality {

    private Quality() {}

    // The features compared between reps.
    public static final String[] KEY = {"dur_ms", "lin_peak", "gyr_peak", "rot_deg",
            "grav_change_deg", "pulse_peak", "spike_count", "spike_gap_ms", "lin_rev"};

    /** A value this far from the median of its own recording is not the gesture. */
    public static final double Z_ALONE = 6.0;

    /** Two features at least this far from the median are enough to reject a rep. */
    public static final double Z_PAIR = 3.5;

    /** The scale that makes a standard deviation of a median absolute deviation. */
    public static final double MAD_SCALE = 1.4826;

    /** Below this many reps there is nothing to compare against. */
    public static final int MIN_REPS = 4;

    /** Share of reps that must have exactly the median tap count before a different count is rejected. */
    public static final double CONSENSUS = 0.75;

    /** Judges a set of reps; returns, per rep, why it is not the gesture, or null if it is. */
    public static List<String> judge(List<double[]> features) {
        int n = features.size();
        List<String> why = new ArrayList<>();
        for (int k = 0; k < n; k++) why.add(null);
        int di = Features.index("dur_ms");
        // A reading this long is a pick-up or a walk, not one gesture, whatever else it is like.
        for (int k = 0; k < n; k++)
            if (features.get(k)[di] >= 3445.0)
                why.set(k, String.format(Locale.US,
                        "too long (%.1f s): a pick-up or a walk, not one gesture",
                        features.get(k)[di] / 1000.0));

        if (n < MIN_REPS) return why;
        for (String name : KEY) {
            int fi = Features.index(name);
            // Only reps not yet rejected are compared, so a rep rejected on an earlier feature in
            // KEY no longer moves the median of later features. The order of KEY therefore
            // matters.
            double[] v = values(features, why, fi);
            // Too few reps left ends the whole judgement here, so the two-feature pass below is
            // skipped as well.
            if (v.length < MIN_REPS) return why;
            double med = median(v), mad = median(new double[]{}); {
                double[] d = new double[v.length];
                for (int k = 0; k < v.length; k++) d[k] = Math.abs(v[k] - med);
                mad = median(d);
            }
            // Discrete features get at least 0.25, so identical counts with a MAD of 0 still give
            // a nonzero divisor. With a MAD of 2, the scale is 1.4826 × 2 = 2.97 plus the floor.
            double scale = MAD_SCALE * mad + Math.max(Features.floor(name), Features.discrete(name) ? 0.25 : 0);
            boolean discrete = Features.discrete(name);
            int agree = 0;
            // With an even number of reps the median can fall between two counts, for example 2.5,
            // and then nothing agrees.
            for (double x : v) if (x == med) agree++;
            for (int k = 0; k < n; k++) {
                if (why.get(k) != null) continue;
                double x = features.get(k)[fi];
                // A tap count is judged by agreement when most reps share it exactly.
                if (discrete && name.equals("spike_count") && agree >= v.length * CONSENSUS && x != med) {
                    why.set(k, String.format(Locale.US, "%d taps where the rest have %d", (long) x, (long) med));
                    continue;
                }
                double z = Math.abs(x - med) / scale;
                if (z >= Z_ALONE)
                    why.set(k, String.format(Locale.US, "%s %s, the rest %s (z %.1f)",
                            name, Detector.fmt(x), Detector.fmt(med), z));
            }
        }
        // A rep moderately far out on two or more features at once is not the gesture either.
        for (int k = 0; k < n; k++) {
            if (why.get(k) != null) continue;
            List<String> far = new ArrayList<>();
            for (String name : KEY) {
                int fi = Features.index(name);
                // Medians are recomputed for each rep, and a rep rejected earlier in this loop is
                // already left out of them.
                double[] v = values(features, why, fi);
                if (v.length < MIN_REPS) continue;
                double med = median(v);
                double[] d = new double[v.length];
                for (int j = 0; j < v.length; j++) d[j] = Math.abs(v[j] - med);
                double scale = MAD_SCALE * median(d) + Math.max(Features.floor(name), Features.discrete(name) ? 0.25 : 0);
                double x = features.get(k)[fi];
                if (Math.abs(x - med) / scale >= Z_PAIR)
                    far.add(String.format(Locale.US, "%s %s vs %s", name, Detector.fmt(x), Detector.fmt(med)));
            }
            if (far.size() >= 2) why.set(k, "unlike the rest: " + String.join(", ", far));
        }
        return why;
    }

    private static double[] values(List<double[]> features, List<String> why, int fi) {
        List<Double> v = new ArrayList<>();
        for (int k = 0; k < features.size(); k++) if (why.get(k) == null) v.add(features.get(k)[fi]);
        double[] out = new double[v.size()];
        for (int k = 0; k < out.length; k++) out[k] = v.get(k);
        return out;
    }

    /**
     * Sorts a copy, so the caller's array keeps its order. Empty gives 0, and an even count
     * averages the middle two: {1, 3, 4, 10} gives 3.5.
     */
    static double median(double[] v) {
        double[] s = v.clone();
        Arrays.sort(s);
        int n = s.length;
        return n == 0 ? 0 : (n % 2 == 1 ? s[n / 2] : (s[n / 2 - 1] + s[n / 2]) / 2);
    }

    /**
     * Segment the session's recording, extract every rep's features, and judge the set.
     * Replaces the session's reps; a rep dropped by hand stays dropped when a new rep starts
     * within 100 ms of it. Returns the explanations, in order.
     */
    public static List<String> apply(Session s) {
        // Leaves the session's reps untouched and reports nothing.
        if (s.recording == null || !s.isGesture()) return new ArrayList<>();
        List<Session.Rep> old = new ArrayList<>(s.reps);
        s.reps.clear();
        List<double[]> feats = new ArrayList<>();
        for (Segmenter.Segment g : Segmenter.segments(s.recording)) {
            Session.Rep r = new Session.Rep(g);
            // A new rep inherits a drop made by hand only if its onset is within 100 ms of the
            // dropped one.
            for (Session.Rep o : old)
                if (!o.kept && o.why != null && o.why.equals(Session.BY_HAND)
                        && Math.abs(o.onset - r.onset) < 100) { // matched by onset, not index
                    r.kept = false; r.why = Session.BY_HAND;
                }
            s.reps.add(r);
            feats.add(Features.extract(s.recording.slice(g.start, g.end), g.start, g.end));
        }
        List<String> why = judge(feats);
        for (int k = 0; k < s.reps.size(); k++) {
            Session.Rep r = s.reps.get(k);
            // Reps dropped by hand keep their state, but their features still took part in the
            // medians above.
            if (r.why == null || !r.why.equals(Session.BY_HAND)) { r.kept = why.get(k) == null; r.why = why.get(k); }
        }
        s.segmenter = Session.SEGMENTER;
        return why;
    }
}
