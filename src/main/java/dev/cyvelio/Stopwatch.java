/*
 * Keeps one process-wide stopwatch in static fields under the class lock, and writes its total,
 * anchor, running flag and boot identity to SharedPreferences on every state change. A configure
 * overload must run first, or start, pause, reset, elapsed and status throw. Loading pauses a
 * running stopwatch when the boot identity is empty, differs from the saved one, or the clock
 * reads earlier than the saved anchor. The value is the total plus time since the anchor while
 * running, and elapsed(now) folds that back into the total about once a second. text and frame
 * turn the value into strings or pixel frames, and frame hands over to TiltTimer when its timer is
 * enabled.
 */
package dev.cyvelio;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.provider.Settings;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/** One persisted stopwatch that survives process restarts within the same boot. */
final class Stopwatch {
  // Boot identity comes from the kernel boot id; an empty identity means it is unavailable.
  private static final Clock SYSTEM = new Clock() {
    // elapsedRealtime counts from boot, so an anchor saved under one boot means nothing after a
    // restart; boot() is what detects that.
    public long elapsed() { return SystemClock.elapsedRealtime(); }
    // Any failure reading the kernel boot id yields an empty string, which configure treats as an
    // unknown boot and so pauses a running stopwatch.
    public String boot() {
      try { return new String(Files.readAllBytes(Paths.get("/proc/sys/kernel/random/boot_id")),
        StandardCharsets.US_ASCII).trim();
      } catch (Exception ignored) { return ""; }
    }
  };
  interface Clock {
    long elapsed();
    String boot();
  }
  private static Clock clock = SYSTEM; private static SharedPreferences prefs;
  /**
   * total holds the milliseconds banked up to anchor; anchor is the clock reading where the
   * current running span began, or the pause time.
   */
  private static long total, anchor;
  /**
   * Clock reading of the last load or running checkpoint, which spaces writes out to about one per
   * second.
   */
  private static long checkpointAt;
  private static boolean running;
  private static String boot = "", restoration = "";

  private Stopwatch() {}

  /**
   * Builds the boot identity from the global boot_count setting; if it is missing or not readable
   * the identity stays empty.
   */
  synchronized static void configure(Context context, SharedPreferences store) {
    String id = ""; try {
      id = "boot:" + Settings.Global.getInt(context.getContentResolver(), "boot_count");
    } catch (Settings.SettingNotFoundException | SecurityException ignored) {}
    configure(store, id);
  }

  synchronized static void configure(SharedPreferences store) { configure(store, SYSTEM); }

  /**
   * Every call creates a new Clock, so the identity check in the Clock overload never matches;
   * this early return on the same store and boot id is what avoids a reload.
   */
  synchronized static void configure(SharedPreferences store, String bootId) {
    String next = bootId == null ? "" : bootId;
    if (prefs == store && boot.equals(next)) return;
    configure(store, new Clock() {
      public String boot() { return next; }
      public long elapsed() { return SYSTEM.elapsed(); }
    });
  }

  /**
   * Reconfiguring reloads all state from the store and clears any restoration message.
   */
  synchronized static void configure(SharedPreferences store, Clock source) {
    if (prefs == store && clock == source) return;
    prefs = store; clock = source;
    long now = clock.elapsed(); boot = clock.boot(); restoration = "";
    TiltTimer.configure(store, source);
    total = Math.max(0, prefs.getLong("stopwatch.total", 0));
    // A missing anchor defaults to the current reading, so a fresh store starts with no elapsed
    // span.
    anchor = Math.max(0, prefs.getLong("stopwatch.anchor", now));
    running = prefs.getBoolean("stopwatch.running", false);
    if (running && (boot.isEmpty() || !boot.equals(prefs.getString(
        "stopwatch.boot", "")) || now < anchor)) {
      running = false; restoration = "Paused after device restart or unavailable boot identity";
    }
    checkpointAt = now;
    if (!running) anchor = now;
    // Writes the current boot id, so the next load compares against this boot.
    persist();
  }

  synchronized static String[] styleIds() { return new String[]{"classic", "seconds"}; }

