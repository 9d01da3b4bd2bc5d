/*
 * Routes /v1 requests to handlers that read a JSON body, check its fields and answer a JSON
 * object, and turns every fail call into an error body with its status. Drafts are stored as JSON
 * strings in the store's preferences. Every call that names a draft goes through draft(), which
 * refuses a stale revision or hash with a 409, so one client cannot silently overwrite another's
 * edit. Validation and review are kept as markers inside the draft and change neither its revision
 * nor its content hash. Save copies the reviewed frames into the store, and the static helpers at
 * the end build objects, check input and hash for this and other classes.
 */
package dev.cyvelio;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The /v1 glyph-creation API. A draft is a separate editable glyph, frames of 169 values with
 * their holds, kept in the store's preferences with a revision and a content hash. A revision is
 * validated, reviewed and then saved as a new design; nothing here assigns or plays a glyph, and
 * creation is free.
 */
final class Authoring {
    /**
     * MAX_FRAMES bounds content() and is reported by capabilities; MAX_NAME bounds the save name
     * and MAX_NOTES the review notes.
     */
    static final int MAX_FRAMES = 240;
    static final int MAX_NAME = 60;
    static final int MAX_NOTES = 1000;

    /** A draft is stored as JSON under this prefix and its id. */
    private static final String DRAFT = "authoring.draft:";

    /**
     * Each row holds the method, the path, the body field names separated by spaces, and a
     * description, which capabilities() publishes unchanged; the "|" in /v1/render separates its
     * two accepted request shapes. Routing is decided in handle, not by these rows, so a new
     * operation needs an entry in both places.
     */
    private static final String[][] OPERATIONS = {
            {"GET", "/v1/capabilities", "", "Bounds, operations and synthetic preview support"},
            {"GET", "/v1/glyphs", "", "Every saved design with its holds and content hash"},
            {"POST", "/v1/preview", "kind name variant atMs brightness preferences severity word stepMs value",
                    "Renders a face, animation or layer from request-local fixtures; never plays"},
            {"POST", "/v1/drafts", "frames durationsMs", "Creates a separate editable draft at revision 1"},
            {"POST", "/v1/drafts/update", "draftId revision hash frames durationsMs",
                    "Replaces a draft's frames; needs its current revision"},
            {"POST", "/v1/drafts/delete", "draftId revision hash", "Deletes a draft"},
            {"POST", "/v1/render", "draftId revision hash | frames durationsMs",
                    "Renders a draft revision or given frames without playback"},
            {"POST", "/v1/validate", "draftId revision hash", "Checks an exact draft revision frame by frame"},
            {"POST", "/v1/reviews", "draftId revision hash notes", "Records a review of a validated revision"},
            {"POST", "/v1/save", "draftId revision hash name",
                    "Saves a reviewed revision as the new design NAME@N; earlier revisions and assignments stay, nothing is assigned or played"},
    };

    /**
     * The HTTP status and JSON body that handle answers with; every success has status 200.
     */
    static final class Result {
        final int status;
        final JSONObject body;

        Result(int status, JSONObject body) {
            this.status = status;
            this.body = body;
        }
    }

    /** What fail throws; handle answers it with its status and a structured error. */
    private static final class Failure extends IllegalArgumentException {
        /**
         * code is a machine-readable kind such as INVALID_INPUT, and path names the field or cell
         * at fault, as in frames[3][40]; extending IllegalArgumentException keeps it unchecked, so
         * fail needs no throws clause.
         */
        final int status;
        final String code, path;

        Failure(int status, String code, String path, String message) {
            super(message);
            this.status = status;
            this.code = code;
            this.path = path;
        }
    }

    /**
     * The only state this class holds; every draft and counter lives in the store's preferences
     * between requests.
     */
    private final Store store;

    Authoring(Store store) {
        this.store = store;
    }

