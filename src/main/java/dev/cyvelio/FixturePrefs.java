/*
 * Keeps preferences in a plain map: every getter goes through one lookup that returns the caller's
 * default only when the key is absent. Writes go through an Editor that stages changes in its own
 * map and copies them into the shared values only on commit. Each edit() makes a fresh Edit, so
 * staged changes stay unseen by reads and by other editors until that editor commits.
 */
package dev.cyvelio;

import android.content.SharedPreferences;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Preferences held in memory for one synthetic preview request, so a fixture never reads or
 * writes the phone's own settings. Nothing is written to disk; commit() always succeeds. Each
 * request builds its own and uses it on one thread; nothing listens for changes.
 */
final class FixturePrefs implements SharedPreferences {
    /**
     * Values are kept boxed under the type they were put with, and each getter casts back, so a
     * key's type is set by its last committed put.
     */
    private final Map<String, Object> values = new HashMap<>();

    /**
     * Hands back a copy, so changes to the returned map never reach the stored values.
     */
    @Override public Map<String, ?> getAll() { return new HashMap<>(values); }

    @Override public String getString(String key, String def) { return (String) get(key, def); }

    @SuppressWarnings("unchecked")
    @Override public Set<String> getStringSet(String key, Set<String> def) {
        return (Set<String>) get(key, def);
    }

    @Override public int getInt(String key, int def) { return (Integer) get(key, def); }

    /**
     * For example, after putInt("n", 3) and a commit, getInt("n", 0) gives 3, while getLong("n",
     * 0L) throws because an Integer is not a Long.
     */
    @Override public long getLong(String key, long def) { return (Long) get(key, def); }

    @Override public float getFloat(String key, float def) { return (Float) get(key, def); }

    @Override public boolean getBoolean(String key, boolean def) { return (Boolean) get(key, def); }

    @Override public boolean contains(String key) { return values.containsKey(key); }

    private Object get(String key, Object def) {
        // A value stored under another type throws ClassCastException, as Android's own do.
        return values.containsKey(key) ? values.get(key) : def;
    }

    @Override public Editor edit() { return new Edit(); }

    @Override public void registerOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener) {}

    @Override public void unregisterOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener) {}

    /** Changes staged until commit; a staged null removes the key. */
    private final class Edit implements Editor {
        private final Map<String, Object> staged = new HashMap<>();
        /**
         * A flag rather than emptying staged, so puts made before clear() still survive the
         * commit.
         */
        private boolean clear;

        @Override public Editor putString(String key, String value) { return stage(key, value); }

        @Override public Editor putStringSet(String key, Set<String> value) {
            // A copy, so later changes to the caller's set leave the stored one alone.
            return stage(key, value == null ? null : Collections.unmodifiableSet(new HashSet<>(value)));
        }

        @Override public Editor putInt(String key, int value) { return stage(key, value); }

        @Override public Editor putLong(String key, long value) { return stage(key, value); }

        @Override public Editor putFloat(String key, float value) { return stage(key, value); }

        @Override public Editor putBoolean(String key, boolean value) { return stage(key, value); }

        /**
         * Since staged is a map, a later put of the same key replaces this removal: the last call
         * per key wins.
         */
        @Override public Editor remove(String key) { return stage(key, null); }

        @Override public Editor clear() {
            clear = true;
            return this;
        }

        private Editor stage(String key, Object value) {
            staged.put(key, value);
            return this;
        }

        /** Applies every staged change at once; clear() goes first, whatever the call order. */
        @Override public boolean commit() {
            // With clear() then putInt("a", 1), values ends up holding only "a".
            if (clear) values.clear();
            for (Map.Entry<String, Object> e : staged.entrySet()) {
                if (e.getValue() == null) values.remove(e.getKey());
                else values.put(e.getKey(), e.getValue());
            }
            // Resetting lets one editor be reused, and a repeat commit with nothing new staged
            // changes nothing.
            staged.clear();
            clear = false;
            return true;
        }

        /**
         * Nothing is written in the background, so apply() is the same synchronous commit.
         */
        @Override public void apply() { commit(); }
    }
}
