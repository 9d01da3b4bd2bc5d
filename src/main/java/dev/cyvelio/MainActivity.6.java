package dev.cyvelio;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.List;
import java.util.function.IntConsumer;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends Activity {

    private LinearLayout playList;
    private TextView playHeader;
    private Spinner exportPick;     // the design gallery → ZIP
    private final List<String> designNames = new ArrayList<>();
    private LinearLayout settingsList;
    private Spinner ruleSpec;
    private TextView status;
    private View statusDot;
    private LinearLayout setupList;

    // Nothing's Glyph Toys manager screen.
    private static final ComponentName TOY_LIST = new ComponentName("com.nothing.thirdparty",
            "com.nothing.thirdparty.matrix.toys.manager.ToysManagerActivity");

    /** Hold choices in seconds, in the order their chips read. */
    private static final int[] HOLDS = {3, 5, 8, 15, 30};

    private JSONObject catalog;                     // latest read-back
    private Store store;
    private boolean wide;                   // phone landscape or a wide window: two columns of tiles
    private boolean accessGranted;
    private boolean decidedFirstRun;
    private long holdStatusUntil;

    /** The settings page: display basics, the upgrade offer, advanced settings,
     *  interruptions and the hold time. */
    private void showSettings(JSONObject catalog) throws Exception {
        settingsList.removeAllViews();
        basicDisplaySettings(catalog);
        settingsList.addView(gap(26));
        // The upgrade offer shows only while the purchase is absent. A blank price falls back to a
        // plain label, and the button is dimmed and disabled while Billing cannot buy.
        if (!new Store(this).pro()) {
            settingsList.addView(text("Every face and manual game is free. A one-time upgrade adds shake, double tap, tilt controls, automatic switching and Advanced settings. Your local price appears on the purchase button when Google Play is available.", 13f, 0xFFFFFFFF));
            Billing billing = Billing.get(this);
            settingsList.addView(text(billing.message(), 9f, 0xFF969696));
            TextView buy = chip(billing.price().isEmpty() ? "BUY UPGRADE" : "BUY · " + billing.price(),
                    view -> billing.buy(this));
            buy.setEnabled(billing.canBuy());
            buy.setAlpha(billing.canBuy() ? 1f : 0.45f);
            settingsList.addView(buy);
            settingsList.addView(chip("RESTORE PURCHASES", view -> billing.restore()));
            settingsList.addView(text("One purchase. No subscription. The checkout price comes from Google Play.", 9f, 0xFF969696));
            settingsList.addView(gap(20));
        }
        if (!store.pro()) settingsList.addView(text("ADVANCED · UPGRADE REQUIRED TO SAVE", 12f, 0xFFB0B0B0));
        // The advanced panel is shown either way. The caption above tells a user without the
        // upgrade that saving needs it.
        settingsList.addView(AdvancedUi.panel(this, catalog.optJSONObject("stateSettings"),
                body -> post("/v1/preferences", body.toString(), response -> {
                    flash(0xFFFFFFFF, "Advanced settings saved");
                    refresh();
                })));
        settingsList.addView(gap(26));

        settingsList.addView(gap(26));
        settingsList.addView(header(caption("INTERRUPTIONS")));
        settingsList.addView(gap(6));
        settingsList.addView(text("OVER may interrupt a call or a turn, and takes the face while the screen is off, for the hold below. UNDER waits for a call or a turn to end and stays under the face while the screen is off.", 9f, 0xFF969696));
        settingsList.addView(gap(14));
        JSONObject interrupts = catalog.getJSONObject("interrupts");
        List<View> switches = new ArrayList<>();
        List<String> events = new ArrayList<>();
        // The order is the notification row, then the phone's own events, then the session events.
        events.add("notification");
        events.addAll(List.of(Store.SYSTEM_EVENTS));
        events.addAll(List.of(Store.EVENTS));
        for (String event : events) {
            boolean over = interrupts.optBoolean(event);
            switches.add(interruptRow(event, over));
        }
        grid(settingsList, switches, wide ? 2 : 1);
        settingsList.addView(gap(26));

        settingsList.addView(header(caption("HOLD FOR")));
        settingsList.addView(gap(6));
        settingsList.addView(text("how long an interruption keeps the panel", 9f, 0xFF969696));
        settingsList.addView(gap(12));
        // Holds default to 8 s when the catalog omits the value. A value not among HOLDS leaves
        // every chip unselected.
        int hold = catalog.optInt("holdSeconds", 8);
        LinearLayout holds = row();
        for (int i = 0; i < HOLDS.length; i++) {
            int seconds = HOLDS[i];
            TextView pick = toggle(seconds + "S", view -> post(
                    "/settings?hold=" + seconds, null, response -> {
                        flash(0xFFFFFFFF, "hold " + seconds + " seconds");
                        refresh();
                    }));
            pick.setSelected(seconds == hold);
            // Gaps go only between chips, so five chips get four gaps.
            if (i > 0) holds.addView(gap(10));
            holds.addView(pick, share());
        }
        settingsList.addView(holds);
    }

    /** A settings switch: tapping posts the flipped value under its key. */
    private View callSwitch(String label, String key, boolean on) {
        // For example, a switch shown ON posts key=0.
        return switchRow(label, on, view -> post("/settings?" + key + "=" + (on ? 0 : 1), null,
                response -> {
                    flash(0xFFFFFFFF, label + (on ? " off" : " on"));
                    refresh();
                }));
    }

    /** A switch row: the shared shape of every ON/OFF line in the settings. */
    private View switchRow(String label, boolean on, View.OnClickListener flip) {
        TextView name = text(label, 13f, 0xFFFFFFFF);
        TextView toggle = toggle(on ? "ON" : "OFF", flip);
        toggle.setSelected(on);
        LinearLayout line = row();
        line.setGravity(Gravity.CENTER_VERTICAL);
        line.addView(name, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        line.addView(gap(10));
        line.addView(toggle, new LinearLayout.LayoutParams(dp(72), ViewGroup.LayoutParams.WRAP_CONTENT));
        return line;
    }

    /** A layer row: name, a one-line detail (highlighted while active) and an ON/OFF toggle. */
    private View layerRow(JSONObject layer, boolean first, boolean last) throws Exception {
        String zone = layer.getString("name");
        boolean on = layer.optBoolean("on");
        boolean active = layer.optBoolean("active");
        String detail = layer.optString("detail", "");
        LinearLayout labels = column();
        TextView name = text(zone, 13f, 0xFFFFFFFF);
        name.setSingleLine(true);
        labels.addView(name);
        TextView info = text(detail, 9f, active ? 0xFFB0B0B0 : 0xFF969696);
        info.setSingleLine(true);
        info.setEllipsize(TextUtils.TruncateAt.END);
        labels.addView(info);
        TextView toggle = toggle(on ? "ON" : "OFF", view -> post(
                "/layers?name=" + enc(zone) + "&on=" + (on ? 0 : 1), null, response -> {
                    flash(0xFFFFFFFF, zone + (on ? " off" : " on"));
                    refresh();
                }));
        toggle.setSelected(on);
        LinearLayout line = row();
        line.setGravity(Gravity.CENTER_VERTICAL);
        line.addView(labels, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        line.addView(gap(10));
        line.addView(toggle, new LinearLayout.LayoutParams(dp(60), ViewGroup.LayoutParams.WRAP_CONTENT));
        line.addView(gap(6));
        return line;
    }

    /** An up or down arrow chip; without a click it is dimmed and has no background. */
    private View arrowChip(boolean up, View.OnClickListener click) {
        LinearLayout chip = row();
        chip.setGravity(Gravity.CENTER);
        chip.setMinimumHeight(dp(44));
        chip.setMinimumWidth(dp(40));
        chip.setBackground(click == null ? null : pressable());
        View arrow = caret(up, 0xFFFFFFFF);
        arrow.setAlpha(click == null ? 0.25f : 1f);
        chip.addView(arrow);
        chip.setOnClickListener(click);
        return chip;
    }

    /** An event row with an OVER/UNDER toggle for whether it may interrupt. */
    private View interruptRow(String event, boolean over) {
        TextView label = text(event.replace('_', ' '), 13f, 0xFFFFFFFF);
        label.setSingleLine(true);
        TextView toggle = toggle(over ? "OVER" : "UNDER", null);
        toggle.setSelected(over);
        toggle.setOnClickListener(view -> post(
                "/settings?event=" + enc(event) + "&over=" + (over ? 0 : 1), null, response -> {
                    flash(0xFFFFFFFF, event + (over ? " stays under the face"
                            : " may interrupt"));
                    refresh();
                }));
        LinearLayout line = row();
        line.setGravity(Gravity.CENTER_VERTICAL);
        line.addView(label, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        line.addView(gap(10));
        line.addView(toggle, new LinearLayout.LayoutParams(dp(92), ViewGroup.LayoutParams.WRAP_CONTENT));
        return line;
    }

    // ── state read-back ─────────────────────────────────────────────

    /** Reads the catalog, retrying a few times while the bridge is still starting. */
    private void refresh() { refresh(0); }

    /**
     * Only a reply containing "not running" is retried. Tries 0 to 3 schedule another read 800 ms
     * later, so there are at most five reads, about 3.2 s apart in total, before the offline
     * message. Any other failure reports at once.
     */
    private void refresh(int tries) {
        // Access is read again on every call, before the catalog arrives. showSetup uses this
        // field, not the catalog.
        accessGranted = accessGranted();
        showAccess();
        Api.get("/catalog", body -> {
            try {
                JSONObject c = new JSONObject(body);
                if (!c.optBoolean("ok")) {
                    if (body.contains("not running") && tries < 4) {
                        report(0xFFB0B0B0, "starting the bridge");
                        // postDelayed on the status view runs the retry on the UI thread.
                        status.postDelayed(() -> refresh(tries + 1), 800);
                        return;
                    }
                    report(0xFFD71921,
                            body.contains("not running") ? "bridge offline - tap refresh"
                                    : "bridge error");
                    return;
                }
                catalog = c;
                boolean connected = c.optBoolean("connected");
                boolean enabled = c.optBoolean("glyphEnabled");
                // A status held on purpose is left alone until its time is up.
                if (System.currentTimeMillis() >= holdStatusUntil) {
                    if (c.optBoolean("recordingHold")) {
                        report(0xFFB0B0B0, "paused while recording");
                    } else if (!connected) {
                        report(0xFFD71921, "glyph service not connected");
                    } else if (!enabled) {
                        report(0xFFD71921, "glyph switched off - see setup");
                    } else if (!accessGranted) {
                        report(0xFFB0B0B0, "ready - setup has a step left");
                    } else {
                        report(0xFFFFFFFF, "ready");
                    }
                }
                // getJSONArray and getJSONObject throw when a key is missing. The catch then
                // reports "bad catalog", and sections already redrawn stay drawn.
                JSONArray anims = c.getJSONArray("animations");
                showAnimations(anims);
                // This must run before the pickers are built, because showMoments and showRules
                // read specs and specLabels.
                buildSpecs(anims, c.getJSONArray("designs"));
                loadDesignClips(c.getJSONArray("designs"));
                showFaces(c);
                showGames(c);
                showLayers(c);
                showSettings(c);
                showMoments(c.getJSONObject("assignments"));
                showSetup(c);
                showPeople(c.getJSONArray("people"));
                showChooser(c.getJSONArray("designs"), c.getJSONArray("callerAnimations"));
                showEditor();
                showRules(c.getJSONArray("rules"));
                if (!decidedFirstRun) {
                    // This is set on the first successful read only. Failed reads return earlier
                    // and leave the decision to a later one.
                    decidedFirstRun = true;
                    // On the first read, open setup if a step is missing and it was never seen.
                    boolean done = connected && enabled && accessGranted
                            && c.optLong("toySeenSeconds", -1) >= 0;
                    if (!done && !ui().getBoolean("setupSeen", false)) showTab("SETUP");
                }
            } catch (Exception e) {
                report(0xFFD71921, "bad catalog");
            }
        });
    }

    private void report(int color, String text) {
        ((GradientDrawable) statusDot.getBackground()).setColor(color);
        status.setText(text);
        // White status text is drawn grey, while the dot keeps the white.
        status.setTextColor(color == 0xFFFFFFFF ? 0xFFB0B0B0 : color);
    }

    // ── exercising ──────────────────────────────────────────────────

    private void showAnimations(JSONArray names) throws Exception {
        playList.removeAllViews();
        List<View> cells = new ArrayList<>();
        for (int i = 0; i < names.length(); i++) {
            String name = names.getString(i);
            // Tiles are numbered from 1 and zero-padded: the third name gets "03".
            cells.add(tile(String.format("%02d", i + 1), name,
                    view -> send("/animate?name=" + enc(name))));
        }
        grid(playList, cells, wide ? 5 : 3);
        playHeader.setText("ANIMATIONS / " + cells.size());
    }

    // ── animation pickers (assignments and rules) ───────────────────

    /** The value universe for a picker: every bundled animation, then your designs,
     *  then "clear". The same labels drive assignments and rules. */
    private final java.util.List<String> specs = new java.util.ArrayList<>();
    private final java.util.List<String> specLabels = new java.util.ArrayList<>();

    /** Rebuilds the picker values and the design names, keeping the export pick by name. */
    private void buildSpecs(JSONArray animations, JSONArray designs) throws Exception {
        specs.clear(); specLabels.clear();
        for (int i = 0; i < animations.length(); i++) offer("anim:" + animations.getString(i));
        for (int i = 0; i < designs.length(); i++) offer("design:" + designs.getString(i));
        offer("clear");
        if (ruleSpec != null) {
            ((ArrayAdapter<?>) ruleSpec.getAdapter()).notifyDataSetChanged();
        }
        // The export pick is read by name before designNames is cleared. A position alone would
        // point at a different design once the list changes.
        String keep = (exportPick != null && exportPick.getSelectedItemPosition() >= 0
                && exportPick.getSelectedItemPosition() < designNames.size())
                ? designNames.get(exportPick.getSelectedItemPosition()) : null;
        designNames.clear();
        for (int i = 0; i < designs.length(); i++) designNames.add(designs.getString(i));
        if (exportPick != null) {
            ((ArrayAdapter<?>) exportPick.getAdapter()).notifyDataSetChanged();
            int at = keep == null ? -1 : designNames.indexOf(keep);
            // If the kept design is gone, the spinner's selection is left as the adapter leaves
            // it.
            if (at >= 0) exportPick.setSelection(at);
        }
    }

    private void offer(String spec) {
        specs.add(spec);
        specLabels.add(specLabel(spec));
    }

    /**
     * The prefix lengths are 5 and 7. "design:wave" reads "your wave", and "text:hi" reads
     * "\"hi\"". Anything else, including "clear", reads "nothing".
     */
    private static String specLabel(String spec) {
        if (spec.startsWith("anim:")) return spec.substring(5);
        if (spec.startsWith("design:")) return "your " + spec.substring(7);
        if (spec.startsWith("text:")) return "\"" + spec.substring(5) + "\"";
        return "nothing";
    }

    // ── assignments ─────────────────────────────────────────────────

    private LinearLayout momentsList;

    private void showMoments(JSONObject a) throws Exception {
        momentsList.removeAllViews();

        momentsList.addView(header(caption("SESSION MOMENTS")));
        momentsList.addView(gap(6));
        momentsList.addView(text("what the back shows as a Claude Code session moves along: the hook names the moment, this decides what it looks like. Tap a moment to preview it.", 9f, 0xFF969696));
        momentsList.addView(gap(14));
        grid(momentsList, momentRows(Store.EVENTS, a), wide ? 2 : 1);

        momentsList.addView(gap(26));
        momentsList.addView(header(caption("PHONE MOMENTS")));
        momentsList.addView(gap(6));
        // The phone moments come from Store.SYSTEM_EVENTS. The session moments above come from
        // Store.EVENTS.
        momentsList.addView(text("the phone's own: plugging in, unplugging, the battery running low, unlocking. Nothing by default, so a glyph never comes unasked.", 9f, 0xFF969696));
        momentsList.addView(gap(14));
        grid(momentsList, momentRows(Store.SYSTEM_EVENTS, a), wide ? 2 : 1);
    }

    private List<View> momentRows(String[] moments, JSONObject a) {
        List<View> rows = new ArrayList<>();
        for (String moment : moments) {
            // The moment is a button that previews it, beside its picker.
            LinearLayout line = row();
            line.setGravity(Gravity.CENTER_VERTICAL);
            // The fixed 118 dp chip width keeps the pickers of every row aligned.
            line.addView(momentChip(moment), new LinearLayout.LayoutParams(
                    dp(118), ViewGroup.LayoutParams.WRAP_CONTENT));
            line.addView(gap(10));
            // An unassigned moment defaults to "clear", which reads "nothing".
            line.addView(picker(moment, a.optString(moment, "clear")), new LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            rows.add(line);
        }
        return rows;
    }

    /** Dot-led moment label; tapping it sends the moment as a preview. */
    private View momentChip(String moment) {
        GradientDrawable dot = new GradientDrawable();
        dot.setShape(GradientDrawable.OVAL);
        dot.setColor(inverting(0xFFB0B0B0));
        View marker = new View(this);
        marker.setBackground(dot);
        // The marker and label take the chip's pressed state, so their state-dependent colours
        // follow the chip.
        marker.setDuplicateParentStateEnabled(true);
        TextView label = text(moment.replace('_', ' '), 13f, 0xFFFFFFFF);
        label.setSingleLine(true);
        label.setTextColor(inverting(0xFFFFFFFF));
        label.setDuplicateParentStateEnabled(true);
        LinearLayout chip = row();
        chip.setGravity(Gravity.CENTER_VERTICAL);
        chip.setBackground(pressable());
        chip.setPadding(dp(12), dp(12), dp(12), dp(12));
        chip.addView(marker, new LinearLayout.LayoutParams(dp(5), dp(5)));
        chip.addView(gap(9));
        chip.addView(label);
        chip.setOnClickListener(view -> send("/event?name=" + enc(moment)));
        return chip;
    }

    /** A picker over the spec values; picking assigns and announces. */
    private Spinner picker(String event, String current) {
        // position indexes specs and specLabels directly. specSpinner only passes positions inside
        // the catalogue part of the list.
        return specSpinner(current, position -> post(
                "/assign?event=" + enc(event) + "&spec=" + enc(specs.get(position)),
                null, response -> flash(0xFFFFFFFF,
                        event + " = " + specLabels.get(position))));
    }

    /**
     * A saved but currently unavailable value is displayed instead of coerced to Clear.
     * Picks fire only after a touch, and only for catalog entries.
     */
    private Spinner specSpinner(String current, IntConsumer onChoice) {
        // With no current value, the adapter wraps the live specLabels list rather than a copy.
        if (current == null) return dropdown(specLabels);

        List<String> choices = new ArrayList<>(specs);
        List<String> labels = new ArrayList<>(specLabels);
        // Entries that SavedChoice.include adds sit at or past this count. Picking one shows it
        // but posts nothing.
        int catalogueCount = specs.size();
        int selected = SavedChoice.include(choices, labels, current, specLabel(current));
        Spinner spinner = dropdown(labels);
        spinner.setSelection(selected);
        if (onChoice == null) return spinner;

        // Spinner reports a selection when it is first laid out or set. Without this flag,
        // building the page would re-post every assignment. A one-element array lets the lambda
        // set it.
        final boolean[] userTouched = {false};
        spinner.setOnTouchListener((view, event) -> {
            userTouched[0] = true;
            return false;
        });
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (userTouched[0] && position < catalogueCount) onChoice.accept(position);
            }
            @Override public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        return spinner;
    }

    /** A dark Spinner drawn in the panel's own style. */
    private Spinner dropdown(List<String> items) {
        Spinner spinner = new Spinner(this, Spinner.MODE_DROPDOWN);
        // The layout resource is 0 because both getView and getDropDownView build their views in
        // code. Recycled views are not reused.
        spinner.setAdapter(new ArrayAdapter<String>(this, 0, items) {
            @Override public View getView(int pos, View view, ViewGroup parent) {
                LinearLayout shown = row();
                shown.setGravity(Gravity.CENTER_VERTICAL);
                shown.setPadding(dp(12), dp(11), dp(12), dp(11));
                TextView item = text(getItem(pos), 13f, 0xFFFFFFFF);
                item.setSingleLine(true);
                item.setEllipsize(TextUtils.TruncateAt.END);
                shown.addView(item, new LinearLayout.LayoutParams(
                        0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
                shown.addView(caret());
                return shown;
            }
            @Override public View getDropDownView(int pos, View view, ViewGroup parent) {
                TextView item = text(getItem(pos), 13f, 0xFFFFFFFF);
                item.setPadding(dp(16), dp(13), dp(16), dp(13));
                return item;
            }
        });
        spinner.setBackground(outline());
        spinner.setPopupBackgroundDrawable(panel());
        return spinner;
    }

    // ── setup ───────────────────────────────────────────────────────

    private View setupPanel() {
        LinearLayout box = column();
        box.addView(header(caption("SETUP")));
        box.addView(gap(6));
        box.addView(text("what the panel needs from this phone, and where each one stands. Nothing here is granted by the app itself: each button opens the Android or Nothing screen where it is, and the row reads true once you are back.", 9f, 0xFF969696));
        box.addView(gap(14));
        box.addView(setupList = column());
        return box;
    }

    private void showSetup(JSONObject c) {
        boolean connected = c.optBoolean("connected");
        boolean glyphOn = c.optBoolean("glyphEnabled");
        boolean switchable = c.optBoolean("canSwitchGlyph");
        // -1 means never bound, and 0 means bound right now.
        long toyAge = c.optLong("toySeenSeconds", -1);

        List<View> renders = new ArrayList<>();

        // 1. The Glyph service itself.
        renders.add(setupRow("GLYPH SERVICE", connected,
                connected ? "connected" : "not connected",
                connected
                        ? "Nothing's Glyph service, which every frame goes through"
                        : "the app binds Nothing's Glyph service and it did not answer. Is this a Nothing Phone (4a) Pro? If it is, tap REFRESH, or reboot",
                null));

        // 2. The master switch: switched on directly when allowed, otherwise via settings.
        String state = glyphOn ? "on" : "switched off";
        String why = glyphOn
                ? "the master switch in Nothing's settings"
                : "with the master switch off, Nothing's service takes every frame and shows none of them - the panel just stays dark";
        // With the switch on there is nothing to fix. When the service allows switching, one tap
        // posts it. Otherwise the chip opens the Glyph settings, then general settings.
        View fix;
        if (glyphOn) fix = null;
        else if (switchable) fix = chip("SWITCH ON",
                view -> post("/glyph?on=1", null, response -> refresh()));
        else fix = chip("GLYPH SETTINGS", view -> open(
                new Intent("android.settings.ACTION_GLYPHS_SETTINGS"),
                new Intent(Settings.ACTION_SETTINGS)));
        renders.add(setupRow("GLYPH INTERFACE", glyphOn, state, why, fix));

        // 3. Notification access.
        boolean notifGranted = accessGranted;
        renders.add(setupRow("NOTIFICATION ACCESS", notifGranted,
                notifGranted ? "granted" : "not granted",
                "the people, now playing, turn-by-turn, the caller's name and the unread count all read notifications"
                        + (notifGranted ? "" : ", and do nothing until this is granted. Android asks you to allow it on its own page"),
                notifGranted ? null : chip("GRANT ACCESS", view -> openAccess())));

        // 4. Always-on toy: judged by the chosen toy's name when known, else by when it was last bound.
        String chosen = c.isNull("toyName") ? null : c.optString("toyName");
        String ours = getString(R.string.app_name);
        boolean isChosen = chosen != null ? chosen.equals(ours) : toyAge >= 0;
        String toyState = chosen != null
                ? (chosen.equals(ours) ? "chosen" : chosen.isEmpty() ? "none chosen" : "another toy: " + chosen)
                : toyAge == 0 ? "bound right now"
                : toyAge > 0 ? "last bound " + ago(toyAge)
                : "not seen yet";
        renders.add(setupRow("ALWAYS-ON TOY", isChosen, toyState,
                "with the screen off only a Glyph Toy can draw. GLYPH TOYS opens Nothing's toy screen: through its menu add "
                        + ours + " to the toys, then switch Always-on Glyph Toy on and choose it. Flip to Glyph must be on. Then lock the phone and lay it face down",
                null));

        // 5. Microphone: optional, so the row always reads as fine.
        boolean mic = checkSelfPermission(android.Manifest.permission.RECORD_AUDIO)
                == android.content.pm.PackageManager.PERMISSION_GRANTED;
        renders.add(setupRow("MICROPHONE (OPTIONAL)", true,
                mic ? "granted" : "not asked, or refused",
                "only for the music visualizer to see the beat - nothing is recorded. Asked when \"hear the music\" is switched on under the face",
                null));

        // 6. Calendar: optional, only for the meeting face.
        renders.add(setupRow("CALENDAR (OPTIONAL)", true,
                Meetings.allowed(this) ? "granted" : "not asked, or refused",
                "only for the meeting face to count down to the next meeting; nothing leaves the phone. Asked when that face is picked",
                null));

        // The rows are built before the list is cleared, so the list is emptied and refilled in
        // one step.
        setupList.removeAllViews();
        grid(setupList, renders, 1);

        setupList.addView(gap(12));
        LinearLayout strip = row();
        // Each chip passes a specific screen first, then a broader one.
        strip.addView(chip("GLYPH TOYS", view -> open(
                new Intent().setComponent(TOY_LIST),
                new Intent("com.nothing.glyph.TOYS_MANAGER"))), share());
        strip.addView(gap(10));
        strip.addView(chip("FLIP TO GLYPH", view -> open(
                new Intent("com.nothing.settings.glyphs.ACTION_FLIP_TO_GLYPH"),
                new Intent("android.settings.ACTION_GLYPHS_SETTINGS"))), share());
        setupList.addView(strip);
    }

}
