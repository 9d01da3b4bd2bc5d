package dev.cyvelio;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads and writes the design file formats this tool speaks, by name:
 *  - "editor"      Glyph Matrix Editor, {"v":4,"frames":[{"d":ms,"p":[137 values]}]}
 *  - "glyphdesign" glyph.design, a levels palette plus base-36 cells, artwork selected by the
 *                  variant "bellsprout"
 *  - "toyph"       {"brightness":[169 values]}, a single 13x13 grid
 *  - "agent"       this app's own JSON, {"values":[[169 values]], "durations":[ms]}
 *
 * The canvas is 13x13. A Phone (3) design is rejected on shape, not resampled.
 * Brightness is 8-bit in memory, converted to and from 12-bit levels when a file is read and written.
 */
final class Designs {

    private Designs() {
    }

    /** The wire formats the tool reads and writes. */
    static final String EDITOR = "editor";
    static final String GLYPH_DESIGN = "glyphdesign";
    static final String TOYPH = "toyph";
    static final String AGENT = "agent";
    /** The format names, as listed in messages. */
    static final String FORMATS = EDITOR + ", " + GLYPH_DESIGN + ", " + TOYPH + ", " + AGENT;

    /** Guard against an agent pasting something enormous that is not a design. */
    private static final int MAX_BYTES = 1024 * 1024;

    /** LEDs in the packed (editor) layout of this panel. */
    static final int PACKED = 137;
    /** Sizes that identify a Phone (3) design. */
    private static final int PHONE_3_CELLS = 625;
    private static final int PHONE_3_PACKED = 489;

    /** The panel stores brightness as 12 bits, the writers convert from this tool's 8-bit values. */
    static int to4095(int brightness) {
        // Rounds to the nearest 12-bit level, so 255 gives 4095 and 128 gives 2056. Out-of-range
        // input is clamped first.
        return (clamp(brightness, 0xFF) * 4095 + 127) / 255;
    }

    static int to255(int depth12) {
        // Rounds to the nearest 8-bit value: 2056 gives 128 and 2048 gives 128. So
        // to255(to4095(v)) == v for 0-255.
        return (clamp(depth12, 4095) * 255 + 2047) / 4095;
    }

    private static int clamp(int v, int max) {
        return Math.max(0, Math.min(max, v));
    }

    // ---- format detection ------------------------------------------------------------------

    /** The format of a design file, by what it contains. Also validates the submission.
     *  Throws for a file that is not JSON or not a design rather than guessing.
     */
    static String detect(String json) {
        return detect(parse(json));
    }

    private static String detect(JSONObject obj) {
        // The first match wins, so the order of these tests decides a file that carries several
        // keys. An agent file also has an integer "frames", and it is caught by "values" before
        // the editor test.
        if ("glyph.design".equals(obj.optString("format")) || obj.has("variants")) {
            return GLYPH_DESIGN;
        }
        if (obj.has("brightness")) {
            return TOYPH;
        }
        if (obj.has("values")) {
            return AGENT;
        }
        if (obj.has("frames")) {
            // An editor file's frames hold a "p" array.
            JSONArray frames = obj.optJSONArray("frames");
            // An empty "frames" array, or a first entry without "p", is refused here. Only the
            // first frame is inspected, and readEditor checks the rest.
            if (frames != null && frames.length() > 0 && frames.optJSONObject(0) != null && frames.optJSONObject(0).has("p")) {
                return EDITOR;
            }
            throw new IllegalArgumentException("not a design: \"frames\" should hold {\"d\":ms,\"p\":[" + PACKED + " values]}");
        }
        throw new IllegalArgumentException("not a design file: expected " + FORMATS);
    }

    private static JSONObject parse(String json) {
        if (json == null || json.isBlank()) {
            throw new IllegalArgumentException("the body is empty");
        }
        // This counts chars of the string, and 1024 * 1024 prints as "1 MB".
        if (json.length() > MAX_BYTES) {
            throw new IllegalArgumentException("a design file is at most " + (MAX_BYTES / (1024 * 1024)) + " MB");
        }
        try {
            return new JSONObject(json.trim());
        } catch (JSONException e) {
            throw new IllegalArgumentException("not JSON: " + e.getMessage());
        }
    }

    // ---- reading ----------------------------------------------------------------------------