  synchronized static void start() {
    require();
    if (!running) { anchor = clock.elapsed(); running = true; restoration = ""; persist(); }
  }

  synchronized static void pause() {
    require();
    // The running span is banked into total before running is cleared, since value adds the span
    // only while running.
    if (running) { total = value(clock.elapsed()); running = false; anchor = clock.elapsed(); persist(); }
  }

  synchronized static void reset() {
    require(); running = false; total = 0; anchor = clock.elapsed(); restoration = ""; persist();
  }

  private static void require() {
    if (prefs == null) throw new IllegalStateException("Stopwatch is not configured");
  }

  /**
   * With total 5000, anchor 10000 and now 12500 while running, this gives 7500; the sum saturates
   * at Long.MAX_VALUE.
   */
  private static long value(long now) {
    long delta = running ? Math.max(0, now - anchor) : 0;
    return total <= Long.MAX_VALUE - delta ? total + delta : Long.MAX_VALUE;
  }

  synchronized static long elapsed(long now) {
    require();
    // A clock that went backwards pauses the stopwatch; while running, the
    // value is checkpointed at most once per second.
    if (running && now < anchor) {
      running = false; anchor = now; restoration = "Paused after monotonic clock reset"; persist();
    }
    long result = value(now);
    // With checkpointAt 20000, a call at 20999 only reads the value; one at 21000 banks it, moves
    // anchor and checkpointAt to now, and writes.
    if (running && now - checkpointAt >= 1000) {
      total = result; anchor = now; checkpointAt = now; persist();
    }
    return result;
  }

  /**
   * commit writes synchronously, and a failed write throws.
   */
  private static void persist() {
    if (!prefs.edit().putLong("stopwatch.total", total).putLong("stopwatch.anchor", anchor)
        .putBoolean("stopwatch.running", running).putString("stopwatch.boot", boot).commit()) {
      throw new IllegalStateException("Could not save stopwatch");
    }
  }

  /**
   * Negative input counts as zero; 3725000 ms gives "1:02:05", 65000 gives "01:05", and the
   * seconds style gives "65S".
   */
  static String text(long elapsedMs, String style) {
    long sec = Math.max(0, elapsedMs) / 1000;
    if ("seconds".equals(style)) return sec + "S";
    long h = sec / 3600;
    return h > 0 ? String.format(Locale.US, "%d:%02d:%02d", h, sec / 60 % 60, sec % 60)
      : String.format(Locale.US, "%02d:%02d", sec / 60, sec % 60);
  }

  static int[] preview(int brightness, String style) {
    return TiltTimer.readout(12, brightness, style);
  }

  synchronized static int[] frame(long now, int brightness, String style) {
    if (!"classic".equals(style) && !"seconds".equals(style))
      throw new IllegalArgumentException("Unknown stopwatch face");
    if (TiltTimer.enabled()) return TiltTimer.render(TiltTimer.remaining(), now, brightness, style);
    long ms = elapsed(now);
    // Below 100 hours use the regular readout; longer times are drawn as text, scrolling if too wide.
    if (ms < 100 * 3600000L) return TiltTimer.readout(ms / 1000, brightness, style);
    String text = text(ms, style); int[][] w = Frames.smallStrip(text,
      Math.max(0, Math.min(255, brightness)));
    // 169 pixels, 13 per row as the centring below assumes; a 9-wide strip starts at column 2.
    int[] f = new int[169];
    if (w[0].length <= 13) Frames.stamp(f, w, (13 - w[0].length) / 2, 4);
    else Layers.marquee(f, w, now, 4);
    return f;
  }

  synchronized static JSONObject status() {
    require(); JSONObject out = new JSONObject();
    // Reading through elapsed can checkpoint or pause, so running is read after it.
    long ms = elapsed(clock.elapsed());
    try {
      return out.put("running", running).put("elapsedMs", ms).put("text", text(ms, "classic"))
        .put("restoration", restoration).put("rebootPolicy", "Restore paused at the last saved checkpoint")
        .put("mode", TiltTimer.enabled() ? "timer" : "elapsed").put("timer", TiltTimer.status());
    } catch (JSONException impossible) { throw new IllegalStateException(impossible); }
  }
}
