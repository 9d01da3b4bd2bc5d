/*
 * Holds one capture session's metadata, its measured per-kind sample rates and its list of reps,
 * and converts all of it to and from a manifest map. measure() fills durationMs and rates from the
 * attached recording. toJson writes the fields in insertion order, with the reps under "segments".
 * fromJson reads them back and substitutes defaults for missing keys. A Rep can be built straight
 * from a Segmenter.Segment, and then it starts out kept.
 */
package dev.cyvelio.gestures.lib;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * What one capture session records, beside the readings: what was held, how, and
 * which stretches of it are reps.
 */
public final class Session {

    /**
     * Segmenter version stored in the manifest; fromJson sets it to 0 when the key is absent,
     * whereas the current version constant SEGMENTER is 2.
     */
    public int segmenter;
    /**
     * Keyed by Sample.NAMES entries, in the order measure() inserts them, which is the order they
     * appear in the manifest.
     */
    public final Map<String, Double> rates = new LinkedHashMap<>();
    public final List<Rep> reps = new ArrayList<>();
    public Recording recording;
    public String id, kind, name, phoneCase = "case", where = "hand", device = "", started = "", notes = "";
    public long durationMs;

    public Session(String id, String kind, String name) {
        this.id = id;
        this.kind = kind;
        this.name = name;
    }

    public boolean isGesture() {
        return GESTURE.equals(kind);
    }

    public boolean isBackground() {
        return BACKGROUND.equals(kind);
    }

    /**
     * @return the reps that are kept, in order
     */
    public List<Rep> kept() {
        List<Rep> out = new ArrayList<>();
        // Filters on the kept flag without reordering, so kept reps stay in recording order.
        for (Rep r : reps) if (r.kept) out.add(r);
        return out;
    }

    public void measure() {
        // With no recording attached, durationMs and rates keep their previous values.
        if (recording == null) return;
        durationMs = recording.durationMs();
        for (int k = 0; k < Sample.KINDS; k++) {
            double hz = recording.rateHz(k);
            // Rounds to one decimal, e.g. 49.96 Hz gives round(499.6) = 500, so 50.0. Kinds with a
            // non-positive rate are skipped, and entries from earlier calls are not removed.
            if (hz > 0) rates.put(Sample.NAMES[k], Math.round(hz * 10.0) / 10.0);
        }
    }

    /**
     * @return this session as a manifest map
     */
    public Map<String, Object> toJson() {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("format", FORMAT);
        m.put("id", id);
        m.put("kind", kind);
        m.put("name", name);
        m.put("case", phoneCase);
        m.put("where", where);
        m.put("device", device);
        m.put("started", started);
        m.put("duration_ms", durationMs);
        m.put("segmenter", segmenter);
        // Puts a copy in the map, so later changes to the returned map do not reach this session's
        // rates.
        m.put("rates", new LinkedHashMap<>(rates));
        m.put("notes", notes);
        List<Object> segs = new ArrayList<>();
        for (Rep r : reps) {
            Map<String, Object> s = new LinkedHashMap<>();
            s.put("start", r.start);
            s.put("end", r.end);
            s.put("onset", r.onset);
            s.put("offset", r.offset);
            s.put("kept", r.kept);
            // A null reason is left out entirely; fromJson turns an absent "why" back into null.
            if (r.why != null) s.put("why", r.why);
            segs.add(s);
        }
        m.put("segments", segs);
        return m;
    }

    public static Session fromJson(Map<String, Object> m) {
        // A manifest without "kind" loads as a gesture session.
        Session s = new Session(Json.string(m, "id", ""), Json.string(m, "kind", GESTURE),
                Json.string(m, "name", ""));
        s.phoneCase = Json.string(m, "case", "case");
        s.where = Json.string(m, "where", "hand");
        s.device = Json.string(m, "device", "");
        s.started = Json.string(m, "started", "");
        s.notes = Json.string(m, "notes", "");
        s.durationMs = Json.integer(m, "duration_ms", 0L);
        s.segmenter = (int) Json.integer(m, "segmenter", 0L);

        for (Map.Entry<String, Object> e : Json.map(m, "rates").entrySet()) {
            // Rate entries whose value is not a number are dropped silently.
            if (e.getValue() instanceof Number) s.rates.put(e.getKey(), ((Number) e.getValue()).doubleValue());
        }
        for (Object o : Json.list(m, "segments")) {
            @SuppressWarnings("unchecked")
            Map<String, Object> r = (Map<String, Object>) o;
            Rep rep = new Rep(Json.integer(r, "start", 0L), Json.integer(r, "end", 0L),
                    Json.integer(r, "onset", 0L), Json.integer(r, "offset", 0L), Json.bool(r, "kept", true));
            rep.why = Json.string(r, "why", null);
            s.reps.add(rep);
        }
        return s;
    }

    public static final int FORMAT = 1;

    public static final String GESTURE = "gesture";
    public static final String BACKGROUND = "background";

    public static final String BY_HAND = "by hand", LIVE = "live";

    /**
     * Version of the segmenter that cuts the reps.
     */
    public static final int SEGMENTER = 2;

    /**
     * One cut off the recording: a loudness stretch, padded by PRE/POST.
     */
    public static final class Rep {
        public final long start, end, onset, offset;
        public boolean kept;
        /**
         * Why the rep is not kept, if given.
         */
        public String why;

        public Rep(long start, long end, long onset, long offset, boolean kept) {
            this.start = start;
            this.end = end;
            this.onset = onset;
            this.offset = offset;
            this.kept = kept;
        }

        /**
         * Copies the four time bounds and marks the rep kept; the segment's peakEnergy is not
         * carried over.
         */
        public Rep(Segmenter.Segment s) {
            this(s.start, s.end, s.onset, s.offset, true);
        }
    }
}
