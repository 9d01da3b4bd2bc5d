/*
 * Reads and edits each state's presentation settings as JSON. names builds the list of state ids
 * from faces, layers, emergency severities, events, designs, curated animations and the current
 * and resting faces. describe reports each state's selected variant and schedules along with
 * shared preferences, and update checks a whole change before writing it through one
 * SharedPreferences editor. describe and update both lock Games.class, so they run one at a time.
 * A client can send the revision it read from describe back as expectedRevision, and update then
 * refuses the write if the stored revision has moved on.
 */
package dev.cyvelio;

import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The general presentation/preferences surface for every authored state.
 * A preference is one stable prompt-facing state with one chosen presentation
 * and one optional owned schedule, so a state is one row.
 */
final class StateSettings {
    private StateSettings() {}

    /**
     * A LinkedHashSet keeps first-seen order and drops repeats. The current face is added only
     * when it is not "smart", since "smart" was removed from the face list above.
     */
    static List<String> names(Store store) {
        LinkedHashSet<String> names = new LinkedHashSet<>(
                Arrays.asList(Faces.NAMES));
        names.remove("smart");
        names.addAll(Arrays.asList(Layers.NAMES));
        for (String severity : Alerts.SEVERITIES) names.add("emergency:" + severity);
        for (String event : Store.EVENTS) names.add("event:" + event);
        for (String system : Store.SYSTEM_EVENTS) names.add("event:" + system);
        for (String design : store.designNames()) names.add("design:" + design);
        for (String animation : Animations.CURATED) names.add("anim:" + animation);
        if (!store.face().equals("smart")) names.add(store.face());
        names.add(store.restingFace());
        // Prefixed aliases are stripped and then deduplicated a second time, so "layer:rain" and
        // "rain" both end up as a single "rain" row.
        LinkedHashSet<String> out = new LinkedHashSet<>();
        for (String name : names) out.add(presentationState(name));
        return new ArrayList<>(out);
    }

    /** Strips the state: or layer: prefix that picker aliases carry. */
    static String presentationState(String requested) {
        // Both prefixes are six characters long, so the length of "state:" cuts either one
        // correctly: "layer:rain" becomes "rain".
        if (requested.startsWith("state:") || requested.startsWith("layer:"))
            return requested.substring("state:".length());
        return requested;
    }

    static JSONObject scheduleJson(NightPolicy.Schedule schedule) throws Exception {
        return new JSONObject().put("enabled", schedule.enabled)
                .put("from", schedule.from).put("to", schedule.to)
                .put("wire", schedule.wire);
    }

    /** Every state's presentation and schedule, plus the shared preferences. */
    static JSONObject describe(Store store) throws Exception {
        // Shares the Games.class lock with update, so this snapshot is never read while update is
        // in progress.
        synchronized (Games.class) {
            JSONArray states = new JSONArray();
            for (String state : names(store)) {
                String selected = store.selectedVariant(state);
                JSONObject scheduleOverrides = new JSONObject();
                // Only variants that carry their own schedule appear in scheduleOverrides, keyed
                // by variant id. A state with no overrides gets an empty object.
                for (String candidate : Variants.ids(state))
                    if (store.hasScheduleOverride(state, candidate))
                        scheduleOverrides.put(candidate, scheduleJson(
                                store.schedule(state, candidate)));
                states.put(new JSONObject().put("id", state).put("selected", selected)
                        .put("choices", new JSONArray(Arrays.asList(Variants.ids(state))))
                        .put("schedule", scheduleJson(store.schedule(state, selected)))
                        .put("baseSchedule", scheduleJson(store.baseSchedule(state)))
                        .put("scheduleVariant", selected)
                        .put("scheduleOverridden", store.hasScheduleOverride(state, selected))
                        .put("scheduleOverrides", scheduleOverrides));
            }
            return new JSONObject().put("ok", true).put("states", states)
                    .put("order", new JSONArray(store.stateOrder()))
                    .put("revision", store.preferences().getLong(
                            "stateSettingsRevision", 0))
                    .put("lowBatteryLevel", store.lowBatteryLevel())
                    .put("timezone", TimeZone.getDefault().getID())
                    .put("nightClock", new JSONObject()
                            .put("enabled", store.smart("night"))
                            .put("from", 23 * 60).put("to", 6 * 60));
        }
    }

