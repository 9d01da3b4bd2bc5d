/*
 * Learns a gesture detector from feature vectors and shape sequences, then judges new gestures
 * against it. learn calls fit once per margin in MARGINS and checks each fit with gates against
 * background vectors and against the vectors of other gestures. fit sets lo, hi, allowed and
 * median per feature from the positives, and sets dtwMax from how far apart the given templates
 * are. test runs gates first and compares the shape through Dtw.distance only after a pass,
 * turning how central the features sit and how close the shape is into a confidence. toJson writes
 * the gates, threshold and templates as plain maps and lists, and fromJson rebuilds a Detector
 * from that layout.
 */
package dev.cyvelio.gestures.lib;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * One gesture detector, learned from recorded examples.
 *
 * The learned object is fully inspectable: per-feature min/max gates
 * (or an allowed-value set for discrete features) plus a small bank of its own
 * calibration samples as DTW templates. 'gates(f)' returns WHY a sample fails,
 * by feature name.
 *
 * learn() tries the candidate margins in order, widest first, and keeps the
 * first one that lets no background sample through and stays clear of the
 * other gestures; otherwise the last (tightest) fit is kept.
 */
public final class Detector {
    // Candidate margins, as fractions of each gate's spread, tried in order.
    public static final double[] MARGINS = { 0.50, 0.35, 0.20, 0.10, 0.0 };
    // Minimum padding as a fraction of the median; halved at margin 0.
    public static final double FLOOR = 0.15;
    /**
     * At the end of fit, each template's distance to its closest other template is found, and the
     * largest of these is multiplied by this value to give dtwMax; dtwMax never drops below
     * DTW_MIN.
     */
    public static final double DTW_SLACK = 1.6;
    public static final double DTW_MIN = 0.02;

    public final String name;
    /**
     * lo and hi bound each feature; a pair of infinite bounds leaves the feature unchecked.
     */
    public final double[] lo = new double[Features.NAMES.length];
    public final double[] hi = new double[Features.NAMES.length];
    /**
     * Non-null only for discrete features; such a feature passes only on an exact match with one
     * listed value, and lo/hi then hold the first and last entries.
     */
    public final double[][] allowed = new double[Features.NAMES.length][];
    public final List<double[][]> templates = new ArrayList<>();
    /**
     * Upper-middle value of the positives for each feature; fit uses it for the padding floor, and
     * it is kept in the JSON.
     */
    public final double[] median = new double[Features.NAMES.length];
    /**
     * Largest DTW distance to the nearest template that still counts as the same shape.
     */
    public double dtwMax;
    public double margin;

    public Detector(String name) { this.name = name; }

    /** Auto-tune the safety margin, then fit. */
    public static Detector learn(String name, List<double[]> positives, List<double[][]> templates,
            List<double[]> negatives, List<List<double[]>> otherGestures, double maxOtherHit) {
        // best always holds the latest fit, so when no margin passes, the loop ends with the
        // margin-0 fit. A fit is rejected if any background vector passes every gate, or if at
        // least maxOtherHit of one other gesture's vectors pass: with 10 vectors and maxOtherHit
        // 0.2, two hits reject the margin. An empty other-gesture list never rejects.
        Detector best = null;
        for (double m : MARGINS) {
            best = fit(name, positives, templates, m);
            boolean ok = true;
            for (double[] f : negatives) {
                if (best.gates(f).isEmpty()) {
                    ok = false;
                }
            }
            for (List<double[]> other : otherGestures) {
                int hit = 0;
                for (double[] f : other) {
                    if (best.gates(f).isEmpty()) {
                        hit++;
                    }
                }
                if (!other.isEmpty() && hit >= other.size() * maxOtherHit) {
                    ok = false;
                }
            }
            if (ok) {
                break;
            }
        }
        return best;
    }

