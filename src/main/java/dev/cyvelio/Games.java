/*
 * Keeps per-tool state for the random tools listed by RandomToolCatalog as one JSON object saved
 * under a single preferences key, and draws each tool's current result into a 13×13 brightness
 * frame, with special handling for dice, coin, eightball and wheel. configure must run first; it
 * binds the store and preferences and loads the saved state. Each mutator (configureTool, roll,
 * resetResult, cycle) copies the state through a JSON round trip, edits and validates the copy,
 * and commits it, so the live state is replaced only after a successful save. A roll picks
 * outcomes with SecureRandom and pins frame snapshots of the referenced designs into the result.
 * draw chooses between tumble animation, text, snapshot artwork and built-in pictures, based on
 * the time since the throw and the selected style.
 */
package dev.cyvelio;

import android.content.SharedPreferences;

import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Configurable random tools whose results carry bounded glyph snapshots. */
final class Games {
    /**
     * Preferences key under which the whole state object is stored as one JSON string.
     */
    private static final String KEY = "interactiveTools.v1";
    /**
     * Animation length after a throw, in milliseconds; settleMs gives eightball the shorter value
     * and every other id the longer one.
     */
    private static final long TUMBLE_MS = 1100, EIGHT_BALL_TUMBLE_MS = 650;
    /**
     * Panel edge length; frames are SIZE*SIZE = 169 ints in row-major order, indexed y*13+x.
     */
    private static final int SIZE = 13;
    private static final SecureRandom RANDOM = new SecureRandom();
    /**
     * Bound by configure; while it is null, a plain commit only replaces the in-memory state.
     */
    private static SharedPreferences prefs;
    /**
     * Source of designs for snapshot, and the path for committing configuration changes.
     */
    private static Store store;
    /**
     * Map from tool id to tool record (config, result, style, thrownAt, shakeEnabled and, after a
     * roll, resultId); it starts as catalog defaults, so reads work before configure.
     */
    private static JSONObject state = defaults();

    private Games() {
    }

    /**
     * An id is known exactly when the catalog resolves it; get relies on this to reject unknown
     * ids.
     */
    static boolean isGame(String id) {
        return RandomToolCatalog.get(id) != null;
    }

