/*
 * Holds a fixed table of four random-tool descriptors. Callers can look one up by id, list the ids
 * in table order, or get a JSON array describing each tool. Each descriptor carries display text,
 * its config key, style names and a supplier whose lambda builds a new default configuration on
 * every defaults call. describe emits everything except those defaults.
 */
package dev.cyvelio;

import java.util.Arrays;
import java.util.function.Supplier;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Catalog of the random tools and their default configurations. */
final class RandomToolCatalog {
    /**
     * Never instantiated; all access goes through the static methods.
     */
    private RandomToolCatalog() {}

    static final class Descriptor {
        final String id;
        final String label;
        final String group;
        final String actionLabel;
        final String configKey;
        /**
         * Taken from the constructor's trailing varargs and published by describe as a JSON array.
         */
        final String[] styles;
        final String shakeHint;
        final String description;
        /**
         * The supplier runs per call, so each caller of defaults gets its own object to modify.
         */
        private final Supplier<JSONObject> defaultConfig;

        Descriptor(String id, String label, String group, String actionLabel,
                String configKey, String shakeHint, String description,
                Supplier<JSONObject> defaultConfig, String... styles) {
            this.id = id;
            this.label = label;
            this.group = group;
            this.actionLabel = actionLabel;
            this.configKey = configKey;
            this.styles = styles;
            this.shakeHint = shakeHint;
            this.description = description;
            this.defaultConfig = defaultConfig;
        }

        JSONObject defaults() {
            return defaultConfig.get();
        }
    }

    /* Wrap the checked JSONException of literal configurations in an unchecked exception. */
    private static JSONObject json(String text) {
        try {
            return new JSONObject(text);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Builds {key: [{label: ...}, ...]}. For example, outcomes("outcomes", "HEADS", "TAILS")
     * yields {"outcomes":[{"label":"HEADS"},{"label":"TAILS"}]}. The checked exception is rethrown
     * unchecked, as in json.
     */
    private static JSONObject outcomes(String key, String... labels) {
        try {
            JSONArray out = new JSONArray();
            for (String label : labels) out.put(new JSONObject().put("label", label));
            return new JSONObject().put(key, out);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Each entry's configKey is the top-level key its default configuration writes, such as dice
     * with {"dice":[{"sides":6}]}. The array order fixes the order of ids and describe.
     */
    private static final Descriptor[] ALL = {
            new Descriptor("coin", "Coin flip", "Tools", "Flip", "outcomes",
                    "shake to flip",
                    "Shake the phone to flip it.",
                    () -> outcomes("outcomes", "HEADS", "TAILS"), "coin", "label"),
            new Descriptor("dice", "Dice", "Tools", "Roll", "dice",
                    "shake to roll", "Shake the phone to throw it.",
                    () -> json("{\"dice\":[{\"sides\":6}]}"), "faces", "total"),
            new Descriptor("wheel", "Spin wheel", "Tools", "Spin", "entries",
                    "shake to spin", "Shake to spin your saved choices.",
                    () -> outcomes("entries", "YES", "NO", "MAYBE"),
                    "pointer", "label"),
            new Descriptor("eightball", "Magic Eight Ball", "Games", "Ask again", "entries",
                    "shake for an answer",
                    "Ask a yes-or-no question, then shake. Your answer stays until you ask again.",
                    () -> outcomes("entries", EightBall.ANSWERS), "ball", "label")
    };

    static String[] ids() {
        String[] out = new String[ALL.length];
        for (int i = 0; i < out.length; i++) out[i] = ALL[i].id;
        return out;
    }

    /**
     * Linear search by id that returns null for an unknown id, so callers must check.
     */
    static Descriptor get(String id) {
        for (Descriptor descriptor : ALL) if (descriptor.id.equals(id)) return descriptor;
        return null;
    }

    /**
     * Lists every tool for display with its id, labels, hints, config key and styles, leaving out
     * default configurations.
     */
    static JSONArray describe() {
        JSONArray out = new JSONArray();
        try {
            for (Descriptor d : ALL) {
                out.put(new JSONObject().put("id", d.id).put("label", d.label)
                        .put("group", d.group).put("actionLabel", d.actionLabel)
                        .put("shakeHint", d.shakeHint).put("description", d.description)
                        .put("configKey", d.configKey)
                        .put("styles", new JSONArray(Arrays.asList(d.styles))));
            }
            return out;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