    /** Answers a /v1 request, or null for a path this API does not have. */
    Result handle(String method, String path, Map<String, String> params, String body) throws Exception {
        // Only these two read paths take GET; every other path in the list below takes POST.
        boolean read = path.equals("/v1/capabilities") || path.equals("/v1/glyphs");
        // Returning null rather than an error lets the caller try other routes for paths outside
        // this API.
        if (!read && !List.of("/v1/preview", "/v1/drafts", "/v1/drafts/update", "/v1/drafts/delete",
                "/v1/render", "/v1/validate", "/v1/reviews", "/v1/save").contains(path)) return null;
        try {
            // The method is checked before the query, so a wrong method that also has query
            // parameters answers 405, not 400.
            if (!method.equals(read ? "GET" : "POST"))
                fail(405, "METHOD_NOT_ALLOWED", "method", "Use " + (read ? "GET" : "POST"));
            if (!params.isEmpty())
                fail(400, "INVALID_INPUT", "query", "Use a JSON body, without query parameters");
            if (path.equals("/v1/capabilities")) return new Result(200, capabilities());
            if (path.equals("/v1/glyphs")) return new Result(200, obj("ok", true, "glyphs", glyphs()));
            // The body is parsed only for POST paths; text that is not JSON throws a
            // JSONException, which is not a Failure and so leaves handle instead of becoming an
            // error body.
            JSONObject request = new JSONObject(body);
            switch (path) {
                case "/v1/preview": return new Result(200, SyntheticPreview.render(request));
                case "/v1/drafts": return new Result(200, create(request));
                case "/v1/drafts/update": return new Result(200, update(request));
                case "/v1/drafts/delete": return new Result(200, delete(request));
                case "/v1/render": return new Result(200, render(request));
                case "/v1/validate": return new Result(200, validate(request));
                case "/v1/reviews": return new Result(200, review(request));
                // After the list check above, only /v1/save can reach default.
                default: return new Result(200, save(request));
            }
        } catch (Failure f) {
            // Each Failure becomes {ok:false, error:{code, path, message}} with the status it
            // carries.
            return new Result(f.status, obj("ok", false, "error",
                    obj("code", f.code, "path", f.path, "message", f.getMessage())));
        }
    }

    private JSONObject capabilities() throws Exception {
        JSONArray operations = new JSONArray();
        for (String[] op : OPERATIONS)
            operations.put(obj("method", op[0], "path", op[1], "body", op[2], "does", op[3]));
        // Limits are read from the same constants that content() and the store check against, so a
        // client that stays inside them passes input validation.
        return obj("ok", true, "access", "free", "bounds", obj("width", 13, "height", 13,
                        "values", 169, "rowWidths", new JSONArray(Frames.WIDTHS), "discPixels", 137,
                        "level", obj("min", 0, "max", 255), "frames", obj("min", 1, "max", MAX_FRAMES),
                        "durationMs", obj("min", Store.MIN_FRAME_MS, "max", Store.MAX_FRAME_MS,
                                "default", Store.DEFAULT_FRAME_MS),
                        "nameLength", MAX_NAME, "notesLength", MAX_NOTES),
                "flow", "drafts, then validate and review an exact revision, then save it",
                "operations", operations, "preview", SyntheticPreview.describe());
    }

    /**
     * The hash of each design is built from an object with the same two keys contentHash uses, so
     * it is computed the same way as a draft's hash.
     */
    private JSONArray glyphs() throws Exception {
        JSONArray out = new JSONArray();
        for (String name : store.designNames()) {
            JSONArray frames = new JSONArray();
            for (int[] frame : store.design(name)) frames.put(new JSONArray(frame));
            JSONObject content = obj("frames", frames, "durationsMs", new JSONArray(store.durations(name)));
            out.put(obj("name", name, "spec", "design:" + name, "frames", frames.length(),
                    "durationsMs", content.get("durationsMs"), "hash", hash(content)));
        }
        return out;
    }

    private JSONObject create(JSONObject request) throws Exception {
        fields(request, "frames", "durationsMs");
        // Draft ids come from a running counter in preferences: the first draft is d1 and the next
        // d2, and because the counter only grows a deleted draft's id is never used again.
        long number = store.preferences().getLong("authoring.drafts", 0) + 1;
        JSONObject draft = content(request).put("id", "d" + number).put("revision", 1);
        // The counter is stored only after content() has accepted the request, so rejected input
        // does not use up an id.
        store.preferences().edit().putLong("authoring.drafts", number).apply();
        return write(draft);
    }

    private JSONObject update(JSONObject request) throws Exception {
        fields(request, "draftId", "revision", "hash", "frames", "durationsMs");
        // draft() checks that the caller holds the current revision, and the hash if it was sent,
        // before the content is replaced.
        JSONObject draft = draft(request);
        // The new content starts without validation or review.
        return write(content(request).put("id", draft.getString("id"))
                .put("revision", draft.getLong("revision") + 1));
    }