    /** A design read from a file, every frame already converted to this tool's own layout. */
    static final class Design {
        final String format;        // EDITOR, GLYPH_DESIGN, TOYPH or AGENT
        final String name;          // The design's own title, empty when the file has none.
        final List<int[]> frames;   // Each one the 169 grid values of a frame.
        final int[] durations;      // Milliseconds shown per frame.

        /**
         * The readers always give frames and durations the same length, with each frame 169 values
         * in 0-255.
         */
        Design(String format, String name, List<int[]> frames, int[] durations) {
            this.format = format;
            this.name = name;
            this.frames = frames;
            this.durations = durations;
        }
    }

    /** Parse a design file of any supported format, by its contents. */
    static Design read(String json) {
        JSONObject obj = parse(json);
        String format = detect(obj);
        // A missing or wrongly typed key surfaces as JSONException from get*. It is rethrown as
        // IllegalArgumentException so callers see one exception type for any bad submission.
        try {
            return switch (format) {
                case EDITOR -> readEditor(obj);
                case GLYPH_DESIGN -> readGlyphDesign(obj);
                case TOYPH -> readToyph(obj);
                default -> readAgent(obj);
            };
        } catch (JSONException e) {
            throw new IllegalArgumentException(format + " file is malformed: " + e.getMessage());
        }
    }

    private static Design readEditor(JSONObject obj) throws JSONException {
        JSONArray frames = obj.getJSONArray("frames");
        if (frames.length() == 0) {
            throw new IllegalArgumentException("the design has no frames");
        }
        List<int[]> out = new ArrayList<>();
        int[] durations = new int[frames.length()];
        for (int f = 0; f < frames.length(); f++) {
            JSONObject entry = frames.getJSONObject(f);
            JSONArray p = entry.getJSONArray("p");
            // Tested before the general length check so a Phone (3) file gets a message naming the
            // device.
            if (p.length() == PHONE_3_PACKED) {
                throw new IllegalArgumentException("that is a Phone (3) design (" + PHONE_3_PACKED + " LEDs); this panel has " + PACKED);
            }
            if (p.length() != PACKED) {
                throw new IllegalArgumentException("frame " + f + " has " + p.length() + " values, expected " + PACKED);
            }
            int[] packed = new int[PACKED];
            for (int i = 0; i < PACKED; i++) {
                // Editor values are already 8-bit and are only clamped, not converted.
                packed[i] = clamp(p.getInt(i), 0xFF);
            }
            out.add(unpack(packed));
            // A frame without "d" gets FORMAT_DEFAULT_MS, and Store.clampMs then applies its own
            // range.
            durations[f] = Store.clampMs(entry.optInt("d", FORMAT_DEFAULT_MS));
        }
        return new Design(EDITOR, "", out, durations);
    }

    /** glyph.design limits: at most 240 frames, and cell values one base-36 character each. */
    private static final int MAX_GLYPH_DESIGN_FRAMES = 240;
    /**
     * One base-36 character per cell can index at most 36 levels, 0-9 and a-z.
     */
    private static final int MAX_LEVELS = 36;
    /** The frame duration used when a file gives none. */
    private static final int FORMAT_DEFAULT_MS = 120;

    /** The artwork a glyph.design for this panel must carry. */
    private static final String PRO_VARIANT = "bellsprout";

