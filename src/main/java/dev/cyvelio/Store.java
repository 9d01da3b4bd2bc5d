package dev.cyvelio;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Telephony;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Settings and the glyphs you have made, saved on the phone:
 * which face, which glyph means which event, the designs themselves,
 * and the rules.
 */
final class Store {
    /** Call display choices. */
    static final String CALL_NAME = "name";
    static final String CALL_NONE = "call";
    static final String CALL_NUMBER = "number";

    static final String NOTIFICATION = "notification";

    /** The events an agent reports; the app maps a hook's name onto one of these. */
    static final String[] EVENTS =
            {"start", "thinking", "working", "typing", "attention", "done", "error", "end"};

    /** Handset life-cycle events mapped to reserved local events. */
    static final String[] SYSTEM_EVENTS = {"charging", "unplugged", "battery_low", "unlock"};

    /** What each event gets until you change it. */
    private static final Map<String, String> DEFAULTS =
            Map.of("start", "anim:pulse", "thinking", "anim:thinking",
                    "working", "anim:wave", "typing", "anim:typing", "attention", "anim:attention",
                    "done", "anim:check", "error", "anim:error", "end", "clear");

    /** Automatic local states in the default priority order. */
    static final String[] STATE_ORDER = {"emergency", "call", "navigation", "focus", "meeting",
            "rain", "music", "charging", "glance", "battery", "notifications"};

    private static final Set<String> OFF_BY_DEFAULT =
            Set.of("notifications");

    /** What the glyph may show for a call. */
    static final String[] CALL_SHOWS = {"name", "number", "call"};

    /** Tap-rotation defaults, in order. */
    static final String[] TAP_FACES_DEFAULT =
            {"smart", "clock", "night", "analog", "day", "battery", "moon"};

    /** Built-in smart-face options. */
    static final String[] SMART_OPTIONS = {"lowbattery", "focus", "meeting", "glance", "night", "alarm", "rain"};

    /** Smart-face toggle defaults: low battery and focus start ON. */
    private static final Set<String> SMART_ON_BY_DEFAULT =
            Set.of("lowbattery", "focus");

    private final SharedPreferences prefs;

    /** null when built from bare preferences. */
    private final Context context;

    Store(Context context) {
        // The application context is kept so the store never holds on to a shorter-lived context.
        this.context = context.getApplicationContext();
        Entitlements.configure(this.context);
        Billing.get(this.context);
        prefs = this.context.getSharedPreferences("agent-glyph", Context.MODE_PRIVATE);
        Journal.init(this.context);
    }

    /** Builds a store over the given preferences, without a context. */
    Store(SharedPreferences preferences) {
        // Without a context, entitlements, billing and the journal are not set up here.
        context = null;
        prefs = preferences;
    }

    /**
     * Writes made through this object skip the settings revision unless they go through
     * commitPreferenceChange.
     */
    SharedPreferences preferences() {
        return prefs;
    }

    boolean pro() {
        return Entitlements.hasAdvanced();
    }

    /** Commits the edit rather than queueing it, bumping the settings
     * revision under the Games lock so read-increment-commit is atomic. */
    void commitPreferenceChange(SharedPreferences.Editor edit) {
        synchronized (Games.class) {
            // The read, the increment and the commit all run under the Games class lock, so two
            // writers cannot both read the same revision and store the same next value. addExact
            // throws on overflow rather than wrapping to a negative revision.
            long next = Math.addExact(prefs.getLong("stateSettingsRevision", 0), 1);
            // commit() writes synchronously and reports failure, so callers never go on believing
            // an unsaved change was stored. A failed write leaves the revision where it was.
            if (!edit.putLong("stateSettingsRevision", next).commit())
                throw new IllegalStateException(
                        "Could not persist preferences; read back before retrying");
        }
    }

    // -- faces -------------------------------------------------------
    String variant(String face) {
        // Both prefixes are six characters long, so substring(6) strips either one. For example,
        // "layer:music" becomes "music".
        if (face.startsWith("state:") || face.startsWith("layer:"))
            face = face.substring(6);
        if (face.equals("music")) return visualizerStyle();
        // floorMod keeps any stored index inside the style list. With 3 styles, a stored 5 reads
        // as 2 and a stored -1 reads as 2.
        if (Arcade.isGame(face))
            return Arcade.styleIds()[Math.floorMod(
                    prefs.getInt("arcade." + face + ".style", 0),
                    Arcade.styleIds().length)];
        var choice = prefs.getString("variant:" + face, Variants.defaultId(face));
        return Variants.valid(face, choice) ? choice : Variants.defaultId(face);
    }

    /** The selected variant; interactive tools read their style from the game catalog. */
    String selectedVariant(String face) {
        if (face.startsWith("state:") || face.startsWith("layer:"))
            face = face.substring(6);
        // The catalog is read under the same lock that variant writes hold, so "styles" and
        // "style" come from the same revision.
        if (Games.isGame(face)) synchronized (Games.class) {
            var entry = Games.catalog().optJSONObject(face);
            return entry.optJSONArray("styles").optString(entry.optInt("style"));
        }
        return variant(face);
    }

    void variant(String face, String id) {
        face = StateSettings.presentationState(face);
        if (!Variants.valid(face, id))
            throw new IllegalArgumentException("unknown face choice for " + face);
        // Every key for this face is staged in one editor and committed together. The reloads run
        // after the commit so they read the new values. commitPreferenceChange takes the same lock
        // again, which Java allows because monitors are reentrant.
        synchronized (Games.class) {
            var edit = prefs.edit().putString("variant:" + face, id);
            if (Arcade.isGame(face))
                edit.putInt("arcade." + face + ".style", Arrays.asList(Arcade.styleIds()).indexOf(id));
            if (face.equals("music")) edit.putString("visualizer", Visualizer.checkStyle(id));
            if (Games.isGame(face))
                edit.putString("interactiveTools.v1",
                        Games.stagedStyle(face, Arrays.asList(Variants.ids(face)).indexOf(id)));
            commitPreferenceChange(edit);
            if (Games.isGame(face)) Games.reload(this);
            if (Arcade.isGame(face)) Arcade.reloadStyles();
        }
    }

