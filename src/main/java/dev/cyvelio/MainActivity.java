package dev.cyvelio;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The control panel: FACE, PEOPLE and MORE tabs, with MORE leading to
 * its own pages. Every label and body uses one of the type tiers below.
 */
public class MainActivity extends Activity {
    /** Discrete type scale. */
    private static final float TITLE = 16f, BODY = 13f, LABEL = 12f, MICRO = 9f;
    private static final float META = 10f;
    private static final int PAD_MAX = 200;

    private static final String SETTINGS = "SETTINGS";
    private static final String MOMENTS = "MOMENTS";
    private static final String GAMES = "GAMES";
    private static final String FACE = "FACE";
    private static final String PEOPLE = "PEOPLE";
    private static final String RULES = "RULES";
    private static final String LAYERS = "LAYERS";
    private static final String AGENT = "AGENT";
    private static final String PLAY = "ANIMATIONS";
    private static final String SETUP = "SETUP";
    private static final String MORE = "MORE";
    private static final String DRAW = "DRAW";
    /**
     * Order of the tab bar. Every other panel is a page reached through MORE.
     */
    private static final String[] TABS = {FACE, PEOPLE, MORE};
    /**
     * Each entry is {page name, card description}. The cards appear in this order.
     */
    private static final String[][] PAGES = {     // the topic cards behind MORE
            {DRAW, "draw your own glyph, import and export designs"},
            {PLAY, "preview animations and use them as visual ringtones"},
            {GAMES, "random answers, dice and tilt games"},
            {MOMENTS, "what a Claude Code session, and the phone's own moments, show"},
            {RULES, "advanced: a glyph for a word from one app"},
            {LAYERS, "what the back notices on its own, and what a call may say"},
            {SETTINGS, "display controls and Advanced automatic switching"},
            {SETUP, "the grants the panel needs"},
            {AGENT, "agent session hooks, glyph commands, local API and MCP"}};
    private static final String[] WHEN_LABELS =
            {"CALLS AND MESSAGES", "CALLS ONLY", "MESSAGES ONLY", "EVERYTHING"};

    private static final String TOY_SETTINGS = "com.nothing.glyph.TOYS_MANAGER";
    /** Nothing's own Glyph Toys manager. */
    private static final ComponentName TOY_LIST = new ComponentName(
            "com.nothing.thirdparty",
            "com.nothing.thirdparty.matrix.toys.manager.ToysManagerActivity");
    /** Nothing flip-to-Glyph-Matrix intent. */
    private static final String FLIP_TO_GLYPH = "com.nothing.settings.glyphs.ACTION_FLIP_TO_GLYPH";
    private static final String GLYPH_SETTINGS = "android.settings.ACTION_GLYPHS_SETTINGS";

    /** Request codes. */
    private static final int PICK_CONTACT = 1;
    private static final int ASK_MICROPHONE = 2;
    private static final int ASK_CALENDAR = 3;

    /** Nothing dark palette. */
    private static final int BG = 0xFF000000, SURFACE = 0xFF0F0F0F, LINE = 0xFF262626;
    private static final int INK = 0xFFFFFFFF, MUTED = 0xFFB0B0B0, FAINT = 0xFF969696, ALERT = 0xFFD71921;
    private static final int MATCH = ViewGroup.LayoutParams.MATCH_PARENT;
    private static final int WRAP = ViewGroup.LayoutParams.WRAP_CONTENT;
    private static final long CONFIRM_MS = 4_000;
    private static final int PREVIEW = 120;   // small LED previews (animations, glyph lists)
    private static final long LIVE_MS = 160;  // live preview poll interval
    private static final int LIVE = 168;      // dp, the live preview of the back

    private static final int RAIL_WIDTH = 208;
    private static final int THUMB = 60;
    private static final int MAX_IMPORT = 1048576;
    private static final int FIRST_FIELD_ID = 10878976;