    /** Validates the whole change before committing it in one edit. */
    static void update(Store store, JSONObject settings) throws Exception {
        synchronized (Games.class) {
            // Any key outside the allowed set rejects the whole change before anything is written.
            for (Iterator<String> it = settings.keys(); it.hasNext();) {
                String key = it.next();
                if (!List.of("state", "variant", "schedule", "scheduleVariant",
                        "order", "lowBatteryLevel", "expectedRevision").contains(key))
                    throw new IllegalArgumentException(
                            "unknown preference: " + key);
            }
            // state, scheduleVariant and expectedRevision only qualify a change, so a request that
            // contains nothing but them is rejected.
            if (!settings.has("variant") && !settings.has("schedule")
                    && !settings.has("order") && !settings.has("lowBatteryLevel"))
                throw new IllegalArgumentException(
                        "provide a preference change");
            long current = store.preferences().getLong(
                    "stateSettingsRevision", 0);
            if (settings.has("expectedRevision")) {
                Object value = settings.get("expectedRevision");
                // Only JSON integers are accepted here. A value such as 2.0 arrives as a Double
                // and is rejected, even though integer() below would accept it.
                if (!(value instanceof Integer) && !(value instanceof Long)
                        || ((Number) value).longValue() < 0)
                    throw new IllegalArgumentException(
                            "expectedRevision must be nonnegative integer");
                if (((Number) value).longValue() != current)
                    throw new IllegalArgumentException("REVISION_CONFLICT: current settings revision "
                            + current);
            }
            // A variant change is allowed without Pro; schedule, order and battery level changes
            // are not.
            if ((settings.has("schedule")
                    || settings.has("order") || settings.has("lowBatteryLevel"))
                    && !store.pro())
                throw new IllegalArgumentException(
                        "PRO_REQUIRED: advanced preferences require Pro");
            if (settings.has("state") && !(settings.get("state") instanceof String))
                throw new IllegalArgumentException(
                        "state must be a string");
            // A missing state becomes "", which then has to pass the names check whenever a
            // variant or schedule is being set.
            String state = presentationState(settings.optString("state", ""));
            if ((settings.has("variant") || settings.has("schedule"))
                    && !names(store).contains(state))
                throw new IllegalArgumentException("unknown state: " + state);
            if (settings.has("variant")
                    && !(settings.get("variant") instanceof String))
                throw new IllegalArgumentException("variant must be a string");
            String variantText = settings.has("variant")
                    ? settings.getString("variant") : null;
            if (variantText != null && !Variants.valid(state, variantText))
                throw new IllegalArgumentException("unknown variant");
            String scheduleVariant = null;
            if (settings.has("scheduleVariant")) {
                // scheduleVariant picks which variant's schedule key is written, so it means
                // nothing without a schedule in the same request.
                if (!settings.has("schedule")
                        || !(settings.get("scheduleVariant") instanceof String))
                    throw new IllegalArgumentException(
                            "scheduleVariant requires schedule and a string presentation ID");
                scheduleVariant = settings.getString("scheduleVariant");
                if (!Variants.valid(state, scheduleVariant))
                    throw new IllegalArgumentException(
                            "unknown schedule presentation");
            }
            // A JSON null schedule means remove the per-variant override. The state's own base
            // schedule cannot be removed this way.
            boolean clearSchedule = settings.has("schedule")
                    && settings.isNull("schedule");
            if (clearSchedule && scheduleVariant == null)
                throw new IllegalArgumentException(
                        "only presentation overrides can be reset; specify scheduleVariant");
            // optJSONObject gives null both for JSON null and for a non-object, so the check below
            // tells the two apart using clearSchedule.
            JSONObject scheduleJson = settings.optJSONObject("schedule");
            NightPolicy.Schedule schedule = null;
            if (settings.has("schedule") && scheduleJson == null && !clearSchedule)
                throw new IllegalArgumentException(
                        "schedule must be an object");
            if (scheduleJson != null) {
                for (Iterator<String> it = scheduleJson.keys(); it.hasNext();)
                    if (!List.of("enabled", "from", "to", "wire")
                            .contains(it.next()))
                        throw new IllegalArgumentException(
                                "unknown schedule field");
                // get throws if a field is missing, so enabled, from, to and wire are all required
                // even though each one is optional in the key check above.
                if (!(scheduleJson.get("enabled") instanceof Boolean))
                    throw new IllegalArgumentException(
                            "enabled must be boolean");
                schedule = new NightPolicy.Schedule(
                        scheduleJson.getBoolean("enabled"),
                        integer(scheduleJson, "from"),
                        integer(scheduleJson, "to"),
                        integer(scheduleJson, "wire"));
            }
            List<String> order = null;
            if (settings.has("order")) {
                order = new ArrayList<>();
                JSONArray raw = settings.getJSONArray("order");
                for (int i = 0; i < raw.length(); i++)
                    order.add(raw.getString(i));
                // The order must be a permutation of STATE_ORDER: the right length, no duplicates,
                // and every entry present.
                if (order.size() != Store.STATE_ORDER.length
                        || new HashSet<>(order).size()
                        != Store.STATE_ORDER.length
                        || !order.containsAll(
                        Arrays.asList(Store.STATE_ORDER)))
                    throw new IllegalArgumentException(
                            "provide every automatic state once");
            }
            Integer low = settings.has("lowBatteryLevel")
                    ? integer(settings, "lowBatteryLevel") : null;
            if (low != null && (low < 1 || low > 99))
                throw new IllegalArgumentException(
                        "battery notification level must be 1-99%");
            // Every check has passed by this point, so all writes below go into a single editor
            // and are committed together.
            SharedPreferences.Editor editor = store.preferences().edit();
            if (variantText != null) {
                editor.putString("variant:" + state, variantText);
                // Arcade games also store the variant as its position in Arcade.styleIds.
                if (Arcade.isGame(state))
                    editor.putInt("arcade." + state + ".style",
                            Arrays.asList(Arcade.styleIds())
                                    .indexOf(variantText));
                if (state.equals("music"))
                    editor.putString("visualizer", variantText);
                // Game styles are also stored under interactiveTools.v1, in the form built by
                // Games.stagedStyle from the variant's index in Variants.ids.
                if (Games.isGame(state)) {
                    int index = Arrays.asList(Variants.ids(state))
                            .indexOf(variantText);
                    editor.putString("interactiveTools.v1",
                            Games.stagedStyle(state, index));
                }
            }
            // With no scheduleVariant the schedule goes to the state's owner key from NightPolicy.
            // Otherwise it goes to the per-variant key, and it is null when clearing.
            if (settings.has("schedule"))
                Store.writeSchedule(editor, scheduleVariant == null
                        ? NightPolicy.owner(state)
                        : Store.scheduleKey(state, scheduleVariant), schedule);
            if (order != null) editor.putString("stateOrder",
                    String.join(",", order));
            if (low != null) editor.putInt("lowBatteryLevel", low);
            store.commitPreferenceChange(editor);
            // Reloading happens after the commit, so Games and Arcade read the newly stored style.
            if (variantText != null && Games.isGame(state)) Games.reload(store);
            if (variantText != null && Arcade.isGame(state)) Arcade.reloadStyles();
        }
    }

    /**
     * Accepts any number with no fractional part that fits an int: 3.0 gives 3, while 3.5 is
     * rejected. 3000000000 is also rejected, because intValue wraps it to a different value and
     * the comparison with doubleValue fails.
     */
    private static int integer(JSONObject source, String key) throws Exception {
        Object value = source.get(key);
        if (!(value instanceof Number)
                || ((Number) value).doubleValue()
                != ((Number) value).intValue())
            throw new IllegalArgumentException(
                    key + " must be an integer");
        return ((Number) value).intValue();
    }

}