    /**
     * Also serves as a deep copy: serialising and reparsing gives an independent object, so edits
     * to it leave state untouched until commit. The checked JSONException becomes an unchecked
     * IllegalArgumentException, which callers here treat as bad input.
     */
    private static JSONObject parse(String text) {
        try {
            return new JSONObject(text);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Applies the same exception wrapping to writes; org.json's put throws for a null key or a
     * non-finite number.
     */
    private static void put(JSONObject o, String key, Object value) {
        try {
            o.put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Builds a fresh state with one tool record per catalog id, each holding that tool's catalog
     * defaults.
     */
    private static JSONObject defaults() {
        JSONObject first = new JSONObject();
        for (String id : RandomToolCatalog.ids()) {
            put(first, id, tool(RandomToolCatalog.get(id).defaults()));
        }
        return first;
    }

    /**
     * No result, the first style and thrownAt 0 mean a new record neither tumbles nor shows an
     * answer; shake gestures start enabled.
     */
    private static JSONObject tool(JSONObject config) {
        JSONObject t = new JSONObject();
        put(t, "config", config);
        put(t, "result", new JSONArray());
        put(t, "style", 0);
        put(t, "thrownAt", 0L);
        put(t, "shakeEnabled", true);
        return t;
    }

    /**
     * Binds the store on every call, but reloads state only when the preferences instance changes,
     * so repeated calls with the same backing keep the in-memory state; reload clears prefs to
     * force a reread. Each saved tool is checked on its own: a missing or invalid entry is
     * replaced by defaults, and the repaired object is written back. If the saved text is not a
     * JSON object, or the write-back throws, the exception is swallowed and state stays at
     * defaults.
     */
    static synchronized void configure(Store backing) {
        SharedPreferences source = backing.preferences();
        store = backing;
        if (prefs == source) return;
        prefs = source;
        state = defaults();
        String saved = source.getString(KEY, null);
        if (saved == null) return;
        try {
            JSONObject loaded = new JSONObject(saved);
            boolean changed = false;
            for (String id : RandomToolCatalog.ids()) {
                if (!loaded.has(id)) {
                    put(loaded, id, tool(RandomToolCatalog.get(id).defaults()));
                    changed = true;
                    continue;
                }
                try {
                    // The round trip makes a non-object value fail here, so it falls into the
                    // per-tool reset below.
                    JSONObject candidate = parse(loaded.getJSONObject(id).toString());
                    JSONObject config = candidate.getJSONObject("config");
                    // Validates without snapshotAssets, so glyph names are checked for shape only
                    // and loading never needs the designs to exist.
                    validate(id, config, false);
                    // The style must index the saved config's style list; for example, with 2
                    // built-in styles and one enabled presentation, 0..2 are accepted.
                    if (candidate.getInt("style") < 0 || candidate.getInt("style") >= styles(id, config).length()) {
                        throw new IllegalArgumentException("style");
                    }
                    // A roll stores at most 8 entries (dice allow 1..8 dice, other tools produce
                    // one), so a longer saved list is treated as invalid.
                    if (candidate.getJSONArray("result").length() > 8) {
                        throw new IllegalArgumentException("result");
                    }
                } catch (Exception e) {
                    put(loaded, id, tool(RandomToolCatalog.get(id).defaults()));
                    changed = true;
                }
            }
            // commit assigns state itself, so the next line only matters when nothing was
            // repaired.
            if (changed) commit(loaded);
            state = loaded;
        } catch (Exception ignored) {
        }
    }

    /**
     * Returns the live tool record; callers here only read it, and every change goes through a
     * copy and commit.
     */
    private static JSONObject get(String id) {
        if (!isGame(id)) throw new IllegalArgumentException("unknown tool: " + id);
        return state.optJSONObject(id);
    }

    private static void commit(JSONObject next) {
        commit(next, false);
    }

    /**
     * Rejects serialized state longer than 8,388,608 characters, the 8 MiB named in the message.
     * Configuration changes go through store.commitPreferenceChange when a store is bound. Other
     * changes use a synchronous commit and throw if it reports failure, which leaves the previous
     * state in place. state is assigned only after the write returns without an exception.
     */
    private static void commit(JSONObject next, boolean configuration) {
        if (next.toString().length() > 8_388_608) {
            throw new IllegalArgumentException("Tool artwork exceeds 8 MiB; shorten imported animations");
        }
        if (configuration && store != null) store.commitPreferenceChange(prefs.edit().putString(KEY, next.toString()));
        else if (prefs != null && !prefs.edit().putString(KEY, next.toString()).commit()) {
            throw new IllegalStateException("Could not save tool; result was not shown");
        }
        state = next;
    }

    /**
     * The list is the catalog's built-in style ids followed by the ids of enabled custom
     * presentations, in order; a presentation without an "enabled" field counts as enabled. Stored
     * style indexes are positions in this list, so disabling or removing a presentation shifts the
     * indexes after it.
     */
    private static JSONArray styles(String id, JSONObject config) {
        JSONArray out = new JSONArray(Arrays.asList(RandomToolCatalog.get(id).styles));
        JSONArray custom = config.optJSONArray("presentations");
        for (int i = 0; custom != null && i < custom.length(); i++) {
            JSONObject p = custom.optJSONObject(i);
            if (p != null && p.optBoolean("enabled", true)) out.put(p.optString("id"));
        }
        return out;
    }

    private static JSONArray styles(String id) {
        return styles(id, get(id).optJSONObject("config"));
    }
    /**
     * Plain array form of the live tool's style list.
     */
    static synchronized String[] styleIds(String id) {
        JSONArray a = styles(id);
        String[] out = new String[a.length()];
        for (int i = 0; i < out.length; i++) out[i] = a.optString(i);
        return out;
    }
    /**
     * A missing flag reads as true, matching the default set by tool.
     */
    static synchronized boolean enabled(String id) {
        return get(id).optBoolean("shakeEnabled", true);
    }

    /**
     * Returns a copy of the state with two derived fields per tool, the style list and whether a
     * result exists; edits to the returned object do not reach state.
     */
    static synchronized JSONObject catalog() {
        JSONObject view = parse(state.toString());
        for (String id : RandomToolCatalog.ids()) {
            JSONObject tool = view.optJSONObject(id);
            put(tool, "styles", styles(id));
            put(tool, "hasResult", tool.optJSONArray("result").length() > 0);
        }
        return view;
    }

    /**
     * Applies a patch to a copy of the tool. shakeEnabled goes to the tool record, presentations
     * and the tool's outcome-list key go into the config, style is resolved last, and any other
     * key is rejected. The whole new config is validated before anything is saved, so a failing
     * patch leaves state unchanged.
     */
    static synchronized JSONObject configureTool(String id, JSONObject patch) {
        JSONObject previous = get(id);
        if (patch == null) throw new IllegalArgumentException("configuration required");
        JSONObject next = parse(state.toString());
        JSONObject tool = next.optJSONObject(id);
        JSONObject config = parse(tool.optJSONObject("config").toString());
        // The previous style is remembered by id rather than by index, so it stays selected when
        // presentations before it are added or removed.
        String wantedStyle = styles(id).optString(previous.optInt("style"));
        Iterator<String> keys = patch.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            if (key.equals("shakeEnabled")) {
                // Both sides default to true, so an explicit true on a tool whose flag is missing
                // does not count as a change and needs no entitlement.
                if (patch.optBoolean(key, true) != previous.optBoolean(key, true)) {
                    Entitlements.requireGestures();
                }
                // optBoolean would accept strings such as "false", so the raw type is checked
                // before the value is stored.
                if (!(patch.opt(key) instanceof Boolean)) {
                    throw new IllegalArgumentException("shakeEnabled must be boolean");
                }
                put(tool, key, patch.opt(key));
            } else if (key.equals("style")) {
                // Applied after the new configuration has been validated.
            } else if (key.equals("presentations")
                    || (id.equals("dice") && key.equals("dice"))
                    || (id.equals("coin") && key.equals("outcomes"))
                    || RandomToolCatalog.get(id).configKey.equals(key)) {
                put(config, key, patch.opt(key));
            } else throw new IllegalArgumentException("unknown setting: " + key);
        }
        // Design snapshots are checked only when a list of outcomes or presentations is replaced;
        // a patch that only sets style or shakeEnabled revalidates the existing glyph names
        // without loading their designs.
        boolean replacementChosen = patch.has("dice") || patch.has("outcomes") || patch.has("entries")
                || patch.has("presentations");
        validate(id, config, replacementChosen);
        JSONArray styles = styles(id, config);
        int preserved = 0;
        // Looks for the remembered style id in the new list and falls back to index 0 when it is
        // gone; for example, p_gold at index 3 moves to index 2 after an earlier presentation is
        // disabled.
        for (int i = 0; i < styles.length(); i++) if (styles.optString(i).equals(wantedStyle)) preserved = i;
        // An explicit style overrides the preserved one and is checked against the new list's
        // bounds.
        if (patch.has("style")) preserved = integer(patch.opt("style"), 0, styles.length() - 1, "style");
        put(tool, "style", preserved);
        put(tool, "config", config);
        commit(next, true);
        // Returns the catalog view, so the caller sees the derived styles and hasResult fields.
        return catalog().optJSONObject(id);
    }

    /**
     * Accepts any Number that is finite, whole and within min..max; for example, 3.0 passes as 3,
     * while 2.5 and the string "3" fail.
     */
    private static int integer(Object value, int min, int max, String name) {
        if (!(value instanceof Number)) throw new IllegalArgumentException(name + " must be an integer");
        double d = ((Number) value).doubleValue();
        if (!Double.isFinite(d) || d != Math.floor(d) || d < min || d > max) {
            throw new IllegalArgumentException(name + " must be " + min + ".." + max);
        }
        return (int) d;
    }

    private static void validate(String id, JSONObject config) {
        validate(id, config, true);
    }

    /**
     * A dice config needs 1..8 dice, each with either 2..1000 sides or 2..64 outcomes; a die with
     * neither fails the sides check. A coin needs exactly 2 outcomes, and other tools need 1..64
     * under the catalog's config key. With snapshotAssets, every referenced design must also load
     * and pass the frame checks.
     */
    private static void validate(String id, JSONObject config, boolean snapshotAssets) {
        validatePresentations(config, snapshotAssets);
        if ("dice".equals(id)) {
            JSONArray dice = config.optJSONArray("dice");
            if (dice == null || dice.length() < 1 || dice.length() > 8) throw new IllegalArgumentException("choose 1..8 dice");
            for (int i = 0; i < dice.length(); i++) {
                JSONObject d = dice.optJSONObject(i);
                if (d == null) throw new IllegalArgumentException("die must be an object");
                Iterator<String> keys = d.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    if (!"sides".equals(key) && !"outcomes".equals(key)) {
                        throw new IllegalArgumentException("unknown die setting: " + key);
                    }
                }
                if (d.has("outcomes")) {
                    if (d.has("sides")) throw new IllegalArgumentException("choose sides or outcomes");
                    outcomes(d.optJSONArray("outcomes"), 2, 64, snapshotAssets);
                } else integer(d.opt("sides"), 2, 1000, "sides");
            }
        } else {
            outcomes(config.optJSONArray(RandomToolCatalog.get(id).configKey),
                    "coin".equals(id) ? 2 : 1, "coin".equals(id) ? 2 : 64, snapshotAssets);
        }
    }

    /**
     * Normalises the entries in place: a plain string becomes {"label": text} and labels are
     * trimmed, so the stored config holds only objects. The 1..32 length and the space-to-tilde
     * check apply before trimming; for example, " HEADS " is checked at 7 characters and stored as
     * "HEADS". A label of spaces only is rejected.
     */
    private static void outcomes(JSONArray values, int min, int max, boolean snapshotAssets) {
        if (values == null || values.length() < min || values.length() > max) {
            throw new IllegalArgumentException("choose " + min + ".." + max + " outcomes");
        }
        for (int i = 0; i < values.length(); i++) {
            Object raw = values.opt(i);
            JSONObject outcome = raw instanceof String ? new JSONObject() : values.optJSONObject(i);
            if (outcome == null) throw new IllegalArgumentException("outcome must be text or an object");
            if (raw instanceof String) put(outcome, "label", raw);
            Iterator<String> keys = outcome.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                if (!"label".equals(key) && !"glyph".equals(key) && !"value".equals(key)) {
                    throw new IllegalArgumentException("unknown outcome setting: " + key);
                }
            }
            Object label = outcome.opt("label");
            if (!(label instanceof String) || ((String) label).trim().isEmpty()
                    || ((String) label).length() > 32 || !((String) label).matches("[ -~]+")) {
                throw new IllegalArgumentException("labels need 1..32 printable ASCII characters");
            }
            put(outcome, "label", ((String) label).trim());
            // value is optional but, when present, must be a whole number in ±1,000,000.
            if (outcome.has("value")) integer(outcome.opt("value"), -1_000_000, 1_000_000, "value");
            if (outcome.has("glyph")) {
                Object glyph = outcome.opt("glyph");
                if (!(glyph instanceof String) || ((String) glyph).length() > 256 || ((String) glyph).isEmpty()) {
                    throw new IllegalArgumentException("glyph needs a saved design name");
                }
                // Only the design name is stored in the config; this snapshot just proves the
                // design is usable, and roll takes its own copy later.
                if (snapshotAssets) {
                    snapshot((String) glyph);
                }
            }
            // Writes the normalised object back into the same slot, which is why the validated
            // config array changes in place.
            try {
                values.put(i, outcome);
            } catch (JSONException e) {
                throw new IllegalArgumentException(e);
            }
        }
    }

    /**
     * An absent key is allowed. When present, it must be an array of at most 8 objects with only
     * id, label, glyphs and enabled. Ids are "p_" plus 1..60 letters, digits, underscores or
     * hyphens, and are unique within the list. glyphs maps an outcome label to a design name, with
     * 1..64 entries.
     */
    private static void validatePresentations(JSONObject config, boolean snapshotAssets) {
        if (!config.has("presentations")) return;
        JSONArray values = config.optJSONArray("presentations");
        if (values == null || values.length() > 8) {
            throw new IllegalArgumentException("At most 8 custom presentations");
        }
        HashSet<String> ids = new HashSet<>();
        int totalArtworkBytes = 0;
        for (int i = 0; i < values.length(); i++) {
            JSONObject p = values.optJSONObject(i);
            if (p == null) throw new IllegalArgumentException("presentation must be an object");
            Iterator<String> keys = p.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                if (!Arrays.asList("id", "label", "glyphs", "enabled").contains(key)) {
                    throw new IllegalArgumentException("unknown presentation field");
                }
            }
            Object id = p.opt("id");
            Object label = p.opt("label");
            if (!(id instanceof String) || !((String) id).matches("p_[A-Za-z0-9_-]{1,60}")
                    || !ids.add((String) id)) {
                throw new IllegalArgumentException("presentation needs unique p_ ID");
            }
            if (!(label instanceof String) || ((String) label).trim().isEmpty()
                    || ((String) label).length() > 40) {
                throw new IllegalArgumentException("presentation label needs 1..40 characters");
            }
            if (p.has("enabled") && !(p.opt("enabled") instanceof Boolean)) {
                throw new IllegalArgumentException("enabled must be boolean");
            }
            JSONObject glyphs = p.optJSONObject("glyphs");
            if (glyphs == null || glyphs.length() < 1 || glyphs.length() > 64) {
                throw new IllegalArgumentException("presentation needs 1..64 outcome-to-glyph mappings");
            }
            Iterator<String> outcomes = glyphs.keys();
            while (outcomes.hasNext()) {
                String outcome = outcomes.next();
                Object glyph = glyphs.opt(outcome);
                if (outcome.isEmpty() || outcome.length() > 32 || !(glyph instanceof String)
                        || ((String) glyph).isEmpty() || ((String) glyph).length() > 256) {
                    throw new IllegalArgumentException("invalid presentation outcome or glyph");
                }
                // Sums the serialized size of every referenced snapshot across all presentations,
                // capped at 524,288 characters; a design mapped to several outcomes counts once
                // per mapping.
                if (snapshotAssets) {
                    totalArtworkBytes += snapshot((String) glyph).toString().length();
                    if (totalArtworkBytes > 512 * 1024) {
                        throw new IllegalArgumentException(
                                "Presentation artwork exceeds 512 KiB; use shorter animations");
                    }
                }
            }
        }
    }

