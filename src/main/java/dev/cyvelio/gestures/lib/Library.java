package dev.cyvelio.gestures.lib;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The gesture library: every named gesture, the sessions it learns from, and
 * its detector.
 *
 * <h3>The safety gate</h3>
 *
 * Two numbers are checked for every learned gesture:
 * <ul>
 *   <li><b>The background rate</b>: replay every background session's movements
 *       and count fires, measured per hour of background.</li>
 *   <li><b>Collisions</b>: a detector fires on at least {@link #COLLIDE} of
 *       another gesture's movements.</li>
 * </ul>
 */
public final class Library {

  /** Format version written to the library JSON. */
  public static final int FORMAT = 1;

  /** Movements needed before a gesture is trained. */
  public static final int MIN_SAMPLES = 3;

  /** Gate: maximum allowed false fires per hour of background. */
  public static final double MAX_FALSE_PER_HOUR = 1.0;

  /** Collision threshold: firing on this share of another gesture's movements counts as a collision. */
  public static final double COLLIDE = 0.20;

  /**
   * Library order: check() and its report matrix follow this order. gesture() returns the first
   * match when a name appears twice, and gestureOrNew never adds a second one.
   */
  public final List<Gesture> gestures = new ArrayList<>();

  public Gesture gesture (String name) {
    for (Gesture g : gestures) if (g.name.equals(name)) return g;
    return null;
  }

  /**
   * A new gesture goes to the end of the library order, with no sessions and no detector.
   */
  public Gesture gestureOrNew (String name) {
    Gesture g = gesture(name);
    if (g == null) {
      g = new Gesture(name);
      gestures.add(g);
    }
    return g;
  }

  /**
   * Removes every gesture with this name, not just the first.
   */
  public void remove (String name) {
    gestures.removeIf(g -> g.name.equals(name));
  }

  // ======================================================================
  // clean
  // ======================================================================

  /**
   * Apply the quality pass to every gesture session that has a recording.
   * Returns the sessions it touched, so the caller can persist them.
   *
   * <p>Sessions with {@code segmenter == 2} are skipped.
   */
  public static List<Session> clean (Map<String, Session> sessions) {
    List<Session> changed = new ArrayList<>();
    for (Session s : sessions.values()) {
      // Non-gesture sessions and sessions without a recording are neither changed nor returned.
      if (!s.isGesture() || s.recording == null) continue;
      if (s.segmenter == Session.SEGMENTER) continue;
      Quality.apply(s);
      changed.add(s);
    }
    return changed;
  }

  // ======================================================================
  // movements
  // ======================================================================

  /** The movements of a session: its kept reps only. */
  public static List<Movement> movements (Session s) {
    List<Movement> out = new ArrayList<>();
    // A session without a recording yields no movements, even if it lists reps.
    if (s.recording == null) return out;
    for (Session.Rep r : s.reps) {
      if (!r.kept) continue;
      out.add(movement(s, r));
    }
    return out;
  }

  public static Movement movement (Session s, Session.Rep r) {
    // The label is null for non-gesture sessions, which is how background movements are told
    // apart.
    List<Sample> seg = s.recording.slice(r.start, r.end);
    return new Movement(s.id, s.isGesture() ? s.name : null, r, Features.extract(seg, r.start, r.end),
            Dtw.resample(seg, r.start, r.end));
  }

  /** Every segment of a background session. */
  public static List<Movement> backgroundMovements (Session s) {
    List<Movement> out = new ArrayList<>();
    if (s.recording == null) return out;
    // Background takes every segment the segmenter finds, with no kept flag involved, unlike
    // gesture sessions.
    for (Segmenter.Segment seg : Segmenter.segments(s.recording)) out.add(movement(s, new Session.Rep(seg)));
    return out;
  }

  /** A gesture's movements across all of its sessions that are present. */
  public List<Movement> samples (Gesture g, Map<String, Session> sessions) {
    List<Movement> out = new ArrayList<>();
    // Ids missing from the map are skipped. An id listed twice contributes its movements twice.
    for (String id : g.sessions) {
      Session s = sessions.get(id);
      if (s != null) out.addAll(movements(s));
    }
    return out;
  }

  // ======================================================================
  // learning
  // ======================================================================

  /**
   * Train (or retrain) one gesture's detector against all the others and every
   * background movement. Nulls the detector when there are too few movements.
   * Sets {@code g.detector}; returns it for convenience.
   */
  public Detector learn (Gesture g, Map<String, Session> sessions) {
    List<Movement> samples = samples(g, sessions);
    // Below MIN_SAMPLES (3) the detector is cleared, and check() then leaves the gesture out of
    // the gate entirely.
    if (samples.size() < MIN_SAMPLES) {
      g.detector = null;
      return null;
    }
    List<double[]> features = new ArrayList<>();
    List<double[][]> seqs = new ArrayList<>();
    for (Movement m : samples) {
      features.add(m.features);
      seqs.add(m.sequence);
    }
    List<double[]> bg = new ArrayList<>();
    // Only background features go to training; their sequences are not passed on.
    for (Movement m : background(sessions)) bg.add(m.features);
    List<List<double[]>> others = new ArrayList<>();
    // There is one list per other gesture, in library order, and a gesture with no movements
    // contributes an empty list. The o == g test compares identity, so a same-named duplicate
    // counts as another gesture.
    for (Gesture o : gestures) {
      if (o == g) continue;
      List<double[]> of = new ArrayList<>();
      for (Movement m : samples(o, sessions)) of.add(m.features);
      others.add(of);
    }
    g.detector = Detector.learn(g.name, features, seqs, bg, others, COLLIDE);
    return g.detector;
  }

  /** Train every gesture, in two passes. */
  public void learnAll (Map<String, Session> sessions) {
    for (int pass = 0; pass < 2; pass++) {
      for (Gesture g : gestures) learn(g, sessions);
    }
  }

  /** Every background-labeled session's movements. */
  public static List<Movement> background (Map<String, Session> sessions) {
    List<Movement> out = new ArrayList<>();
    for (Session s : sessions.values()) if (s.isBackground()) out.addAll(backgroundMovements(s));
    return out;
  }

  /** Total duration of the background sessions, in hours. */
  public static double backgroundHours (Map<String, Session> sessions) {
    double ms = 0;
    for (Session s : sessions.values()) if (s.isBackground()) ms += s.durationMs;
    // There are 3,600,000 ms per hour, so 5,400,000 ms of background is 1.5 h.
    return ms / 3_600_000.0;
  }

  // ======================================================================
  // gate
  // ======================================================================

  /** The result of the gate for the whole library. */
  public static final class Check {

    /** Gesture names, in library order (the matrix's axes). */
    public final List<String> names = new ArrayList<>();

    /** hits[d][g]: how many of gesture g's movements detector d fires on. */
    public int[][] hits;

    /** samples[g]: movements gesture g has. */
    public int[] samples;

    public int backgroundMovements;

    public double backgroundHours;

    /** backgroundFires[d]: background movements detector d fires on. */
    public int[] backgroundFires;

    /** Which sessions those fires came from. */
    public List<List<String>> backgroundWhere = new ArrayList<>();

    /**
     * loo[d]: how many of its own movements detector d catches when each one
     * is held out of fitting.
     */
    public int[] loo;

    public final List<Collision> collisions = new ArrayList<>();

    public double falsePerHour (int detector) {
      // No fires means 0, even with no background at all. Fires with zero background hours give
      // infinity, which always exceeds the limit and so refuses the gesture. For example, 3 fires
      // in 0.5 h is 6 per hour, which is refused.
      if (backgroundFires[detector] == 0) return 0;
      if (backgroundHours <= 0) return Double.POSITIVE_INFINITY;
      return backgroundFires[detector] / backgroundHours;
    }

    /** Why this gesture is refused, or null when it is not. */
    public String refusal (String name) {
      // Unknown names are never refused, and that includes gestures left out for having no
      // detector. Only the background rate can refuse; collisions are reported but do not refuse.
      int i = names.indexOf(name);
      if (i < 0) return null;
      double rate = falsePerHour(i);
      // The test is strictly greater, so exactly 1.0 per hour passes.
      if (rate > MAX_FALSE_PER_HOUR) {
        return String.format(Locale.US,
                "fires %d times in %s of background (%s/hour, limit %.0f) - in: %s",
                backgroundFires[i], hours(backgroundHours),
                rate == Double.POSITIVE_INFINITY ? "many" : String.format(Locale.US, "%.1f", rate),
                MAX_FALSE_PER_HOUR, String.join(", ", backgroundWhere.get(i)));
      }
      return null;
    }

    public List<Collision> collisionsOf (String name) {
      List<Collision> out = new ArrayList<>();
      for (Collision c : collisions) if (c.detector.equals(name) || c.gesture.equals(name)) out.add(c);
      return out;
    }

    /** The gate's operator-facing report. */
    public List<String> report () {
      List<String> out = new ArrayList<>();
      if (names.isEmpty()) {
        out.add("no gestures yet");
        return out;
      }
      // Names are cut to 7 characters so the 8-wide cells keep a separating space.
      StringBuilder head = new StringBuilder(String.format(Locale.US, "%-10s", "fires on:"));
      for (String n : names) head.append(String.format(Locale.US, "%8s", abbreviate(n)));
      head.append("   background");
      out.add(head.toString());
      for (int d = 0; d < names.size(); d++) {
        StringBuilder row = new StringBuilder(String.format(Locale.US, "%-10s", abbreviate(names.get(d))));
        for (int g = 0; g < names.size(); g++) {
          // Each cell reads hits over that gesture's movement count, e.g. "3/12".
          row.append(String.format(Locale.US, "%8s", hits[d][g] + "/" + samples[g]));
        }
        double rate = falsePerHour(d);
        row.append(String.format(Locale.US, "   %d (%s/h)", backgroundFires[d],
                rate == Double.POSITIVE_INFINITY ? "?" : String.format(Locale.US, "%.1f", rate)));
        out.add(row.toString());
      }
      out.add(String.format(Locale.US, "background: %s, %d movements", hours(backgroundHours), backgroundMovements));
      // The matrix diagonal scores each detector on its own training set;
      // leave-one-out shows how it does on movements it was not fitted to.
      for (int d = 0; d < names.size(); d++) {
        out.add(String.format(Locale.US,
                "%s: catches %d/%d of its own when learned without each (leave-one-out)",
                names.get(d), loo[d], samples[d]));
      }
      for (int d = 0; d < names.size(); d++) {
        String r = refusal(names.get(d));
        if (r != null) out.add("REFUSED " + names.get(d) + ": " + r);
      }
      if (collisions.isEmpty()) out.add("no collisions");
      for (Collision c : collisions) out.add("COLLISION " + c.suggestion);
      return out;
    }

    public static String hours (double h) {
      // Zero or negative hours print as "no". Under a minute prints seconds, so 0.005 h is 18 s,
      // while 0.5 h is 30.0 min.
      if (h <= 0) return "no";
      if (h < 1 / 60.0) return String.format(Locale.US, "%.0f s", h * 3600);
      if (h < 1) return String.format(Locale.US, "%.1f min", h * 60);
      return String.format(Locale.US, "%.1f h", h);
    }

    static String abbreviate (String n) {
      return n.length() > 7 ? n.substring(0, 7) : n;
    }
  }

  /** Rate a whole library against its sessions. Always returns; check {@link Check#refusal}. */
  public Check check (Map<String, Session> sessions) {
    Check c = new Check();
    List<Gesture> learned = new ArrayList<>();
    // Only gestures with a detector are rated, so every index below points into learned, not
    // gestures.
    for (Gesture g : gestures) if (g.detector != null) learned.add(g);
    int n = learned.size();
    for (Gesture g : learned) c.names.add(g.name);
    c.hits = new int[n][n];
    c.samples = new int[n];
    c.loo = new int[n];
    c.backgroundFires = new int[n];
    List<List<Movement>> samples = new ArrayList<>();
    for (Gesture g : learned) samples.add(samples(g, sessions));
    for (int d = 0; d < n; d++) {
      Detector det = learned.get(d).detector;
      for (int g = 0; g < n; g++) {
        c.samples[g] = samples.get(g).size();
        for (Movement m : samples.get(g)) if (det.test(m.features, m.sequence).fired) c.hits[d][g]++;
      }
      // Leave-one-out refits the detector once per movement, so its cost grows with each gesture's
      // movement count.
      c.loo[d] = leaveOneOut(learned.get(d), samples.get(d));
    }
    List<Movement> bg = background(sessions);
    c.backgroundMovements = bg.size();
    c.backgroundHours = backgroundHours(sessions);
    for (int d = 0; d < n; d++) {
      List<String> where = new ArrayList<>();
      Detector det = learned.get(d).detector;
      for (Movement m : bg) if (det.test(m.features, m.sequence).fired) {
        c.backgroundFires[d]++;
        Session s = sessions.get(m.session);
        // Fires are labeled by session name, falling back to the id when the session is gone. Each
        // label is listed once, in first-fire order.
        String label = s == null ? m.session : s.name;
        if (!where.contains(label)) where.add(label);
      }
      c.backgroundWhere.add(where);
    }
    for (int d = 0; d < n; d++) {
      for (int g = 0; g < n; g++) {
        // A collision is recorded when hits reach COLLIDE of the other gesture's movements: with
        // 10 movements, 2 hits collide. The diagonal and gestures with no movements are skipped.
        // The check is directional, so one pair can give two collisions.
        if (d == g || c.samples[g] == 0 || c.hits[d][g] < c.samples[g] * COLLIDE) continue;
        c.collisions.add(collision(learned.get(d), learned.get(g), samples.get(d), samples.get(g),
                c.hits[d][g], c.samples[g]));
      }
    }
    return c;
  }

  /**
   * How many of a gesture's own movements a detector catches when each one
   * was held out of fitting. With fewer than four movements every one is
   * counted as caught.
   */
  private static int leaveOneOut (Gesture g, List<Movement> samples) {
    // With fewer than MIN_SAMPLES + 1 movements, holding one out would leave too few to fit, so
    // all are counted caught: 3 movements give 3.
    if (samples.size() < MIN_SAMPLES + 1) return samples.size();
    int caught = 0;
    for (int i = 0; i < samples.size(); i++) {
      List<double[]> f = new ArrayList<>();
      List<double[][]> s = new ArrayList<>();
      for (int j = 0; j < samples.size(); j++) {
        if (j != i) {
          f.add(samples.get(j).features);
          s.add(samples.get(j).sequence);
        }
      }
      // Refits from the remaining movements alone, with the trained margin and without background
      // or other gestures. g.detector is non-null here because check() passes only learned
      // gestures.
      Detector d = Detector.fit(g.name, f, s, g.detector.margin);
      if (d.test(samples.get(i).features, samples.get(i).sequence).fired) caught++;
    }
    return caught;
  }

  /**
   * Detector {@code a} fires on too many of {@code b}'s movements. Names the
   * feature that separates them best, both medians, and a hint in words.
   */
  static Collision collision (Gesture a, Gesture b, List<Movement> sa, List<Movement> sb, int hits, int of) {
    // The feature that separates them best relative to how each varies within itself.
    int best = -1;
    // Starting at -1 makes the first feature win even if every gap is 0, so best is a valid index
    // whenever Features.NAMES is not empty.
    double bestGap = -1;
    for (int f = 0; f < Features.NAMES.length; f++) {
      double[] ra = range(sa, f);
      double[] rb = range(sb, f);
      // Medians come from the trained detectors, while ranges come from the current movements.
      double medA = a.detector.median[f];
      double medB = b.detector.median[f];
      // The floor keeps the divisor above zero when both ranges are flat. Medians 200 and 300 with
      // zero ranges give a floor of about 50 and a gap of about 2.
      double floor = (Math.abs(medA) + Math.abs(medB)) * 0.1 + 1e-6;
      double gap = Math.abs(medA - medB) / (ra[1] - ra[0] + (rb[1] - rb[0]) + floor);
      if (gap > bestGap) {
        bestGap = gap;
        best = f;
      }
    }
    String feature = Features.NAMES[best];
    double medA = a.detector.median[best];
    double medB = b.detector.median[best];

    // On equal medians, b is named as the one with more.
    String more = medA > medB ? a.name : b.name;
    String less = medA > medB ? b.name : a.name;
    String suggestion = String.format(Locale.US,
            "%s fires on %d/%d of %s: they are too alike. What tells them apart best is %s "
                    + "(%s %s, %s %s) - %s",
            a.name, hits, of, b.name, feature, a.name, Detector.fmt(medA), b.name, Detector.fmt(medB),
            hint(feature, more, less));
    return new Collision(a.name, b.name, hits, of, feature, suggestion);
  }

  private static double[] range (List<Movement> ms, int f) {
    double lo = Double.POSITIVE_INFINITY;
    double hi = Double.NEGATIVE_INFINITY;
    for (Movement m : ms) {
      lo = Math.min(lo, m.features[f]);
      hi = Math.max(hi, m.features[f]);
    }
    // An empty list gives the range 0 to 0 rather than infinities.
    return ms.isEmpty() ? new double[] { 0, 0 } : new double[] { lo, hi };
  }

  static String hint (String f, String more, String less) {
    // Order matters here. spike_count, spike_gap_ms and the sign features are tested before the
    // generic spike hint, and the _rev, _pk and axis tests run before the broader gyr, rot and lin
    // prefixes.
    if (f.equals("dur_ms")) return "make " + less + " quicker, or " + more + " slower";
    if (f.startsWith("jerk") || f.startsWith("spike")) {
      if (f.equals("spike_count")) return "more taps in " + more + ", or fewer in " + less;
      if (f.equals("spike_gap_ms")) return "space the taps of " + more + " out, or " + less + " tighter";
      if (f.endsWith("sign")) return "tap the other side of the phone in one of them";
      return "tap " + more + " sharper, or " + less + " softer"; // other spike_* and the jerks
    }
    if (f.endsWith("_rev") || f.endsWith("_pk")) return "more back-and-forth in " + more + ", less in " + less;
    if (f.endsWith("axis") || f.startsWith("lin_f") || f.startsWith("gyr_f")) return "move along a different axis in one of them";
    if (f.startsWith("grav")) return "end with the phone facing another way in one of them";
    if (f.startsWith("gyr") || f.startsWith("rot") || f.equals("ratio")) return "turn the phone more in " + more + ", less in " + less;
    if (f.startsWith("lin")) return "push harder in " + more + ", gentler in " + less;
    return "make them differ in " + f;
  }

  // ======================================================================
  // serialization
  // ======================================================================

  public static final class Movement {

    public final String session;

    /** The gesture name for labeled movements; null when from a background session. */
    public final String gesture;

    public final Session.Rep rep;

    public final double[] features;

    public final double[][] sequence;

    Movement (String session, String gesture, Session.Rep rep, double[] features, double[][] sequence) {
      this.session = session;
      this.gesture = gesture;
      this.rep = rep;
      this.features = features;
      this.sequence = sequence;
    }
  }

  public static final class Gesture {

    public final String name;

    public final List<String> sessions = new ArrayList<>();

    public Detector detector;

    public Gesture (String name) {
      this.name = name;
    }
  }

  public static final class Collision {

    public final String detector;

    public final String gesture;

    public final int hits;

    public final int of;

    public final String feature;

    public final String suggestion;

    Collision (String detector, String gesture, int hits, int of, String feature, String suggestion) {
      this.detector = detector;
      this.gesture = gesture;
      this.hits = hits;
      this.of = of;
      this.feature = feature;
      this.suggestion = suggestion;
    }
  }

  public Map<String, Object> toJson () {
    Map<String, Object> m = new LinkedHashMap<>();
    m.put("format", FORMAT);
    // Feature names are written in Features.NAMES order alongside the detectors.
    m.put("features", List.of((Object[]) Features.NAMES));
    List<Object> gs = new ArrayList<>();
    for (Gesture g : gestures) {
      Map<String, Object> one = new LinkedHashMap<>();
      one.put("name", g.name);
      one.put("sessions", new ArrayList<>(g.sessions));
      one.put("detector", g.detector == null ? null : g.detector.toJson());
      gs.add(one);
    }
    m.put("gestures", gs);
    return m;
  }

  public static Library fromJson (Map<String, Object> m) {
    Library lib = new Library();
    for (Object o : Json.list(m, "gestures")) {
      Map<String, Object> one = (Map<String, Object>) o;
      // A missing name reads back as "?".
      Gesture g = new Gesture(Json.string(one, "name", "?"));
      for (Object s : Json.list(one, "sessions")) g.sessions.add(String.valueOf(s));
      Map<String, Object> d = Json.map(one, "detector");
      // An empty detector map reads back as untrained.
      g.detector = d.isEmpty() ? null : Detector.fromJson(d);
      lib.gestures.add(g);
    }
    return lib;
  }
}
