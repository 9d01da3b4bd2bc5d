/*
 * Reads typed values out of a JSON tree already parsed into plain Java maps and lists. Whenever a
 * value is missing or of another type, the caller's default is returned. map and list return empty
 * collections in those cases, so callers can walk nested objects without null checks.
 */
package dev.cyvelio.gestures.lib;

import java.util.List;
import java.util.Map;

/**
 * Typed reads from a parsed JSON tree of maps, lists, strings, numbers and booleans. A key that
 * is absent, null or of another type reads as the default.
 */
final class Json {
    private Json() {}

    /**
     * A number or boolean under the key is not turned into text; it reads as def.
     */
    static String string(Map<String, Object> m, String key, String def) {
        Object v = m.get(key);
        return v instanceof String ? (String) v : def;
    }

    /** Any Number type is accepted, so 3 and 3.0 read alike. */
    static double number(Map<String, Object> m, String key, double def) {
        Object v = m.get(key);
        return v instanceof Number ? ((Number) v).doubleValue() : def;
    }

    /** A fractional number is truncated toward zero. */
    static long integer(Map<String, Object> m, String key, long def) {
        Object v = m.get(key);
        // Example: 2.9 reads as 2 and -2.9 as -2.
        return v instanceof Number ? ((Number) v).longValue() : def;
    }

    static boolean bool(Map<String, Object> m, String key, boolean def) {
        Object v = m.get(key);
        // The string "true" is not a Boolean and reads as def.
        return v instanceof Boolean ? (Boolean) v : def;
    }

    /** Never null: an empty map when the value is absent, null or not a map. */
    @SuppressWarnings("unchecked")
    static Map<String, Object> map(Map<String, Object> m, String key) {
        Object v = m.get(key);
        // The cast is unchecked, so a map whose keys are not strings still passes here and fails
        // only when a key is read later.
        return v instanceof Map ? (Map<String, Object>) v : Map.of();
    }

    /** Never null: an empty list when the value is absent, null or not a list. */
    @SuppressWarnings("unchecked")
    static List<Object> list(Map<String, Object> m, String key) {
        Object v = m.get(key);
        return v instanceof List ? (List<Object>) v : List.of();
    }

    /** Every element must be a Number, or the cast throws. */
    static double[] doubles(List<Object> list) {
        double[] out = new double[list.size()];
        // An empty list gives an empty array. A null element throws NullPointerException, and a
        // non-number element throws ClassCastException.
        for (int i = 0; i < out.length; i++) out[i] = ((Number) list.get(i)).doubleValue();
        return out;
    }
}