    /**
     * For each presentation, takes the design mapped to the result's label and stores its snapshot
     * under the presentation id. Labels with no mapping are left out, and draw then falls back to
     * text. presentationSnapshots is written even when it stays empty.
     */
    private static void pinPresentations(JSONObject config, JSONObject result) {
        JSONArray presentations = config.optJSONArray("presentations");
        JSONObject snapshots = new JSONObject();
        for (int i = 0; presentations != null && i < presentations.length(); i++) {
            JSONObject p = presentations.optJSONObject(i);
            String glyph = p.optJSONObject("glyphs").optString(result.optString("label"), "");
            if (!glyph.isEmpty()) put(snapshots, p.optString("id"), snapshot(glyph));
        }
        put(result, "presentationSnapshots", snapshots);
    }

    /**
     * Copies a design from the store into JSON. It needs 1..240 frames, one duration of 20..60000
     * ms per frame, and 169 pixels of 0..255 per frame; any pixel where Authoring.disc(i) is false
     * must be 0. The ints are copied into new arrays, so the result holds values rather than
     * references to the store's frames.
     */
    private static JSONObject snapshot(String name) {
        if (store == null) throw new IllegalArgumentException("tool store unavailable");
        List<int[]> source = store.design(name);
        int[] durations = store.durations(name);
        if (source.isEmpty() || source.size() > 240 || durations.length != source.size()) {
            throw new IllegalArgumentException("glyph needs 1..240 valid frames");
        }
        JSONArray frames = new JSONArray(), timing = new JSONArray();
        for (int f = 0; f < source.size(); f++) {
            int[] frame = source.get(f);
            if (frame.length != SIZE * SIZE) throw new IllegalArgumentException("glyph frame must have 169 pixels");
            JSONArray values = new JSONArray();
            for (int i = 0; i < frame.length; i++) {
                if (frame[i] < 0 || frame[i] > 255 || (!Authoring.disc(i) && frame[i] != 0)) {
                    throw new IllegalArgumentException("glyph pixels outside panel/range");
                }
                values.put(frame[i]);
            }
            if (durations[f] < 20 || durations[f] > 60000) throw new IllegalArgumentException("invalid glyph duration");
            frames.put(values);
            timing.put(durations[f]);
        }
        JSONObject snapshot = new JSONObject();
        put(snapshot, "frames", frames);
        put(snapshot, "durationsMs", timing);
        return snapshot;
    }

