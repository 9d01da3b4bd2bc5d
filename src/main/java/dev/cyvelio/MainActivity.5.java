package dev.cyvelio;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.SystemClock;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends Activity {
    /** Brightness levels sent as the display-state scales. */
    private static final int[] LEVELS = {64, 128, 192, 255};
    /**
     * Index-aligned with LEVELS: 64 is DIM and 255 is FULL.
     */
    private static final String[] LEVEL_LABELS = {"DIM", "NOTHING", "BRIGHT", "FULL"};
    private boolean accessGranted;
    private final List<String> designNames = new ArrayList<>();

    private final List<TextView> formatChips = new ArrayList<>();
    private String format = FORMATS[0];
    private Spinner exportPick;
    private EditText designName;
    private GlyphGridView pad;
    private LinearLayout settingsList;
    private TextView status;
    private boolean wide;
    private String armedDelete = "";
    private long armedAt;

    /** Pick a saved design from the list; none chosen leaves a message instead of guessing. */
    private void withChosenDesign(Consumer<String> then) {
        // The Spinner gives -1 when nothing is selected. The list can also shrink after a refresh,
        // so the position is checked against the current names.
        int at = exportPick.getSelectedItemPosition();
        if (at < 0 || at >= designNames.size()) {
            flash(0xFFD71921, "no saved design chosen");
            return;
        }
        then.accept(designNames.get(at));
    }

    /** One tap only asks: removing a saved design takes a second tap within four seconds. */
    private void deleteDesign(String name) {
        long now = SystemClock.elapsedRealtime();
        // The delete arms again when a different design is tapped or more than 4000 ms have
        // passed. elapsedRealtime keeps counting through wall-clock changes, so the window cannot
        // be stretched or cut short by them.
        if (!name.equals(armedDelete) || now - armedAt > 4000) {
            armedDelete = name;
            armedAt = now;
            flash(0xFFB0B0B0, "tap DELETE again to remove " + name);
            return;
        }
        // Disarm before posting, so a third tap asks for confirmation again instead of sending a
        // second delete.
        armedDelete = "";
        post("/design?delete=1&name=" + enc(name), null, a -> {
            flash(-1, "removed " + name);
            refresh();
        });
    }

    /** Saved designs: load one onto the pad, play it or delete it. */
    private View savedSection() {
        LinearLayout section = column();
        section.addView(header(caption("SAVED DESIGNS")));
        section.addView(gap(6));
        section.addView(text(
                "load one back onto the pad to change it - saving under the same name replaces it - play it, or delete it. Copy and share below use this choice too.",
                9, 0xFF969696));
        section.addView(gap(12));
        exportPick = dropdown(designNames);
        section.addView(exportPick, new LinearLayout.LayoutParams(-1, -2));
        section.addView(gap(10));
        LinearLayout actions = row();
        actions.addView(chip("LOAD", v -> withChosenDesign(name -> {
            designName.setText(name);
            loadIntoPad(name);
            flash(-1, "loaded " + name + " onto the pad");
        })), share());
        actions.addView(gap(10));
        actions.addView(chip("PLAY", v -> withChosenDesign(name ->
                post("/design?play=1&name=" + enc(name), null,
                        a -> flash(-1, "playing " + name)))), share());
        actions.addView(gap(10));
        actions.addView(chip("DELETE", v -> withChosenDesign(this::deleteDesign)), share());
        section.addView(actions);
        return section;
    }

    /** Designs travel as JSON: to the clipboard or to another app, and pasted back in or
     *  opened from one. The format is passed to the server with each export. */
    private static final String[] FORMATS =
            {"editor", "glyphdesign", "toyph"};
    private static final String[] FORMAT_LABELS =
            {"EDITOR", "GLYPHWORKS", "TOYPH"};

    private View exchangeSection() {
        LinearLayout section = column();
        section.addView(header(caption("IMPORT / EXPORT")));
        section.addView(gap(6));
        section.addView(text(
                "designs travel as JSON. Paste one from Glyph Matrix Editor, GlyphWorks or toyph and it is saved under the name above; copy or share the chosen design out in their format.",
                9, 0xFF969696));
        section.addView(gap(12));
        // Clearing first keeps the chip list from growing when the section is built again.
        formatChips.clear();
        LinearLayout pick = row();
        for (int i = 0; i < FORMATS.length; i++) {
            // Each chip captures its own format, not the loop index.
            final String f = FORMATS[i];
            TextView chip = toggle(FORMAT_LABELS[i], v -> chooseFormat(f));
            chip.setSelected(f.equals(format));
            formatChips.add(chip);
            if (i > 0) pick.addView(gap(10));
            pick.addView(chip, share());
        }
        section.addView(pick);
        section.addView(gap(10));
        LinearLayout actions = row();
        actions.addView(chip("COPY", v -> export(false)), share());
        actions.addView(gap(10));
        actions.addView(chip("SHARE", v -> export(true)), share());
        actions.addView(gap(10));
        actions.addView(chip("PASTE", v -> pasteDesign()), share());
        section.addView(actions);
        return section;
    }

    private void chooseFormat(String f) {
        format = f;
        // Chip i stands for FORMATS[i] because exchangeSection adds one chip per format in that
        // order.
        for (int i = 0; i < formatChips.size(); i++)
            formatChips.get(i).setSelected(FORMATS[i].equals(f));
    }

    /** Paste a design file from the clipboard, whatever format left it there. */
    private void pasteDesign() {
        // Guards against a missing clipboard and an empty clip before reading the first item.
        ClipboardManager cb = getSystemService(ClipboardManager.class);
        ClipData clip = cb == null ? null : cb.getPrimaryClip();
        if (clip == null || clip.getItemCount() == 0) {
            flash(0xFFD71921, "nothing on the clipboard");
            return;
        }
        CharSequence cs = clip.getItemAt(0).coerceToText(this);
        // A clip that cannot be turned into text becomes "", which importDesign rejects as empty.
        // The name field, trimmed, is sent along as the fallback name.
        importDesign(cs == null ? "" : cs.toString(), designName.getText().toString().trim(), 0);
    }

    /** Retries once after 1.5 s when the service is not running yet; after that, the
     *  server's own reason is the message. */
    private void importDesign(String body, String fallbackName, int attempt) {
        if (body.trim().isEmpty()) {
            flash(0xFFD71921, "that is empty, not a design");
            return;
        }
        // With no fallback name, the name parameter is left out and the server chooses the name.
        String path = "/import" + (fallbackName.isEmpty() ? "" : "?name=" + enc(fallbackName));
        Api.post(path, body, a -> {
            // Only the first attempt is retried. The retry runs with attempt 1, so a second "not
            // running" answer falls through and is shown as the reason.
            if (a.contains("not running") && attempt == 0) {
                status.postDelayed(() -> importDesign(body, fallbackName, 1), 1500);
                return;
            }
            // Success is read from the raw answer text. Anything without "ok":true is treated as a
            // failure and its reason is shown.
            if (!a.contains("\"ok\":true")) {
                flash(0xFFD71921, reason(a));
                return;
            }
            try {
                JSONObject made = new JSONObject(a);
                String name = made.getString("name");
                // Singular for one frame: "(1 frame)", "(3 frames)".
                flash(-1, "saved " + name + " from " + made.getString("format")
                        + " (" + made.getInt("frames") + " frame" + (made.getInt("frames") == 1 ? "" : "s") + ")");
                // Bring the saved design onto the pad.
                designName.setText(name);
                loadIntoPad(name);
                // loadIntoPad answers later, so this refresh can land before the pad is filled.
                refresh();
            } catch (Exception ignored) {
                flash(0xFFD71921, "saved, but could not read the answer");
            }
        });
    }

    /** Bring a saved design onto the pad (frame 0), ready to tweak or just play. */
    private void loadIntoPad(String name) {
        // A failed read or a malformed answer leaves the pad as it is.
        Api.get("/design?name=" + enc(name), a -> {
            try {
                JSONArray values = new JSONObject(a).getJSONArray("values").getJSONArray(0);
                // The pad takes exactly 169 cells from the first frame. A shorter frame makes
                // getInt throw, so the pad keeps its old content. Any values past 169 are ignored.
                int[] frame = new int[169];
                for (int i = 0; i < frame.length; i++) frame[i] = values.getInt(i);
                pad.setFrame(frame);
            } catch (Exception ignored) { }
        });
    }

    private void export(boolean share) {
        withChosenDesign(name -> {
            Api.get("/export?name=" + enc(name) + "&format=" + format, a -> {
                // Only an explicit "ok":false counts as an error. Any other answer is the exported
                // design text itself.
                if (a.contains("\"ok\":false")) { flash(0xFFD71921, reason(a)); return; }
                // FORMAT_LABELS must stay in the same order as FORMATS. format only ever holds a
                // FORMATS entry, so indexOf never returns -1 here.
                String label = FORMAT_LABELS[List.of(FORMATS).indexOf(format)].toLowerCase();
                // The first-frame note appears only in the copy message, not in the share chooser
                // title.
                String note = format.equals("toyph") ? " (first frame)" : "";
                if (share) {
                    Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain")
                            .putExtra(Intent.EXTRA_SUBJECT, name + ".json")
                            .putExtra(Intent.EXTRA_TEXT, a);
                    startActivity(Intent.createChooser(send, "Share " + name + " as " + label));
                } else {
                    ClipboardManager cb = getSystemService(ClipboardManager.class);
                    // Without a clipboard service nothing is copied, and the fetched export is
                    // dropped.
                    if (cb == null) { flash(0xFFD71921, "no clipboard"); return; }
                    cb.setPrimaryClip(ClipData.newPlainText(name + ".json", a));
                    flash(-1, "copied " + name + " as " + label + note);
                }
            });
        });
    }

    /** Incoming: a design opened from a file manager, or text or a file shared from another
     *  app. Files over 1 MB are refused before anything is sent. */
    private void receive(Intent intent) {
        if (intent == null) return;
        String action = intent.getAction();
        String body = null;
        String fallbackName = "";
        Uri uri = null;
        // A share can carry both text and a stream. When a stream is present, its content replaces
        // the shared text.
        if (Intent.ACTION_SEND.equals(action)) {
            body = intent.getStringExtra(Intent.EXTRA_TEXT);
            uri = intent.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
        } else if (Intent.ACTION_VIEW.equals(action)) {
            uri = intent.getData();
        } else return;
        if (uri != null) {
            fallbackName = displayName(uri);
            try (InputStream in = getContentResolver().openInputStream(uri)) {
                if (in == null) throw new IOException("no stream");
                // Reading one byte past the 1 MB cap tells a larger file apart from one of exactly
                // 1 MB: 1,048,576 bytes pass, and 1,048,577 bytes read means the file is over.
                byte[] buf = in.readNBytes(1024 * 1024 + 1);  // one byte over the cap, to spot larger files
                if (buf.length > 1024 * 1024) {
                    flash(0xFFD71921, "that file is over 1 MB, too big for a design");
                    return;
                }
                body = new String(buf, StandardCharsets.UTF_8);
            } catch (Exception e) {
                flash(0xFFD71921, "could not read that file");
                return;
            }
        } else if (fallbackName.isEmpty()) {
            // Shared text has no file name: the share subject, if any, names the design.
            String subject = intent.getStringExtra(Intent.EXTRA_SUBJECT);
            if (subject != null) fallbackName = stripExtension(subject.trim());
        }
        // A share with neither text nor a readable stream imports nothing.
        if (body == null) return;
        showTab("DRAW");
        // Copies into effectively final locals so the delayed lambda can capture them.
        String b = body;
        String n = fallbackName;
        status.postDelayed(() -> importDesign(b, n, 0), 600);
    }

    /** The file's display name from its provider, without extension: a design named "x.json"
     *  saves as "x". Falls back to the last path segment; empty means nothing useful. */
    private String displayName(Uri uri) {
        // A provider that cannot answer falls through to the path segment.
        try {
            // Only the display name column is requested, so column 0 is that name.
            try (Cursor cursor = getContentResolver().query(uri,
                    new String[]{android.provider.OpenableColumns.DISPLAY_NAME},
                    null, null, null)) {
                if (cursor != null && cursor.moveToFirst()) {
                    String n = cursor.getString(0);
                    if (n != null) return stripExtension(n.trim());
                }
            }
        } catch (Exception ignored) { }
        // The path segment is used when the provider gives no name or fails. It keeps its spacing,
        // since only the provider's name is trimmed.
        String segment = uri.getLastPathSegment();
        return segment == null ? "" : stripExtension(segment);
    }

    private static String stripExtension(String name) {
        int dot = name.lastIndexOf('.');
        // dot > 0 leaves a name that only starts with a dot as it is. Only the last extension
        // goes: "x.tar.json" becomes "x.tar".
        return dot > 0 ? name.substring(0, dot) : name;
    }

    /** The LAYERS panel: layer switches, emergency alerts and calls. */
    private LinearLayout layersList;

    private void showLayers(JSONObject s) throws Exception {
        layersList.removeAllViews();
        layersList.addView(header(caption("LAYERS")));
        layersList.addView(gap(6));
        layersList.addView(text("Choose which situations can take over automatically. Set their priority in Advanced. Double tap changes the face for the active state.",
                9, 0xFF969696));
        layersList.addView(gap(14));
        JSONArray layers = s.optJSONArray("layers");
        java.util.List<View> cards = new java.util.ArrayList<>();
        for (int i = 0; layers != null && i < layers.length(); i++) {
            JSONObject row = layers.getJSONObject(i);
            // The emergency layer is left out here because the emergency alerts section below
            // handles it.
            if (row.optString("name").equals("emergency")) continue;
            cards.add(layerRow(row, i == 0, i == layers.length() - 1));
        }
        grid(layersList, cards, 1);
        // The notice and the grant button appear only while notification access is missing.
        if (!accessGranted) {
            layersList.addView(gap(12));
            layersList.addView(text("now playing, turn-by-turn, the caller's name and the count all read notifications, and that access is not granted",
                    9, 0xFFD71921));
            layersList.addView(gap(10));
            layersList.addView(chip("GRANT ACCESS", v -> openAccess()),
                    new LinearLayout.LayoutParams(-2, -2));
        }

        // Government alerts over cell broadcast: one switch per severity.
        layersList.addView(gap(26));
        layersList.addView(header(caption("EMERGENCY ALERTS")));
        layersList.addView(gap(6));
        layersList.addView(text(
                "government alerts sent to this phone over cell broadcast take the back of the phone for a minute, first in the default priority. Only the system's own cell-broadcast app can set one off: never a news app, a weather app or anything else that uses the words.",
                9, 0xFF969696));
        layersList.addView(gap(14));
        JSONObject alerts = s.optJSONObject("alerts");
        if (alerts == null) alerts = new JSONObject();
        JSONObject on = alerts.optJSONObject("on");
        JSONObject about = alerts.optJSONObject("about");
        java.util.List<View> alertCards = new java.util.ArrayList<>();
        for (String severity : Alerts.SEVERITIES) {
            // Without an "on" object every switch shows off. When "on" is present, a missing
            // severity falls back to Alerts.onByDefault.
            boolean checked = on != null && on.optBoolean(severity, Alerts.onByDefault(severity));
            String label = severity.equals("extreme") ? "extreme and severe threats"
                    : severity.equals("amber") ? "AMBER alerts"
                    : severity.equals("public") ? "public safety messages"
                    : "tests and exercises";
            LinearLayout card = new LinearLayout(this);
            card.setOrientation(LinearLayout.VERTICAL);
            // The switch posts the opposite of the state it was drawn with. The refresh then
            // redraws it, so the captured checked value stays current.
            card.addView(switchRow(label, checked,
                    v -> post("/settings?" + BridgeService.alertKey(severity) + "="
                            + (checked ? 0 : 1), null, a -> {
                        flash(-1, label + (checked ? " off" : " on"));
                        refresh();
                    })));
            card.addView(text(about == null ? Alerts.about(severity) : about.optString(severity, Alerts.about(severity)),
                    9, 0xFF969696));
            alertCards.add(card);
        }
        // Two columns when the layout is wide, one otherwise.
        grid(layersList, alertCards, wide ? 2 : 1);

        layersList.addView(gap(12));
        layersList.addView(text(
                "real alerts are rare, so TRY IT plays the treatment marked as a demo - one dim LED at the top of the disc, and DEMO in the journal.",
                9, 0xFF969696));
        layersList.addView(gap(10));
        layersList.addView(chip("TRY IT", v ->
                post("/alert?type=tornado", null, a ->
                        flash(-1, "a demo tornado alert is on the back"))),
                new LinearLayout.LayoutParams(-2, -2));

        // Calls: what the back of the phone shows while one is coming in.
        layersList.addView(gap(26));
        layersList.addView(header(caption("CALLS")));
        layersList.addView(gap(6));
        layersList.addView(text(
                "the back of the phone tells the room who is calling, so by default it does not: a contact with a glyph shows their glyph, anyone else the handset, and a shake shows the name for a few seconds.",
                9, 0xFF969696));
        layersList.addView(gap(14));
        JSONObject call = s.optJSONObject("call");
        if (call == null) call = new JSONObject();
        // With no call settings, the chip for "name" is selected.
        String show = call.optString("show", "name");
        LinearLayout showRow = row();
        String[] showLabels = {"NAME", "NUMBER", "HANDSET"};
        // showLabels is matched to Store.CALL_SHOWS by index, so it needs a label for every mode.
        for (int i = 0; i < Store.CALL_SHOWS.length; i++) {
            String mode = Store.CALL_SHOWS[i];
            TextView chip = toggle(showLabels[i], v ->
                    post("/settings?callShow=" + mode, null, a -> {
                        // The "call" mode is reported as the handset only. Other modes are
                        // reported by their own name.
                        flash(-1, "a call shows the " + (mode.equals("call") ? "handset only" : mode));
                        refresh();
                    }));
            chip.setSelected(mode.equals(show));
            if (i > 0) showRow.addView(gap(10));
            showRow.addView(chip, share());
        }
        layersList.addView(showRow);
        layersList.addView(gap(12));
        java.util.List<View> callCards = new java.util.ArrayList<>();
        callCards.add(callSwitch("shake to reveal the name", "callShake",
                call.optBoolean("shake", true)));
        callCards.add(callSwitch("hide unknown numbers", "callHideUnknown",
                call.optBoolean("hideUnknown", true)));
        callCards.add(callSwitch("stay for the whole call", "callWhole",
                call.optBoolean("whole", true)));
        callCards.add(callSwitch("call timer", "callTimer",
                call.optBoolean("timer", true)));
        grid(layersList, callCards, wide ? 2 : 1);
    }

    /** Display page: brightness per screen state, the face while the screen is on, and the
     *  manual Night Clock with its own dim level. */
    private void basicDisplaySettings(JSONObject s) {
        settingsList.addView(header(caption("DISPLAY BRIGHTNESS")));
        settingsList.addView(gap(6));
        settingsList.addView(text("Set the display level for each screen state. Night Clock has its own dim level below.",
                9, 0xFF969696));
        // One row of levels for the screen-on state and one for the always-on display.
        String[] modes = {"brightness", "offBrightness"};
        for (String mode : modes) {
            settingsList.addView(gap(12));
            settingsList.addView(text(mode.equals("brightness") ? "SCREEN ON" : "ALWAYS-ON DISPLAY",
                    9, 0xFFB0B0B0));
            // The screen-on level is read from faceBrightness but posted as brightness. The
            // always-on level uses offBrightness for both.
            String key = mode.equals("brightness") ? "faceBrightness" : "offBrightness";
            // Defaults are 128 (NOTHING) with the screen on and 255 (FULL) for always-on.
            int cur = s.optInt(key, mode.equals("brightness") ? 128 : 255);
            LinearLayout btns = row();
            for (int i = 0; i < LEVELS.length; i++) {
                // Each chip posts its own level. mode is captured together with it for the row.
                int v = LEVELS[i];
                TextView chip = toggle(LEVEL_LABELS[i], x ->
                        post("/settings?" + mode + "=" + v, null, a -> refresh()));
                // A stored level that matches none of LEVELS leaves every chip unselected.
                chip.setSelected(v == cur);
                if (i > 0) btns.addView(gap(10));
                btns.addView(chip, share());
            }
            settingsList.addView(btns);
        }

        settingsList.addView(gap(22));
        settingsList.addView(header(caption("WHILE THE SCREEN IS ON")));
        settingsList.addView(gap(6));
        settingsList.addView(text(
                "the face shows while you are using the phone too, so the back is never blank; switch it off to keep the back dark then. The layers show either way.",
                9, 0xFF969696));
        settingsList.addView(gap(12));
        boolean onScreenOn = s.optBoolean("primaryOnScreen", true);
        settingsList.addView(switchRow("show the face", onScreenOn, v ->
                post("/settings?onscreen=" + (onScreenOn ? 0 : 1), null, a -> refresh())));

        settingsList.addView(gap(26));
        settingsList.addView(header(caption("MANUAL NIGHT CLOCK")));
        settingsList.addView(gap(6));
        settingsList.addView(text(
                "Choose Night Clock whenever you want a dim display. This selection stays manual; automatic dimming schedules are in Advanced.",
                9, 0xFF969696));
        settingsList.addView(chip("USE NIGHT CLOCK",
                v -> chooseFace("night", "Night Clock")));
        int[] nightLevels = {16, 48, 128, 256};
        String[] nightLabels = {"VERY DIM", "DIM", "SOFT", "BRIGHT"};
        LinearLayout nightRow = row();
        for (int i = 0; i < nightLevels.length; i++) {
            int level = nightLevels[i];
            TextView chip = toggle(nightLabels[i], x ->
                    post("/settings?nightWire=" + level, null, a -> refresh()));
            // With no stored value, the chip for 48 (DIM) is selected.
            chip.setSelected(s.optInt("nightWire", 48) == level);
            if (i > 0) nightRow.addView(gap(8));
            nightRow.addView(chip, share());
        }
        settingsList.addView(nightRow);
    }

}