    /**
     * SPEEDS, LEVELS and FORMATS are matched by index with their label arrays, so each pair must
     * keep the same length and order.
     */
    private static final int[] SPEEDS = {140, 80, 40};
    private static final String[] SPEED_LABELS = {"SLOW", "MEDIUM", "FAST"};
    private static final int[] LEVELS = {64, 128, 192, 255};
    private static final String[] LEVEL_LABELS = {"DIM", "NOTHING", "BRIGHT", "FULL"};
    private static final int[] HOLDS = {3, 5, 8, 15, 30};
    private static final String[] FORMATS = {"editor", "glyphdesign", "toyph"};
    private static final String[] FORMAT_LABELS = {"EDITOR", "GLYPHWORKS", "TOYPH"};
    private static final String[] SMART_LABELS = {"battery under 15% shows the battery", "a focus timer takes over",
            "a meeting under 10 min takes over", "a person's message shows their glyph",
            "use Night Clock from 11 pm to 6 am", "a dot when an alarm is set within 12 h",
            "rain expected within an hour shows the estimated countdown"};

    private Store store;

    /**
     * Read once in onCreate. build() lays out either the rail or the footer for this orientation,
     * never both.
     */
    private boolean wide;             // landscape: side rail
    private float density;
    private boolean decidedFirstRun;
    private boolean rotationSaving;
    private JSONObject catalog;

    // ---- face ----
    private GlyphGridView live;
    private TextView liveCaption;
    private boolean polling;
    private long captionAt;
    /**
     * Held in a field so that removeCallbacks gets the same instance that was posted.
     */
    private final Runnable liveTick = this::pollLive;
    private LinearLayout facePicker;
    private LinearLayout faceDetails;
    private String openFace = "";

    // ---- drawing ----
    private GlyphGridView pad;
    private EditText designName, textInput;
    private Spinner exportPick;
    private TextView editorHeader;
    private String drawingFor;
    private TextView drawingNote;
    private final List<String> designNames = new ArrayList<>();

    private String pendingQuickTool = "";
    private final Map<String, View> chooserTiles = new HashMap<>();

    // ---- shared glyph chooser ----
    private final List<String> specs = new ArrayList<>();
    private final List<String> specLabels = new ArrayList<>();
    private TextView chosenLabel;

    // ---- rules ----
    private LinearLayout rulesList;
    private EditText ruleApp, ruleFrom;
    private Spinner ruleSpec;
    private TextView rulesHeader;
    /**
     * -1 means no rule is being edited.
     */
    private int editingRule = -1;
    private String editingName = "";
    private String armedDelete = "";
    private long armedAt;

    // ---- people ----
    private LinearLayout peopleList, personEditor, personActions;
    private TextView peopleHeader;
    private EditText personName, personLetters;
    private EditText message;
    private GlyphGridView personPreview;
    private LinearLayout whenChips;
    private String personSpec = "";
    private String personWhen = "both";
    /** Decoded clips of saved designs. */
    private final Map<String, Animations.Clip> designClips = new HashMap<>();
    /** Contact previews waiting for their decoded clip, keyed by file. */
    private final Map<String, List<GlyphGridView>> waiting = new HashMap<>();
    /** Next id handed to a generated input field. */
    private int nextFieldId = FIRST_FIELD_ID;

    // ---- animations ----
    private LinearLayout playList;
    private TextView playHeader;
    private final List<TextView> speedChips = new ArrayList<>();
    private final List<TextView> formatChips = new ArrayList<>();
    private String format = FORMATS[0];
    private int speed = SPEEDS[1];
    private boolean looping = true;

    // ---- games ----
    private LinearLayout gamesList;

    // ---- setup ----
    private LinearLayout setupList;
    private LinearLayout glyphChooser;
    private boolean accessGranted;
    private LinearLayout accessNote;

    // ---- status + moments, layers and settings lists ----
    private TextView status;
    private View statusBox;
    private View statusDot;
    private long holdStatusUntil;
    private LinearLayout momentsList, layersList, settingsList;

    private final Runnable restoreStatus = this::refresh;
    private final Runnable purchaseChanged = () -> {
        Compositor.get(this).primaryChanged();
        refresh();
    };