    int lowBatteryLevel() {
        // A stored value outside 1..99 is clamped even if it was written without the setter.
        return Math.max(1, Math.min(99, prefs.getInt("lowBatteryLevel", 15)));
    }

    void setLowBatteryLevel(int percent) {
        if (percent < 1 || percent > 99)
            throw new IllegalArgumentException("battery notification level must be 1-99%");
        commitPreferenceChange(prefs.edit()
                .putInt("lowBatteryLevel", percent));
    }

    /** User-sorted local automatic states, highest priority first. */
    List<String> stateOrder() {
        var out = new ArrayList<String>();
        // When only the older "layerOrder" exists, it is read with "emergency" placed first.
        var stored = prefs.getString("stateOrder", "");
        if (stored.isEmpty() && prefs.contains("layerOrder"))
            stored = "emergency," + prefs.getString("layerOrder", "");
        // Unknown and repeated names are dropped, and any state still missing is appended in
        // default order. The result is therefore always a full ordering of STATE_ORDER, even when
        // the stored string is empty.
        for (var name : stored.split(","))
            if (Arrays.asList(STATE_ORDER).contains(name) && !out.contains(name)) out.add(name);
        for (var name : STATE_ORDER) if (!out.contains(name)) out.add(name);
        return out;
    }

    void setStateOrder(List<String> names) {
        // Checking the size, the distinct count and containsAll together accepts only an exact
        // ordering of STATE_ORDER, with each state present once.
        if (names.size() != STATE_ORDER.length || new HashSet<>(names).size() != STATE_ORDER.length
                || !names.containsAll(Arrays.asList(STATE_ORDER)))
            throw new IllegalArgumentException("provide every automatic state once");
        commitPreferenceChange(prefs.edit().putString("stateOrder", String.join(",", names)));
    }

    List<String> smartOrder() {
        return stateOrder();
    }

    /** The text carried with an event. The event still chooses the glyph. */
    String eventDetails(String event) {
        String fallback = switch (event) {
            case "start" -> "AGENT SESSION STARTED";
            case "thinking" -> "AGENT IS THINKING";
            case "working" -> "AGENT IS WORKING";
            case "typing" -> "AGENT IS WRITING";
            case "attention" -> "AGENT NEEDS YOUR ATTENTION";
            case "done" -> "AGENT FINISHED";
            case "error" -> "AGENT REPORTED AN ERROR";
            case "end" -> "AGENT SESSION ENDED";
            case "charging" -> "CHARGER CONNECTED";
            case "unplugged" -> "CHARGER DISCONNECTED";
            // The text follows the current threshold, for example "BATTERY AT OR BELOW 15%".
            case "battery_low" -> "BATTERY AT OR BELOW " + lowBatteryLevel() + "%";
            // Other events are spelled out from their name. For example, "battery_low"-style names
            // such as "foo_bar" become "FOO BAR".
            default -> event.replace('_', ' ').toUpperCase(Locale.US);
        };
        return prefs.getString("eventDetail:" + event, fallback);
    }

    void setEventDetails(String event, String details) {
        // Null details is a no-op, even when the event is null. Blank details removes the override
        // so the fallback text returns. The 4096 limit is checked before trimming. This uses
        // apply() and does not bump the settings revision.
        if (details == null) return;
        if (event == null || event.trim().isEmpty())
            throw new IllegalArgumentException("event is required");
        if (details.length() > 4096)
            throw new IllegalArgumentException("details must be at most 4096 characters");
        var edit = prefs.edit();
        if (details.trim().isEmpty()) edit.remove("eventDetail:" + event);
        else edit.putString("eventDetail:" + event, details.trim());
        edit.apply();
    }

    NightPolicy.Schedule schedule(String face) {
        return schedule(face, selectedVariant(face));
    }

    /** The variant's own rule if present, otherwise the shared state/design rule. */
    NightPolicy.Schedule schedule(String face, String variant) {
        // An override counts as present only if its "dim:on:" key exists. writeSchedule always
        // writes or removes all four keys together.
        return hasScheduleOverride(face, variant)
                ? readSchedule(scheduleKey(face, variant), false)
                : baseSchedule(face);
    }

    /** The shared rule of the face's owner. */
    NightPolicy.Schedule baseSchedule(String face) {
        // Only the "charging" owner's rule starts enabled. All the others start off.
        return readSchedule(NightPolicy.owner(face), NightPolicy.owner(face).equals("charging"));
    }

    /** Whether the variant has its own rule. */
    boolean hasScheduleOverride(String face, String variant) {
        return prefs.contains("dim:on:" + scheduleKey(face, variant));
    }

    private NightPolicy.Schedule readSchedule(String key, boolean enabledDefault) {
        // The defaults are minutes of the day: 1320 is 22:00 and 360 is 06:00.
        return new NightPolicy.Schedule(prefs.getBoolean("dim:on:" + key, enabledDefault),
                prefs.getInt("dim:from:" + key, 22 * 60), prefs.getInt("dim:to:" + key, 6 * 60),
                prefs.getInt("dim:wire:" + key, DEFAULT_NIGHT_WIRE));
    }

