package dev.cyvelio;

import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Preferences held in memory for one synthetic preview request, so a fixture never reads or
 * writes the phone's own settings. Nothing is written to disk; commit() always succeeds.
 */
final class FixturePrefs implements SharedPreferences {
    private final Map<String, Object> values = new HashMap<>();
    private final Set<OnSharedPreferenceChangeListener> listeners = new LinkedHashSet<>();

    @Override public synchronized Map<String, ?> getAll() { return new HashMap<>(values); }

    @Override public String getString(String key, String def) { return (String) get(key, def); }

    @SuppressWarnings("unchecked")
    @Override public Set<String> getStringSet(String key, Set<String> def) {
        return (Set<String>) get(key, def);
    }

    @Override public int getInt(String key, int def) { return (Integer) get(key, def); }

    @Override public long getLong(String key, long def) { return (Long) get(key, def); }

    @Override public float getFloat(String key, float def) { return (Float) get(key, def); }

    @Override public boolean getBoolean(String key, boolean def) { return (Boolean) get(key, def); }

    @Override public synchronized boolean contains(String key) { return values.containsKey(key); }

    private synchronized Object get(String key, Object def) {
        // A value stored under another type throws ClassCastException, as Android's own do.
        return values.containsKey(key) ? values.get(key) : def;
    }

    @Override public Editor edit() { return new Edit(); }

    @Override public synchronized void registerOnSharedPreferenceChangeListener(
            OnSharedPreferenceChangeListener listener) { listeners.add(listener); }

    @Override public synchronized void unregisterOnSharedPreferenceChangeListener(
            OnSharedPreferenceChangeListener listener) { listeners.remove(listener); }

    /** Changes staged until commit; a staged null removes the key. */
    private final class Edit implements Editor {
        private final Map<String, Object> staged = new HashMap<>();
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

        @Override public Editor remove(String key) { return stage(key, null); }

        @Override public synchronized Editor clear() {
            clear = true;
            return this;
        }

        private synchronized Editor stage(String key, Object value) {
            staged.put(key, value);
            return this;
        }

        /** Applies every staged change at once; clear() goes first, whatever the call order. */
        @Override public boolean commit() {
            List<String> changed = new ArrayList<>();
            List<OnSharedPreferenceChangeListener> told;
            synchronized (FixturePrefs.this) {
                synchronized (this) {
                    // A clear is reported as a null key, as Android does since API 30.
                    if (clear) {
                        values.clear();
                        changed.add(null);
                    }
                    for (Map.Entry<String, Object> e : staged.entrySet()) {
                        String key = e.getKey();
                        Object value = e.getValue();
                        // Only keys whose value really changes are reported.
                        if (value == null ? !values.containsKey(key) : value.equals(values.get(key))) continue;
                        if (value == null) values.remove(key);
                        else values.put(key, value);
                        changed.add(key);
                    }
                    staged.clear();
                    clear = false;
                }
                told = new ArrayList<>(listeners);
            }
            // Listeners run after the locks are released, so they may read or edit again.
            for (String key : changed) for (OnSharedPreferenceChangeListener l : told)
                l.onSharedPreferenceChanged(FixturePrefs.this, key);
            return true;
        }

        @Override public void apply() { commit(); }
    }
}