    // ---- navigation: panels by name, and each tab's marker and label ----
    private final Map<String, View> panels = new LinkedHashMap<>();
    private final Map<String, View[]> tabParts = new LinkedHashMap<>();
    private final Map<String, Boolean> faceGroupsOpen = new LinkedHashMap<>();
    private boolean faceGroupsInitialized;
    private String openTab = FACE;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        store = new Store(this);
        density = getResources().getDisplayMetrics().density;
        wide = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        // Dark window background before the layout draws.
        getWindow().setBackgroundDrawable(new ColorDrawable(BG));
        startForegroundService(new Intent(this, BridgeService.class));
        setContentView(build());
        Billing.get(this).start();
        // Restoring must come after setContentView(build()), because it writes into the pad and
        // the editors that build() creates.
        if (state != null) restore(state);
        showTab(openTab);
        refresh();
        // A saved state means the activity is being recreated, so the launching intent was already
        // handled; receiving it again would replay it after a rotation.
        if (state == null) receive(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Keeps getIntent() pointing at the newest intent, not the one that first launched the
        // activity.
        setIntent(intent);
        receive(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Added here and removed in onPause, so purchase changes are handled only while the panel
        // is in front.
        Billing.get(this).addListener(purchaseChanged);
        Billing.get(this).restore();
        // Refreshing on every resume covers changes made elsewhere while the panel was hidden.
        refresh();
        startLive();
    }

    @Override
    protected void onPause() {
        super.onPause();
        Billing.get(this).removeListener(purchaseChanged);
        stopLive();
    }

    @Override
    protected void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        out.putString("tab", openTab);
        out.putIntArray("pad", pad.getFrame());
        out.putInt("editingRule", editingRule);
        out.putString("editingName", editingName);
        out.putString("personSpec", personSpec);
        out.putString("personWhen", personWhen);
        out.putString("drawingFor", drawingFor);
        out.putString("openFace", openFace);
    }

    private void restore(Bundle s) {
        openTab = s.getString("tab", FACE);
        int[] frame = s.getIntArray("pad");
        if (frame != null) pad.setFrame(frame);
        editingRule = s.getInt("editingRule", -1);
        editingName = s.getString("editingName", "");
        personSpec = s.getString("personSpec", "");
        personWhen = s.getString("personWhen", "both");
        // No default here: null means no drawing is in progress, which the tab click relies on.
        drawingFor = s.getString("drawingFor");
        openFace = s.getString("openFace", "");
        showDrawingNote();
        showEditor();
    }

    // ---- layout ----

    private View build() {
        panels.put(FACE, scroll(facePanel()));
        panels.put(PEOPLE, scroll(peoplePanel()));
        panels.put(MORE, scroll(morePanel()));
        panels.put(DRAW, scroll(page(DRAW, drawPanel())));
        panels.put(PLAY, scroll(page(PLAY, playPanel())));
        panels.put(GAMES, scroll(page(GAMES, gamesPanel())));
        panels.put(MOMENTS, scroll(page(MOMENTS, momentsList = column())));
        panels.put(RULES, scroll(page(RULES, rulesPanel())));
        panels.put(LAYERS, scroll(page(LAYERS, layersList = column())));
        panels.put(SETTINGS, scroll(page(SETTINGS, settingsList = column())));
        panels.put(SETUP, scroll(page(SETUP, setupPanel())));
        panels.put(AGENT, scroll(page(AGENT, agentPanel())));

        FrameLayout content = new FrameLayout(this);
        // All panels are stacked in one frame. showTab() makes one VISIBLE and the rest GONE.
        for (View v : panels.values()) content.addView(v);
        // No horizontal padding in portrait; landscape keeps a gap from the rail.
        content.setPadding(wide ? dp(24) : 0, wide ? 0 : dp(18), 0, wide ? 0 : dp(18));

        LinearLayout root = wide ? row() : column();
        root.setBackgroundColor(BG);
        root.setFocusableInTouchMode(true);

        if (wide) {
            root.addView(nav(), new LinearLayout.LayoutParams(dp(RAIL_WIDTH), MATCH));
            root.addView(rule(true));
            root.addView(content, new LinearLayout.LayoutParams(0, MATCH, 1));
        } else {
            root.addView(brandBar(), new LinearLayout.LayoutParams(MATCH, WRAP));
            // Zero height with weight 1 lets the content take all the room between the brand bar
            // and the footer.
            root.addView(content, new LinearLayout.LayoutParams(MATCH, 0, 1));
            root.addView(footer(), new LinearLayout.LayoutParams(MATCH, WRAP));
        }
        fitToSystemBars(root);
        return root;
    }