    /** Length-prefixes the face, so no variant id can spoof a separator
     * and reach another face's stored preference. */
    static String scheduleKey(String face, String variant) {
        face = StateSettings.presentationState(face);
        // Example: face "clock" with variant "a:b" gives "variant:5:clock:a:b". The length says
        // where the face ends, so separators inside the variant cannot be mistaken for it.
        return "variant:" + face.length() + ":" + face + ":" + variant;
    }

    /** Writes one complete schedule into a transaction, or removes it when null. */
    static void writeSchedule(SharedPreferences.Editor edit, String key,
                              NightPolicy.Schedule value) {
        // All four keys are removed in the caller's editor, so a schedule is never left half
        // cleared.
        if (value == null) {
            edit.remove("dim:on:" + key).remove("dim:from:" + key)
                    .remove("dim:to:" + key).remove("dim:wire:" + key);
            return;
        }
        edit.putBoolean("dim:on:" + key, value.enabled)
                .putInt("dim:from:" + key, value.from)
                .putInt("dim:to:" + key, value.to)
                .putInt("dim:wire:" + key, value.wire);
    }

    void setSchedule(String face, boolean enabled, int from, int to, int wire) {
        // The schedule is built before the editor is opened, so any exception from building it
        // leaves the preferences untouched.
        var schedule = new NightPolicy.Schedule(enabled, from, to, wire);
        var owner = NightPolicy.owner(face);
        // An empty owner, or one longer than 160 characters, is rejected before any key is built
        // from it.
        if (owner.isEmpty() || owner.length() > 160)
            throw new IllegalArgumentException("a face or state is required");
        var edit = prefs.edit();
        writeSchedule(edit, owner, schedule);
        commitPreferenceChange(edit);
    }

    /** Stores an override for exactly one variant. */
    void setVariantSchedule(String face, String variant,
                            boolean enabled, int from, int to, int wire) {
        face = StateSettings.presentationState(face);
        if (!Variants.valid(face, variant))
            throw new IllegalArgumentException("unknown face choice for " + face);
        var schedule = new NightPolicy.Schedule(enabled, from, to, wire);
        var edit = prefs.edit();
        writeSchedule(edit, scheduleKey(face, variant), schedule);
        commitPreferenceChange(edit);
    }

    /** Removes the variant's override, leaving the shared rule. */
    void resetVariantSchedule(String face, String variant) {
        face = StateSettings.presentationState(face);
        if (!Variants.valid(face, variant))
            throw new IllegalArgumentException("unknown face choice for " + face);
        var edit = prefs.edit();
        writeSchedule(edit, scheduleKey(face, variant), null);
        commitPreferenceChange(edit);
    }

    // -- designs -----------------------------------------------------
    List<String> designNames() {
        return new ArrayList<>(names());
    }

    /** Each frame comes back as its numbers, ready to send. */
    List<int[]> design(String name) {
        // A design is stored with frames separated by ";" and numbers by ",". For example, frames
        // [1,2] and [3] are stored as "1,2;3".
        var packed = prefs.getString("design:" + name, null);
        if (packed == null) throw new IllegalArgumentException("no design called '" + name + "'");
        var out = new ArrayList<int[]>();
        for (var frame : packed.split(";")) out.add(Frames.fromNumbers(frame));
        return out;
    }

    /** The hold of a frame with no recorded one. */
    static final int DEFAULT_FRAME_MS = 100;
    /** The smallest a hold may be. */
    static final int MIN_FRAME_MS = 20;
    /** The largest a hold may be. */
    static final int MAX_FRAME_MS = 60000;

    int[] durations(String name) {
        // Asking for durations throws for an unknown design, because the frame count comes from
        // the design itself. Missing stored values keep 100 ms and extra values are ignored.
        // Example: 3 frames with "50,x" stored give 50, 100, 100. A stored "5" is raised to 20.
        var out = new int[design(name).size()];
        Arrays.fill(out, DEFAULT_FRAME_MS);
        var stored = prefs.getString("ms:" + name, "");
        if (stored.isEmpty()) return out;
        var values = stored.split(",");
        for (int i = 0; i < out.length && i < values.length; i++) {
            // One corrupt entry costs that frame its hold, never the rest.
            try { out[i] = clampMs(Integer.parseInt(values[i].trim())); }
            catch (NumberFormatException ignored) {}
        }
        return out;
    }

    static int clampMs(int ms) {
        return Math.max(MIN_FRAME_MS, Math.min(MAX_FRAME_MS, ms));
    }

    void saveDesign(String name, List<int[]> frames, int[] ms) {
        if (frames.isEmpty()) throw new IllegalArgumentException("a design needs at least one frame");
        var packed = new StringBuilder();
        for (var frame : frames) {
            if (packed.length() > 0) packed.append(';');
            for (int i = 0; i < frame.length; i++) {
                if (i > 0) packed.append(',');
                packed.append(frame[i]);
            }
        }
        // A length mismatch is rejected before anything is staged, so a bad call stores nothing.
        if (ms != null) {
            if (ms.length != frames.size())
                throw new IllegalArgumentException(
                        frames.size() + " frames but " + ms.length + " durations");
        }
        // This works on a fresh copy rather than the set that getStringSet returned, which must
        // not be modified. Saving an existing name overwrites that design, and the name appears
        // only once.
        var names = names();
        names.add(name);
        var edit = prefs.edit().putString("design:" + name, packed.toString());
        // Without durations the design plays at the default hold per frame.
        if (ms != null) {
            var held = new StringBuilder();
            for (int d : ms) {
                if (held.length() > 0) held.append(',');
                held.append(clampMs(d));
            }
            edit.putString("ms:" + name, held.toString());
        } else edit.remove("ms:" + name);
        edit.putStringSet("designs", names).apply();
    }