    /**
     * The glyph.design format. Selected by the {@code bellsprout} variant, so a design carrying
     * artwork for several devices still opens on the Pro. Levels hold 12-bit brightness depths and
     * cells hold base-36 indices, both converted to this tool's 8-bit frames.
     */
    private static Design readGlyphDesign(JSONObject obj) throws JSONException {
        // A file without "formatVersion" counts as version 1.
        if (obj.optInt("formatVersion", 1) > 1) {
            throw new IllegalArgumentException("this glyph.design is a newer format version than 1");
        }
        JSONObject variants = obj.getJSONObject("variants");
        JSONObject variant = variants.optJSONObject(PRO_VARIANT);
        if (variant == null) {
            // The message says whether the file holds Phone (3) artwork or no usable artwork at
            // all.
            throw new IllegalArgumentException(variants.has("arbok")
                    ? "that glyph.design only holds Phone (3) artwork; this panel needs \"" + PRO_VARIANT + "\""
                    : "that glyph.design holds no artwork for the Phone (4a) Pro (\"" + PRO_VARIANT + "\")");
        }
        // A design carrying no palette still draws, with three levels: off, half and full.
        int[] depths;
        JSONArray levels = obj.optJSONArray("levels");
        if (levels == null) {
            // 2048 reads back as 128 and 4095 as 255.
            depths = new int[]{0, 2048, 4095};
        } else {
            if (levels.length() == 0) {
                throw new IllegalArgumentException("the design has no brightness levels");
            }
            if (levels.length() > MAX_LEVELS) {
                throw new IllegalArgumentException("the design has more than " + MAX_LEVELS + " brightness levels");
            }
            depths = new int[levels.length()];
            for (int i = 0; i < depths.length; i++) {
                depths[i] = clamp(levels.getInt(i), 4095);
            }
        }
        JSONArray frames = variant.optJSONArray("frames");
        if (frames == null || frames.length() == 0) {
            throw new IllegalArgumentException("the design has no frames for this panel");
        }
        List<int[]> out = new ArrayList<>();
        int[] durations = new int[frames.length()];
        for (int f = 0; f < frames.length(); f++) {
            JSONObject frame = frames.getJSONObject(f);
            String cells = frame.getString("cells");
            if (cells.length() == PHONE_3_CELLS) {
                throw new IllegalArgumentException("frame " + f + " is a Phone (3) frame (" + PHONE_3_CELLS + " cells); this panel has " + 169);
            }
            if (cells.length() != 169) {
                throw new IllegalArgumentException("frame " + f + " has " + cells.length() + " cells, expected " + 169);
            }
            int[] values = new int[169];
            for (int i = 0; i < 169; i++) {
                int level = base36(cells.charAt(i));
                // A character that is not base-36 gives -1 and fails here too, as does an index
                // past the palette.
                if (level < 0 || level >= depths.length) {
                    throw new IllegalArgumentException("frame " + f + " uses a brightness level the design does not define ('"
                            + cells.charAt(i) + "' at cell " + i + ")");
                }
                values[i] = to255(depths[level]);
            }
            out.add(values);
            durations[f] = Store.clampMs(frame.optInt("durationMs", FORMAT_DEFAULT_MS));
        }
        return new Design(GLYPH_DESIGN, obj.optString("name", ""), out, durations);
    }

    /** A single frame of 169 12-bit brightness values. */
    private static Design readToyph(JSONObject obj) throws JSONException {
        JSONArray brightness = obj.getJSONArray("brightness");
        if (brightness.length() != 169) {
            throw new IllegalArgumentException("\"brightness\" has " + brightness.length() + " values, expected " + 169);
        }
        int[] frame = new int[169];
        for (int i = 0; i < 169; i++) {
            // Toyph values are 12-bit. to255 clamps them, so 5000 reads as 255 and -1 as 0.
            frame[i] = to255(brightness.getInt(i));
        }
        List<int[]> frames = new ArrayList<>();
        frames.add(frame);
        // Toyph holds one frame and no duration, so it always gets 100 ms.
        return new Design(TOYPH, "", frames, new int[]{100});
    }

    private static Design readAgent(JSONObject obj) throws JSONException {
        JSONArray frames = obj.getJSONArray("values");
        if (frames.length() == 0) {
            throw new IllegalArgumentException("the design has no frames");
        }
        JSONArray durations = obj.optJSONArray("durations");
        List<int[]> out = new ArrayList<>();
        int[] ms = new int[frames.length()];
        for (int f = 0; f < frames.length(); f++) {
            JSONArray frame = frames.getJSONArray(f);
            if (frame.length() != 169) {
                throw new IllegalArgumentException("frame " + f + " has " + frame.length() + " values, expected " + 169);
            }
            int[] values = new int[169];
            for (int i = 0; i < 169; i++) {
                values[i] = clamp(frame.getInt(i), 0xFF);
            }
            out.add(values);
            // A missing "durations", or one shorter than "values", gives 100 ms to each frame
            // without an entry.
            ms[f] = Store.clampMs(durations != null && f < durations.length() ? durations.getInt(f) : 100);
        }
        return new Design(AGENT, obj.optString("name", ""), out, ms);
    }

    /** The value of a base-36 digit, either case; -1 for anything else. */
    private static int base36(char ch) {
        if (ch >= '0' && ch <= '9') {
            return ch - '0';
        }
        if (ch >= 'a' && ch <= 'z') {
            return ch - 'a' + 10;
        }
        if (ch >= 'A' && ch <= 'Z') {
            return ch - 'A' + 10;
        }
        return -1;
    }