    static Detector fit(String name, List<double[]> samples, List<double[][]> templates, double margin) {
        if (samples.isEmpty()) {
            throw new IllegalArgumentException("no samples");
        }
        Detector d = new Detector(name);
        d.margin = margin;
        int n = samples.size();
        double[] counts = new double[n];
        for (int i = 0; i < n; i++) {
            counts[i] = samples.get(i)[Features.index("spike_count")];
        }
        Arrays.sort(counts);
        // Spike-related gates are fitted only when the median positive has at least one spike.
        // Otherwise those features stay open, with infinite bounds and no allowed set, so gestures
        // without spikes are not judged on them.
        boolean hasSpikes = counts[n / 2] >= 1;
        for (int fi = 0; fi < Features.NAMES.length; fi++) {
            double[] col = new double[n];
            for (int i = 0; i < n; i++) {
                col[i] = samples.get(i)[fi];
            }
            Arrays.sort(col);
            // Taking n / 2 of the sorted column gives the upper middle for an even count: 1,2,3,4
            // gives 3.
            d.median[fi] = col[n / 2];
            String nm = Features.NAMES[fi];
            if ((nm.startsWith("spike_") || nm.startsWith("pre_") || nm.startsWith("post_")
                    || nm.equals("pulse_z_frac")) && !hasSpikes) {
                d.lo[fi] = Double.NEGATIVE_INFINITY;
                d.hi[fi] = Double.POSITIVE_INFINITY;
                continue;
            }
            if (Features.discrete(nm)) {
                List<Double> vals = new ArrayList<>();
                for (double v : col) {
                    // col is sorted, so comparing with the last kept value is enough to drop
                    // duplicates: 2,2,3,5,5 gives 2,3,5.
                    if (vals.isEmpty() || vals.get(vals.size() - 1) != v) {
                        vals.add(v);
                    }
                }
                // Counts widen by one each way when there is a margin; axes and signs stay exact.
                boolean widens = margin > 0 && !(nm.endsWith("axis") || nm.endsWith("sign"));
                double[] set;
                if (widens) {
                    // Widening also fills gaps. Values 2,3,5 give the range 1 to 6, that is
                    // {1,2,3,4,5,6}. The lower end is clamped at 0, so 0,1 give {0,1,2}.
                    double a = Math.max(0, vals.get(0) - 1);
                    double b = vals.get(vals.size() - 1) + 1;
                    set = new double[(int) (b - a) + 1];
                    for (int i = 0; i < set.length; i++) {
                        set[i] = a + i;
                    }
                } else {
                    set = new double[vals.size()];
                    for (int i = 0; i < set.length; i++) {
                        set[i] = vals.get(i);
                    }
                }
                d.allowed[fi] = set;
                d.lo[fi] = set[0];
                d.hi[fi] = set[set.length - 1];
            } else {
                double a = col[0], b = col[n - 1];
                double spread = b - a;
                // The padding is at least FLOOR of the median's size or the feature's own floor,
                // whichever is larger, so a feature whose positives barely vary still gets room.
                double mag = Math.max(Math.abs(d.median[fi]) * FLOOR, Features.floor(nm));
                if (margin > 0) {
                    mag *= 1.0;       // full floor when there is a margin
                } else {
                    mag *= 0.5;       // tolerance floor so a strict fit is still calm
                }
                // Worked case, if Features.floor is below 0.3: positives 1 to 3 with median 2 and
                // margin 0.2 give mag 0.3, pad max(0.4, 0.3) = 0.4 and bounds 0.6 to 3.4. At
                // margin 0, mag halves to 0.15 and the bounds become 0.85 to 3.15.
                double pad = Math.max(margin * spread, mag);
                d.lo[fi] = a - pad;
                d.hi[fi] = b + pad;
                if (Features.strength(nm)) {
                    // Strength features get a much looser top and a bottom clamped at 0: with b 4,
                    // pad 0.5 and margin 0.2, the top becomes 4 + max(1.0, 2.8) = 6.8.
                    d.hi[fi] = b + Math.max(pad * 2, (margin + 0.5) * b);
                    if (d.lo[fi] < 0) {
                        d.lo[fi] = 0;
                    }
                } else if ((nm.equals("dur_ms") || nm.endsWith("_deg") || nm.endsWith("_frac")
                        || nm.startsWith("lin_f") || nm.startsWith("gyr_f")) && d.lo[fi] < 0
                        && !nm.startsWith("rot_")) {
                    d.lo[fi] = 0;
                }
            }
        }
        d.templates.addAll(templates);
        // dtwMax is the largest distance from any template to its closest other template, times
        // DTW_SLACK: nearest distances 0.01, 0.03 and 0.02 give 0.048. With fewer than two
        // templates no distance is found, so worst stays 0 and dtwMax becomes DTW_MIN.
        double worst = 0;
        for (int i = 0; i < templates.size(); i++) {
            double close = Double.POSITIVE_INFINITY;
            for (int j = 0; j < templates.size(); j++) {
                if (i != j) {
                    close = Math.min(close, Dtw.distance(templates.get(i), templates.get(j)));
                }
            }
            if (close != Double.POSITIVE_INFINITY) {
                worst = Math.max(worst, close);
            }
        }
        d.dtwMax = Math.max(DTW_MIN, DTW_SLACK * worst);
        return d;
    }