    /** Removing a glyph also resets anything assigned to it. */
    void deleteDesign(String name) {
        if (!names().contains(name)) throw new IllegalArgumentException("no design called '" + name + "'");
        var names = names();
        names.remove(name);
        prefs.edit().remove("design:" + name).remove("ms:" + name).putStringSet("designs", names).apply();
        var spec = "design:" + name;
        // Agent events go back to their defaults, while system events and events without a default
        // go to "clear". Each reset is its own apply(), separate from the removal above.
        for (var event : EVENTS) if (assignment(event).equals(spec)) assign(event, DEFAULTS.get(event));
        for (var event : SYSTEM_EVENTS) if (assignment(event).equals(spec)) assign(event, "clear");
        // face() is canonical, so a stored design face is compared in its canonical form.
        if (face().equals(spec)) setFace("smart");
        if (restingFace().equals(spec)) setRestingFace("clock");
    }

    // -- rules ---------------------------------------------------------
    /** The rules, in the order the JSON array holds them. A damaged blob
     * yields none for readers; write paths go through
     * {@link #mutableRules()} instead, which fails. */
    List<Rules.Rule> rules() {
        // Readers get an empty list instead of an exception. Notification matching therefore goes
        // on even when the stored rules are damaged.
        try { return mutableRules(); }
        catch (IllegalStateException damaged) { return new ArrayList<>(); }
    }

    /** The saved rules; throws rather than treating a damaged blob as empty,
     * so a read-modify-write never overwrites unreadable rules. */
    private List<Rules.Rule> mutableRules() {
        // Read-modify-write paths use this method so that unreadable stored rules throw here,
        // before a save could replace them with a shorter list.
        var stored = prefs.getString("rules", "[]");
        try { return Rules.parse(new JSONArray(stored)); }
        catch (JSONException damaged) {
            // The raw stored text goes into the message so the unreadable rules can still be
            // recovered by hand.
            throw new IllegalStateException("the saved rules cannot be read ("
                    + damaged.getMessage() + "); nothing was changed. They are: "
                    + stored);
        }
    }

    private void saveRules(List<Rules.Rule> rules, String what) {
        prefs.edit().putString("rules", Rules.toJson(rules).toString()).apply();
        Journal.note("rules: " + what + "; now " + rules.size());
    }

    // Rules are addressed by their position in the list.
    void addRule(Rules.Rule rule) {
        var rules = mutableRules();
        rules.add(rule);
        saveRules(rules, "added " + rule.toJson());
    }

    void setRule(int index, Rules.Rule rule) {
        var rules = mutableRules();
        // checkRule runs first, so a bad index gives a message naming the rule count instead of an
        // IndexOutOfBoundsException.
        var was = rules.set(checkRule(rules, index), rule);
        saveRules(rules, "rule " + index + " was " + was.toJson() + ", now " + rule.toJson());
    }

    void removeRule(int index) {
        var rules = mutableRules();
        var was = rules.remove(checkRule(rules, index));
        saveRules(rules, "removed rule " + index + " " + was.toJson());
    }

    private static int checkRule(List<Rules.Rule> rules, int index) {
        if (index < 0 || index >= rules.size())
            throw new IllegalArgumentException("no rule " + index + "; there are " + rules.size());
        return index;
    }

    // -- people: glyphs that have names --------------------------------
    /** A person is a rule that carries a name; each entry holds its rule index. */
    JSONArray people() {
        var out = new JSONArray();
        var all = rules();
        try {
            for (int i = 0; i < all.size(); i++) {
                var rule = all.get(i);
                if (!rule.isPerson()) continue;
                // "rule" is the index into the full rule list, not into the people list, so it can
                // be passed straight to setRule or removeRule.
                out.put(new JSONObject()
                        .put("name", rule.from).put("spec", rule.spec)
                        .put("when", rule.when).put("rule", i));
            }
        } catch (JSONException error) {
            throw new IllegalStateException(error);
        }
        return out;
    }

    /** Gives a contact a glyph, creating the person or changing theirs.
     * Returns the rule index. */
    int putPerson(String name, String spec, String when) {
        if (name.trim().isEmpty()) throw new IllegalArgumentException("who? a name is required");
        var person = new Rules.Rule(name, "", spec, when);
        var rules = mutableRules();
        // Replacing a person keeps their position, so the indices of the other rules stay valid. A
        // new person is appended, and its index is size - 1.
        int at = Rules.personIndex(rules, name);
        if (at < 0) {
            rules.add(person);
            at = rules.size() - 1;
            saveRules(rules, "gave " + person.toJson());
        } else {
            var was = rules.set(at, person);
            saveRules(rules, "changed " + was.toJson() + " to " + person.toJson());
        }
        return at;
    }

    void removePerson(String name) {
        var rules = mutableRules();
        int at = Rules.personIndex(rules, name);
        if (at < 0) throw new IllegalArgumentException(
                "nobody called '" + name + "' has a glyph");
        var was = rules.remove(at);
        saveRules(rules, "removed " + was.toJson());
    }

    /** Which glyph a notification from (app, title, text) draws, or null. */
    String specFor(String pkg, String title, String text, boolean call) {
        // rules() is used here, so damaged stored rules give null instead of throwing.
        var rule = Rules.first(rules(), pkg, title, text, call, defaultSmsApp());
        return rule == null ? null : rule.spec;
    }

    /** Package of the default SMS app, or "" when unknown. */
    String defaultSmsApp() {
        // Any exception gives "", so rule matching goes on without a default SMS package.
        try {
            var def = Telephony.Sms.getDefaultSmsPackage(context);
            return def != null ? def : "";
        } catch (Exception failed) {
            return "";
        }
    }