    /**
     * Only outcomes that carry a glyph name get a glyphSnapshot.
     */
    private static void pin(JSONObject result) {
        if (result.has("glyph")) put(result, "glyphSnapshot", snapshot(result.optString("glyph")));
    }

    /** Returns the serialized state with a different style, without committing it. */
    static synchronized String stagedStyle(String id, int style) {
        // Works on a copy; the returned text carries the new style while the live state keeps the
        // old one.
        JSONObject next = parse(state.toString());
        get(id); // validates identity
        // The range check uses the current style list, built-in styles plus enabled presentations.
        if (style < 0 || style >= styles(id).length()) throw new IllegalArgumentException("style");
        put(next.optJSONObject(id), "style", style);
        return next.toString();
    }
    /**
     * Clearing prefs makes configure treat the backing as new and reread the saved JSON, even for
     * the same preferences instance.
     */
    static synchronized void reload(Store backing) {
        prefs = null;
        configure(backing);
    }

    /**
     * Clears result and resets thrownAt to 0, so the tool draws its idle picture again; resultId
     * is left as it was.
     */
    static synchronized JSONObject resetResult(String id) {
        get(id);
        JSONObject next = parse(state.toString());
        put(next.optJSONObject(id), "result", new JSONArray());
        put(next.optJSONObject(id), "thrownAt", 0L);
        commit(next);
        return catalog().optJSONObject(id);
    }
    /**
     * Moves to the next style index and wraps around; for example, with 3 styles, index 2 goes to
     * 0. Routing through configureTool validates and saves the change as configuration, then the
     * new style id is returned.
     */
    static synchronized String cycle(String id) {
        int style = (get(id).optInt("style") + 1) % styles(id).length();
        JSONObject patch = new JSONObject();
        put(patch, "style", style);
        configureTool(id, patch);
        return styles(id).optString(style);
    }

