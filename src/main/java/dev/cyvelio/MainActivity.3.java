package dev.cyvelio;

import android.app.Activity;
import android.text.InputType;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends Activity {
    private LinearLayout faceDetails;
    private Store store;
    private boolean wide;

    /**
     * Fills faceDetails with the controls for face `name`. A missing "smart" object becomes an
     * empty one, so every lookup below falls back to its default.
     */
    private void faceSettings(JSONObject rig, String name) throws Exception {
        JSONObject smart = rig.optJSONObject("smart");
        if (smart == null) smart = new JSONObject();
        // The choice row is added for every face except "smart" and the games. It gets its own new
        // Store instead of the field.
        if (!name.equals("smart") && !Games.isGame(name))
            faceDetails.addView(AdvancedUi.choice(this, new Store(this), name, () -> {
                Compositor.get(this).primaryChanged(); refresh();
            }));

        // Games return early, so none of the arcade, stopwatch or per-face sections below run for
        // them.
        if (Games.isGame(name)) {
            faceDetails.addView(header(caption(RandomToolCatalog.get(name).label.toUpperCase(Locale.ROOT))));
            faceDetails.addView(text(RandomToolCatalog.get(name).description, 9, 0xffb0b0b0));
            // The words are drawn with the current time in milliseconds, just like the roll on
            // tap.
            faceDetails.addView(text(Games.words(name, System.currentTimeMillis()), 13, 0xffffffff));
            faceDetails.addView(chip(RandomToolCatalog.get(name).actionLabel.toUpperCase(Locale.ROOT), v -> {
                Games.roll(name, System.currentTimeMillis());
                Compositor.get(this).poke(); refresh();
            }));
            faceDetails.addView(GamesUi.editor(this, store, name, () -> {
                Compositor.get(this).primaryChanged(); Compositor.get(this).gesturesChanged(); refresh();
            }));
            return;
        }
        // Arcade faces also return early. Tilt-only controls are added only when gestures are
        // allowed.
        if (Arcade.isGame(name)) {
            faceDetails.addView(text(Arcade.detail(name), 13, 0xffffffff));
            faceDetails.addView(text(Entitlements.gesturesAllowed()
                ? "Turn the phone around and hold it steady. Tilt left or right to "
                + (name.equals("racer") ? "steer. Tip away to boost; toward you to brake." : "catch falling stars.")
                : "Unlock Advanced for tilt controls. Manual start, pause and restart remain free.", 9, 0xffb0b0b0));
            faceDetails.addView(chip("START / RESUME", v -> {
                Arcade.start(name); Compositor.get(this).recenterArcade(); refresh();
            }));
            faceDetails.addView(chip("PAUSE", v -> { Arcade.pause(name, true); refresh(); }));
            faceDetails.addView(chip("RESTART", v -> {
                Arcade.restart(name); Compositor.get(this).recenterArcade(); refresh();
            }));
            if (Entitlements.gesturesAllowed())
                faceDetails.addView(chip("RECENTER GRIP",
                    v -> Compositor.get(this).recenterArcade()));
            // RACER CONTROLS appears only for "racer" and only when gestures are allowed.
            if (name.equals("racer") && Entitlements.gesturesAllowed())
                faceDetails.addView(chip("RACER CONTROLS", v -> ArcadeUi.show(this,
                    () -> Compositor.get(this).recenterArcade(),
                    () -> { returnFromQuickTool(this); refresh(); })));
            faceDetails.addView(text(Compositor.get(this)
                .arcadeControlsStatus().optString("message"), 9, 0xff969696));
            faceDetails.addView(chip("RETURN", v -> {
                returnFromQuickTool(this); refresh();
            }));
            return;
        }

        if (name.equals("stopwatch")) {
            JSONObject status = Stopwatch.status();
            // Any mode other than "timer" is treated as the stopwatch.
            boolean timer = "timer".equals(status.optString("mode"));
            LinearLayout modes = row();
            modes.addView(chip((timer ? "" : "✓ ") + "STOPWATCH",
                v -> stopwatchCommand("mode", "elapsed")), share());
            modes.addView(chip((timer ? "✓ " : "") + "TILT TIMER",
                v -> stopwatchCommand("mode", "timer")), share());
            faceDetails.addView(modes);
            // Timer mode reads the nested "timer" object. getJSONObject throws if it is absent,
            // and that exception leaves this method.
            JSONObject active = timer ? status.getJSONObject("timer") : status;
            // Running wins over complete, and complete over paused. In stopwatch mode a stopped
            // clock always reads "paused", never "ready"; only the timer can be "ready".
            String state = active.optBoolean("running") ? "running"
                : active.optBoolean("complete") ? "complete"
                : active.optBoolean("paused") || !timer ? "paused" : "ready";
            faceDetails.addView(text(active.optString("text") + " · " + state, 13, 0xffffffff));
            if (timer) {
                faceDetails.addView(text(Entitlements.gesturesAllowed()
                    ? "Hold the phone with its back toward you, then keep it steady to set your grip. "
                      + "Hold right for one second to add time; hold left to subtract. "
                      + "Keep holding to repeat. Shake to start, pause or resume."
                    : "Unlock Advanced for tilt and shake controls. Set a duration and "
                      + "use Start, Pause or Reset here for free.", 9, 0xffb0b0b0));
                faceDetails.addView(text("This is the same timer as Countdown. Tilt changes its "
                    + "duration only while stopped. Reset restores the selected duration.", 9, 0xff969696));
                faceDetails.addView(gap(10));
                faceDetails.addView(text("Duration in seconds", 9, 0xffb0b0b0));
                EditText seconds = field("Duration in seconds"); seconds.setInputType(InputType.TYPE_CLASS_NUMBER);
                // Stored milliseconds are shown as whole seconds, truncated: 90 500 ms shows 90. A
                // missing value shows 300, from the 300 000 ms default.
                seconds.setText(String.valueOf(active.optLong("durationMs", 300_000) / 1000));
                faceDetails.addView(withButton(seconds, chip("SET", v -> {
                    try {
                        long amount = Long.parseLong(seconds.getText().toString().trim());
                        // Accepts 1 to 86 400 seconds, one day; 86 400 × 1000 = 86 400 000 ms. A
                        // parse failure, an out-of-range value and a JSON error all end in the
                        // same message.
                        if (amount < 1 || amount > 86_400) throw new IllegalArgumentException();
                        post("/v1/stopwatch", new JSONObject().put("action", "timer-set")
                            .put("durationMs", amount * 1000).toString(), __ -> refresh());
                    } catch (Exception e) { flash(0xffb0b0b0, "Enter 1 to 86400 seconds; pause before setting."); }
                })));
                faceDetails.addView(text("Tilt step: " + active.optLong("stepMs", 60_000) / 1000
                    + " seconds", 9, 0xff969696));
                faceDetails.addView(text(Compositor.get(this)
                    .timerControlsStatus().optString("message"), 9, 0xff969696));
                if (Entitlements.gesturesAllowed())
                    faceDetails.addView(chip("RECENTER GRIP",
                        v -> { Compositor.get(this).recenterTimer(); refresh(); }));
            }
            // The label and the action are fixed when the panel is built, so a tap after the state
            // changes elsewhere sends the stale command. Timer mode adds the "timer-" prefix,
            // giving "timer-start" or "timer-pause".
            faceDetails.addView(chip(active.optBoolean("running") ? "PAUSE" : "START", v ->
                stopwatchCommand((timer ? "timer-" : "")
                    + (active.optBoolean("running") ? "pause" : "start"), null)));
            faceDetails.addView(chip("RESET", v ->
                stopwatchCommand(timer ? "timer-reset" : "reset", null)));
            faceDetails.addView(chip("RETURN", v -> {
                returnFromQuickTool(this); refresh();
            }));
            return;
        }

        switch (name) {
            case "countdown":
                Store selected = new Store(this);
                // Countdown's mode comes from a fresh Store. In timer mode it shows the same timer
                // that stopwatch mode calls TILT TIMER.
                boolean timer = selected.countdownTimer();
                LinearLayout modes = row();
                modes.addView(chip((timer ? "✓ " : "") + "TIMER",
                    v -> post("/countdown?mode=duration", null, __ -> refresh())), share());
                modes.addView(chip((timer ? "" : "✓ ") + "TO A DATE",
                    v -> post("/countdown?mode=date", null, __ -> refresh())), share());
                faceDetails.addView(modes);
                if (timer) {
                    JSONObject status = TiltTimer.status();
                    faceDetails.addView(text(status.optString("text") + " · "
                        + (status.optBoolean("running") ? "running"
                            : status.optBoolean("complete") ? "complete"
                            : status.optBoolean("paused") ? "paused" : "ready"), 13, 0xffffffff));
                    faceDetails.addView(text(Entitlements.gesturesAllowed()
                        ? "Hold steady to set your grip. Hold right for one second to add time, "
                          + "left to subtract. Keep holding to repeat. Shake to start, pause or resume."
                        : "Set time and use the buttons here for free. Unlock Advanced for "
                          + "tilt and shake controls.", 9, 0xffb0b0b0));
                    EditText seconds = field("Duration in seconds");
                    seconds.setInputType(InputType.TYPE_CLASS_NUMBER);
                    seconds.setText(String.valueOf(status.optLong("durationMs", 300_000) / 1000));
                    faceDetails.addView(withButton(seconds, chip("SET", v -> {
                        try {
                            long amount = Long.parseLong(seconds.getText().toString().trim());
                            if (amount < 1 || amount > 86_400) throw new IllegalArgumentException();
                            // Unlike the stopwatch panel's SET, this request also sends
                            // select=false and pokes the compositor once it succeeds.
                            post("/v1/stopwatch", new JSONObject()
                                .put("action", "timer-set").put("durationMs", amount * 1000)
                                .put("select", false).toString(),
                                __ -> { Compositor.get(this).poke(); refresh(); });
                        } catch (Exception e) {
                            flash(0xffb0b0b0, "Enter 1 to 86400 seconds; pause before setting.");
                        }
                    })));
                    faceDetails.addView(chip(status.optBoolean("running") ? "PAUSE" : "START", v ->
                        stopwatchCommand(status.optBoolean("running")
                            ? "timer-pause" : "timer-start", null)));
                    faceDetails.addView(chip("RESET", v ->
                        stopwatchCommand("timer-reset", null)));
                    faceDetails.addView(text("Tilt step: "
                        + status.optLong("stepMs", 60_000) / 1000 + " seconds. "
                        + "Tilt changes time only while stopped. Digits stay in place as time "
                        + "counts down.", 9, 0xff969696));
                    faceDetails.addView(text(Compositor.get(this)
                        .timerControlsStatus().optString("message"), 9, 0xff969696));
                    if (Entitlements.gesturesAllowed())
                        faceDetails.addView(chip("RECENTER GRIP",
                            v -> { Compositor.get(this).recenterTimer(); refresh(); }));
                    // Timer mode stops here, so the date fields below are only built in date mode.
                    break;
                }
                JSONObject cd = smart.optJSONObject("countdown");
                // An "at" of 0 means no date is set. It is also 0 whenever cd is null, so the
                // cd.optString calls below only run with a non-null cd.
                long at = cd == null ? 0 : cd.optLong("at", 0);
                faceDetails.addView(header(caption("COUNTDOWN")));
                faceDetails.addView(gap(6));
                faceDetails.addView(text("days to a date, then hours, then minutes."
                    + (at == 0 ? "" : " Now: " + DateFormat.format("yyyy-MM-dd HH:mm", at)
                        + (cd.optString("label", "").isEmpty() ? "" : " (" + cd.optString("label") + ")"))
                    , 9, 0xff969696));
                faceDetails.addView(gap(12));
                EditText date = field("YYYY-MM-DD or YYYY-MM-DD HH:MM");
                // A -1 id and disabled state saving keep the framework from restoring typed text
                // into these fields, which are rebuilt on every refresh.
                date.setId(-1); date.setSaveEnabled(false);
                EditText what = field("what for (optional)");
                what.setId(-1); what.setSaveEnabled(false);
                faceDetails.addView(withButton(date, null));
                faceDetails.addView(gap(8));
                faceDetails.addView(withButton(what, chip("SET", v -> {
                    // Spaces become 'T', so "YYYY-MM-DD HH:MM" is sent as "YYYY-MM-DDTHH:MM".
                    String when = date.getText().toString().trim().replace(' ', 'T');
                    if (when.isEmpty()) { flash(0xffd71921, "type the date first"); return; }
                    post("/countdown?date=" + enc(when)
                        + "&label=" + enc(what.getText().toString().trim()), null, __ -> {
                        flash(0xffffffff, "counting down"); refresh();
                    });
                })));
                break;

            case "world":
                JSONObject world = smart.optJSONObject("world");
                faceDetails.addView(header(caption("WORLD CLOCK")));
                faceDetails.addView(gap(6));
                // The "Now:" part appears only when a non-empty zone is stored.
                faceDetails.addView(text("a time zone by name, and a readable label for it."
                    + (world == null || world.optString("zone", "").isEmpty() ? ""
                        : " Now: " + world.optString("zone") + " " + world.optString("label", "")), 9, 0xff969696));
                faceDetails.addView(gap(12));
                EditText zone = field("Asia/Tokyo, Europe/London, America/New_York ...");
                zone.setId(-1); zone.setSaveEnabled(false);
                EditText city = field("two letters, like TO (optional)");
                city.setId(-1); city.setSaveEnabled(false);
                faceDetails.addView(withButton(zone, null)); faceDetails.addView(gap(8));
                faceDetails.addView(withButton(city, chip("SET", v -> post(
                    "/world?zone=" + enc(zone.getText().toString().trim())
                    + "&label=" + enc(city.getText().toString().trim()), null,
                    __ -> { flash(0xffffffff, "world clock set"); refresh(); }))));
                break;

            case "meeting":
                JSONObject meeting = smart.optJSONObject("meeting");
                boolean seeCalendar = Meetings.allowed(this);
                faceDetails.addView(header(caption("MEETINGS")));
                faceDetails.addView(gap(6));
                faceDetails.addView(text(seeCalendar
                    ? "read from the phone's calendars; nothing leaves the phone. All-day, declined "
                      + "and free events do not count. The title is never shown unless you turn it on."
                    : "to count down to your next meeting the app needs to read the calendar; nothing "
                      + "leaves the phone. Without it, the face counts down from the calendar app's "
                      + "reminder notifications.", 9, seeCalendar ? 0xff969696 : 0xffb0b0b0));
                faceDetails.addView(gap(12));
                if (!seeCalendar) {
                    faceDetails.addView(chip("ALLOW THE CALENDAR", v -> askCalendar()),
                        new LinearLayout.LayoutParams(-2, -2));
                    faceDetails.addView(gap(12));
                }
                // The switch posts the opposite of the rendered value: 0 when titles are on, 1
                // when they are off.
                boolean titles = meeting != null && meeting.optBoolean("titles");
                faceDetails.addView(switchRow("show the meeting's title", titles, v ->
                    post("/meeting?titles=" + (titles ? 0 : 1), null, __ -> refresh())));
                // The calendar list is built only with calendar access, since Meetings.calendars
                // reads it.
                if (seeCalendar) {
                    faceDetails.addView(gap(12));
                    faceDetails.addView(text("which calendars count (all, until one is chosen):",
                        9, 0xff969696));
                    faceDetails.addView(gap(8));
                    String picked = meeting != null ? meeting.optString("calendars", "") : "";
                    List<View> calendars = new ArrayList<>();
                    JSONArray all = Meetings.calendars(this);
                    for (int i = 0; i < all.length(); i++) {
                        JSONObject c = all.getJSONObject(i);
                        String id = String.valueOf(c.optLong("id"));
                        // An empty stored list means every calendar counts. Ids are matched as the
                        // decimal text of each calendar's long id against the comma-separated
                        // stored list.
                        boolean on = picked.isEmpty() || List.of(picked.split(",")).contains(id);
                        // Toggling one calendar posts the whole new list: the toggled id flips
                        // from its rendered state and every other id keeps its rendered state.
                        // With an empty `picked`, all ids count as on, so turning one off sends
                        // every other id.
                        calendars.add(switchRow(c.optString("name") + " - " + c.optString("account"), on, v -> {
                            List<String> now = new ArrayList<>();
                            for (int k = 0; k < all.length(); k++) {
                                String other = String.valueOf(all.optJSONObject(k).optLong("id"));
                                boolean was = picked.isEmpty() || List.of(picked.split(",")).contains(other);
                                if (other.equals(id) ? !on : was) now.add(other);
                            }
                            post("/meeting?calendars=" + enc(String.join(",", now)), null, __ -> refresh());
                        }));
                    }
                    grid(faceDetails, calendars, 1);
                }
                break;

            case "focus":
                long until = smart.optLong("focusUntil", 0);
                faceDetails.addView(header(caption("FOCUS TIMER")));
                faceDetails.addView(gap(6));
                // A paused focus timer wins over the until-time check; paused time comes from
                // focusRemaining.
                faceDetails.addView(text(smart.optBoolean("focusPaused")
                        ? "paused: " + Faces.span(smart.optLong("focusRemaining")) + " left"
                    : until > System.currentTimeMillis()
                        ? "running: " + Math.max(1, (until - System.currentTimeMillis()) / 60000) + " min left"
                        : "Start a timer. The ring shows the time remaining.", 9, 0xff969696));
                faceDetails.addView(gap(12));
                List<View> times = new ArrayList<>();
                for (int minutes : new int[]{15, 25, 45, 60})
                    times.add(chip(minutes + " MIN", v -> post("/focus?minutes=" + minutes, null,
                        __ -> { flash(0xffffffff, "focus: " + minutes + " min"); refresh(); })));
                times.add(chip("STOP", v -> post("/focus?stop=1", null, __ -> refresh())));
                boolean paused = smart.optBoolean("focusPaused");
                // PAUSE or RESUME appears only while focus is paused or still running.
                if (paused || until > System.currentTimeMillis())
                    times.add(chip(paused ? "RESUME" : "PAUSE", v -> post(
                        "/focus?" + (paused ? "resume" : "pause") + "=1", null, __ -> refresh())));
                // Five columns when wide, three otherwise.
                grid(faceDetails, times, wide ? 5 : 3);
                break;

            case "url":
                JSONObject url = smart.optJSONObject("url");
                if (url == null) url = new JSONObject();
                faceDetails.addView(header(caption("URL FACE")));
                faceDetails.addView(gap(6));
                faceDetails.addView(text("fetched every so many minutes while the face shows. Plain words"
                    + " or a number; JSON with text, number and unit, progress (0-1) or icon; or any design"
                    + " file. The last good answer stays up if a fetch fails, with a dot at twelve o'clock.",
                    9, 0xff969696));
                faceDetails.addView(gap(12));
                EditText addr = field("https://..."); addr.setId(-1); addr.setSaveEnabled(false);
                addr.setText(url.optString("url", ""));
                EditText path = field("path into the JSON, like current.temperature_2m (optional)");
                path.setId(-1); path.setSaveEnabled(false);
                path.setText(url.optString("path", ""));
                EditText unit = field("unit under a number (optional)"); unit.setId(-1); unit.setSaveEnabled(false);
                unit.setText(url.optString("unit", ""));
                faceDetails.addView(withButton(addr, null)); faceDetails.addView(gap(8));
                faceDetails.addView(withButton(path, null)); faceDetails.addView(gap(8));
                faceDetails.addView(withButton(unit, null)); faceDetails.addView(gap(12));
                // A one-element array lets the click handlers change the choice. It defaults to 15
                // minutes; a stored value outside 1, 5, 15 and 60 selects no toggle but is still
                // what SET sends.
                int[] every = {url.optInt("every", 15)};
                LinearLayout rhythm = row();
                List<TextView> pick = new ArrayList<>();
                for (int minutes : new int[]{1, 5, 15, 60}) {
                    TextView t = toggle(minutes + "M", null);
                    t.setSelected(minutes == every[0]);
                    t.setOnClickListener(v -> {
                        every[0] = minutes;
                        // Only the tapped toggle stays selected.
                        for (int i = 0; i < pick.size(); i++) pick.get(i).setSelected(pick.get(i) == v);
                    });
                    pick.add(t);
                    // The gap goes between toggles, never before the first.
                    if (rhythm.getChildCount() > 0) rhythm.addView(gap(10));
                    rhythm.addView(t, share());
                }
                faceDetails.addView(rhythm);
                faceDetails.addView(gap(12));
                List<View> examples = new ArrayList<>();
                examples.add(chip("STATUS JSON", v -> {
                    addr.setText("https://example.com/status.json"); path.setText(""); unit.setText("");
                    flash(0xffb0b0b0, "answer {\"text\":\"deploy ok\"} or {\"status\":\"green\"}");
                }));
                examples.add(chip("NUMBER + UNIT", v -> {
                    addr.setText("https://example.com/metric.json"); path.setText(""); unit.setText("");
                    flash(0xffb0b0b0, "answer {\"number\":42,\"unit\":\"kg\"} - or a bare number");
                }));
                examples.add(chip("DESIGN FILE", v -> {
                    addr.setText("https://example.com/glyph.json"); path.setText(""); unit.setText("");
                    flash(0xffb0b0b0, "any editor, glyph.design or toyph file, or 169 values");
                }));
                JSONObject place = smart.optJSONObject("place");
                examples.add(chip("WEATHER", v -> {
                    // WEATHER needs a stored place; without one it only shows a hint and leaves
                    // the fields unchanged.
                    if (place == null) { flash(0xffd71921, "set a place first - it is under the sun face"); return; }
                    addr.setText(Feed.weatherUrl(place.optDouble("lat"), place.optDouble("lon"), Feed.fahrenheitRegion()));
                    // The example points the path at "current" and uses a degree sign as the unit.
                    path.setText("current"); unit.setText("°");
                    flash(0xffb0b0b0, "open-meteo, no key: the sky and the temperature at your place");
                }));
                grid(faceDetails, examples, 2);
                faceDetails.addView(gap(12));
                List<View> urlActions = new ArrayList<>();
                urlActions.add(chip("SET", v -> post("/url?url=" + enc(addr.getText().toString().trim())
                    + "&every=" + every[0] + "&path=" + enc(path.getText().toString().trim())
                    + "&unit=" + enc(unit.getText().toString().trim()), null, __ -> {
                    flash(0xffffffff, "url set - fetching"); refresh();
                })));
                urlActions.add(chip("CLEAR", v -> post("/url?clear=1", null, __ -> refresh())));
                grid(faceDetails, urlActions, 2);
                String urlError = url.optString("error", "");
                // The last fetch error is shown only when one is stored.
                if (!urlError.isEmpty()) {
                    faceDetails.addView(gap(8));
                    faceDetails.addView(text("last fetch failed: " + urlError, 9, 0xffd71921));
                }
                break;

            case "sun":
            case "weather":
            case "forecast":
            case "rain":
            case "airquality":
            case "wind":
                JSONObject sunPlace = smart.optJSONObject("place");
                faceDetails.addView(header(caption("PLACE")));
                faceDetails.addView(gap(6));
                faceDetails.addView(text("for the sun and the weather. A city, looked up once"
                        + " through open-meteo, or a latitude and longitude. No location permission:"
                        + " this is what you type." + (sunPlace == null ? ""
                        : " Now: " + sunPlace.optString("name", "") + " "
                          + sunPlace.optDouble("lat") + ", " + sunPlace.optDouble("lon")), 9, 0xff969696));
                faceDetails.addView(gap(12));
                EditText cityName = field("a city, like Chicago");
                cityName.setId(-1); cityName.setSaveEnabled(false);
                faceDetails.addView(withButton(cityName, chip("LOOK UP", v -> {
                    String q = cityName.getText().toString().trim();
                    if (q.isEmpty()) { flash(0xffd71921, "type a city first"); return; }
                    post("/place?city=" + enc(q), null, __ -> { flash(0xffffffff, "place: " + q); refresh(); });
                })));
                faceDetails.addView(gap(8));
                EditText latlon = field("or latitude, longitude - like 41.88, -87.63");
                latlon.setId(-1); latlon.setSaveEnabled(false);
                faceDetails.addView(withButton(latlon, chip("SET", v -> {
                    // Needs exactly one comma. "41.88, -87.63" becomes "41.88" and "-87.63" after
                    // trimming; the numbers are not parsed here.
                    String[] parts = latlon.getText().toString().split(",");
                    if (parts.length != 2) { flash(0xffd71921, "latitude, longitude"); return; }
                    post("/place?lat=" + enc(parts[0].trim()) + "&lon=" + enc(parts[1].trim()), null,
                        __ -> { flash(0xffffffff, "place set"); refresh(); });
                })));
                // The sun face gets only the place editor; the weather faces also get the report
                // and the attribution.
                if (!name.equals("sun")) {
                    faceDetails.addView(gap(12));
                    faceDetails.addView(chip("FULL WEATHER REPORT", v -> showWeatherReport(name)));
                    faceDetails.addView(text("Forecast data: Open-Meteo. Air quality: CAMS via Open-Meteo, US AQI scale. Wind in MPH; temperatures follow your region. Rain timing is an estimated model interval, not radar.", 9, 0xffb0b0b0));
                    if (name.equals("rain")) {
                        faceDetails.addView(gap(8));
                        // The switch shows store.smart("rain") as read when the panel was built; a
                        // tap posts the opposite value.
                        faceDetails.addView(switchRow("Show automatically when rain is expected within an hour", store.smart("rain"), v -> {
                            // Without pro the switch only opens the SETTINGS tab and sends
                            // nothing.
                            if (!store.pro()) showTab("SETTINGS");
                            else post("/smart?rain=" + (store.smart("rain") ? 0 : 1), null, __ -> refresh());
                        }));
                        faceDetails.addView(text("Automatic rain warnings start off. Choose their priority in Advanced. A forecast cannot confirm when rain will arrive.", 9, 0xffb0b0b0));
                    }
                }
                break;
        }
    }
}