    // -- does an arrival interrupt, and for how long ------------------

    /** Agent session events do not interrupt by default; other events do. */
    boolean interrupts(String event) {
        // Agent session events default to not interrupting, while system and other events default
        // to interrupting.
        return prefs.getBoolean("over:" + event, !isSessionMoment(event));
    }

    void setInterrupts(String event, boolean over) {
        prefs.edit().putBoolean("over:" + event, over).apply();
    }

    /** How long an interrupt holds. */
    int holdMs() {
        return prefs.getInt("hold", 8000);
    }

    void setHoldMs(int ms) {
        // The hold is kept between 1 and 60 seconds.
        prefs.edit().putInt("hold", Math.max(1000, Math.min(60000, ms))).apply();
    }

    /** Whether the event is one an agent reports. */
    private static boolean isSessionMoment(String event) {
        for (var moment : EVENTS) if (moment.equals(event)) return true;
        return false;
    }

    // -- brightness ----------------------------------------------------

    /** The glyph while unlocked. Full by default. */
    int offBrightness() {
        return prefs.getInt("offBrightness", 255);
    }

    void setOffBrightness(int level) {
        // Brightness is kept between 16 and 255.
        prefs.edit().putInt("offBrightness", Math.max(16, Math.min(255, level))).apply();
    }

    /** Default night cap in the bridge's full 0..4095 raw scale. */
    static final int DEFAULT_NIGHT_WIRE = 48;

    /** The raw cap sent to the bridge; an older 8-bit "nightLevel" is scaled up. */
    int nightWire() {
        if (prefs.contains("nightWire"))
            return Math.max(1, Math.min(4095, prefs.getInt("nightWire", DEFAULT_NIGHT_WIRE)));
        // An older 8-bit level is scaled into the 12-bit range by integer division. 255 becomes
        // 4095, 128 becomes 2055 and 1 becomes 16.
        if (prefs.contains("nightLevel"))
            return Math.max(1, Math.min(255, prefs.getInt("nightLevel", 1))) * 4095 / 255;
        return DEFAULT_NIGHT_WIRE;
    }

    void setNightWire(int wire) {
        wire = Math.max(1, Math.min(4095, wire));
        // "nightLevel" is kept in step so both keys agree. A wire of 48 stores level 3. A wire of
        // 1 would round to 0, so it is raised to 1.
        prefs.edit().putInt("nightWire", wire)
                .putInt("nightLevel", Math.max(1, Math.round(wire * 255f / 4095f))).apply();
    }

    /** An approximate 0..255 value derived from the raw cap. */
    int nightLevel() {
        return Math.max(1, Math.round(nightWire() * 255f / 4095f));
    }

    /** Accepts a 0..255 value; stored as the 12-bit raw cap. */
    void setNightLevel(double level) {
        level = Math.max(0, Math.min(255, level));
        // A level of 0 gives a wire of 0, which setNightWire raises to 1. A level of 1 gives 16.
        setNightWire((int) Math.round(level * 4095 / 255));
    }

    static final int DEFAULT_FACE_BRIGHTNESS = 128;

    /** Brightness of the on-screen face. */
    int faceBrightness() {
        // The literal 128 matches DEFAULT_FACE_BRIGHTNESS. Change them together.
        return prefs.getInt("faceBrightness", 128);
    }

    void setFaceBrightness(int level) {
        prefs.edit().putInt("faceBrightness", Math.max(16, Math.min(255, level))).apply();
    }

    // -- face selection ----------------------------------------------

    /** The selected face. */
    String face() {
        return Faces.canonical(prefs.getString("face", "smart"));
    }

    void setFace(String face) {
        prefs.edit().putString("face", Faces.canonical(face)).apply();
    }

    /** Records the selected toy component and applies the face it implies;
     * returns whether the face changed. */
    synchronized boolean toySelected(String packageName, String token) {
        // The lock is only this Store instance. An empty package changes nothing, while any other
        // package is always recorded, even when the face stays the same.
        if (packageName == null || packageName.isEmpty()) return false;
        var currentFace = face();
        var requested = token == null || token.isEmpty()
                ? "" : Faces.canonical(token);
        // Whether a face was ever stored is passed along separately, because face() alone cannot
        // tell a stored "smart" from the default.
        var selectedFace = ToySelection.face(
                prefs.getString("toySelectedComponent", null), packageName,
                prefs.contains("face"), currentFace, requested);
        var edit = prefs.edit().putString("toySelectedComponent", packageName);
        var changed = !selectedFace.equals(currentFace);
        if (changed) edit.putString("face", selectedFace);
        edit.apply();
        return changed;
    }

    boolean primaryOnScreen() {
        return !prefs.getBoolean("primaryDark", false);
    }

    void setPrimaryOnScreen(boolean shown) {
        prefs.edit().putBoolean("primaryDark", !shown).apply();
    }

    // -- layers stacked over the face ----------------------------------

    /** Layers are on unless switched off; notifications start off. */
    boolean layerOn(String name) {
        // The default set means "notifications" stays off until it is switched on.
        return !prefs.getStringSet("layersOff", OFF_BY_DEFAULT).contains(name);
    }

    void setLayerOn(String name, boolean on) {
        // The set is copied before it is changed, because both the Set.of default and the set
        // getStringSet returned must not be modified.
        var off = new TreeSet<>(prefs.getStringSet("layersOff", OFF_BY_DEFAULT));
        if (on) off.remove(name); else off.add(name);
        prefs.edit().putStringSet("layersOff", off).apply();
    }

    /** The layers in presentation order, as a view over the state order. */
    List<String> layerOrder() {
        var out = new ArrayList<String>();
        for (var name : stateOrder())
            if (Arrays.asList(Layers.NAMES).contains(name)) out.add(name);
        return out;
    }