    /** Every disagreeing feature, worst first. Empty means the sample passes. */
    public List<String> gates(double[] f) {
        // A discrete miss has severity 1. A range miss measures the distance outside the range in
        // units of the range's width, so lo 0, hi 2 and a value of 3 give 0.5.
        List<double[]> bad = new ArrayList<>();   // {index, severity}
        for (int i = 0; i < Features.NAMES.length; i++) {
            double v = f[i];
            double sev;
            if (allowed[i] != null) {
                sev = 1;
                for (double a : allowed[i]) {
                    if (a == v) {
                        sev = 0;
                    }
                }
                if (sev == 0) {
                    continue;
                }
            } else {
                // The 1e-9 floor keeps a zero-width range from dividing by zero.
                double span = Math.max(hi[i] - lo[i], 1e-9);
                if (v < lo[i]) {
                    sev = (lo[i] - v) / span;
                } else if (v > hi[i]) {
                    sev = (v - hi[i]) / span;
                } else {
                    continue;
                }
            }
            bad.add(new double[] { i, sev });
        }
        // Sorts by highest severity first; List.sort is stable, so equal severities keep feature
        // order. Only the text is returned, so callers see the order but not the numbers.
        bad.sort((a, b) -> Double.compare(b[1], a[1]));
        List<String> out = new ArrayList<>();
        for (double[] b : bad) {
            out.add(gateText((int) b[0], f[(int) b[0]]));
        }
        return out;
    }

    /**
     * Called only for failing features, so a range value is either below lo or above hi, and the
     * text shows the bound it crossed, as in dur_ms 950 > 820.
     */
    private String gateText(int fi, double v) {
        String nm = Features.NAMES[fi];
        if (allowed[fi] != null) {
            StringBuilder sb = new StringBuilder();
            for (double a : allowed[fi]) {
                sb.append(sb.length() > 0 ? "," : "").append((long) a);
            }
            return String.format(Locale.US, "%s %d not in {%s}", nm, (long) v, sb);
        }
        return String.format(Locale.US, "%s %s %s %s", nm, fmt(v), v < lo[fi] ? "<" : ">",
                fmt(v < lo[fi] ? lo[fi] : hi[fi]));
    }

    /**
     * Precision falls as magnitude grows: 123.4 prints as 123, 12.34 as 12.3 and 1.234 as 1.23.
     */
    static String fmt(double v) {
        if (Math.abs(v) >= 100) {
            return String.format(Locale.US, "%.0f", v);
        }
        if (Math.abs(v) >= 10) {
            return String.format(Locale.US, "%.1f", v);
        }
        return String.format(Locale.US, "%.2f", v);
    }

    /**
     * Returns the smallest DTW distance from seq to any stored template, or positive infinity when
     * there are none.
     */
    public double nearest(double[][] seq) {
        double best = Double.POSITIVE_INFINITY;
        for (double[][] t : templates) {
            best = Math.min(best, Dtw.distance(seq, t));
        }
        return best;
    }

    /** The verdict, in full: the caller sees exactly why it fired or not. */
    public Result test(double[] f, double[][] seq) {
        // Gates run first and give named reasons; the DTW comparison runs only for a sample that
        // passes them.
        List<String> why = gates(f);
        if (!why.isEmpty()) {
            return new Result(false, -1, Double.NaN, why);
        }
        // With no templates the shape check is skipped, since a dtw of 0 never exceeds dtwMax.
        double dtw = templates.isEmpty() ? 0 : nearest(seq);
        if (dtw > dtwMax) {
            return new Result(false, -1, dtw,
                    List.of(String.format(Locale.US, "shape: nearest sample %.3f > %.3f", dtw, dtwMax)));
        }
        // Slack is the weakest margin across bounded range features: the distance to the nearer
        // bound over half the width, which is 1 at the centre and 0 at an edge. lo 0, hi 4 and a
        // value of 1 give min(1, 3) / 2 = 0.5. Open and zero-width ranges are skipped.
        double slack = 1.0;
        for (int i = 0; i < Features.NAMES.length; i++) {
            if (allowed[i] != null) {
                continue;
            }
            double span = hi[i] - lo[i];
            if (span <= 0 || Double.isInfinite(span)) {
                continue;
            }
            double slackHere = Math.min(f[i] - lo[i], hi[i] - f[i]) / (span / 2);
            slack = Math.min(slack, slackHere);
        }
        double shape = templates.isEmpty() ? 1.0 : 1.0 - dtw / dtwMax;
        // Confidence averages slack and shape and is clamped to 0.05 to 1: slack 0.5 and shape 0.4
        // give 0.45.
        double conf = Math.max(0.05, Math.min(1.0, 0.5 * slack + 0.5 * shape));
        return new Result(true, conf, dtw, List.of());
    }