    /**
     * Picks each die, or the single outcome, with SecureRandom.nextInt(n), which yields 0..n-1; a
     * die with sides becomes label and value idx+1. Each result gets index, count and pinned
     * snapshots, and the tool records a fresh resultId and thrownAt = now. Returns the first
     * result's value, or its index when it has none; for example, a d6 landing on idx 3 returns 4.
     */
    static synchronized int roll(String id, long now) {
        JSONObject config = get(id).optJSONObject("config"), next = parse(state.toString());
        JSONArray results = new JSONArray();
        if ("dice".equals(id)) {
            JSONArray dice = config.optJSONArray("dice");
            for (int i = 0; i < dice.length(); i++) {
                JSONObject die = dice.optJSONObject(i);
                JSONArray outcomes = die.optJSONArray("outcomes");
                int idx = RANDOM.nextInt(outcomes == null ? die.optInt("sides") : outcomes.length());
                // The chosen outcome is copied, so adding index, count and snapshots does not
                // alter the config.
                JSONObject result = outcomes == null ? new JSONObject() : parse(outcomes.optJSONObject(idx).toString());
                if (outcomes == null) {
                    put(result, "label", String.valueOf(idx + 1));
                    put(result, "value", idx + 1);
                }
                put(result, "index", idx);
                put(result, "count", outcomes == null ? die.optInt("sides") : outcomes.length());
                pin(result);
                pinPresentations(config, result);
                results.put(result);
            }
        } else {
            JSONArray outcomes = config.optJSONArray(RandomToolCatalog.get(id).configKey);
            int idx = RANDOM.nextInt(outcomes.length());
            JSONObject result = parse(outcomes.optJSONObject(idx).toString());
            put(result, "index", idx);
            put(result, "count", outcomes.length());
            pin(result);
            pinPresentations(config, result);
            results.put(result);
        }
        put(next.optJSONObject(id), "resultId", UUID.randomUUID().toString());
        put(next.optJSONObject(id), "result", results);
        put(next.optJSONObject(id), "thrownAt", now);
        commit(next);
        JSONObject first = results.optJSONObject(0);
        return first.optInt("value", first.optInt("index"));
    }

