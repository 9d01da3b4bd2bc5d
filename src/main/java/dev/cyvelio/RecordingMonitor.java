/*
 * Counts the device's active audio recordings and turns them into a held flag through
 * RecordingPolicy, calling the consumer only when that flag changes. start registers a recording
 * callback on the main looper and runs a first refresh. Each refresh queries the active
 * configurations, feeds the policy, and reschedules itself for the end of the quiet period.
 * Without a callback it polls every QUIET_MS, and after a failed query it retries at that
 * interval. status reports the latest snapshot as JSON.
 */
package dev.cyvelio;

import android.content.Context;
import android.media.AudioManager;
import android.media.AudioRecordingConfiguration;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import java.util.List;
import java.util.function.Consumer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Tracks active audio recordings and holds output while capture is active or recently ended.
 * Polls when the recording callback could not be registered.
 */
final class RecordingMonitor {
    private final AudioManager audio;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final RecordingPolicy policy = new RecordingPolicy();
    private final Consumer<Boolean> changed;
    /**
     * Volatile so status can read these without the lock refresh holds.
     */
    private volatile boolean available;
    private boolean registered;
    private volatile boolean held;
    private volatile int activeCount;
    /**
     * Cleared once a refresh succeeds with the callback registered; otherwise says why monitoring
     * is degraded.
     */
    private volatile String problem = "not started";

    /**
     * A single Runnable instance, so removeCallbacks can cancel any pending delayed refresh before
     * another is queued.
     */
    private final Runnable settle = this::refresh;
    private final AudioManager.AudioRecordingCallback callback =
            new AudioManager.AudioRecordingCallback() {
                @Override
                public void onRecordingConfigChanged(List<AudioRecordingConfiguration> configs) {
                    refresh();
                }
            };

    /**
     * getSystemService may return null, which start and refresh both check.
     */
    RecordingMonitor(Context context, Consumer<Boolean> recordingChanged) {
        audio = context.getSystemService(AudioManager.class);
        changed = recordingChanged;
    }

    void start() {
        if (audio == null) {
            problem = "audio service unavailable";
            return;
        }
        try {
            audio.registerAudioRecordingCallback(callback, handler);
            registered = true;
        } catch (RuntimeException error) {
            problem = "recording callback unavailable";
            Log.w("CyveLio", problem, error);
        }
        // Runs even when registration failed, which starts the polling loop.
        refresh();
    }

    /**
     * Queues the refresh on the main looper instead of running it on the calling thread.
     */
    void refreshSoon() {
        handler.post(settle);
    }

    void refreshNow() {
        refresh();
    }

    /**
     * Synchronized because the callback, posted refreshes and refreshNow can all run it. The
     * consumer is called while the lock is held.
     */
    private synchronized void refresh() {
        handler.removeCallbacks(settle);
        if (audio == null) return;
        final List<AudioRecordingConfiguration> configs;
        try {
            configs = audio.getActiveRecordingConfigurations();
        } catch (RuntimeException error) {
            available = false;
            // Logs only the first failure in a run; repeats keep the same problem text and retry
            // after QUIET_MS.
            if (!"recording activity unavailable".equals(problem)) {
                Log.w("CyveLio", "recording activity unavailable", error);
            }
            problem = "recording activity unavailable";
            handler.postDelayed(settle, RecordingPolicy.QUIET_MS);
            return;
        }
        int count = 0;
        if (configs != null) {
            for (AudioRecordingConfiguration config : configs) {
                if (config != null) count++;
            }
        }
        activeCount = count;
        // Tracks callback registration rather than query success, so polling mode reports false.
        available = registered;
        problem = registered ? "" : "recording callback unavailable; polling";
        long now = SystemClock.elapsedRealtime();
        policy.observe(count > 0, now);
        boolean hold = policy.blocked(now);
        if (hold != held) {
            held = hold;
            changed.accept(hold);
        }
        // remainingMs is Long.MAX_VALUE while capturing and 0 once the quiet period is over. A
        // positive finite wait wakes refresh just as the hold may lift.
        long wait = policy.remainingMs(now);
        if (wait > 0 && wait != Long.MAX_VALUE) {
            handler.postDelayed(settle, wait);
        } else if (!registered) {
            handler.postDelayed(settle, RecordingPolicy.QUIET_MS);
        }
    }

    JSONObject status() throws JSONException {
        return new JSONObject()
                .put("available", available)
                .put("held", held)
                .put("activeCaptures", activeCount)
                .put("quietPeriodMs", RecordingPolicy.QUIET_MS)
                .put("problem", problem);
    }
}
