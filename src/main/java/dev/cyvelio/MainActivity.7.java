package dev.cyvelio;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends Activity {

    /**
     * Linked, so panels keep the order they were added in.
     */
    private final Map<String, View> panels = new LinkedHashMap<>();
    private final Map<String, View> chooserTiles = new HashMap<>();
    private LinearLayout peopleList, rulesList;
    private TextView peopleHeader, rulesHeader, chosenLabel, editorHeader;
    private LinearLayout accessNote;
    private LinearLayout personEditor, whenChips, personActions, glyphChooser;
    private GlyphGridView personPreview;
    private EditText designName, ruleFrom, ruleApp, personName, personLetters;
    private Spinner ruleSpec;
    private boolean accessGranted;
    private boolean wide;
    private long armedAt;
    private Store store;
    /**
     * -1 means a new person; 0 or more is the index of the rule being edited.
     */
    private int editingRule = -1;
    private String editingName = "", personSpec = "", drawingFor;
    private String personWhen = "both";

    private static final String[] WHEN_LABELS =
            {"CALLS AND MESSAGES", "CALLS ONLY", "MESSAGES ONLY", "EVERYTHING"};
    /**
     * Keyed by bare design name, without the "design:" prefix.
     */
    private final Map<String, Animations.Clip> designClips = new HashMap<>();
    /**
     * Grids waiting for a design's frames, keyed by bare design name.
     */
    private final Map<String, List<GlyphGridView>> waiting = new HashMap<>();
    /**
     * Key of the REMOVE waiting for its second tap; "" means none is armed.
     */
    private String armedDelete = "";

    /** One setup-checklist row: a status dot, the name, the current state, the
     * reason, and the button when one is given. */
    private View setupRow(String label, boolean on, String how, String why, View action) {
        GradientDrawable dot = new GradientDrawable();
        dot.setShape(GradientDrawable.OVAL);
        dot.setColor(on ? -1 : -2680543);
        View pip = new View(this);
        pip.setBackground(dot);

        TextView name = spaced(label, 9, -5197648, 0.28f);
        TextView state = text(how, 13, on ? -1 : -2680543);
        state.setSingleLine(true);
        state.setEllipsize(TextUtils.TruncateAt.END);

        LinearLayout head = row();
        head.setGravity(Gravity.CENTER_VERTICAL);
        head.addView(pip, new LinearLayout.LayoutParams(dp(7), dp(7)));
        head.addView(gap(8));
        head.addView(name);

        LinearLayout cell = column();
        cell.setBackground(outline());
        cell.setPadding(dp(12), dp(12), dp(12), dp(12));
        cell.addView(head);
        cell.addView(gap(6));
        cell.addView(state);
        cell.addView(gap(4));
        cell.addView(text(why, 9, -6908266));
        if (action != null) {
            cell.addView(gap(10));
            cell.addView(action, new LinearLayout.LayoutParams(-2, -2));
        }
        return cell;
    }

    /**
     * Integer division floors each unit. For example, 89 gives "89 s ago" and 90 gives "1 min
     * ago". 5399 gives "89 min ago" and 5400 gives "1 h ago". 172799 gives "47 h ago" and 172800
     * gives "2 days ago".
     */
    private static String ago(long seconds) {
        if (seconds < 90) return seconds + " s ago";
        if (seconds < 90 * 60) return (seconds / 60) + " min ago";
        if (seconds < 48 * 3600) return (seconds / 3600) + " h ago";
        return (seconds / 86400) + " days ago";
    }

    /** Personal Glyphs come off notifications, which needs notification
     * listener access granted in the system settings. */
    private boolean accessGranted() {
        String granted = Settings.Secure.getString(getContentResolver(),
                "enabled_notification_listeners");
        // The setting is null when no listener is enabled, and that counts as not granted.
        return granted != null && granted.contains(getPackageName());
    }

    private void openAccess() {
        // The detail screen for our own listener component comes first. The general listener list
        // is the fallback.
        Intent ours = new Intent("android.settings.NOTIFICATION_LISTENER_DETAIL_SETTINGS")
                .putExtra("android.provider.extra.NOTIFICATION_LISTENER_COMPONENT_NAME",
                        new ComponentName(this, NotificationRelay.class).flattenToString());
        open(ours, new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS"));
    }

    /**
     * Tries each intent in order and stops at the first that starts. Any exception from
     * startActivity moves on to the next one. The flash shows only when both fail.
     */
    private void open(Intent first, Intent fallback) {
        for (Intent intent : new Intent[]{first, fallback}) {
            try {
                startActivity(intent);
                return;
            } catch (Exception ignored) {
            }
        }
        flash(-2680543, "this phone has no such settings screen");
    }

    /** The PEOPLE panel: the access note, the list of people and the person
     * editor below it. */
    private View peoplePanel() {
        accessNote = column();
        LinearLayout people = column();
        people.addView(header(peopleHeader = caption("PEOPLE")));
        people.addView(gap(6));
        people.addView(text("A Personal Glyph is their visual ringtone on the back "
                + "when they call or text. Shake during a call for the name. Tap someone "
                + "here to change their glyph.", 9, -6908266));
        people.addView(gap(14));
        people.addView(peopleList = column());
        LinearLayout panel = column();
        panel.addView(accessNote);
        panel.addView(people);
        // The editor rides under the list rather than apart from it - picking
        // a person to change is what fills the box below.
        panel.addView(gap(28));
        panel.addView(personEditor = personEditor());
        return panel;
    }

    /** Rules are the generalization - a glyph for a word from one app (a
     * channel name from Slack, say). */
    private View rulesPanel() {
        LinearLayout rules = column();
        rules.addView(header(rulesHeader = caption("RULES")));
        rules.addView(gap(6));
        rules.addView(text("a glyph for a word from one app - a channel name from "
                + "Slack, say. Tap one to preview it; the numbers are the match order "
                + "across people and rules, and the first match wins. Without an app "
                + "the rule is a person who matches everything, and joins PEOPLE.",
                9, -6908266));
        rules.addView(gap(14));
        rules.addView(rulesList = column());

        rules.addView(gap(18));
        // Mirror the people editor's pairing shape: one line to type into,
        // then one line that sets everything else - spec + the add action.
        rules.addView(withButton(ruleFrom = field("word to match"), null));
        rules.addView(gap(14));
        rules.addView(withButton(ruleApp = field("app package, like com.slack"), null));

        rules.addView(gap(18));
        LinearLayout choose = row();
        choose.setGravity(Gravity.CENTER_VERTICAL);
        choose.addView(ruleSpec = specSpinner(null, null),
                new LinearLayout.LayoutParams(0, -2, 1));
        choose.addView(gap(10));
        choose.addView(chip("ADD", v -> addRule()));
        rules.addView(choose);
        return rules;
    }

    /** One editor for a person's glyph: which glyph, who it is (from the
     * contacts), and when it is played - calls, texts, or everything a
     * notification mentions. */
    private LinearLayout personEditor() {
        LinearLayout box = column();
        box.addView(header(editorHeader = caption("GIVE SOMEONE A GLYPH")));
        box.addView(gap(6));
        box.addView(text("only you'll know who it is. Pick them from your contacts "
                + "- the app never reads your contacts, just the one name you hand it - "
                + "or type a name.", 9, -6908266));

        box.addView(gap(12));
        box.addView(chip("PICK A CONTACT", v -> pickContact()),
                new LinearLayout.LayoutParams(-1, -2));
        box.addView(gap(6));
        box.addView(withButton(personName = field("or type their name"), null));

        box.addView(gap(24));
        box.addView(header(caption("PERSONAL GLYPH")));
        box.addView(gap(12));
        // Preview and the chosen spec beside it, so they read as one.
        personPreview = new GlyphGridView(this);
        personPreview.setMaxSize(dp(120));
        // A blank frame of 169 values, the same length loadDesignClips builds for each frame.
        personPreview.play(Animations.still(new int[169]), 0);

        chosenLabel = text("nothing chosen yet", 13, -1);
        chosenLabel.setSingleLine(true);
        chosenLabel.setEllipsize(TextUtils.TruncateAt.END);
        LinearLayout beside = column();
        beside.addView(chosenLabel);
        beside.addView(gap(4));
        beside.addView(text("what plays on the back while they ring or text", 9, -6908266));
        beside.addView(gap(12));
        beside.addView(chip("SHOW ON THE BACK", v -> previewPerson()),
                new LinearLayout.LayoutParams(-2, -2));

        LinearLayout preview = row();
        preview.setGravity(Gravity.CENTER_VERTICAL);
        preview.addView(personPreview, new LinearLayout.LayoutParams(dp(120), dp(120)));
        preview.addView(gap(16));
        preview.addView(beside, new LinearLayout.LayoutParams(0, -2, 1));
        box.addView(preview);

        // The thumb chooser, then the two text alternatives: letters or a new drawing.
        box.addView(gap(16));
        box.addView(glyphChooser = column());
        box.addView(gap(12));
        box.addView(withButton(personLetters = field("or a letter or two, like C"),
                chip("USE", v -> chooseLetters())));
        box.addView(gap(12));
        box.addView(chip("DRAW ONE", v -> drawOne()), new LinearLayout.LayoutParams(-1, -2));

        box.addView(gap(24));
        box.addView(header(caption("WHEN")));
        box.addView(gap(6));
        box.addView(text("calls are the dialer's (and any app's call), messages the "
                + "SMS app and the messengers. Everything is any notification that "
                + "mentions them.", 9, -6908266));
        box.addView(gap(12));
        box.addView(whenChips = column());

        box.addView(gap(24));
        box.addView(personActions = column());
        showEditor();
        return box;
    }

    /** Redraws the person editor to match the state it is editing. */
    private void showEditor() {
        // The field is assigned only after personEditor() returns, so the call at the end of
        // building the editor returns here. The controls are filled on the next call.
        if (personEditor == null) return;
        String who = personName.getText().toString().trim();
        editorHeader.setText(editingRule >= 0
                ? "EDITING " + who.toUpperCase() : "GIVE SOMEONE A GLYPH");
        chosenLabel.setText(personSpec.isEmpty() ? "nothing chosen yet" : specLabel(personSpec));
        // Every path into an editing state lands here, so the preview is
        // refreshed here.
        if (personSpec.isEmpty()) {
            personPreview.play(Animations.still(new int[169]), 0);
        } else {
            showOn(personPreview, personSpec);
        }
        // Mark the chosen thumb with a brighter frame.
        for (Map.Entry<String, View> tile : chooserTiles.entrySet()) {
            // Tiles are keyed by their full spec, so only the tile equal to personSpec gets the
            // bright frame.
            tile.getValue().setBackground(framed(tile.getKey().equals(personSpec)));
        }

        whenChips.removeAllViews();
        List<View> chips = new ArrayList<>();
        // WHENS and WHEN_LABELS pair by index, so WHEN_LABELS needs an entry for every value in
        // Rules.WHENS.
        for (int i = 0; i < Rules.WHENS.length; i++) {
            final String when = Rules.WHENS[i];
            // A tap sets the choice and redraws the whole editor, which rebuilds these chips with
            // the new selection.
            TextView chip = toggle(WHEN_LABELS[i], v -> { personWhen = when; showEditor(); });
            chip.setSelected(when.equals(personWhen));
            chips.add(chip);
        }
        grid(whenChips, chips, 2);

        // Save or give; while editing also try a call or remove; then cancel or clear.
        personActions.removeAllViews();
        List<View> actions = new ArrayList<>();
        actions.add(chip(editingRule >= 0 ? "SAVE CHANGES" : "GIVE THE GLYPH",
                v -> savePerson()));
        if (editingRule >= 0) {
            actions.add(chip("TRY A CALL", v -> tryCall(editingName)));
            actions.add(chip("REMOVE", v -> removePerson()));
        }
        actions.add(chip(editingRule >= 0 ? "CANCEL" : "CLEAR",
                v -> { resetEditor(); flash(-5197648, "editor cleared"); }));
        grid(personActions, actions, 2);
    }

    /** The trial call is the notification listener's job: without the grant
     * there is nothing to fire. */
    private void tryCall(String name) {
        if (!accessGranted) {
            flash(-2680543, "a call is seen through notification access - grant it first");
            return;
        }
        post("/ring?name=" + enc(name), null,
                answer -> flash(-1, "ringing as " + name + " - shake the phone to see the name"));
    }

    private void resetEditor() {
        editingRule = -1;
        editingName = "";
        personSpec = "";
        personWhen = "both";
        personName.setText("");
        personLetters.setText("");
        showEditor();
    }

    // ----------------------------------------------------- glyph chooser

    /** Every drawn design and animation as a tappable thumb. */
    private void showChooser(JSONArray designs, JSONArray animations) throws Exception {
        // Tiles from the last build are dropped so showEditor only reframes tiles still on screen.
        chooserTiles.clear();
        List<View> tiles = new ArrayList<>();
        for (int i = 0; i < designs.length(); i++) {
            tiles.add(glyphTile("design:" + designs.getString(i), designs.getString(i)));
        }
        for (int i = 0; i < animations.length(); i++) {
            tiles.add(glyphTile("anim:" + animations.getString(i), animations.getString(i)));
        }
        glyphChooser.removeAllViews();
        // The hint shows only when there are no designs. Animation tiles are still laid out below
        // it.
        if (designs.length() == 0) {
            glyphChooser.addView(text("nothing drawn yet: an animation below, letters, "
                    + "or DRAW ONE", 9, -6908266));
            glyphChooser.addView(gap(10));
        }
        // Three across on a phone, six on a wide screen.
        grid(glyphChooser, tiles, wide ? 6 : 3);
    }

    private View glyphTile(String spec, String label) {
        GlyphGridView thumb = new GlyphGridView(this);
        thumb.setMaxSize(dp(60));
        showOn(thumb, spec);

        TextView name = text(label, 9, -1);
        name.setSingleLine(true);
        name.setEllipsize(TextUtils.TruncateAt.END);
        name.setGravity(Gravity.CENTER_HORIZONTAL);

        LinearLayout cell = column();
        cell.setGravity(Gravity.CENTER_HORIZONTAL);
        cell.setPadding(dp(8), dp(10), dp(8), dp(10));
        cell.setBackground(framed(spec.equals(personSpec)));
        cell.addView(thumb, new LinearLayout.LayoutParams(dp(60), dp(60)));
        cell.addView(gap(6));
        cell.addView(name, new LinearLayout.LayoutParams(-1, -2));
        cell.setOnClickListener(v -> { personSpec = spec; showEditor(); });
        chooserTiles.put(spec, cell);
        return cell;
    }

    /** A hairline box that gets a brighter frame when pressed or chosen. */
    private StateListDrawable framed(boolean chosen) {
        GradientDrawable lit = outline();
        // The lit frame is one pixel wider than the hairline and drawn in white.
        lit.setStroke(hair() + 1, -1);
        StateListDrawable states = new StateListDrawable();
        // StateListDrawable uses the first state set that matches. The pressed entry must come
        // before the empty catch-all set, or the brighter frame would never show on press.
        states.addState(new int[]{android.R.attr.state_pressed}, lit);
        states.addState(new int[]{}, chosen ? lit : outline());
        return states;
    }

    private void chooseLetters() {
        String letters = personLetters.getText().toString().trim();
        if (letters.isEmpty()) {
            flash(-2680543, "type a letter or two first");
            return;
        }
        // The same "text:" prefix that editPerson strips to refill the letters field.
        personSpec = "text:" + letters;
        showEditor();
    }

    private void previewPerson() {
        if (personSpec.isEmpty()) {
            flash(-2680543, "choose their glyph first");
            return;
        }
        post("/play?spec=" + enc(personSpec), null,
                answer -> flash(-1, "on the back - it comes off on its own"));
    }

    private void drawOne() {
        drawingFor = personName.getText().toString().trim();
        // Prefills the design name only when it is empty and a person is named. For example,
        // "Night Shift" becomes "night-shift".
        if (designName.getText().toString().trim().isEmpty() && !drawingFor.isEmpty()) {
            designName.setText(drawingFor.toLowerCase().replace(' ', '-'));
        }
        showDrawingNote();
        showTab("DRAW");
    }

    private void savePerson() {
        String who = personName.getText().toString().trim();
        if (who.isEmpty()) {
            flash(-2680543, "pick a contact or type a name first");
            return;
        }
        if (personSpec.isEmpty()) {
            flash(-2680543, "choose their glyph first");
            return;
        }
        String path;
        // editingRule >= 0 means an existing rule is open, so the save edits that rule by index.
        // Otherwise it adds a new person. personWhen goes unencoded; it only ever holds a value
        // from Rules.WHENS.
        if (editingRule >= 0) {
            path = "/rule?edit=" + editingRule + "&from=" + enc(who)
                    + "&spec=" + enc(personSpec) + "&when=" + personWhen;
        } else {
            path = "/people?name=" + enc(who) + "&spec=" + enc(personSpec) + "&when=" + personWhen;
        }
        // The flash reads personSpec and personWhen, so it must run before resetEditor clears
        // them.
        post(path, null, answer -> {
            flash(-1, who + ": " + specLabel(personSpec) + ", " + Rules.describe(personWhen));
            resetEditor();
            refresh();
        });
    }

    private void removePerson() {
        final String who = personName.getText().toString().trim();
        // The key includes the rule index, so arming REMOVE on one person never lets a tap on
        // another person's REMOVE delete.
        String key = "person:" + editingRule;
        long now = SystemClock.elapsedRealtime();
        // Two taps within 4000 ms on the same person delete; anything else only arms.
        // elapsedRealtime keeps counting through sleep and ignores wall-clock changes, so the
        // window can't be stretched or skipped by a clock change.
        if (!key.equals(armedDelete) || now - armedAt > 4000L) {
            armedDelete = key;
            armedAt = now;
            flash(-5197648, "tap REMOVE again to take " + who + "'s glyph away");
            return;
        }
        // Disarm before posting, so a third quick tap arms again instead of sending a second
        // delete.
        armedDelete = "";
        // The delete carries the ORIGINAL name, not whatever is typed in the field now.
        post("/people?name=" + enc(editingName) + "&delete=1", null,
                answer -> {
                    flash(-1, "removed " + who);
                    resetEditor();
                    refresh();
                });
    }

    /**
     * Opens the person editor on one existing rule: the same box that gave
     * them their glyph is the one that changes it.
     */
    private void editPerson(int rule, String matcher, String spec, String when) {
        editingRule = rule;
        editingName = matcher;
        personSpec = spec;
        personWhen = when;
        personName.setText(matcher);
        // Strips the five-character "text:" prefix, so letters chosen earlier reappear in the
        // field they came from.
        personLetters.setText(spec.startsWith("text:") ? spec.substring(5) : "");
        showEditor();
        View panel = panels.get("PEOPLE");
        // Scrolls only when the PEOPLE panel is a ScrollView. It lands the editor 8 dp below the
        // top edge.
        if (panel instanceof ScrollView) {
            ((ScrollView) panel).smoothScrollTo(0, personEditor.getTop() - dp(8));
        }
    }

    private void showPeople(JSONArray people) throws Exception {
        // Rows from the previous list are about to be dropped, so their pending waits go too.
        waiting.clear();
        peopleList.removeAllViews();
        peopleHeader.setText(people.length() == 0 ? "PEOPLE" : "PEOPLE / " + people.length());
        if (people.length() == 0) {
            // An empty list would read as broken, so show how to start instead.
            LinearLayout nudge = column();
            nudge.setBackground(outline());
            nudge.setPadding(dp(14), dp(14), dp(14), dp(14));
            nudge.addView(text("Give someone a glyph. Only you'll know who it is.",
                    13, -1));
            nudge.addView(gap(6));
            nudge.addView(text("pick a contact below, choose what plays on the back "
                    + "when they call or text, and a shake while it rings shows their name.",
                    9, -6908266));
            nudge.addView(gap(12));
            nudge.addView(chip("PICK A CONTACT", v -> pickContact()),
                    new LinearLayout.LayoutParams(-2, -2));
            peopleList.addView(nudge);
        }
        for (int i = 0; i < people.length(); i++) {
            JSONObject person = people.getJSONObject(i);
            LinearLayout.LayoutParams gap = new LinearLayout.LayoutParams(-1, -2);
            // Only rows after the first get a top margin, so the list starts flush.
            if (i > 0) gap.topMargin = dp(10);
            peopleList.addView(personRow(person.getInt("rule"),
                    person.getString("name"), person.getString("spec"),
                    person.optString("when", "both")), gap);
        }
    }

    /** A person row: thumb, the line of text, and the caret that says it opens. */
    private View personRow(int rule, String matcher, String spec, String when) {
        GlyphGridView thumb = new GlyphGridView(this);
        thumb.setMaxSize(dp(60));
        showOn(thumb, spec);

        TextView who = text(matcher, 13, -1);
        who.setSingleLine(true);
        who.setEllipsize(TextUtils.TruncateAt.END);
        TextView detail = text(specLabel(spec) + " - " + Rules.describe(when), 9, -6908266);
        detail.setSingleLine(true);
        detail.setEllipsize(TextUtils.TruncateAt.END);

        LinearLayout words = column();
        words.addView(who);
        words.addView(gap(3));
        words.addView(detail);

        LinearLayout line = row();
        line.setGravity(Gravity.CENTER_VERTICAL);
        line.setBackground(framed(false));
        line.setPadding(dp(10), dp(8), dp(12), dp(8));
        line.addView(thumb, new LinearLayout.LayoutParams(dp(60), dp(60)));
        line.addView(gap(14));
        line.addView(words, new LinearLayout.LayoutParams(0, -2, 1));
        line.addView(gap(8));
        line.addView(caret());
        // Tapping a person opens them in the editor.
        line.setOnClickListener(v -> editPerson(rule, matcher, spec, when));
        return line;
    }

    /** Shows any spec on a read-only grid. Designs whose frames are not loaded
     * yet wait until they arrive. */
    private void showOn(GlyphGridView view, String spec) {
        view.setReadOnly(true);
        if (spec.startsWith("state:")) {
            // Strips the six-character "state:" prefix. The grid re-renders the live clip every 80
            // ms.
            view.play(liveClip(() -> Compositor.get(this).preview(spec.substring(6))), 80);
            return;
        }
        if (Faces.isFace(spec)) {
            view.play(liveClip(() -> Faces.frame(this, store, spec, 255,
                    System.currentTimeMillis(), true)),
                    Math.min(1000L, Faces.tickMs(spec, store)));
            return;
        }
        Animations.Clip clip = clipFor(spec);
        if (clip != null) {
            view.play(clip, Specs.stepMs(spec));
            return;
        }
        // Anything with no clip yet is shown blank. Only "design:" specs are queued, keyed by the
        // bare name, to be filled when loadDesignClips gets their frames. Other unknown specs stay
        // blank.
        view.clear();
        if (spec.startsWith("design:")) {
            waiting.computeIfAbsent(spec.substring(7), k -> new ArrayList<>()).add(view);
        }
    }

    private Animations.Clip clipFor(String spec) {
        try {
            if (spec.startsWith("design:")) return designClips.get(spec.substring(7));
            if (spec.startsWith("anim:") || spec.startsWith("text:")) {
                return Specs.clip(null, spec);
            }
        } catch (Exception e) { /* a thumbnail must never throw */ }
        return null;
    }

    /**
     * Fetches the pixel frames of every named design so thumbnails show the
     * glyph itself.
     */
    private void loadDesignClips(JSONArray designs) throws Exception {
        // Answers arrive one per design, in any order. Each answer fills the views queued for that
        // name and the person preview if it shows that design.
        designClips.clear();
        for (int i = 0; i < designs.length(); i++) {
            String name = designs.getString(i);
            Api.get("/design?name=" + enc(name), answer -> {
                try {
                    JSONObject design = new JSONObject(answer);
                    JSONArray values = design.getJSONArray("values");
                    JSONArray ms = design.getJSONArray("durations");
                    List<int[]> frames = new ArrayList<>();
                    // Every frame must hold 169 values and a matching duration. A short array
                    // throws inside this handler, and that design is left without a clip.
                    int[] durations = new int[values.length()];
                    for (int f = 0; f < values.length(); f++) {
                        JSONArray one = values.getJSONArray(f);
                        int[] frame = new int[169];
                        for (int p = 0; p < frame.length; p++) {
                            frame[p] = one.getInt(p);
                        }
                        frames.add(frame);
                        durations[f] = ms.getInt(f);
                    }
                    // A single frame becomes a still. Several frames become a sequence with
                    // per-frame durations.
                    Animations.Clip clip = frames.size() == 1
                            ? Animations.still(frames.get(0))
                            : Animations.sequence(frames, durations);
                    designClips.put(name, clip);
                    // Removing the entry means queued views are played once and not kept after.
                    List<GlyphGridView> views = waiting.remove(name);
                    if (views != null) {
                        for (GlyphGridView view : views) view.play(clip, 100);
                    }
                    if (personSpec.equals("design:" + name)) {
                        personPreview.play(clip, 100);
                    }
                } catch (Exception ignored) {
                }
            });
        }
    }

    // ---------------------------------------------------------- contacts

    /**
     * Lets the user pick one contact and remembers only their name. The
     * contacts list is never scanned.
     */
    private void pickContact() {
        try {
            // Request code 1 is the only one onActivityResult accepts.
            startActivityForResult(
                    new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI),
                    1);
        } catch (ActivityNotFoundException e) {
            flash(-2680543, "no contacts app to pick from - type the name instead");
        }
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // A cancelled pick, another request, or a result without a URI does nothing.
        if (request != 1 || result != RESULT_OK || data == null || data.getData() == null) {
            return;
        }
        String name = contactName(data.getData());
        if (name.isEmpty()) {
            flash(-2680543, "could not read that contact's name - type it instead");
            return;
        }
        personName.setText(name);
        showTab("PEOPLE");
        showEditor();
        flash(-1, name + " - now choose their glyph");
    }

    /** Reads the display name of the one picked contact, via the picker's own
     * URI - no query over the contacts list happens here at all. */
    private String contactName(Uri contact) {
        // try-with-resources closes the cursor. The query may return null, which falls through to
        // "".
        try (Cursor cursor = getContentResolver().query(contact,
                new String[]{ContactsContract.Contacts.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                String name = cursor.getString(0);
                // A contact without a display name comes back as "", which the caller reports as
                // unreadable.
                return (name == null ? "" : name.trim());
            }
        } catch (Exception ignored) {
        }
        return "";
    }
}