    /** A page under MORE: a back bar naming MORE and the page, over its
     *  controls. */
    private View page(String name, View controls) {
        LinearLayout col = column();
        LinearLayout header = row();
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.setBackground(pressable());
        header.setPadding(dp(12), dp(10), dp(12), dp(10));
        View back = caret(true, INK);
        back.setRotation(-90f);   // the caret turned to point back
        header.addView(back);
        header.addView(gap(10));
        TextView crumb = spaced(MORE, MICRO, MUTED, 0.28f);
        // With the parent's state duplicated, the header's pressed state also inverts the crumb
        // and the title.
        crumb.setTextColor(inverting(MUTED));
        crumb.setDuplicateParentStateEnabled(true);
        header.addView(crumb);
        header.addView(gap(10));
        TextView title = spaced(name, MICRO, INK, 0.28f);
        title.setTextColor(inverting(INK));
        title.setDuplicateParentStateEnabled(true);
        header.addView(title);
        // The back bar always returns to MORE, whichever page it sits on.
        header.setOnClickListener(v -> showTab(MORE));
        col.addView(header, new LinearLayout.LayoutParams(WRAP, WRAP));
        col.addView(gap(18));
        col.addView(controls);
        return col;
    }

    /** Landscape side rail: brand, status, tabs and controls. */
    private View nav() {
        LinearLayout col = column();
        col.addView(mark());
        col.addView(gap(12));
        col.addView(statusReadout());
        col.addView(gap(14));
        col.addView(tabs(), new LinearLayout.LayoutParams(MATCH, 0, 1));
        col.addView(gap(14));
        col.addView(controls());
        return col;
    }

    private View mark() {
        LinearLayout col = column();
        col.addView(spaced("GLYPHTAP", TITLE, INK, 0.16f));
        // The subtitle shows only in portrait. The rail leaves it out.
        if (!wide) col.addView(spaced("13x13 MATRIX", MICRO, FAINT, 0.28f));
        return col;
    }

    /** Portrait brand bar: pinned above the content, out of the scroll. */
    private View brandBar() {
        LinearLayout bar = row();
        bar.setGravity(Gravity.CENTER_VERTICAL);
        bar.addView(mark(), new LinearLayout.LayoutParams(0, WRAP, 1));
        bar.addView(statusReadout());
        return bar;
    }

    /** Portrait footer: a hairline rule, the tabs and the controls. */
    private View footer() {
        LinearLayout col = column();
        col.addView(rule(false));
        col.addView(gap(12));
        col.addView(tabs());
        col.addView(gap(12));
        col.addView(controls());
        return col;
    }

    /** The boxed status line with its dot; a tap opens SETUP. */
    private View statusReadout() {
        GradientDrawable dot = new GradientDrawable();
        dot.setShape(GradientDrawable.OVAL);
        dot.setColor(FAINT);
        statusDot = new View(this);
        statusDot.setBackground(dot);
        status = text("connecting", META, MUTED);
        status.setSingleLine(true);
        status.setEllipsize(TextUtils.TruncateAt.END);
        LinearLayout box = row();
        box.setGravity(Gravity.CENTER_VERTICAL);
        box.setPadding(dp(10), dp(8), dp(10), dp(8));
        box.setBackground(outline());
        box.addView(statusDot, new LinearLayout.LayoutParams(dp(7), dp(7)));
        box.addView(gap(8));
        box.addView(status, new LinearLayout.LayoutParams(0, WRAP, 1));
        box.addView(gap(8));
        box.addView(caret());
        box.setOnClickListener(v -> showTab(SETUP));
        statusBox = box;
        return box;
    }

