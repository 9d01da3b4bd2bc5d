package dev.cyvelio.gestures.lib;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Live recognition: feeds samples through a {@link Segmenter}, keeps the last
 * {@link #KEEP_MS} of samples, and tests every detector on each finished
 * segment.
 */
public final class Live {

  /** How long recent samples are kept for cutting segments, in ms. */
  public static final long KEEP_MS = 5000L;

  private final Segmenter segmenter = new Segmenter();

  private final ArrayDeque<Sample> recent = new ArrayDeque<>();

  private final List<Detector> detectors;

  public Live (List<Detector> detectors) {
    this.detectors = detectors;
  }

  public Segmenter segmenter () {
    return segmenter;
  }

  /** Feed one sample; returns an event when a segment completes, otherwise null. */
  public Event feed (Sample s) {
    recent.addLast(s);
    while (!recent.isEmpty() && s.t - recent.peekFirst().t > KEEP_MS) recent.pollFirst();
    // The sample is queued before the segmenter sees it, so the sample that ends a segment is in
    // the slice.
    Segmenter.Segment seg = segmenter.feed(s);
    if (seg == null) return null;
    List<Sample> slice = new ArrayList<>();
    // Both ends of the segment are inclusive.
    for (Sample r : recent) if (r.t >= seg.start && r.t <= seg.end) slice.add(r);
    double[] f = Features.extract(slice, seg.start, seg.end);
    double[][] seq = Dtw.resample(slice, seg.start, seg.end);
    Event e = new Event(seg, f);
    // The winner is the fired detector with the highest confidence.
    double best = -1;
    for (int i = 0; i < detectors.size(); i++) {
      Detector d = detectors.get(i);
      Detector.Result r = d.test(f, seq);
      // Every detector is recorded in order, fired or not, so winner indexes names and results
      // alike.
      e.names.add(d.name);
      e.results.add(r);
      if (r.fired && r.confidence > best) {
        best = r.confidence;
        e.winner = i;
      }
    }
    return e;
  }

  public static final class Event {

    public final List<String> names = new ArrayList<>();

    public final List<Detector.Result> results = new ArrayList<>();

    /** Index of the winning detector, or -1 when none fired. */
    public int winner = -1;

    public final Segmenter.Segment segment;

    public final double[] features;

    Event (Segmenter.Segment segment, double[] features) {
      this.segment = segment;
      this.features = features;
    }

    public String winnerName () {
      return winner < 0 ? null : names.get(winner);
    }

    public double confidence () {
      return winner < 0 ? 0 : results.get(winner).confidence;
    }

    public String logLine () {
      StringBuilder sb = new StringBuilder(String.format(Locale.US, "%d-%d ms %s", segment.start, segment.end,
              winner < 0 ? "nothing" : String.format(Locale.US, "%s %.2f", winnerName(), confidence())));
      for (int i = 0; i < names.size(); i++) {
        Detector.Result r = results.get(i);
        sb.append(" | ").append(names.get(i)).append(": ")
                .append(r.fired ? String.format(Locale.US, "fired %.2f", r.confidence) : Detector.explain(r));
      }
      return sb.toString();
    }
  }
}