    private JSONObject delete(JSONObject request) throws Exception {
        fields(request, "draftId", "revision", "hash");
        // draft() guards delete the same way, so a stale revision cannot delete a draft that has
        // moved on.
        String id = draft(request).getString("id");
        // Only the draft key is removed; designs already saved from it remain in the store.
        store.preferences().edit().remove(DRAFT + id).apply();
        return obj("ok", true, "draftId", id, "deleted", true);
    }

    /** Each frame as the panel holds it, from a draft revision or from frames in the request. */
    private JSONObject render(JSONObject request) throws Exception {
        // The presence of draftId chooses the mode: with it only draftId, revision and hash are
        // allowed; without it, frames and optional durationsMs are checked as for a new draft and
        // nothing is stored.
        boolean fromDraft = request.has("draftId");
        if (fromDraft) fields(request, "draftId", "revision", "hash");
        else fields(request, "frames", "durationsMs");
        JSONObject content = fromDraft ? draft(request) : content(request);
        JSONArray frames = content.getJSONArray("frames"), durations = content.getJSONArray("durationsMs");
        JSONArray samples = new JSONArray();
        // at is each frame's start offset: holds [100, 200, 50] give atMs 0, 100 and 300 and a
        // totalMs of 350.
        long at = 0;
        for (int i = 0; i < frames.length(); i++) {
            JSONObject diagnostics = PixelDiagnostics.inspect(frames.getJSONArray(i), "frames[" + i + "]");
            samples.put(obj("index", i, "atMs", at, "durationMs", durations.getLong(i),
                    "values", frames.getJSONArray(i), "packed137", diagnostics.getJSONArray("packed137")));
            at += durations.getLong(i);
        }
        // hash covers only frames and holds, while renderHash covers the per-frame samples,
        // including PixelDiagnostics' packed137 form.
        return obj("ok", true, "hash", contentHash(content), "totalMs", at,
                "renderHash", hash(obj("samples", samples)), "samples", samples);
    }

    /** Measures every frame of the exact revision and records it as validated. */
    private JSONObject validate(JSONObject request) throws Exception {
        fields(request, "draftId", "revision", "hash");
        JSONObject draft = draft(request);
        // Each frame contributes one measurements entry in order, while warnings from all frames
        // are flattened into a single list.
        JSONArray frames = draft.getJSONArray("frames"), measured = new JSONArray(), warnings = new JSONArray();
        for (int i = 0; i < frames.length(); i++) {
            JSONObject diagnostics = PixelDiagnostics.inspect(frames.getJSONArray(i), "frames[" + i + "]");
            measured.put(diagnostics.getJSONObject("measurements"));
            JSONArray found = diagnostics.getJSONArray("warnings");
            for (int w = 0; w < found.length(); w++) warnings.put(found.get(w));
        }
        // Adding the marker leaves revision and content hash unchanged, so the client's revision
        // and hash stay valid for review and save.
        write(draft.put("validated", draft.getLong("revision")));
        return obj("ok", true, "valid", true, "draftId", draft.getString("id"),
                "revision", draft.getLong("revision"), "hash", contentHash(draft),
                "measurements", measured, "warnings", warnings);
    }

    private JSONObject review(JSONObject request) throws Exception {
        fields(request, "draftId", "revision", "hash", "notes");
        JSONObject draft = draft(request);
        long revision = draft.getLong("revision");
        // optLong gives 0 for a draft that was never validated, and revisions start at 1, so it
        // never matches; an update raises the revision, so validating revision 2 does not cover
        // revision 3.
        if (draft.optLong("validated") != revision)
            fail(400, "VALIDATION_REQUIRED", "revision", "Validate revision " + revision + " first");
        // The review records the content hash and the time in epoch milliseconds; when notes are
        // absent they become an empty string.
        JSONObject review = obj("revision", revision, "hash", contentHash(draft), "notes",
                request.has("notes") ? string(request, "notes", MAX_NOTES) : "",
                "at", System.currentTimeMillis());
        write(draft.put("review", review));
        return obj("ok", true, "draftId", draft.getString("id"), "review", review);
    }