    // ---- writing ----------------------------------------------------------------------------

    /** Write frames (values 0-255) in a named format. {@code frame} only matters for TOYPH. */
    static String write(String format, String name, List<int[]> frames, int[] durations, int frame) {
        try {
            // A null or empty format writes the editor format.
            return switch (normalise(format)) {
                case EDITOR -> writeEditor(frames, durations);
                case GLYPH_DESIGN -> writeGlyphDesign(name, frames, durations);
                case TOYPH -> writeToyph(frames, frame);
                default -> writeAgent(name, frames, durations);
            };
        } catch (JSONException e) {
            // Every object here is built by this method, so a JSONException is an internal failure
            // and not bad input.
            throw new IllegalStateException(e);
        }
    }

    static String normalise(String format) {
        // Case, '_' and '-' are ignored, so "Glyph-Design" and "GLYPH_DESIGN" both name
        // glyph.design.
        String f = format == null ? "" : format.toLowerCase().replace("_", "").replace("-", "");
        return switch (f) {
            case "", "editor", "gme", "glyphmatrixeditor" -> EDITOR;
            case "glyphdesign", "glyph.design", "glyphworks" -> GLYPH_DESIGN;
            case "toyph" -> TOYPH;
            case "agent", "cyvelio" -> AGENT;
            default -> throw new IllegalArgumentException("unknown format '" + format + "', try: " + FORMATS);
        };
    }

    private static String writeEditor(List<int[]> frames, int[] durations) throws JSONException {
        JSONArray out = new JSONArray();
        for (int f = 0; f < frames.size(); f++) {
            JSONArray p = new JSONArray();
            for (int v : pack(frames.get(f))) {
                p.put(v);
            }
            // durations must have at least frames.size() entries.
            out.put(new JSONObject().put("d", durations[f]).put("p", p));
        }
        return new JSONObject().put("v", 4).put("frames", out).toString();
    }

    /**
     * glyph.design: one brightness level per distinct value present, in order of brightness. When
     * more than {@link #MAX_LEVELS} are present, the values are merged onto 36 evenly spaced steps
     * so the palette fits. Throws when there are more than {@link #MAX_GLYPH_DESIGN_FRAMES} frames.
     */
    private static String writeGlyphDesign(String name, List<int[]> frames, int[] durations) throws JSONException {
        if (frames.size() > MAX_GLYPH_DESIGN_FRAMES) {
            throw new IllegalArgumentException("glyph.design holds at most " + MAX_GLYPH_DESIGN_FRAMES
                    + " frames; this design has " + frames.size());
        }
        // A TreeSet keeps the values ascending. The palette built from it is therefore sorted,
        // which Arrays.binarySearch below requires.
        java.util.TreeSet<Integer> present = new java.util.TreeSet<>();
        for (int[] frame : frames) {
            for (int value : frame) {
                present.add(value);
            }
        }
        // one level per distinct value when they all fit; otherwise merge them into 36 evenly
        // spaced steps so nothing overflows the cap
        boolean quantise = present.size() > MAX_LEVELS;
        // quantised yields at most 36 distinct values, so every palette index fits one base-36
        // digit.
        if (quantise) {
            java.util.TreeSet<Integer> merged = new java.util.TreeSet<>();
            for (int value : present) {
                merged.add(quantised(value));
            }
            present = merged;
        }
        int[] palette = new int[present.size()];
        JSONArray levels = new JSONArray();
        int i = 0;
        for (int value : present) {
            palette[i++] = value;
            levels.put(to4095(value));
        }
        JSONArray out = new JSONArray();
        for (int f = 0; f < frames.size(); f++) {
            StringBuilder cells = new StringBuilder(169);
            for (int v : frames.get(f)) {
                // A value must be looked up exactly as it was added to the palette, quantised or
                // not, or the search finds no index. forDigit writes lowercase, and base36 reads
                // either case.
                int index = Arrays.binarySearch(palette, quantise ? quantised(v) : v);
                cells.append(Character.forDigit(index, 36));
            }
            out.put(new JSONObject().put("durationMs", durations[f]).put("cells", cells.toString()));
        }
        // Truncated to seconds so the ISO-8601 text carries no fraction. Both timestamps share
        // this one instant.
        String now = Instant.now().truncatedTo(ChronoUnit.SECONDS).toString();
        // A single frame is static and does not loop; keyMode is always playPause.
        boolean animated = frames.size() > 1;
        return new JSONObject()
                .put("format", "glyph.design").put("formatVersion", 1)
                .put("id", id(name)).put("name", name.length() > 64 ? name.substring(0, 64) : name)
                .put("createdAt", now).put("modifiedAt", now).put("createdWith", TOOL)
                .put("kind", animated ? "dynamic" : "static")
                .put("keyMode", "playPause")
                .put("loop", animated)
                .put("levels", levels)
                .put("variants", new JSONObject().put(PRO_VARIANT,
                        new JSONObject().put("frames", out))).toString();
    }