    /** The tab bar: a column on the rail, a row in the footer. */
    private View tabs() {
        LinearLayout bar = wide ? column() : row();
        for (String tab : TABS) {
            // On the rail the tabs share the height equally; in the footer they share the width at
            // 46 dp tall.
            bar.addView(tab(tab), wide
                    ? new LinearLayout.LayoutParams(MATCH, 0, 1)
                    : new LinearLayout.LayoutParams(0, dp(46), 1));
        }
        return bar;
    }

    /** One tab: its label and a marker bar, beside it on the rail and
     *  under it in the footer. */
    private View tab(String name) {
        View marker = new View(this);
        TextView label = spaced(name, LABEL, MUTED, 0.14f);
        LinearLayout cell = wide ? row() : column();
        cell.setGravity((wide ? Gravity.START : Gravity.CENTER_HORIZONTAL) | Gravity.CENTER_VERTICAL);
        if (wide) {
            cell.addView(marker, new LinearLayout.LayoutParams(dp(3), dp(20)));
            cell.addView(gap(14));
            cell.addView(label);
        } else {
            // Zero height with weight 1 puts the label above a 2 dp marker that spans the cell.
            cell.addView(label, new LinearLayout.LayoutParams(WRAP, 0, 1));
            label.setGravity(Gravity.CENTER);
            cell.addView(marker, new LinearLayout.LayoutParams(MATCH, dp(2)));
        }
        cell.setOnClickListener(v -> {
            // Leaving SETUP marks it as seen.
            if (openTab.equals(SETUP)) ui().edit().putBoolean("setupSeen", true).apply();
            // Leaving the drawing surface abandons it (the note goes with it).
            if (drawingFor != null && !name.equals(DRAW)) { drawingFor = null; showDrawingNote(); }
            showTab(name);
        });
        tabParts.put(name, new View[]{marker, label});
        return cell;
    }

    private View controls() {
        LinearLayout col = column();
        // Two chips per row. STOP sends "/clear" to the local API.
        grid(col, List.of(chip("STOP", v -> send("/clear")),
                chip("REFRESH", v -> refresh())), 2);
        return col;
    }

    /** Shows one panel; pages under MORE light the MORE tab, and SETUP
     *  outlines the status box in white. */
    private void showTab(String tab) {
        // Tab names can arrive as "PLAY" while the panel is keyed by the value of PLAY
        // ("ANIMATIONS"), so the name is mapped before the lookup.
        if ("PLAY".equals(tab)) tab = PLAY;   // PLAY is an alias of ANIMATIONS
        // Any unknown name, null included, falls back to FACE, so exactly one panel is always
        // visible.
        if (!panels.containsKey(tab)) tab = FACE;
        openTab = tab;
        for (Map.Entry<String, View> e : panels.entrySet()) {
            e.getValue().setVisibility(e.getKey().equals(tab) ? View.VISIBLE : View.GONE);
        }
        // Pages under MORE are not in TABS, so MORE stays lit while one of them is open.
        String lit = java.util.Arrays.asList(TABS).contains(tab) ? tab : MORE;
        for (Map.Entry<String, View[]> t : tabParts.entrySet()) {
            boolean active = t.getKey().equals(lit);
            // Index 0 is the marker and index 1 the label, in the order tab() stores them.
            t.getValue()[0].setBackgroundColor(active ? INK : 0x00000000);
            ((TextView) t.getValue()[1]).setTextColor(active ? INK : MUTED);
        }
        // A fresh outline is built on every call, so the white stroke is dropped again once SETUP
        // closes.
        GradientDrawable box = outline();
        if (tab.equals(SETUP)) box.setStroke(hair(), INK);
        statusBox.setBackground(box);
        // The live preview runs only while FACE is open.
        startLive();
    }