    /**
     * Stores the reviewed revision as the design NAME@N with the next N, so earlier revisions, and
     * whatever is assigned to them, stay as they are.
     */
    private JSONObject save(JSONObject request) throws Exception {
        fields(request, "draftId", "revision", "hash", "name");
        JSONObject draft = draft(request);
        long revision = draft.getLong("revision");
        JSONObject review = draft.optJSONObject("review");
        // update rebuilds the draft from fresh content without this marker, so any edit after a
        // review requires a new validation and review before save.
        if (review == null || review.getLong("revision") != revision)
            fail(400, "REVIEW_REQUIRED", "revision", "Review revision " + revision + " first");
        // Length is checked before trimming, so a name of 60 characters plus surrounding spaces
        // fails even though the trimmed name would fit.
        String glyph = string(request, "name", MAX_NAME).trim();
        if (glyph.isEmpty()) fail(400, "INVALID_INPUT", "name", "Name the glyph");
        // The per-name counter starts from the last number saved here: with authoring.saved:Cat at
        // 2, the next candidate is Cat@3.
        long number = store.preferences().getLong("authoring.saved:" + glyph, 0) + 1;
        List<String> existing = store.designNames();
        while (existing.contains(glyph + "@" + number)) number++;
        String name = glyph + "@" + number;
        JSONArray frames = draft.getJSONArray("frames"), durations = draft.getJSONArray("durationsMs");
        List<int[]> saved = new ArrayList<>();
        int[] holds = new int[frames.length()];
        for (int i = 0; i < frames.length(); i++) {
            int[] frame = new int[169];
            // content() range-checked every value when the draft was written, so the values are
            // copied as ints without further checks.
            for (int j = 0; j < 169; j++) frame[j] = frames.getJSONArray(i).getInt(j);
            saved.add(frame);
            holds[i] = durations.getInt(i);
        }
        // The design is saved before the counter is advanced; the draft and its review remain in
        // preferences, so saving again gives the next number.
        store.saveDesign(name, saved, holds);
        store.preferences().edit().putLong("authoring.saved:" + glyph, number).apply();
        return obj("ok", true, "name", name, "spec", "design:" + name, "glyph", glyph,
                "glyphRevision", number, "draftId", draft.getString("id"), "revision", revision,
                "hash", contentHash(draft));
    }

    /** The draft named by draftId, when revision (and hash, if given) are still current. */
    private JSONObject draft(JSONObject request) throws Exception {
        // draftId is limited to 40 characters before it forms the preference key.
        String id = string(request, "draftId", 40);
        String stored = store.preferences().getString(DRAFT + id, null);
        if (stored == null) fail(404, "NOT_FOUND", "draftId", "No active draft " + id);
        JSONObject draft = new JSONObject(stored);
        // revision is required, since opt gives null and integer rejects that, and it must be at
        // least 1.
        long revision = integer(request.opt("revision"), 1, Long.MAX_VALUE, "revision");
        String hash = contentHash(draft);
        boolean staleRevision = revision != draft.getLong("revision");
        // hash is optional; revision is tested first, so when both are stale the error path names
        // revision, and the message carries the current revision and hash so the client can
        // reload.
        if (staleRevision || request.has("hash") && !string(request, "hash", 64).equals(hash))
            fail(409, "REVISION_CONFLICT", staleRevision ? "revision" : "hash", "REVISION_CONFLICT: draft "
                    + id + " is at revision " + draft.getLong("revision") + ", hash " + hash);
        return draft;
    }

    private JSONObject write(JSONObject draft) throws Exception {
        // Every stored change passes through here; the reply echoes id, revision, hash and frame
        // count, but not the frames.
        store.preferences().edit().putString(DRAFT + draft.getString("id"), draft.toString()).apply();
        return obj("ok", true, "draftId", draft.getString("id"), "revision", draft.getLong("revision"),
                "hash", contentHash(draft), "frames", draft.getJSONArray("frames").length());
    }