    /** The learned rules in plain terms. */
    public List<String> describe() {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < Features.NAMES.length; i++) {
            if (allowed[i] != null) {
                StringBuilder sb = new StringBuilder();
                for (double a : allowed[i]) {
                    sb.append(sb.length() > 0 ? "," : "").append((long) a);
                }
                out.add(Features.NAMES[i] + " in {" + sb + "}");
            } else if (Double.isInfinite(lo[i]) && Double.isInfinite(hi[i])) {
                out.add(Features.NAMES[i] + " any");
            } else {
                out.add(Features.NAMES[i] + " " + fmt(lo[i]) + " to " + fmt(hi[i]));
            }
        }
        out.add(String.format(Locale.US, "shape within %.3f of %d samples (margin %.2f)",
                dtwMax, templates.size(), margin));
        return out;
    }

    /** One-line why, for a non-firing sample. */
    public static String explain(Result r) {
        // gates sorts by severity, so the first reason is the worst one; a fired result or an
        // empty list gives an empty string.
        return !r.fired && !r.why.isEmpty() ? r.why.get(0) : "";
    }

    // ---- JSON: the detector is a readable file, never a weight blob ----

    public Map<String, Object> toJson() {
        // LinkedHashMap keeps insertion order, so fields and features are written in a fixed
        // order.
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("name", name);
        m.put("margin", margin);
        Map<String, Object> gates = new LinkedHashMap<>();
        for (int i = 0; i < Features.NAMES.length; i++) {
            Map<String, Object> g = new LinkedHashMap<>();
            if (allowed[i] != null) {
                List<Object> a = new ArrayList<>();
                for (double x : allowed[i]) {
                    a.add(x);
                }
                g.put("in", a);
            } else {
                g.put("lo", lo[i]);
                g.put("hi", hi[i]);
            }
            g.put("median", median[i]);
            gates.put(Features.NAMES[i], g);
        }
        m.put("gates", gates);
        m.put("dtw_max", dtwMax);
        m.put("dtw_rate", Dtw.RATE);
        List<Object> ts = new ArrayList<>();
        for (double[][] seq : templates) {
            List<Object> rows = new ArrayList<>();
            for (double[] ch : seq) {
                List<Object> r = new ArrayList<>();
                for (double v : ch) {
                    // Template values are rounded to three decimals, so a reloaded detector
                    // compares against slightly different templates.
                    r.add(Math.round(v * 1000) / 1000.0);
                }
                rows.add(r);
            }
            ts.add(rows);
        }
        m.put("templates", ts);
        return m;
    }

    public static Detector fromJson(Map<String, Object> m) {
        Detector d = new Detector(Json.string(m, "name", "?"));
        d.margin = Json.number(m, "margin", 0);
        Map<String, Object> gates = Json.map(m, "gates");
        for (int i = 0; i < Features.NAMES.length; i++) {
            Map<String, Object> g = Json.map(gates, Features.NAMES[i]);
            // A feature with no gate entry loads as open, and its median stays 0.
            if (g.isEmpty()) {
                d.lo[i] = Double.NEGATIVE_INFINITY;
                d.hi[i] = Double.POSITIVE_INFINITY;
                continue;
            }
            if (g.containsKey("in")) {
                // The in list must be non-empty. lo and hi are taken from its first and last
                // entries, which matches the ascending order that fit writes.
                d.allowed[i] = Json.doubles(Json.list(g, "in"));
                d.lo[i] = d.allowed[i][0];
                d.hi[i] = d.allowed[i][d.allowed[i].length - 1];
            } else {
                d.lo[i] = Json.number(g, "lo", Double.NEGATIVE_INFINITY);
                d.hi[i] = Json.number(g, "hi", Double.POSITIVE_INFINITY);
            }
            d.median[i] = Json.number(g, "median", 0);
        }
        d.dtwMax = Json.number(m, "dtw_max", DTW_MIN);
        for (Object raw : Json.list(m, "templates")) {
            // Each template must be a list of rows, and each row a list of numbers.
            List<Object> rows = (List<Object>) raw;
            double[][] seq = new double[rows.size()][];
            for (int k = 0; k < seq.length; k++) {
                List<Object> r = (List<Object>) rows.get(k);
                seq[k] = Json.doubles(r);
            }
            d.templates.add(seq);
        }
        return d;
    }

    /**
     * confidence is -1 for any miss; dtw is NaN when a gate failed and holds the measured distance
     * when only the shape check failed.
     */
    public static final class Result {
        public final boolean fired;
        public final double confidence;
        public final double dtw;
        public final List<String> why;

        Result(boolean fired, double confidence, double dtw, List<String> why) {
            this.fired = fired;
            this.confidence = confidence;
            this.dtw = dtw;
            this.why = why;
        }

        @Override
        public String toString() {
            // A miss lists every reason, joined by semicolons.
            return fired ? String.format(Locale.US, "fired %.2f", confidence)
                    : "no: " + String.join("; ", why);
        }
    }
}