    /** Snap a brightness onto the 36 levels kept when there are too many values for one each. */
    private static int quantised(int value) {
        // Maps 0-255 onto steps 0-35 and back. For example, 100 gives step 14 and comes back as
        // 102. 0 and 255 stay fixed.
        int step = (value * 35 + 127) / 255;
        return (step * 255 + 17) / 35;
    }

    /** A design title reduced to letters, digits, '_' and '-', at most 64 characters. */
    static String id(String name) {
        // Each run of other characters becomes one '-', and leading or trailing dashes are
        // dropped, so "My Design!" gives "My-Design". name must not be null.
        String id = name.replaceAll("[^A-Za-z0-9_-]+", "-").replaceAll("^-+|-+$", "");
        if (id.length() > 64) {
            id = id.substring(0, 64);
        }
        // A title with no usable characters still gets a non-empty id.
        return id.isEmpty() ? "design" : id;
    }

    private static String writeToyph(List<int[]> frames, int frame) throws JSONException {
        // Toyph holds one grid, so only the chosen frame is written, as 12-bit values.
        if (frame < 0 || frame >= frames.size()) {
            throw new IllegalArgumentException("no frame " + frame + "; the design has " + frames.size());
        }
        JSONArray brightness = new JSONArray();
        for (int v : frames.get(frame)) {
            brightness.put(to4095(v));
        }
        return new JSONObject()
                .put("device", "Phone4aPro").put("gridSize", 13)
                .put("version", "1.0").put("brightness", brightness).toString();
    }

    static String writeAgent(String name, List<int[]> frames, int[] durations) throws JSONException {
        JSONArray art = new JSONArray();
        JSONArray values = new JSONArray();
        JSONArray ms = new JSONArray();
        for (int f = 0; f < frames.size(); f++) {
            art.put(Frames.toAscii(frames.get(f)));
            JSONArray one = new JSONArray();
            for (int v : frames.get(f)) {
                one.put(v);
            }
            values.put(one);
            ms.put(durations[f]);
        }
        // "ok", "art" and the integer "frames" are extra to the reader. readAgent only uses
        // "values", "durations" and "name", so this output reads back as AGENT.
        return new JSONObject().put("ok", true).put("name", name).put("frames", frames.size())
                .put("durations", ms).put("art", art).put("values", values).toString();
    }

    // ---- packed layout -----------------------------------------------------------------------

    /** The 137 LEDs of the panel's circle, row by row, in the editor's order. The row widths are
     *  {@link Frames#WIDTHS}.
     */
    static int[] pack(int[] frame) {
        int[] out = new int[PACKED];
        int o = 0;
        for (int y = 0; y < 13; y++) {
            // Each row is centred in the 13 columns. A width of 5 gives pad 4 and columns 4-8.
            // Frames.WIDTHS must sum to PACKED, or out is left short or overruns.
            int pad = (13 - Frames.WIDTHS[y]) / 2;
            for (int x = pad; x < pad + Frames.WIDTHS[y]; x++) {
                // frame must hold 169 values, row-major.
                out[o++] = frame[y * 13 + x];
            }
        }
        return out;
    }

    /** Inverse of {@link #pack}. Corner cells come back dark. */
    static int[] unpack(int[] packed) {
        int[] out = new int[169];
        int i = 0;
        for (int y = 0; y < 13; y++) {
            int pad = (13 - Frames.WIDTHS[y]) / 2;
            for (int x = pad; x < pad + Frames.WIDTHS[y]; x++) {
                // Cells outside each row's width are never written and stay 0.
                out[y * 13 + x] = packed[i++];
            }
        }
        return out;
    }

    private static final String TOOL = "Agent Glyph";
}