    /** Reorders only the layer names within the state order; other states keep their slots. */
    void setLayerOrder(List<String> names) {
        for (var name : names)
            if (!Arrays.asList(Layers.NAMES).contains(name))
                throw new IllegalArgumentException("no layer called '" + name
                        + "'; there are " + String.join(", ", Layers.NAMES));
        // Duplicates keep their first position, and layers not named are appended in Layers.NAMES
        // order. The result then fills the layer slots of the state order from first to last,
        // while non-layer states stay where they were.
        var full = new ArrayList<>(new LinkedHashSet<>(names));
        for (var name : Layers.NAMES) if (!full.contains(name)) full.add(name);
        var order = stateOrder();
        for (int i = 0, layer = 0; i < order.size(); i++)
            if (Arrays.asList(Layers.NAMES).contains(order.get(i)))
                order.set(i, full.get(layer++));
        setStateOrder(order);
    }

    void moveLayer(String name, boolean up) {
        var order = layerOrder();
        int at = order.indexOf(name);
        if (at < 0) throw new IllegalArgumentException("no layer called '" + name + "'");
        int other = up ? at - 1 : at + 1;
        if (other < 0 || other >= order.size()) return; // already at the edge
        order.remove(at);
        order.add(other, name);
        setLayerOrder(order);
    }

    /** What a call shows in the glyph. Defaults to the name. */
    String callShow() {
        return prefs.getString("callShow", "name");
    }

    void setCallShow(String show) {
        if (!Arrays.asList(CALL_SHOWS).contains(show))
            throw new IllegalArgumentException("call show must be " + String.join(", ", CALL_SHOWS));
        prefs.edit().putString("callShow", show).apply();
    }

    /** Whether the pixels shake during a call. On by default. */
    boolean callShake() {
        return prefs.getBoolean("callShake", true);
    }

    void setCallShake(boolean on) {
        prefs.edit().putBoolean("callShake", on).apply();
    }

    /** On by default. */
    boolean callWhole() {
        return prefs.getBoolean("callWhole", true);
    }

    void setCallWhole(boolean on) {
        prefs.edit().putBoolean("callWhole", on).apply();
    }

    /** The elapsed call counter. On by default. */
    boolean callTimer() {
        return prefs.getBoolean("callTimer", true);
    }

    void setCallTimer(boolean on) {
        prefs.edit().putBoolean("callTimer", on).apply();
    }

    /** Hide an unknown caller. On by default. */
    boolean callHideUnknown() {
        return prefs.getBoolean("callHideUnknown", true);
    }

    void setCallHideUnknown(boolean on) {
        prefs.edit().putBoolean("callHideUnknown", on).apply();
    }

    boolean alertOn(String severity) {
        Alerts.checkSeverity(severity);
        return prefs.getBoolean("alert:" + severity, Alerts.onByDefault(severity));
    }

    void setAlertOn(String severity, boolean on) {
        Alerts.checkSeverity(severity);
        prefs.edit().putBoolean("alert:" + severity, on).apply();
    }

    // -- visualizer: live music on the matrix --------------------------

    /** The visualizer style, falling back to "pulse". */
    String visualizerStyle() {
        var style = Visualizer.canonical(prefs.getString("visualizer", "pulse"));
        return Visualizer.isStyle(style) ? style : "pulse";
    }

    void setVisualizerStyle(String style) {
        commitPreferenceChange(prefs.edit()
                .putString("visualizer", Visualizer.checkStyle(style)));
    }

    /** Whether the matrix moves with the music. Off by default. */
    boolean visualizerLive() {
        return prefs.getBoolean("visualizerLive", false);
    }

    void setVisualizerLive(boolean on) {
        commitPreferenceChange(prefs.edit().putBoolean("visualizerLive", on));
    }

    // -- taps: rotate the face by tapping the glyph --------------------

    /** Tap rotation. On by default; changing it requires gestures. */
    boolean tapCycle() {
        return prefs.getBoolean("tapCycle", true);
    }

    void setTapCycle(boolean on) {
        // The entitlement is checked before anything is written, so a refusal stores nothing.
        Entitlements.requireGestures();
        prefs.edit().putBoolean("tapCycle", on).apply();
    }

    /** The faces a tap rotates through, in order. Falls back to the defaults
     * when none are stored or none remain valid. */
    List<String> tapFaces() {
        var stored = prefs.getString("tapFaces", null);
        if (stored == null) return new ArrayList<>(Arrays.asList(TAP_FACES_DEFAULT));
        var out = new ArrayList<String>();
        for (var name : parseTapFaces(stored)) {
            name = Faces.canonical(name.trim());
            // Design names must still exist.
            if (name.startsWith("design:") && !designNames().contains(name.substring(7))) continue;
            if (!name.isEmpty() && !out.contains(name)) out.add(name);
        }
        // When nothing valid remains, the defaults come back. Every return is a new list that the
        // caller may change.
        return out.isEmpty() ? new ArrayList<>(Arrays.asList(TAP_FACES_DEFAULT)) : out;
    }

    /** Reads a rotation stored as a JSON array, or as an older comma list. */
    static List<String> parseTapFaces(String value) {
        // A value not starting with "[" is the older comma form and is split without trimming,
        // because tapFaces trims each entry. A stored array that holds a non-string, or that will
        // not parse, makes tapFaces throw.
        if (!value.trim().startsWith("[")) return Arrays.asList(value.split(","));
        try {
            var array = new JSONArray(value);
            var out = new ArrayList<String>();
            for (int i = 0; i < array.length(); i++) {
                if (!(array.get(i) instanceof String))
                    throw new IllegalArgumentException("rotation entries must be strings");
                out.add(array.getString(i));
            }
            return out;
        } catch (JSONException exception) {
            throw new IllegalArgumentException("invalid rotation list", exception);
        }
    }