    /**
     * True only when a result exists and less than settleMs has passed since thrownAt; a negative
     * age, with now before thrownAt, counts as settled.
     */
    static synchronized boolean tumbling(String id, long now) {
        JSONObject tool = get(id);
        long thrown = tool.optLong("thrownAt");
        long age = now - thrown;
        return tool.optJSONArray("result").length() > 0 && age >= 0 && age < settleMs(id);
    }
    private static long settleMs(String id) {
        return "eightball".equals(id) ? EIGHT_BALL_TUMBLE_MS : TUMBLE_MS;
    }

    /**
     * Joins the labels with " + "; for example, two dice showing 3 and 5 give "3 + 5". A tool with
     * no result gives "SHAKE".
     */
    static synchronized String words(String id, long now) {
        JSONArray results = get(id).optJSONArray("result");
        if (results.length() == 0) return "SHAKE";
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < results.length(); i++) {
            if (i > 0) b.append(" + ");
            b.append(results.optJSONObject(i).optString("label"));
        }
        return b.toString();
    }

    /**
     * Clamps brightness to 0..255 before drawing; for example, 300 draws at 255.
     */
    static synchronized int[] frame(String id, long now, int brightness) {
        int level = Math.max(0, Math.min(255, brightness));
        return draw(id, now, level);
    }
    static synchronized int[] coin(long now, int b) {
        return draw("coin", now, b);
    }
    static synchronized int[] dice(long now, int b) {
        return draw("dice", now, b);
    }
    static synchronized int[] wheel(long now, int b) {
        return draw("wheel", now, b);
    }

    /**
     * Renders the text as a strip and passes a window offset to Frames.window. Text up to 13
     * columns is centred, for example offset -3 for width 7. Wider text scrolls one column per 180
     * ms, with the offset running from -13 up to width-1 and then repeating.
     */
    private static int[] label(String text, long now, int brightness) {
        int[][] glyphs = Frames.smallStrip(text.toUpperCase(Locale.ROOT), brightness);
        int width = glyphs[0].length, offset = width <= SIZE ? -((SIZE - width) / 2)
                : (int) ((Math.max(0, now) / 180) % (width + SIZE)) - SIZE;
        return Frames.window(glyphs, offset);
    }

    /**
     * Draws by phase. With no result, it shows an idle picture. While tumbling, it shows the
     * tool's animation. After settling, it shows the text styles, pinned artwork or
     * custom-presentation snapshots, and otherwise the built-in per-tool picture. Each page of a
     * multi-result roll is timed separately.
     */
    private static int[] draw(String id, long now, int b) {
        JSONObject tool = get(id);
        JSONArray results = tool.optJSONArray("result");
        int[] out = new int[SIZE * SIZE];
        if (results.length() == 0) {
            if ("eightball".equals(id)) return EightBall.ball(b);
            if ("dice".equals(id)) return Dice.face(0, b);
            // A tool other than dice or eightball, with no result, shows a half-bright ring with a
            // question mark.
            disc(out, 1, b / 2);
            letter(out, '?', b);
            return out;
        }
        if (tumbling(id, now)) {
            long age = now - tool.optLong("thrownAt");
            if ("eightball".equals(id)) return EightBall.settling(age, b);
            if ("dice".equals(id)) return Dice.face((int) (age / 140 % 6) + 1, b);
            // Ease-out u = 1-(1-age/1100)^2 drives |cos(4πu)| as the ring's width, so it flips
            // twice, quickly and then slower; for example, at age 550, u = 0.75 and the ring is
            // full width.
            double u = 1.0 - Math.pow(1.0 - age / (double) TUMBLE_MS, 2.0);
            disc(out, Math.abs(Math.cos(2 * Math.PI * 2 * u)), b);
            return out;
        }
        int style = tool.optInt("style");
        // Time since the tumble ended, clamped at 0, drives text scrolling and pagination.
        long settled = Math.max(0, now - tool.optLong("thrownAt") - settleMs(id));
        // Dice style 1 shows the total when every die has a value, otherwise the joined labels;
        // this scrolls on settled time rather than per page.
        if ("dice".equals(id) && style == 1) {
            int sum = 0;
            boolean numeric = true;
            for (int i = 0; i < results.length(); i++) {
                JSONObject r = results.optJSONObject(i);
                numeric &= r.has("value");
                sum += r.optInt("value");
            }
            return label(numeric ? String.valueOf(sum) : words(id, now), settled, b);
        }
        // Several results are shown in turn, each for the pageDuration of its label.
        long[] pageInfo = page(results, settled);
        int page = (int) pageInfo[0];
        long pageTime = pageInfo[1];
        JSONObject result = results.optJSONObject(page);
        if (style == 1) return "eightball".equals(id)
                ? EightBall.answer(result.optString("label"), settled, b)
                : label(result.optString("label"), pageTime, b);
        JSONObject snapshot;
        // Style indexes past the built-in ones name custom presentations, whose snapshots are
        // keyed by presentation id.
        if (style >= RandomToolCatalog.get(id).styles.length) {
            snapshot = result.optJSONObject("presentationSnapshots") == null ? null
                    : result.optJSONObject("presentationSnapshots")
                            .optJSONObject(styles(id).optString(style));
            // A custom presentation without artwork for this outcome falls back to the text.
            if (snapshot == null) return label(result.optString("label"), pageTime, b);
        } else {
            snapshot = result.optJSONObject("glyphSnapshot");
        }
        if (snapshot != null) {
            JSONArray frames = snapshot.optJSONArray("frames"), durations = snapshot.optJSONArray("durationsMs");
            long total = 0;
            // Loops the animation; for example, durations 100 and 200 with pageTime 450 give t =
            // 150, and the walk subtracts 100 to land on frame 1. The last frame absorbs any
            // remainder.
            for (int i = 0; i < durations.length(); i++) total += durations.optInt(i);
            long t = pageTime % Math.max(1, total);
            int index = 0;
            while (index < durations.length() - 1 && t >= durations.optInt(index)) t -= durations.optInt(index++);
            JSONArray source = frames.optJSONArray(index);
            // Scales each pixel by b/255, multiplying before the integer division to keep
            // precision.
            for (int i = 0; i < out.length; i++) out[i] = source.optInt(i) * b / 255;
            return out;
        }
        if ("dice".equals(id)) {
            int value = result.optInt("value");
            int[] face;
            if (value >= 1 && value <= 6) face = Dice.face(value, b);
            else face = label(result.optString("label"), pageTime, b);
            // Dice.page receives the page index and result count for multi-dice rolls.
            Dice.page(face, page, results.length(), b);
            return face;
        }
        if ("coin".equals(id)) {
            disc(out, 1, b / 2);
            String label = result.optString("label");
            // HEADS and TAILS draw their first letter inside the ring; any other label scrolls as
            // text.
            if ("HEADS".equals(label) || "TAILS".equals(label)) letter(out, label.charAt(0), b);
            else return label(label, pageTime, b);
            return out;
        }
        if ("eightball".equals(id)) {
            return EightBall.ballAnswer(result.optString("label"), result.optInt("index", -1), settled, b);
        }
        // The remaining tools alternate, per cycle, between 1800 ms showing the 1-based index with
        // a rim dot at index/count of a turn from the top, and the label for its page duration.
        // For example, index 1 of 4 gives angle 0 and a dot at (12, 6).
        long duration = pageDuration(result.optString("label")), cycle = duration + 1800, t = settled % cycle;
        if (t < 1800) {
            int[] answer = label(String.valueOf(result.optInt("index") + 1), t, b);
            disc(answer, 1, b / 2);
            double angle = 2 * Math.PI * result.optInt("index") / Math.max(1, result.optInt("count", 1)) - Math.PI / 2;
            set(answer, (int) Math.round(Math.cos(angle) * 6) + 6, (int) Math.round(Math.sin(angle) * 6) + 6, b);
            return answer;
        }
        return label(result.optString("label"), t - 1800, b);
    }

    /**
     * Labels up to 13 columns show for 2500 ms. Longer ones get one full scroll,
     * (width+13)*180+500 ms; for example, width 20 gives 6440.
     */
    static long pageDuration(String text) {
        int width = Frames.smallStrip(text.toUpperCase(Locale.ROOT), 1)[0].length;
        return width > SIZE ? Math.max(2500L, (width + (long) SIZE) * 180 + 500) : 2500;
    }

    /** Returns the result page shown after the given time and the time spent on that page. */
    static long[] page(JSONArray results, long settled) {
        // The offset wraps over the summed page durations; for example, two 2500 ms labels at
        // settled 6000 give offset 1000 and return page 0 at 1000 ms.
        long shown = 0;
        for (int i = 0; i < results.length(); i++) shown += pageDuration(results.optJSONObject(i).optString("label"));
        long offset = Math.max(0, settled) % Math.max(1, shown);
        int page = 0;
        while (page < results.length() - 1) {
            long duration = pageDuration(results.optJSONObject(page).optString("label"));
            if (offset < duration) break;
            offset -= duration;
            page++;
        }
        return new long[] { page, offset };
    }

    /**
     * Draws an ellipse outline centred at (6, 6), with vertical radius 6 and horizontal radius
     * round(6*flat), sampled every 4 degrees. For example, flat 0.5 gives a width radius of 3;
     * flat below 1/12 rounds to 0 and draws a vertical line instead.
     */
    private static void disc(int[] out, double flat, int b) {
        final int svgRadius = 6;
        int cx = 6, cy = 6, radius = 6;
        int xr = Math.max(0, (int) Math.round(svgRadius * flat));
        if (xr == 0) {
            for (int y = cy - svgRadius; y <= cy + svgRadius; y++) set(out, cx, y, b);
            return;
        }
        for (int degree = 0; degree < 360; degree += 4) {
            double radians = Math.toRadians(degree);
            set(out, cx + (int) Math.round(Math.cos(radians) * xr), cy + (int) Math.round(Math.sin(radians) * radius), b);
        }
    }

    /**
     * Centres the font glyph on the panel and lights each '#' cell.
     */
    private static void letter(int[] out, char letter, int b) {
        String[] glyph = Font.glyph(letter);
        int top = (SIZE - glyph.length) / 2, left = (SIZE - glyph[0].length()) / 2;
        for (int y = 0; y < glyph.length; y++) {
            for (int x = 0; x < glyph[y].length(); x++) {
                if (glyph[y].charAt(x) == '#') set(out, left + x, top + y, b);
            }
        }
    }

    /**
     * Ignores out-of-panel coordinates and clamps brightness, so callers may pass rounded
     * positions or raw levels.
     */
    private static void set(int[] out, int x, int y, int b) {
        if (x >= 0 && y >= 0 && x < SIZE && y < SIZE) out[y * SIZE + x] = Math.max(0, Math.min(255, b));
    }
}
