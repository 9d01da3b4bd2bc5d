/*
 * Turns JSON request bodies into arcade and stopwatch commands and builds their status replies.
 * Each command method first throws IllegalArgumentException for unknown keys, wrong types, unknown
 * actions, or fields that do not belong to the chosen action. Only after that does it run one
 * mutator and, when select is true, switch the store's face. Missing required keys surface as
 * JSONException from JSONObject.get.
 */
package dev.cyvelio;

import java.util.Iterator;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/** Typed JSON adapters for the arcade and stopwatch tools. */
final class ManualToolsApi {
    private ManualToolsApi() {}

    /**
     * Status reply that holds both games' states under the arcade key.
     */
    static JSONObject arcade() throws JSONException {
        return new JSONObject().put("ok", true).put("arcade",
                new JSONObject().put("racer", Arcade.status("racer"))
                        .put("catch", Arcade.status("catch")));
    }

    static JSONObject stopwatch() throws JSONException {
        return new JSONObject().put("ok", true).put("stopwatch", Stopwatch.status());
    }

    /** Applies a validated arcade command; returns whether the game face was selected. */
    static boolean arcade(Store store, JSONObject body) throws JSONException {
        // For example, {"game":"racer","action":"pause"} passes, but adding a style key without
        // the style action is rejected below.
        fields(body, Set.of("game", "action", "style", "select"));
        String game = string(body, "game");
        String action = string(body, "action");
        boolean select = selection(body);
        if (!Arcade.isGame(game))
            throw new IllegalArgumentException("game must be racer or catch");
        if (!Set.of("start", "restart", "pause", "resume", "style").contains(action))
            throw new IllegalArgumentException("unknown arcade action");
        String style = null;
        if (action.equals("style")) {
            style = string(body, "style");
            if (!Variants.valid(game, style))
                throw new IllegalArgumentException("unknown arcade style");
        } else if (body.has("style")) {
            throw new IllegalArgumentException("style requires style action");
        }

        // The complete command is validated before anything is changed.
        switch (action) {
            case "start" -> Arcade.start(game);
            case "restart" -> Arcade.restart(game);
            case "pause" -> Arcade.pause(game, true);
            case "resume" -> Arcade.pause(game, false);
            case "style" -> store.variant(game, style);
        }
        // The face switches only after the command has run without throwing.
        if (select) store.setFace(game);
        return select;
    }

    static boolean stopwatch(Store store, JSONObject body) throws JSONException {
        fields(body, Set.of("action", "select", "mode", "durationMs", "stepMs"));
        String action = string(body, "action");
        boolean select = selection(body);
        if (!Set.of("start", "pause", "reset", "mode", "timer-set", "timer-start", "timer-pause", "timer-reset").contains(action))
            throw new IllegalArgumentException("unknown stopwatch action");
        String mode = "";
        long duration = 0L;
        long step = 60_000L;
        if (action.equals("mode")) {
            mode = string(body, "mode");
            if (!Set.of("elapsed", "timer").contains(mode)) throw new IllegalArgumentException("mode must be elapsed or timer");
        } else if (body.has("mode")) {
            throw new IllegalArgumentException("mode requires mode action");
        }
        if (action.equals("timer-set")) {
            duration = milliseconds(body, "durationMs");
            // Without stepMs, the timer's current step is kept.
            step = body.has("stepMs") ? milliseconds(body, "stepMs") : TiltTimer.status().getLong("stepMs");
        } else if (body.has("durationMs") || body.has("stepMs")) {
            throw new IllegalArgumentException("durationMs and stepMs require timer-set");
        }
        // requireGestures runs only when a timer-set changes the step. The 60000 default never
        // reaches this comparison, because it applies only to timer-set.
        if (action.equals("timer-set") && step != TiltTimer.status().getLong("stepMs")) {
            Entitlements.requireGestures();
        }
        // All shape validation is complete before any mutator runs.
        switch (action) {
            case "start" -> Stopwatch.start();
            case "pause" -> Stopwatch.pause();
            case "reset" -> Stopwatch.reset();
            case "mode" -> TiltTimer.mode(mode.equals("timer"));
            case "timer-set" -> TiltTimer.set(duration, step);
            case "timer-start" -> TiltTimer.start();
            case "timer-pause" -> TiltTimer.pause();
            case "timer-reset" -> TiltTimer.reset();
        }
        if (select) store.setFace("stopwatch");
        return select;
    }

    private static long milliseconds(JSONObject body, String key) throws JSONException {
        Object value = body.get(key);
        // Accepts only finite whole numbers: 1500 and 1500.0 pass, but 1500.5 fails because its
        // long value differs.
        if (!(value instanceof Number) || !Double.isFinite(((Number) value).doubleValue()) || ((Number) value).doubleValue() != ((Number) value).longValue()) {
            throw new IllegalArgumentException(key + " must be integer milliseconds");
        }
        long result = ((Number) value).longValue();
        // The range runs from one second to one day.
        if (result < 1_000L || result > 86_400_000L) throw new IllegalArgumentException(key + " must be 1000..86400000");
        return result;
    }

    /**
     * Rejects numbers, null and any other non-string value.
     */
    private static String string(JSONObject body, String key) throws JSONException {
        Object value = body.get(key);
        if (!(value instanceof String)) throw new IllegalArgumentException(key + " must be a string");
        return (String) value;
    }

    /**
     * An absent select means false, and any non-boolean value, including the string "true", is
     * rejected.
     */
    private static boolean selection(JSONObject body) throws JSONException {
        if (!body.has("select")) return false;
        Object value = body.get("select");
        if (!(value instanceof Boolean)) throw new IllegalArgumentException("select must be boolean");
        return (Boolean) value;
    }

    /**
     * Any key outside allowed fails the whole request before any other check runs.
     */
    private static void fields(JSONObject body, Set<String> allowed) {
        Iterator<String> names = body.keys();
        while (names.hasNext()) if (!allowed.contains(names.next())) throw new IllegalArgumentException("unknown field");
    }
}