    void setTapFaces(List<String> faces) {
        var out = new ArrayList<String>();
        for (var name : faces) {
            var token = Faces.canonical(name.trim());
            if (token.isEmpty()) continue;
            // Anything that is not a built-in face must be a valid spec.
            if (!Faces.isFace(token)) Specs.check(this, token);
            if (!out.contains(token)) out.add(token);
        }
        // An empty rotation removes the key, so tapFaces falls back to the defaults.
        if (out.isEmpty()) prefs.edit().remove("tapFaces").apply();
        else prefs.edit().putString("tapFaces", new JSONArray(out).toString()).apply();
    }

    /** One master switch for all gestures. On by default. */
    boolean gesturesOn() {
        return prefs.getBoolean("gesturesOn", true);
    }

    void setGesturesOn(boolean on) {
        Entitlements.requireGestures();
        prefs.edit().putBoolean("gesturesOn", on).apply();
    }

    /** Shake reveal: on by default. */
    boolean shakeReveal() {
        return prefs.getBoolean("shakeReveal", true);
    }

    void setShakeReveal(boolean on) {
        Entitlements.requireGestures();
        prefs.edit().putBoolean("shakeReveal", on).apply();
    }

    /** Haptic confirmation for a recognised gesture. On by default. */
    boolean gestureHaptic() {
        return prefs.getBoolean("gestureHaptic", true);
    }

    void setGestureHaptic(boolean on) {
        Entitlements.requireGestures();
        prefs.edit().putBoolean("gestureHaptic", on).apply();
    }

    /** Tap sensitivity, "normal" unless a known value is stored. */
    String tapSensitivity() {
        var value = prefs.getString("tapSensitivity", "normal");
        return Arrays.asList(dev.cyvelio.gestures.lib.Rules.Taps.SENSITIVITIES).contains(value)
                ? value : "normal";
    }

    void setTapSensitivity(String sensitivity) {
        Entitlements.requireGestures();
        if (!Arrays.asList(dev.cyvelio.gestures.lib.Rules.Taps.SENSITIVITIES).contains(sensitivity))
            throw new IllegalArgumentException("sensitivity is soft, normal or firm");
        prefs.edit().putString("tapSensitivity", sensitivity).apply();
    }

    /** Shake on the music face. On by default. */
    boolean musicShake() {
        return prefs.getBoolean("musicShake", true);
    }

    void setMusicShake(boolean on) {
        Entitlements.requireGestures();
        prefs.edit().putBoolean("musicShake", on).apply();
    }

    /** The resting face, "clock" by default. */
    String restingFace() {
        return Faces.canonical(prefs.getString("resting", "clock"));
    }

    void setRestingFace(String face) {
        // The face is stored as given and made canonical only when read.
        prefs.edit().putString("resting", face).apply();
    }

    /** The independently togglable options of the smart face; low battery
     * and focus default on, the rest off. */
    boolean smart(String option) {
        // An unknown option throws rather than reading as off.
        return prefs.getBoolean("smart:" + checkSmart(option), SMART_ON_BY_DEFAULT.contains(option));
    }

    void setSmart(String option, boolean on) {
        commitPreferenceChange(prefs.edit().putBoolean("smart:" + checkSmart(option), on));
    }

    private static String checkSmart(String option) {
        if (!Arrays.asList(SMART_OPTIONS).contains(option))
            throw new IllegalArgumentException("no smart option called '" + option
                    + "'; there are " + String.join(", ", SMART_OPTIONS));
        return option;
    }

    static final int DEFAULT_URL_MINUTES = 15;
    static final int MIN_URL_MINUTES = 1;

    /** The URL the smart face reads; empty when unset. */
    String url() {
        return prefs.getString("url", "");
    }

    int urlMinutes() {
        // The literal 15 matches DEFAULT_URL_MINUTES, and the floor of 1 matches MIN_URL_MINUTES.
        // Change them together.
        return Math.max(1, prefs.getInt("urlMinutes", 15));
    }

    String urlPath() {
        return prefs.getString("urlPath", "");
    }

    /** Label shown with the URL value. */
    String urlUnit() {
        return prefs.getString("urlUnit", "");
    }

    void setUrl(String url, int minutes, String path, String unit) {
        url = url == null ? "" : url.trim();
        // An empty URL is allowed and clears it. Anything else must be http or https.
        if (!url.isEmpty() && !url.startsWith("http://") && !url.startsWith("https://"))
            throw new IllegalArgumentException("the URL must start with http:// or https://");
        // The refresh interval is kept between 1 and 1440 minutes, which is one day.
        prefs.edit().putString("url", url)
                .putInt("urlMinutes", Math.max(1, Math.min(1440, minutes)))
                .putString("urlPath", path == null ? "" : path.trim())
                .putString("urlUnit", unit == null ? "" : unit.trim())
                .apply();
    }

    /** The chosen place as {lat, lon}, or null until chosen. */
    double[] place() {
        if (!prefs.contains("lat")) return null;
        // The coordinates are stored as floats, so about seven significant digits survive. The
        // presence of "lat" alone decides whether a place is set.
        return new double[] {prefs.getFloat("lat", 0), prefs.getFloat("lon", 0)};
    }

    String placeName() {
        return prefs.getString("placeName", "");
    }

    void setPlace(double latitude, double longitude, String name) {
        if (latitude < -90 || latitude > 90 || longitude < -180 || longitude > 180)
            throw new IllegalArgumentException("latitude is -90..90 and longitude -180..180");
        prefs.edit().putFloat("lat", (float) latitude).putFloat("lon", (float) longitude)
                .putString("placeName", name == null ? "" : name.trim()).apply();
    }

