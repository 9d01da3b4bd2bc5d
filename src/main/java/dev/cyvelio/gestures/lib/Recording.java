package dev.cyvelio.gestures.lib;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** A recording is samples in time order. */
public final class Recording {

    /** Version of the text format, written in the header. */
    public static final int FORMAT = 1;

    public static final String HEADER = "# agent-glyph-gestures " + FORMAT;
    public static final String COLUMNS = "t_ms,sensor,x,y,z,w";

    public final List<Sample> samples = new ArrayList<>();

    public void add(Sample s) { samples.add(s); }

    public boolean isEmpty() { return samples.isEmpty(); }

    /** Length in time — the first reading starts it, so the result is the end. */
    public long durationMs() {
        // Assumes samples are in time order and timed from the first reading. An empty recording
        // has length 0.
        return samples.isEmpty() ? 0 : samples.get(samples.size() - 1).t;
    }

    /** The readings from one instant to another, inclusive — an example carved from a full recording. */
    public List<Sample> slice(long from, long to) {
        List<Sample> out = new ArrayList<>();
        for (Sample s : samples) {
            if (s.t < from) continue;
            // Stops at the first later reading, which is correct only when samples are in time
            // order. Both ends are included.
            if (s.t > to) break;
            out.add(s);
        }
        return out;
    }

    /** Just one sensor's readings, out of a mixed recording. */
    public static List<Sample> ofKind(List<Sample> in, int kind) {
        List<Sample> out = new ArrayList<>();
        for (Sample s : in) if (s.kind == kind) out.add(s);
        return out;
    }

    /** Estimated rate in Hz for one sensor. Zero if there aren't at least two readings to judge. */
    public double rateHz(int kind) {
        List<Sample> k = ofKind(samples, kind);
        if (k.size() < 2) return 0;
        long span = k.get(k.size() - 1).t - k.get(0).t;
        // Example: 101 readings spanning 1000 ms give 100 Hz. Readings that all share one
        // timestamp give 0.
        return span <= 0 ? 0 : (k.size() - 1) * 1000.0 / span;
    }

    public void write(Writer w) throws IOException {
        w.write(HEADER + "\n" + COLUMNS + "\n");
        for (Sample s : samples) w.write(line(s));
    }

    public static String line(Sample s) {
        // The kind must be a valid index into Sample.NAMES.
        return s.t + "," + Sample.NAMES[s.kind] + ","
                + num(s.x) + "," + num(s.y) + "," + num(s.z) + ","
                + (s.kind == Sample.ROT ? num(s.w) : "") + "\n";
    }

    private static String num(double v) { return String.format(Locale.US, "%.5f", v); }

    public static Recording read(Reader r) throws IOException {
        BufferedReader in = r instanceof BufferedReader ? (BufferedReader) r : new BufferedReader(r);
        Recording rec = new Recording();
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            // Skips blank lines, the header and the column line. Short lines and unknown sensor
            // names are dropped, while a malformed number throws NumberFormatException.
            if (line.isEmpty() || line.startsWith("#") || line.startsWith("t_ms")) continue;
            // A limit of -1 keeps a trailing empty field, so a line without w still has six parts.
            String[] p = line.split(",", -1);
            if (p.length < 5) continue;
            int kind = Sample.kindOf(p[1]);
            if (kind < 0) continue;
            double w = p.length > 5 && !p[5].isEmpty() ? Double.parseDouble(p[5]) : 0;
            rec.add(new Sample(Long.parseLong(p[0]), kind,
                    Double.parseDouble(p[2]), Double.parseDouble(p[3]), Double.parseDouble(p[4]), w));
        }
        return rec;
    }
}
