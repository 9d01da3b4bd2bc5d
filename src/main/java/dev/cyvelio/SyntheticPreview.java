/*
 * Serves a preview API that draws faces, animations, or the emergency and music layers at
 * caller-chosen times from fixture values held in memory. describe lists what can be rendered.
 * render validates the request, writes the preferences into a FixturePrefs wrapped by a Store, and
 * builds one frame per time. Each frame then goes through PixelDiagnostics, and the result carries
 * hashes of the samples and of the input identity. Rejections go through Authoring.fail with a
 * status, code, field and message.
 */
package dev.cyvelio;

import android.content.SharedPreferences;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONObject;

/** Renders faces, animations and layers from built-in fixture values for preview. */
final class SyntheticPreview {
  static final String BUILD = "native-fixtures-v1";

  static JSONObject describe() throws Exception {
    JSONArray faces = new JSONArray();
    // Game, arcade, stopwatch and smart faces are left out, the same set render rejects for faces.
    for (String face : Faces.NAMES) if (!Games.isGame(face) && !Arcade.isGame(face)
        && !face.equals("stopwatch") && !face.equals("smart")) faces.put(face);
    return Authoring.obj("faces", faces, "animations",
      new JSONArray(Arrays.asList(Animations.CURATED)), "layers",
      new JSONArray(Arrays.asList("emergency", "music")), "channel", "canonical",
      "fixtureSet", "representative-v1", "musicTimeline", "One request-local analyser; "
      + "1980ms pre-roll (clamped at 1ms), 33ms advance; sample span <=60000ms",
      "timezonePolicy", "phone timezone, returned explicitly; no global timezone mutation",
      "unsupported", new JSONArray(Arrays.asList("liveContext", "gameResults", "sensorFixtures",
        "appToyBrightnessSimulation", "arbitraryTimezone", "arbitraryPreferences")));
  }