    /** Whether the countdown face shows a timer; defaults to true while no
     * countdown date is set. */
    boolean countdownTimer() {
        // The default follows the countdown date: a timer when no date is set, and a date
        // countdown otherwise.
        return prefs.getBoolean("countdownTimer", countdownAt() == 0);
    }

    void setCountdownTimer(boolean timer) {
        prefs.edit().putBoolean("countdownTimer", timer).apply();
    }

    /** When the countdown lands, as epoch milliseconds; 0 for none. */
    long countdownAt() {
        return prefs.getLong("countdownAt", 0);
    }

    /** What the countdown is for; empty when unset. */
    String countdownLabel() {
        return prefs.getString("countdownLabel", "");
    }

    void setCountdown(long epochMs, String label) {
        // Both keys in one apply(), so a reader never pairs an old label with a new date.
        prefs.edit().putLong("countdownAt", epochMs)
                .putString("countdownLabel", label == null ? "" : label.trim()).apply();
    }

    /** When the focus block ends, epoch millis, or 0 if none. */
    long focusUntil() {
        return prefs.getLong("focusUntil", 0);
    }

    /** When the focus block began, epoch millis, or 0 if none. */
    long focusStartedAt() {
        return prefs.getLong("focusFrom", 0);
    }

    /** True while a running focus timer is paused. */
    boolean focusPaused() {
        // A positive stored remaining time is the only marker of a pause.
        return prefs.getLong("focusPausedRemaining", 0) > 0;
    }

    /** The focus time left. */
    long focusRemaining(long now) {
        return focusPaused() ? prefs.getLong("focusPausedRemaining", 0)
                : Math.max(0, focusUntil() - now);
    }

    /** Stops the countdown, keeping the time left. */
    void pauseFocus(long now) {
        if (focusPaused()) return;
        // No timer, or one that has already run out, gives a remaining time of zero or less and
        // cannot be paused.
        long remaining = focusUntil() - now;
        if (remaining <= 0)
            throw new IllegalArgumentException("start a focus timer before pausing");
        prefs.edit().putLong("focusPausedRemaining", remaining).apply();
    }

    /** Continues from the time left, shifting the start by the pause. */
    void resumeFocus(long now) {
        if (!focusPaused()) return;
        long remaining = focusRemaining(now);
        // Resuming keeps the original length and moves both ends. Example: a timer runs from 0 to
        // 60000, is paused with 40000 left, and is resumed at 100000. It then ends at 140000 and
        // counts as started at 80000.
        long duration = focusUntil() - focusStartedAt();
        prefs.edit().putLong("focusUntil", now + remaining)
                .putLong("focusFrom", now + remaining - duration)
                .remove("focusPausedRemaining").apply();
    }

    void startFocus(int minutes, long now) {
        if (minutes < 1 || minutes > 600)
            throw new IllegalArgumentException("focus is 1-600 minutes");
        // Multiplying by 60000L keeps the arithmetic in long. 600 minutes is 36,000,000 ms.
        prefs.edit().putLong("focusFrom", now).putLong("focusUntil", now + minutes * 60000L)
                .remove("focusPausedRemaining").apply();
    }

    void stopFocus() {
        prefs.edit().remove("focusFrom").remove("focusUntil")
                .remove("focusPausedRemaining").apply();
    }

    /** The world clock's IANA zone; empty when unset. */
    String worldZone() {
        return prefs.getString("worldZone", "");
    }

    String worldLabel() {
        return prefs.getString("worldLabel", "");
    }

    void setWorld(String zone, String label) {
        zone = zone == null ? "" : zone.trim();
        // An empty zone is allowed and clears the world clock.
        if (!zone.isEmpty() && !Arrays.asList(TimeZone.getAvailableIDs()).contains(zone))
            throw new IllegalArgumentException(
                    "no time zone called '" + zone + "'; try Asia/Tokyo or America/New_York");
        prefs.edit().putString("worldZone", zone)
                .putString("worldLabel", label == null ? "" : label.trim()).apply();
    }

    /** The ids of the calendars that feed the meeting state. */
    String meetingCalendars() {
        return prefs.getString("meetingCalendars", "");
    }

    void setMeetingCalendars(String ids) {
        prefs.edit().putString("meetingCalendars", ids == null ? "" : ids.trim()).apply();
    }

    /** Whether the meeting face shows event titles. Off by default. */
    boolean meetingTitles() {
        return prefs.getBoolean("meetingTitles", false);
    }

    void setMeetingTitles(boolean on) {
        prefs.edit().putBoolean("meetingTitles", on).apply();
    }

    /** The person rule a message matches, or null. */
    Rules.Rule personFor(String pkg, String title, String text) {
        var rule = Rules.first(rules(), pkg, title, text, false, defaultSmsApp());
        return rule != null && rule.isPerson() ? rule : null;
    }

    /** When the toy was last seen, epoch millis. */
    long toySeen() {
        return prefs.getLong("toySeen", 0);
    }

    void setToySeen(long now) {
        prefs.edit().putLong("toySeen", now).apply();
    }

    String assignment(String event) {
        // Events without a default, such as the system events, read as "clear".
        return prefs.getString("event:" + event, DEFAULTS.getOrDefault(event, "clear"));
    }

    void assign(String event, String spec) {
        prefs.edit().putString("event:" + event, spec).apply();
    }

    private TreeSet<String> names() {
        // Each call returns a new sorted copy, which callers may change.
        return new TreeSet<>(prefs.getStringSet("designs", Collections.<String>emptySet()));
    }
}