    private SharedPreferences ui() {
        return getSharedPreferences("ui", MODE_PRIVATE);
    }

    // ---- FACE: the live back, then the face picker ----

    private View facePanel() {
        LinearLayout col = column();
        live = new GlyphGridView(this);
        live.setMaxSize(dp(LIVE));
        // Starts from an empty 169-value frame until the first poll answers.
        live.play(Animations.still(new int[169]), 0);
        liveCaption = text("", MICRO, FAINT);
        liveCaption.setGravity(Gravity.CENTER_HORIZONTAL);
        LinearLayout stage = column();
        stage.setGravity(Gravity.CENTER_HORIZONTAL);
        // The preview is a fixed LIVE dp square, matching the cap set by setMaxSize.
        stage.addView(live, new LinearLayout.LayoutParams(dp(LIVE), dp(LIVE)));
        stage.addView(gap(8));
        stage.addView(liveCaption, new LinearLayout.LayoutParams(MATCH, WRAP));
        col.addView(stage, new LinearLayout.LayoutParams(MATCH, WRAP));
        col.addView(gap(22));
        col.addView(header(caption(FACE)));
        col.addView(gap(6));
        col.addView(text("Choose your main face. With Smart switching, calls, music and other enabled states appear automatically, then your face returns.",
                MICRO, FAINT));
        col.addView(gap(14));
        col.addView(facePicker = column());
        col.addView(gap(22));
        col.addView(faceDetails = column());
        return col;
    }

    private void startLive() {
        // Stopping first keeps a single tick chain alive; a second post would double the poll
        // rate.
        stopLive();
        if (!openTab.equals(FACE) || live == null) return;
        polling = true;
        live.post(liveTick);
    }

    private void stopLive() {
        polling = false;
        if (live != null) live.removeCallbacks(liveTick);
    }

    /** Poll the back's actual framebuffer. The grid shows whatever the panel
     *  shows at that moment: the face, a layer above it, or nothing at all. */
    private void pollLive() {
        // A callback can still land after stopLive(); this check ends the chain there.
        if (!polling) return;
        Api.get("/frame", body -> {
            try {
                // The back is 13x13, so a frame is 169 values. A shorter array makes getInt throw,
                // and that frame is dropped, keeping the last one shown.
                JSONArray values = new JSONObject(body).getJSONArray("values");
                int[] frame = new int[169];
                for (int i = 0; i < frame.length; i++) frame[i] = values.getInt(i);
                live.setFrame(frame);
            } catch (Exception ignored) {
            }
            // The next frame is asked for only after this one answered.
            if (polling) live.postDelayed(liveTick, LIVE_MS);
        });
        // The caption is refreshed at most once a second, while frames are asked for every LIVE_MS
        // after each answer.
        if (SystemClock.elapsedRealtime() - captionAt > 1000) {
            captionAt = SystemClock.elapsedRealtime();
            Api.get("/layers", body -> {
                String what = "";
                try {
                    JSONObject layers = new JSONObject(body);
                    String at = layers.optString("showing", "");
                    if (at.startsWith("layer:")) {
                        // Drops the 6-character "layer:" prefix, leaving the layer name.
                        what = at.substring(6);
                    } else if (at.equals("primary")) {
                        String primary = layers.optString("primary");
                        // In smart mode the caption names the state that smart switching picked,
                        // not a face.
                        what = primary.equals("smart")
                                ? "smart / " + layers.optString("smart")
                                : faceLabel(primary);
                    } else if (at.equals("transient")) {
                        what = "playing";
                    } else {
                        what = "nothing";
                    }
                    int fps = layers.optInt("fps", 0);
                    // The frame rate is shown only above 3 fps, so a still face reads without it.
                    liveCaption.setText("on the back: " + what
                            + (fps > 3 ? " / " + fps + " fps" : ""));
                } catch (Exception ignored) {
                }
            });
        }
    }

}