  static JSONObject render(JSONObject body) throws Exception {
    // Names the top-level keys a request may carry.
    Authoring.fields(body, "kind", "name", "variant", "atMs", "brightness", "preferences",
      "severity", "word", "stepMs", "value");
    String kind = Authoring.string(body, "kind", 20), name = Authoring.string(body, "name", 80);
    // Brightness runs 1 to 255 and defaults to 128.
    int brightness = body.has("brightness") ? (int) Authoring.integer(
      body.get("brightness"), 1, 255, "brightness") : 128;
    JSONArray times = body.getJSONArray("atMs");
    if (times.length() < 1 || times.length() > 64)
      Authoring.fail(400, "INVALID_INPUT", "atMs", "Provide 1..64 deterministic times");

    // Faces read from this request-local store, not from the device's preferences.
    FixturePrefs store = new FixturePrefs(); Store state = new Store(store);
    JSONObject prefs = body.has("preferences") ? body.getJSONObject("preferences") : new JSONObject();
    Authoring.fields(prefs, "worldZone", "worldLabel", "countdownAt", "countdownLabel",
      "focusUntil", "focusFrom", "nightWire");
    SharedPreferences.Editor e = store.edit();
    Iterator<String> keys = prefs.keys();
    // The three label keys are strings of up to 100 characters, nightWire is an int from 1 to
    // 0xFFF, and every other accepted key is a long from 0 to 4102444800000.
    while (keys.hasNext()) {
      String key = keys.next();
      if (key.equals("worldZone") || key.equals("worldLabel") || key.equals("countdownLabel"))
        e.putString(key, Authoring.string(prefs, key, 100));
      else if (key.equals("nightWire")) e.putInt(key, (int) Authoring.integer(
        prefs.get(key), 1, 0xFFF, "preferences." + key));
      else e.putLong(key, Authoring.integer(prefs.get(key), 0, 4102444800000L,
        "preferences." + key));
    }
    // Committed before any frame is drawn, so faces read the fixture values.
    e.commit();
    if (kind.equals("face")) {
      Faces.check(name);
      if (Games.isGame(name) || Arcade.isGame(name) || name.equals("stopwatch")
          || name.equals("smart"))
        Authoring.fail(400, "UNSUPPORTED_CAPABILITY", "name",
          "Live game/Smart globals are not synthetic fixtures");
      // A face variant is stored in the fixture state before rendering.
      if (body.has("variant")) state.variant(name, Authoring.string(body, "variant", 80));
    } else if (!kind.equals("animation") && !kind.equals("layer"))
      Authoring.fail(400, "UNSUPPORTED_CAPABILITY", "kind",
        "Use face, animation or supported synthetic layer");

    String severity = body.optString("severity", "test"), word = body.optString("word", "TEST ALERT");
    if (word.length() > 256) Authoring.fail(400, "INVALID_INPUT", "word", "At most 256 characters");
    if (kind.equals("layer") && !name.equals("emergency") && !name.equals("music"))
      Authoring.fail(400, "UNSUPPORTED_CAPABILITY", "name",
        "Synthetic layers support emergency and music only");
    if (name.equals("emergency")) Alerts.checkSeverity(severity);
    if (name.equals("music")) Visualizer.checkStyle(body.optString("variant", "pulse"));
    // Only animations get a clip; value runs 0 to 100 and defaults to 50.
    Animations.Clip clip = kind.equals("animation") ? Animations.byName(name,
      body.has("value") ? (int) Authoring.integer(body.get("value"), 0, 100, "value") : 50) : null;
    // stepMs, 20 to 60000 and 60 by default, is the hold for any clip frame that has none of its
    // own.
    int period = body.has("stepMs") ? (int) Authoring.integer(
      body.get("stepMs"), 20, 60000, "stepMs") : 60;

    Map<Long, int[]> music = new HashMap<>();
    if (kind.equals("layer") && name.equals("music")) {
      // The TreeSet sorts and merges duplicate times, so the analyser only moves forward and each
      // distinct time is drawn once.
      TreeSet<Long> ordered = new TreeSet<>();
      for (int i = 0; i < times.length(); i++)
        ordered.add(Authoring.integer(times.get(i), 0, 4102444800000L, "atMs[" + i + "]"));
      if (ordered.last() - ordered.first() > 60000)
        Authoring.fail(400, "LIMIT_EXCEEDED", "atMs", "Music fixture sample window must be at most 60 seconds");
      Visualizer.Analyser analyser = new Visualizer.Analyser();
      // Pre-roll the analyser 1980ms before the first sample (never before 1ms),
      // then advance it in 33ms steps up to each sample time in order.
      long cursor = Math.max(1, ordered.first() - 1980);
      // Integer division gives 33 ms.
      long frameMs = 1000 / 30;
      analyser.demo(cursor);
      for (long target : ordered) {
        while (cursor < target) {
          // From 3020 toward 3100 the cursor visits 3053, 3086 and then 3100, never passing the
          // target.
          cursor = Math.min(target, cursor + frameMs);
          analyser.demo(cursor);
        }
        // Cloned so each stored frame is its own array.
        music.put(target, Visualizer.draw(body.optString("variant", "pulse"), analyser, target, brightness).clone());
      }
    }
    JSONArray out = new JSONArray();
    for (int i = 0; i < times.length(); i++) {
      // Times are read again in request order, so the output keeps the caller's order and repeats.
      long at = Authoring.integer(times.get(i), 0, 4102444800000L, "atMs[" + i + "]");
      int[] f;
      if (kind.equals("face")) f = Faces.frame(null, state, name, brightness, at, true);
      else if (kind.equals("animation")) {
        if (clip.length() < 1 || clip.length() > 10000)
          Authoring.fail(400, "LIMIT_EXCEEDED", "name", "Animation length out of fixture bounds");
        long total = 0;
        // One cycle is the sum of all holds, with stepMs filling any zero hold.
        for (int j = 0; j < clip.length(); j++) total += clip.holdMs(j) > 0 ? clip.holdMs(j) : period;
        // With holds 100, 0 and 200 and the default stepMs, the cycle is 360; at 1000 the
        // remainder is 280, which passes frame 0 (100) and frame 1 (60) and lands on frame 2.
        long remaining = at % total;
        int index = 0;
        // The loop stops at the last frame, so any leftover time stays on it.
        while (index < clip.length() - 1) {
          long hold = clip.holdMs(index) > 0 ? clip.holdMs(index) : period;
          if (remaining < hold) break;
          remaining -= hold;
          index++;
        }
        f = clip.frame(index).clone();
        // Pixels scale linearly with brightness: 200 at brightness 128 becomes 100 through integer
        // division.
        for (int p = 0; p < f.length; p++) f[p] = f[p] * brightness / 255;
      } else if (name.equals("emergency"))
        f = Layers.Emergency.draw(severity, word, at, brightness, true);
      else f = music.get(at).clone();
      JSONArray values = new JSONArray(f);
      JSONObject diagnostics = PixelDiagnostics.inspect(values,
        "samples[" + i + "]");
      out.put(Authoring.obj("atMs", at, "values", values,
        "packed137", diagnostics.getJSONArray("packed137"), "measurements",
        diagnostics.getJSONObject("measurements"), "warnings", diagnostics.getJSONArray("warnings")));
    }
    // The fixture hash covers the whole input, the renderer build and the default timezone.
    JSONObject identity = Authoring.obj("input", body, "rendererBuild", BUILD,
      "timezone", TimeZone.getDefault().getID());
    return Authoring.obj("ok", true, "synthetic", true, "hardwareVerified", false,
      "rendererBuild", BUILD, "fixtureSet", "representative-v1", "musicTimeline",
      "One request-local analyser; 1980ms pre-roll (clamped at 1ms), 33ms advance; sample span <=60000ms",
      "renderHash", Authoring.hash(Authoring.obj("samples", out)), "fixtureHash",
      Authoring.hash(identity), "timezone", TimeZone.getDefault().getID(), "channel",
      "canonical", "samples", out, "limitations", new JSONArray(Arrays.asList(
        "Representative built-in demo values, not arbitrary live data",
        "No brightness or app/toy hardware simulation",
        "Shape/contrast diagnostics do not establish recognizability")));
  }
}