    /** Frames of 169 levels 0..255 and one hold per frame, the default hold when none are given. */
    private static JSONObject content(JSONObject request) throws Exception {
        JSONArray in = request.optJSONArray("frames");
        // frames must be an array of 1 to MAX_FRAMES entries.
        if (in == null || in.length() < 1 || in.length() > MAX_FRAMES)
            fail(400, "INVALID_INPUT", "frames", "Provide 1.." + MAX_FRAMES + " frames of 169 values");
        JSONArray holds = request.has("durationsMs") ? request.optJSONArray("durationsMs") : null;
        // durationsMs, when present, must be an array with one entry per frame; when absent every
        // hold becomes Store.DEFAULT_FRAME_MS.
        if (request.has("durationsMs") && (holds == null || holds.length() != in.length()))
            fail(400, "INVALID_INPUT", "durationsMs", "Provide one hold per frame");
        JSONArray frames = new JSONArray(), durations = new JSONArray();
        for (int i = 0; i < in.length(); i++) {
            // Values are copied into new arrays as the longs integer returns, so a value sent as
            // 12.0 is stored as 12.
            JSONArray frame = in.optJSONArray(i), values = new JSONArray();
            if (frame == null || frame.length() != 169)
                fail(400, "INVALID_INPUT", "frames[" + i + "]", "Expected 169 values");
            for (int j = 0; j < 169; j++)
                values.put(integer(frame.get(j), 0, 255, "frames[" + i + "][" + j + "]"));
            frames.put(values);
            durations.put(holds == null ? Store.DEFAULT_FRAME_MS : integer(holds.get(i),
                    Store.MIN_FRAME_MS, Store.MAX_FRAME_MS, "durationsMs[" + i + "]"));
        }
        return obj("frames", frames, "durationsMs", durations);
    }

    /** The hash of a draft's or design's frames and holds alone. */
    private static String contentHash(JSONObject content) throws Exception {
        // Only frames and durationsMs enter the hash, so the id and the validated and review
        // markers never change it.
        return hash(obj("frames", content.get("frames"), "durationsMs", content.get("durationsMs")));
    }

    // -- helpers shared with SyntheticPreview, PixelDiagnostics and Games --

    /** A JSON object from key, value pairs, in order. */
    static JSONObject obj(Object... keyValues) throws Exception {
        JSONObject out = new JSONObject();
        // Arguments must alternate String key and value; with an odd count the last key has no
        // value and keyValues[i + 1] runs past the array.
        for (int i = 0; i < keyValues.length; i += 2) out.put((String) keyValues[i], keyValues[i + 1]);
        return out;
    }

    /** Fails on any key not allowed. */
    static void fields(JSONObject o, String... allowed) {
        // Only unknown keys fail here; each handler checks for itself whether the fields it needs
        // are present.
        for (Iterator<String> it = o.keys(); it.hasNext();) {
            String key = it.next();
            if (!Arrays.asList(allowed).contains(key)) fail(400, "INVALID_INPUT", key, "Unknown field " + key);
        }
    }

    /** A required string of at most maxLength characters. */
    static String string(JSONObject o, String key, int maxLength) {
        Object value = o.opt(key);
        // An absent key and a value that is not a String, such as a number, fail with the same
        // message.
        if (!(value instanceof String) || ((String) value).length() > maxLength)
            fail(400, "INVALID_INPUT", key, "Expected a string of at most " + maxLength + " characters");
        return (String) value;
    }

    /** A whole number in min..max; an integral form such as 3.0 counts. */
    static long integer(Object value, long min, long max, String path) {
        // Comparing the double and long forms rejects fractions: 3.5 has longValue 3 and fails,
        // while 3.0 passes as 3; a numeric string such as "3" is not a Number and fails.
        if (!(value instanceof Number) || ((Number) value).doubleValue() != ((Number) value).longValue()
                || ((Number) value).longValue() < min || ((Number) value).longValue() > max)
            fail(400, "INVALID_INPUT", path, "Expected an integer in " + min + ".." + max);
        return ((Number) value).longValue();
    }

    /** Always throws; handle answers with status and {code, path, message}. */
    static void fail(int status, String code, String path, String message) {
        // Callers may write code after fail as though it returned, because the throw always ends
        // the call.
        throw new Failure(status, code, path, message);
    }

    /** SHA-256 of the object's JSON text, in hex. */
    static String hash(JSONObject o) throws Exception {
        StringBuilder hex = new StringBuilder();
        // Each digest byte becomes two lowercase hex digits, 64 characters in all, which matches
        // the 64-character limit draft() puts on hash.
        for (byte b : MessageDigest.getInstance("SHA-256").digest(o.toString().getBytes(StandardCharsets.UTF_8)))
            hex.append(String.format("%02x", b));
        return hex.toString();
    }

    /** Whether the index of a 169-value frame is one of the 137 LEDs. */
    static boolean disc(int index) {
        // index % 13 is the column and index / 13 is the row, so index 14 is (1, 1).
        return Frames.exists(index % 13, index / 13);
    }
}
