/*
 * Builds the whole control panel in code and keeps it in step with a local HTTP bridge. Every tab
 * and page is built once into a ScrollView, and all of them sit in one FrameLayout; showTab makes
 * exactly one visible. refresh() fetches /catalog and rebuilds every list that depends on it:
 * faces, games, layers, settings, moments, setup, people, chooser and rules. User actions go out
 * through post(), whose success callback usually calls refresh() again, so the screen reads back
 * what the bridge accepted. The status readout doubles as a short-lived message line through
 * flash(), and the live preview polls /frame only while FACE is open.
 */
package dev.cyvelio;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Canvas;
import android.graphics.Insets;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.text.InputType;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.IntConsumer;
import java.util.function.Supplier;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The control panel: FACE, PEOPLE and MORE tabs, with MORE leading to
 * its own pages. Every label and body uses one of the type tiers below.
 */
public class MainActivity extends Activity {
    /** Discrete type scale. */
    private static final float TITLE = 16f, BODY = 13f, LABEL = 12f, MICRO = 9f;
    /**
     * A fifth size between MICRO and LABEL; the status readout uses it, and rule rows use the same
     * 10 sp as a literal.
     */
    private static final float META = 10f;
    /**
     * Side of the drawing pad in dp, used both as the grid's maximum size and as the width of the
     * column that holds it.
     */
    private static final int PAD_MAX = 200;

    /**
     * These strings are the keys of the panels map and also the visible text on tabs, crumbs and
     * page cards. showTab looks panels up by them, so renaming one changes both the key and the
     * label.
     */
    private static final String SETTINGS = "SETTINGS";
    private static final String MOMENTS = "MOMENTS";
    private static final String GAMES = "GAMES";
    private static final String FACE = "FACE";
    private static final String PEOPLE = "PEOPLE";
    private static final String RULES = "RULES";
    private static final String LAYERS = "LAYERS";
    private static final String AGENT = "AGENT";
    /**
     * The value is "ANIMATIONS", so that is what the page card and crumb read; showTab also
     * accepts the bare string "PLAY" and maps it to this key.
     */
    private static final String PLAY = "ANIMATIONS";
    private static final String SETUP = "SETUP";
    private static final String MORE = "MORE";
    private static final String DRAW = "DRAW";
    /**
     * Only these three get a tab; showTab lights MORE for any other panel, which makes every page
     * reachable from the MORE card list.
     */
    private static final String[] TABS = {FACE, PEOPLE, MORE};
    /**
     * Each entry is {panel key, one-line description}. morePanel turns each into a row whose tap
     * calls showTab with the key, so a key missing from panels would land on FACE.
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
    /**
     * Indexed in step with Rules.WHENS in showEditor, so the two arrays need the same length and
     * order; the label at i names the when value at i.
     */
    private static final String[] WHEN_LABELS =
            {"CALLS AND MESSAGES", "CALLS ONLY", "MESSAGES ONLY", "EVERYTHING"};

    /**
     * The action tried when the explicit toy manager component cannot be started; open() moves on
     * to it only after the first intent throws.
     */
    private static final String TOY_SETTINGS = "com.nothing.glyph.TOYS_MANAGER";
    /** Nothing's own Glyph Toys manager. */
    private static final ComponentName TOY_LIST = new ComponentName(
            "com.nothing.thirdparty",
            "com.nothing.thirdparty.matrix.toys.manager.ToysManagerActivity");
    /** Nothing flip-to-Glyph-Matrix intent. */
    private static final String FLIP_TO_GLYPH = "com.nothing.settings.glyphs.ACTION_FLIP_TO_GLYPH";
    /**
     * Serves as the first choice for the master switch button and as the fallback for FLIP TO
     * GLYPH in showSetup.
     */
    private static final String GLYPH_SETTINGS = "android.settings.ACTION_GLYPHS_SETTINGS";

    /** Request codes. */
    private static final int PICK_CONTACT = 1;
    /**
     * ASK_MICROPHONE and ASK_CALENDAR are told apart in onRequestPermissionsResult; PICK_CONTACT
     * is checked in onActivityResult.
     */
    private static final int ASK_MICROPHONE = 2;
    private static final int ASK_CALENDAR = 3;

    /** Nothing dark palette. */
    private static final int BG = 0xFF000000, SURFACE = 0xFF0F0F0F, LINE = 0xFF262626;
    /**
     * Several names share one colour: MUTED and SOFT, FAINT and DIM, ALERT and WARN. Changing one
     * of a pair leaves the other as it was.
     */
    private static final int INK = 0xFFFFFFFF, MUTED = 0xFFB0B0B0, FAINT = 0xFF969696, ALERT = 0xFFD71921;
    /**
     * Fill of dropdown popups, a shade lighter than BG so the list stands apart from the page
     * behind it.
     */
    private static final int PANEL = 0xFF0A0A0A;
    private static final int DIM = 0xFF969696;         // mid grey text
    private static final int SOFT = 0xFFB0B0B0;        // light grey text
    /**
     * Text colour for labels on a pressed or selected chip, whose background then turns INK white;
     * the inverting() lists switch to it.
     */
    private static final int ONDARK = 0xFF000000;
    private static final int WARN = 0xFFD71921;        // red: errors
    /**
     * Short forms of the layout constants; -2, used as a literal in many LayoutParams below, is
     * the same value as WRAP.
     */
    private static final int MATCH = ViewGroup.LayoutParams.MATCH_PARENT;
    private static final int WRAP = ViewGroup.LayoutParams.WRAP_CONTENT;
    /**
     * Window for the second tap of every two-tap delete: designs, people and rules all share
     * armedDelete and armedAt, so arming one disarms the others.
     */
    private static final long CONFIRM_MS = 4_000;
    /**
     * Side in dp of the person preview beside the chosen glyph label.
     */
    private static final int PREVIEW = 120;   // small LED previews (animations, glyph lists)
    /**
     * Delay after each /frame answer, not a fixed period: one tick takes 160 ms plus the round
     * trip.
     */
    private static final long LIVE_MS = 160;  // live preview poll interval
    /**
     * Size in dp of the live back preview on FACE, used as its maximum and as its layout width and
     * height.
     */
    private static final int LIVE = 168;      // dp, the live preview of the back

    /**
     * Width in dp of the landscape side rail.
     */
    private static final int RAIL_WIDTH = 208;
    /**
     * Side in dp of every small thumbnail: face tiles, music swatches, chooser tiles and person
     * rows.
     */
    private static final int THUMB = 60;
    /**
     * Size cap for imported files in bytes; receive reads one byte more than this so it can tell
     * an exact-size file from a larger one.
     */
    private static final int MAX_IMPORT = 1048576;
    /**
     * First id handed out by field(); each new field takes the next number, so fields built in the
     * same order get the same ids on every build.
     */
    private static final int FIRST_FIELD_ID = 10878976;

    /**
     * Scroll step values sent as speed= with a message; a smaller number scrolls faster.
     * SPEED_LABELS is parallel, and chooseSpeed relies on speedChips sharing the same order.
     */
    private static final int[] SPEEDS = {140, 80, 40};
    private static final String[] SPEED_LABELS = {"SLOW", "MEDIUM", "FAST"};
    /**
     * Brightness values sent for each display state, parallel to LEVEL_LABELS; a chip is marked
     * only when the catalog value equals one exactly.
     */
    private static final int[] LEVELS = {64, 128, 192, 255};
    private static final String[] LEVEL_LABELS = {"DIM", "NOTHING", "BRIGHT", "FULL"};
    /**
     * Hold times in seconds offered on the settings page; a catalog hold outside this list leaves
     * no chip selected.
     */
    private static final int[] HOLDS = {3, 5, 8, 15, 30};
    /**
     * Format names sent to /export, parallel to FORMAT_LABELS; export finds the label with indexOf
     * on this array.
     */
    private static final String[] FORMATS = {"editor", "glyphdesign", "toyph"};
    private static final String[] FORMAT_LABELS = {"EDITOR", "GLYPHWORKS", "TOYPH"};
    /**
     * Indexed in step with Store.SMART_OPTIONS in showFaceDetails. The entry at the lowbattery
     * option's index is replaced at runtime by the stored battery level.
     */
    private static final String[] SMART_LABELS = {"battery under 15% shows the battery", "a focus timer takes over",
            "a meeting under 10 min takes over", "a person's message shows their glyph",
            "use Night Clock from 11 pm to 6 am", "a dot when an alarm is set within 12 h",
            "rain expected within an hour shows the estimated countdown"};

    /**
     * Created once in onCreate; several methods still make a fresh Store(this) for one read or
     * write.
     */
    private Store store;

    /**
     * Decided once in onCreate from the orientation, so every layout choice below is fixed for
     * this activity instance.
     */
    private boolean wide;             // landscape: side rail
    /**
     * Screen density read in onCreate before build(), since dp() and hair() depend on it.
     */
    private float density;
    /**
     * Makes the automatic jump to SETUP happen at most once per activity instance, on the first
     * catalog that answers ok.
     */
    private boolean decidedFirstRun;
    /**
     * True while a tapFaces post is in flight; updateRotation refuses and reverts further changes
     * until the answer clears it.
     */
    private boolean rotationSaving;
    /**
     * The last catalog that answered ok.
     */
    private JSONObject catalog;

    // ---- face ----
    private GlyphGridView live;
    /**
     * Shows what the back is displaying, refreshed at most once a second by pollLive.
     */
    private TextView liveCaption;
    /**
     * Gate for the poll chain; stopLive clears it so a tick already queued, or an answer in
     * flight, does not post another.
     */
    private boolean polling;
    /** Counts the live preview's starts, so a frame answer knows whether its chain is current. */
    private int liveChain;
    /**
     * Uptime of the last /layers request; pollLive compares against it to limit caption requests
     * to one a second.
     */
    private long captionAt;
    /**
     * One Runnable instance so removeCallbacks in stopLive can find and drop a queued tick.
     */
    private final Runnable liveTick = this::pollLive;
    /**
     * Rebuilt from the catalog by showFaces on every refresh.
     */
    private LinearLayout facePicker;
    /**
     * Rebuilt by showFaceDetails for the face being looked at.
     */
    private LinearLayout faceDetails;
    /**
     * The face whose details are shown; an empty string means the primary face. showFaces resets
     * it to the primary on each rebuild.
     */
    private String openFace = "";

    // ---- drawing ----
    private GlyphGridView pad;
    /**
     * designName also supplies the fallback name for paste imports and is prefilled by LOAD and by
     * DRAW ONE.
     */
    private EditText designName, textInput;
    /**
     * Its adapter is built over designNames itself, so buildSpecs changes that list in place and
     * then notifies the adapter.
     */
    private Spinner exportPick;
    private TextView editorHeader;
    /**
     * Null when not drawing for anyone; an empty string means drawing for a person not named yet.
     * Leaving DRAW through a tab clears it.
     */
    private String drawingFor;
    private TextView drawingNote;
    /**
     * Names of saved designs in catalog order, the backing list of exportPick.
     */
    private final List<String> designNames = new ArrayList<>();

    /**
     * Id of the quick tool just opened; showFaces scrolls to the face details once the catalog
     * reports it as primary, then clears it.
     */
    private String pendingQuickTool = "";
    /**
     * Maps each chooser spec to its tile so showEditor can reframe the chosen one without
     * rebuilding the chooser.
     */
    private final Map<String, View> chooserTiles = new HashMap<>();

    // ---- shared glyph chooser ----
    private final List<String> specs = new ArrayList<>();
    /**
     * Parallel to specs: the label at i describes the spec at i, and spinner positions index both
     * lists.
     */
    private final List<String> specLabels = new ArrayList<>();
    /**
     * Names the person's chosen glyph beside its preview.
     */
    private TextView chosenLabel;

    // ---- rules ----
    private LinearLayout rulesList;
    /**
     * The word and package typed for a new rule; addRule clears both after a successful post.
     */
    private EditText ruleApp, ruleFrom;
    /**
     * Built by specSpinner(null, null), so its adapter is the shared specLabels list and
     * buildSpecs must notify it.
     */
    private Spinner ruleSpec;
    /**
     * Shows the count of rules listed, as "RULES / n".
     */
    private TextView rulesHeader;
    /**
     * -1 while creating a person; otherwise the index of the rule being edited, sent back with
     * /rule?edit= on save.
     */
    private int editingRule = -1;
    /**
     * The matcher name at the moment editing began. removePerson deletes by this value, not by
     * what is now typed.
     */
    private String editingName = "";
    /**
     * Token of the item waiting for its second tap: a design name, "person:N" or "rule:N". Empty
     * means nothing is armed.
     */
    private String armedDelete = "";
    /**
     * Uptime at which armedDelete was set, compared with CONFIRM_MS.
     */
    private long armedAt;

    // ---- people ----
    private LinearLayout peopleList, personEditor, personActions;
    /**
     * Shows "PEOPLE / n" once the catalog lists anyone.
     */
    private TextView peopleHeader;
    private EditText personName, personLetters;
    /**
     * The text scrolled by sendMessage.
     */
    private EditText message;
    /**
     * Preview of the chosen glyph in the person editor; loadDesignClips updates it when a design's
     * frames arrive.
     */
    private GlyphGridView personPreview;
    /**
     * Rebuilt by showEditor so the selected chip follows personWhen.
     */
    private LinearLayout whenChips;
    /**
     * The spec the editor will give: "design:", "anim:" or "text:" prefixed, or empty for nothing
     * chosen.
     */
    private String personSpec = "";
    /**
     * One of Rules.WHENS; "both" is the default used on reset and restore.
     */
    private String personWhen = "both";
    /** Decoded clips of saved designs. */
    private final Map<String, Animations.Clip> designClips = new HashMap<>();
    /** Contact previews waiting for their decoded clip, keyed by file. */
    private final Map<String, List<GlyphGridView>> waiting = new HashMap<>();
    /** Next id handed to a generated input field. */
    private int nextFieldId = FIRST_FIELD_ID;

    // ---- animations ----
    private LinearLayout playList;
    /**
     * Its text is rewritten to "ANIMATIONS / n" by showAnimations.
     */
    private TextView playHeader;
    /**
     * Parallel to SPEEDS; chooseSpeed marks the chip whose index holds the chosen value.
     */
    private final List<TextView> speedChips = new ArrayList<>();
    /**
     * Parallel to FORMATS, used by chooseFormat in the same way.
     */
    private final List<TextView> formatChips = new ArrayList<>();
    /**
     * Export format sent to /export; starts as the first entry.
     */
    private String format = FORMATS[0];
    /**
     * Starts at the middle speed, 80.
     */
    private int speed = SPEEDS[1];
    /**
     * Sent as loop=1 or loop=0 with the next message; the LOOP chip flips it locally.
     */
    private boolean looping = true;

    // ---- games ----
    private LinearLayout gamesList;

    // ---- setup ----
    private LinearLayout setupList;
    /**
     * Filled by showChooser with a tile per design and animation.
     */
    private LinearLayout glyphChooser;
    /**
     * Recomputed at the start of every refresh; other methods read this cached value rather than
     * asking the system again.
     */
    private boolean accessGranted;
    /**
     * Filled by showAccess, empty once access is granted.
     */
    private LinearLayout accessNote;

    // ---- status + moments, layers and settings lists ----
    private TextView status;
    /**
     * statusBox is kept so showTab can swap its outline when SETUP opens.
     */
    private View statusBox;
    /**
     * Its background is the GradientDrawable that report() recolours.
     */
    private View statusDot;
    /**
     * Wall-clock time until which refresh leaves a flashed message in place.
     */
    private long holdStatusUntil;
    /**
     * Three page bodies filled wholly by refresh: showMoments, showLayers and showSettings.
     */
    private LinearLayout momentsList, layersList, settingsList;

    /**
     * A single instance so flash can cancel a pending restore before scheduling the next one.
     */
    private final Runnable restoreStatus = this::refresh;
    /**
     * Registered in onResume and removed in onPause; a purchase change tells the compositor the
     * primary face may behave differently, then rebuilds the screen.
     */
    private final Runnable purchaseChanged = () -> {
        Compositor.get(this).primaryChanged();
        refresh();
    };

    // ---- navigation: panels by name, and each tab's marker and label ----
    private final Map<String, View> panels = new LinkedHashMap<>();
    /**
     * Per tab, the marker bar at index 0 and the label at index 1, which showTab recolours.
     */
    private final Map<String, View[]> tabParts = new LinkedHashMap<>();
    /**
     * Category to expanded, kept across face-picker rebuilds so an open or closed group stays that
     * way after a refresh.
     */
    private final Map<String, Boolean> faceGroupsOpen = new LinkedHashMap<>();
    /**
     * Set after the first picker build so the default open groups are chosen only once.
     */
    private boolean faceGroupsInitialized;
    /**
     * The panel key now visible, saved across recreation as "tab".
     */
    private String openTab = FACE;

    /**
     * Creation order matters: density and wide feed build(), build() must exist before restore
     * writes to its views, and showTab needs statusBox.
     */
    @Override
    protected void onCreate(Bundle state) {
        // Restoring the views themselves is left to the platform; restore() below only handles the
        // editor state saved by hand.
        super.onCreate(state);
        store = new Store(this);
        // Read before build(), since every dp() call in it multiplies by this.
        density = getResources().getDisplayMetrics().density;
        // Read before build(), which chooses rail or footer layout from it.
        wide = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        // Dark window background before the layout draws.
        getWindow().setBackgroundDrawable(new ColorDrawable(BG));
        // Started before the first refresh; refresh retries while the bridge answers "not
        // running", so a slow start shows as "starting the bridge".
        startForegroundService(new Intent(this, BridgeService.class));
        // build() assigns every view field, including pad and the editor fields that restore()
        // writes to next.
        setContentView(build());
        // Started here; the purchase listener is only added in onResume.
        Billing.get(this).start();
        // Only when recreated; restore sets openTab, the pad frame and the editor state.
        if (state != null) restore(state);
        // Applies openTab to panel visibility, which also starts the live preview if FACE is open.
        showTab(openTab);
        // First catalog read; its answer fills every catalog-driven list.
        refresh();
        // Only on a fresh create, so a recreation does not import the launch intent's design a
        // second time.
        if (state == null) receive(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // setIntent makes getIntent return this latest intent, then receive handles it the same
        // way onCreate handles the launch one.
        super.onNewIntent(intent);
        setIntent(intent);
        receive(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Listener before restore, so a purchase state that restore turns up reaches
        // purchaseChanged.
        Billing.get(this).addListener(purchaseChanged);
        Billing.get(this).restore();
        refresh();
        // startLive stops any chain first, so following onCreate's showTab here starts one chain,
        // not two.
        startLive();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The mirror of onResume: no purchase callbacks and no frame polling while the activity is
        // in the background.
        Billing.get(this).removeListener(purchaseChanged);
        stopLive();
    }

    @Override
    protected void onSaveInstanceState(Bundle out) {
        // Only editor and navigation state is saved; the catalog-driven lists come back from
        // refresh after recreation.
        super.onSaveInstanceState(out);
        out.putString("tab", openTab);
        // The pad's pixels as an int array, so an unsaved drawing survives recreation.
        out.putIntArray("pad", pad.getFrame());
        out.putInt("editingRule", editingRule);
        out.putString("editingName", editingName);
        out.putString("personSpec", personSpec);
        out.putString("personWhen", personWhen);
        // drawingFor may be null, and getString in restore then returns null again, keeping "not
        // drawing".
        out.putString("drawingFor", drawingFor);
        out.putString("openFace", openFace);
    }

    private void restore(Bundle s) {
        // Defaults mirror the fields' initial values, so a missing key restores the fresh state.
        openTab = s.getString("tab", FACE);
        int[] frame = s.getIntArray("pad");
        if (frame != null) pad.setFrame(frame);
        editingRule = s.getInt("editingRule", -1);
        editingName = s.getString("editingName", "");
        personSpec = s.getString("personSpec", "");
        personWhen = s.getString("personWhen", "both");
        // No default here, so an absent key stays null and means not drawing for anyone.
        drawingFor = s.getString("drawingFor");
        openFace = s.getString("openFace", "");
        // Both redraws read the fields just restored; showEditor returns early if the editor has
        // not been built.
        showDrawingNote();
        showEditor();
    }

    // ---- layout ----

    private View build() {
        // Every panel is wrapped in a ScrollView; showFaces and editPerson rely on that when they
        // cast the panel to scroll it.
        panels.put(FACE, scroll(facePanel()));
        panels.put(PEOPLE, scroll(peoplePanel()));
        panels.put(MORE, scroll(morePanel()));
        panels.put(DRAW, scroll(page(DRAW, drawPanel())));
        panels.put(PLAY, scroll(page(PLAY, playPanel())));
        panels.put(GAMES, scroll(page(GAMES, gamesPanel())));
        // momentsList, layersList and settingsList are created empty here and filled on each
        // refresh.
        panels.put(MOMENTS, scroll(page(MOMENTS, momentsList = column())));
        panels.put(RULES, scroll(page(RULES, rulesPanel())));
        panels.put(LAYERS, scroll(page(LAYERS, layersList = column())));
        panels.put(SETTINGS, scroll(page(SETTINGS, settingsList = column())));
        panels.put(SETUP, scroll(page(SETUP, setupPanel())));
        panels.put(AGENT, scroll(page(AGENT, agentPanel())));

        FrameLayout content = new FrameLayout(this);
        // All panels are stacked in one FrameLayout; showTab hides every one but the open panel.
        for (View v : panels.values()) content.addView(v);
        // No horizontal padding in portrait; landscape keeps a gap from the rail.
        content.setPadding(wide ? dp(24) : 0, wide ? 0 : dp(18), 0, wide ? 0 : dp(18));

        // Landscape lays rail and content side by side; portrait stacks brand bar, content and
        // footer.
        LinearLayout root = wide ? row() : column();
        root.setBackgroundColor(BG);
        root.setFocusableInTouchMode(true);

        if (wide) {
            // The rail has a fixed width; content takes all remaining width through weight 1.
            root.addView(nav(), new LinearLayout.LayoutParams(dp(RAIL_WIDTH), MATCH));
            root.addView(rule(true));
            root.addView(content, new LinearLayout.LayoutParams(0, MATCH, 1));
        } else {
            root.addView(brandBar(), new LinearLayout.LayoutParams(MATCH, WRAP));
            // Height 0 with weight 1 lets the content fill what brand bar and footer leave.
            root.addView(content, new LinearLayout.LayoutParams(MATCH, 0, 1));
            root.addView(footer(), new LinearLayout.LayoutParams(MATCH, WRAP));
        }
        // Insets pad the root so nothing sits under the system bars, a cutout or the keyboard.
        fitToSystemBars(root);
        return root;
    }

    /** A page under MORE: a back bar naming MORE and the page, over its
     *  controls. */
    private View page(String name, View controls) {
        // The header is one pressable row, and its texts use inverting colours with duplicated
        // parent state so they turn black while the row is pressed white.
        LinearLayout col = column();
        LinearLayout header = row();
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.setBackground(pressable());
        header.setPadding(dp(12), dp(10), dp(12), dp(10));
        View back = caret(true, INK);
        // A caret drawn pointing up, turned -90 degrees so it points left.
        back.setRotation(-90f);   // the caret turned to point back
        header.addView(back);
        header.addView(gap(10));
        TextView crumb = spaced(MORE, MICRO, MUTED, 0.28f);
        crumb.setTextColor(inverting(MUTED));
        crumb.setDuplicateParentStateEnabled(true);
        header.addView(crumb);
        header.addView(gap(10));
        TextView title = spaced(name, MICRO, INK, 0.28f);
        title.setTextColor(inverting(INK));
        title.setDuplicateParentStateEnabled(true);
        header.addView(title);
        // A tap anywhere on the bar returns to the MORE list.
        header.setOnClickListener(v -> showTab(MORE));
        // WRAP width keeps the tap target only as wide as the crumb, not the whole page.
        col.addView(header, new LinearLayout.LayoutParams(WRAP, WRAP));
        col.addView(gap(18));
        col.addView(controls);
        return col;
    }

    /** Landscape side rail: brand, status, tabs and controls. */
    private View nav() {
        // Tabs get weight 1 so they fill the rail's height between the status box and the
        // controls.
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
        // The subtitle appears only in portrait.
        if (!wide) col.addView(spaced("13x13 MATRIX", MICRO, FAINT, 0.28f));
        return col;
    }

    /** Portrait brand bar: pinned above the content, out of the scroll. */
    private View brandBar() {
        LinearLayout bar = row();
        bar.setGravity(Gravity.CENTER_VERTICAL);
        // The mark takes the remaining width, pushing the status box to the right edge.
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
        // The dot's drawable must stay a GradientDrawable; report() casts it to recolour.
        GradientDrawable dot = new GradientDrawable();
        dot.setShape(GradientDrawable.OVAL);
        dot.setColor(FAINT);
        statusDot = new View(this);
        statusDot.setBackground(dot);
        // Reads "connecting" until the first catalog answer or failure calls report.
        status = text("connecting", META, MUTED);
        status.setSingleLine(true);
        // A long status ends in an ellipsis on one line instead of growing the box.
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
        // A tap on the status opens SETUP, where each failing status has its fix.
        box.setOnClickListener(v -> showTab(SETUP));
        // Kept so showTab can replace its outline.
        statusBox = box;
        return box;
    }

    /** The tab bar: a column on the rail, a row in the footer. */
    private View tabs() {
        // A column on the rail, a row in the footer.
        LinearLayout bar = wide ? column() : row();
        for (String tab : TABS) {
            // Each tab gets an equal share: of the rail's height in landscape, of the footer's
            // width at 46dp tall in portrait.
            bar.addView(tab(tab), wide
                    ? new LinearLayout.LayoutParams(MATCH, 0, 1)
                    : new LinearLayout.LayoutParams(0, dp(46), 1));
        }
        return bar;
    }

    /** One tab: its label and a marker bar, beside it on the rail and
     *  under it in the footer. */
    private View tab(String name) {
        // The marker's colour is set by showTab: INK when lit, transparent otherwise.
        View marker = new View(this);
        TextView label = spaced(name, LABEL, MUTED, 0.14f);
        LinearLayout cell = wide ? row() : column();
        // Rail cells align left, footer cells centre, both vertically centred.
        cell.setGravity((wide ? Gravity.START : Gravity.CENTER_HORIZONTAL) | Gravity.CENTER_VERTICAL);
        if (wide) {
            cell.addView(marker, new LinearLayout.LayoutParams(dp(3), dp(20)));
            cell.addView(gap(14));
            cell.addView(label);
        } else {
            // In the footer the label takes the height left over and the 2dp marker sits under it.
            cell.addView(label, new LinearLayout.LayoutParams(WRAP, 0, 1));
            label.setGravity(Gravity.CENTER);
            cell.addView(marker, new LinearLayout.LayoutParams(MATCH, dp(2)));
        }
        // Both checks run before showTab, so they see the tab being left, not the one opened.
        cell.setOnClickListener(v -> {
            // Leaving SETUP marks it as seen.
            if (openTab.equals(SETUP)) ui().edit().putBoolean("setupSeen", true).apply();
            // Leaving the drawing surface abandons it (the note goes with it).
            if (drawingFor != null && !name.equals(DRAW)) { drawingFor = null; showDrawingNote(); }
            showTab(name);
        });
        // Registered for showTab to recolour.
        tabParts.put(name, new View[]{marker, label});
        return cell;
    }

    private View controls() {
        LinearLayout col = column();
        // Two chips side by side: STOP sends /clear with no callback, REFRESH reads the catalog
        // again.
        grid(col, List.of(chip("STOP", v -> send("/clear")),
                chip("REFRESH", v -> refresh())), 2);
        return col;
    }

    /** Shows one panel; pages under MORE light the MORE tab, and SETUP
     *  outlines the status box in white. */
    private void showTab(String tab) {
        // Accepts the string PLAY as a name for the ANIMATIONS page.
        if ("PLAY".equals(tab)) tab = PLAY;   // PLAY is an alias of ANIMATIONS
        // Unknown names fall back to FACE, so a stale saved tab or a bad PAGES key still opens
        // something.
        if (!panels.containsKey(tab)) tab = FACE;
        openTab = tab;
        for (Map.Entry<String, View> e : panels.entrySet()) {
            e.getValue().setVisibility(e.getKey().equals(tab) ? View.VISIBLE : View.GONE);
        }
        // A page under MORE lights the MORE tab; for example SETUP lights MORE.
        String lit = java.util.Arrays.asList(TABS).contains(tab) ? tab : MORE;
        for (Map.Entry<String, View[]> t : tabParts.entrySet()) {
            boolean active = t.getKey().equals(lit);
            // The marker turns transparent rather than hidden so tab cells keep their size.
            t.getValue()[0].setBackgroundColor(active ? INK : 0x00000000);
            ((TextView) t.getValue()[1]).setTextColor(active ? INK : MUTED);
        }
        // A fresh outline each time, so the white SETUP stroke does not stay after leaving SETUP.
        GradientDrawable box = outline();
        if (tab.equals(SETUP)) box.setStroke(hair(), INK);
        statusBox.setBackground(box);
        // The live preview runs only while FACE is open.
        startLive();
    }

    private SharedPreferences ui() {
        // UI-only flags such as setupSeen, kept apart from the Store's preferences.
        return getSharedPreferences("ui", MODE_PRIVATE);
    }

    // ---- FACE: the live back, then the face picker ----

    private View facePanel() {
        LinearLayout col = column();
        // The live grid shows the bridge's frames; its size is capped at LIVE dp.
        live = new GlyphGridView(this);
        live.setMaxSize(dp(LIVE));
        // Starts as a blank 169-cell still (13 by 13) until the first /frame answer arrives.
        live.play(Animations.still(new int[169]), 0);
        // Filled by pollLive with what is on the back.
        liveCaption = text("", MICRO, FAINT);
        liveCaption.setGravity(Gravity.CENTER_HORIZONTAL);
        LinearLayout stage = column();
        stage.setGravity(Gravity.CENTER_HORIZONTAL);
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
        // Both are empty here; showFaces and showFaceDetails fill them on each refresh.
        col.addView(facePicker = column());
        col.addView(gap(22));
        col.addView(faceDetails = column());
        return col;
    }

    private void startLive() {
        // Stopping first and starting a new chain keep a single tick chain alive; a second post,
        // or an answer still pending from the old chain, would double the poll rate.
        stopLive();
        // No chain runs unless FACE is open and the grid exists; this also makes leaving FACE stop
        // polling.
        if (!openTab.equals(FACE) || live == null) return;
        polling = true;
        // Bumping the counter makes answers still pending from an older chain fail their check and
        // stop.
        liveChain++;
        // The first poll runs on the next pass of the UI loop; later ones are scheduled only from
        // answers.
        live.post(liveTick);
    }

    private void stopLive() {
        // Clearing polling stops a tick already running from scheduling another; removeCallbacks
        // drops one still queued.
        polling = false;
        if (live != null) live.removeCallbacks(liveTick);
    }

    /** Poll the back's actual framebuffer. The grid shows whatever the panel
     *  shows at that moment: the face, a layer above it, or nothing at all. */
    private void pollLive() {
        // A tick that fires after stopLive does nothing.
        if (!polling) return;
        // Captured now and compared on the answer, so only the current chain continues.
        int chain = liveChain;
        Api.get("/frame", body -> {
            try {
                // The answer must hold at least 169 values; a short or malformed answer throws,
                // and that frame is skipped.
                JSONArray values = new JSONObject(body).getJSONArray("values");
                int[] frame = new int[169];
                for (int i = 0; i < frame.length; i++) frame[i] = values.getInt(i);
                live.setFrame(frame);
            } catch (Exception ignored) {
            }
            // The next frame is asked for only after this one answered, and only by the current
            // chain.
            if (polling && chain == liveChain) live.postDelayed(liveTick, LIVE_MS);
        });
        // Ticks are at least 160 ms apart, so after a caption request ticks 1 to 6 fall within 960
        // ms and the seventh at the earliest asks again.
        if (SystemClock.elapsedRealtime() - captionAt > 1000) {
            captionAt = SystemClock.elapsedRealtime();
            Api.get("/layers", body -> {
                String what = "";
                try {
                    JSONObject layers = new JSONObject(body);
                    String at = layers.optString("showing", "");
                    // A layer is shown by the name after its six-character prefix, so
                    // "layer:music" reads "music".
                    if (at.startsWith("layer:")) {
                        what = at.substring(6);
                    } else if (at.equals("primary")) {
                        String primary = layers.optString("primary");
                        // Smart shows with its current state, as "smart / " and the smart value;
                        // any other primary shows its face label.
                        what = primary.equals("smart")
                                ? "smart / " + layers.optString("smart")
                                : faceLabel(primary);
                    } else if (at.equals("transient")) {
                        what = "playing";
                    } else {
                        what = "nothing";
                    }
                    // The frame rate is appended only above 3: 2 fps shows nothing, 30 fps adds "
                    // / 30 fps".
                    int fps = layers.optInt("fps", 0);
                    liveCaption.setText("on the back: " + what
                            + (fps > 3 ? " / " + fps + " fps" : ""));
                } catch (Exception ignored) {
                }
            });
        }
    }

  /**
   * Rebuilds the face picker from the catalog: notes per face, grouped collapsible tiles with
   * rotation checkboxes, the words field, links to the animation and game pages, and the
   * double-tap section, then the details of the primary face.
   */
  private void showFaces(JSONObject catalog) throws Exception {
    // A catalog without a primary is treated as smart.
    String primary = catalog.optString("primary", "smart");
    // openFace is reset to the primary on each rebuild; the local map from face to note shadows
    // the specs field.
    openFace = primary; Map<String, String> specs = new LinkedHashMap<String, String>();
    JSONObject info = catalog.optJSONObject("facesAbout"); JSONArray catalogFaces = catalog.getJSONArray("faces");
    for (int i = 0; i < catalogFaces.length(); i++) { String face = catalogFaces.optString(i);
      // Each face's note comes from facesAbout; a face with a non-empty needs value reads "needs
      // ..." and is drawn lighter on its tile.
      JSONObject item = info == null ? null : info.optJSONObject(face); String needs = item == null ? "" : item.optString("needs", "");
      specs.put(face, needs.isEmpty() ? "" : "needs " + needs); }
    JSONArray catalogDesigns = catalog.getJSONArray("designs");
    // Designs, animations and manual states are added with prefixed keys, in that order, after the
    // catalog's faces.
    for (int i = 0; i < catalogDesigns.length(); i++) specs.put("design:" + catalogDesigns.getString(i), "your design");
    JSONArray catalogAnimations = catalog.getJSONArray("animations");
    for (int i = 0; i < catalogAnimations.length(); i++) specs.put("anim:" + catalogAnimations.getString(i), "animation");
    // A manual state whose name contains a colon is labelled a preview rather than a state face.
    for (String state : ManualStates.names()) specs.put("state:" + state, state.contains(":") ? "manual preview" : "manual state face");
    // A primary the catalog does not list still gets a tile, noted as the current face.
    List<String> rotation = rotationFaces(catalog); if (!primary.isEmpty() && !specs.containsKey(primary)) specs.put(primary, "current face");
    // Rotation faces missing from everything above are added too, so each one still has a tile and
    // a checkbox.
    for (String face : rotation) if (!specs.containsKey(face)) specs.put(face, "saved rotation choice");
    // On the first build only, the Clocks group and the primary's group start open; later the
    // stored choices are kept.
    if (!faceGroupsInitialized) { faceGroupsOpen.put("Clocks", Boolean.TRUE); faceGroupsOpen.put(FaceCatalog.group(primary), Boolean.TRUE);
      faceGroupsInitialized = true; }
    facePicker.removeAllViews();
    TextView hint = text("Tap a preview to show it. Check In rotation to include it when you double tap.", 9, 0xff969696);
    facePicker.addView(hint); facePicker.addView(gap(8));
    // FaceCatalog.grouped splits the keys into named categories.
    Map<String, List<String>> groups = FaceCatalog.grouped(new ArrayList<String>(specs.keySet()));
    for (final Map.Entry<String, List<String>> group : groups.entrySet()) {
      int included = 0;
      // Counts the faces of this group that are in the rotation, for the summary.
      for (String face : group.getValue()) if (rotation.contains(face)) included++;
      final String category = group.getKey();
      // For example a group with 5 faces, 2 of them in rotation, reads "Clocks · 5 faces · 2 in
      // rotation"; one face uses the singular.
      final String summary = category + " \u00B7 " + group.getValue().size() + (group.getValue().size() == 1 ? " face \u00B7 " : " faces \u00B7 ") + included + " in rotation";
      boolean shown = Boolean.TRUE.equals(faceGroupsOpen.get(category));
      final TextView heading = text((shown ? "\u2212 " : "+ ") + summary, 12, 0xffffffff);
      heading.setPadding(dp(8), dp(14), dp(8), dp(14)); heading.setAccessibilityHeading(true);
      // Screen readers hear the summary with expanded or collapsed.
      heading.setContentDescription(summary + (shown ? ", expanded" : ", collapsed"));
      final LinearLayout content = column(); List<View> carousel = new ArrayList<View>();
      for (final String face : group.getValue()) { LinearLayout item = column();
        item.addView(faceTile(face, faceLabel(face), specs.get(face), primary));
        final CheckBox box = new CheckBox(this); box.setText("In rotation"); box.setTextSize(9);
        box.setTextColor(0xffffffff); box.setButtonTintList(ColorStateList.valueOf(0xffb0b0b0));
        // 48dp minimum height keeps the checkbox an easy touch target.
        box.setMinHeight(dp(48)); box.setChecked(rotation.contains(face));
        box.setContentDescription("Include " + faceLabel(face) + " in double-tap rotation");
        box.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View view) {
          // The checkbox has already toggled; updateRotation may set it back if the change is
          // refused or fails.
          updateRotation(face, box.isChecked(), box); } });
        item.addView(box, new LinearLayout.LayoutParams(MATCH, WRAP)); carousel.add(item); }
      // Tiles go six across on a wide screen, three on a phone.
      grid(content, carousel, wide ? 6 : 3); content.setVisibility(shown ? View.VISIBLE : View.GONE);
      heading.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View view) {
        // Expansion is judged from the content's visibility and stored in faceGroupsOpen so the
        // next rebuild keeps it.
        boolean expand = content.getVisibility() != View.VISIBLE; faceGroupsOpen.put(category, expand);
        content.setVisibility(expand ? View.VISIBLE : View.GONE); heading.setText((expand ? "\u2212 " : "+ ") + summary);
        heading.setContentDescription(summary + (expand ? ", expanded" : ", collapsed")); } });
      facePicker.addView(heading); facePicker.addView(content);
    }
    // Custom words go here, then links to the ANIMATIONS and GAMES pages, then the double-tap
    // section.
    facePicker.addView(gap(12)); facePicker.addView(wordsPicker(primary)); facePicker.addView(gap(12));
    LinearLayout packs = row(); packs.addView(chip("ANIMATIONS", new View.OnClickListener() {
      @Override public void onClick(View view) { showTab("ANIMATIONS"); } }), share());
    packs.addView(chip("GAMES", new View.OnClickListener() { @Override public void onClick(View view) {
      showTab("GAMES"); } }), share()); facePicker.addView(packs); facePicker.addView(gap(22));
    // The details for the primary follow the picker in their own column.
    facePicker.addView(tapSection(catalog)); showFaceDetails(catalog, primary);
    // A pending quick tool scrolls the face tab down to its details once laid out.
    if (primary.equals(pendingQuickTool)) { pendingQuickTool = ""; final String selected = primary;
      faceDetails.post(new Runnable() { @Override public void run() {
        // The scroll happens only if the stored face is still the tool when the post runs; the
        // details' top is measured within the scrolled column.
        if (selected.equals(store.face())) ((ScrollView) panels.get("FACE")).smoothScrollTo(0, faceDetails.getTop()); } }); }
  }

  /**
   * Builds the double-tap block: an explanation, the on/off switch when gestures are allowed, and
   * the rotation as numbered chips that remove a face when tapped.
   */
  private View tapSection(JSONObject catalog) {
    LinearLayout section = column(); JSONObject visualizer = catalog.optJSONObject("visualizer");
    // With no visualizer object the switch reads on.
    final boolean enabled = visualizer == null || visualizer.optBoolean("tapCycle", true);
    List<String> rotation = rotationFaces(catalog); section.addView(header(caption("DOUBLE TAP"))); section.addView(gap(6));
    section.addView(text("Double tap moves through your chosen faces. During an automatic state, it changes that state's face. Shake for details, or to use the selected game or tool.",
        9, 0xff969696)); section.addView(gap(8));
    // Without the gesture entitlement only the upgrade note shows; with it, only the switch.
    if (!Entitlements.gesturesAllowed()) section.addView(text(
        "Unlock Advanced in Settings for shake, double tap and tilt controls. Manual face selection and tool buttons remain free.",
        13, 0xffffffff));
    if (Entitlements.gesturesAllowed()) section.addView(switchRow("double tap cycles faces", enabled,
        new View.OnClickListener() {
      // turnOn is taken from the state at build time; the post sends the opposite, and refresh
      // rebuilds with the new value.
      @Override public void onClick(View view) { final boolean turnOn = !enabled;
        post("/settings?tapCycle=" + (turnOn ? 1 : 0), null, new Consumer<String>() {
          @Override public void accept(String response) { flash(0xffffffff, "double tap " + (turnOn ? "on" : "off")); refresh(); } }); }
    }));
    section.addView(gap(8));
    section.addView(text("Your rotation, in order. Tap a chip to remove it; add faces with the category checkboxes above.", 9, 0xff969696));
    section.addView(gap(6)); LinearLayout rowChips = null; List<String> displayed = new ArrayList<String>(rotation);
    // Two chips per row on a phone, four on a wide screen.
    int chipsPerRow = wide ? 4 : 2; int chipIndex = 0;
    // A new row starts every chipsPerRow chips: five faces in portrait make rows of 2, 2 and 1,
    // and the lone chip fills its row.
    for (final String face : displayed) { if (rowChips == null || chipIndex % chipsPerRow == 0) {
        rowChips = new LinearLayout(this); rowChips.setOrientation(LinearLayout.HORIZONTAL); section.addView(rowChips); }
      chipIndex++;
      boolean on = rotation.contains(face);
      // Each chip is prefixed with its 1-based position: the first face reads "1. " and its label.
      TextView item = text((on ? (rotation.indexOf(face) + 1) + ". " : "") + faceLabel(face), 9, on ? 0xffffffff : 0xff969696);
      item.setPadding(dp(10), dp(8), dp(10), dp(8)); GradientDrawable box = new GradientDrawable(); box.setCornerRadius(dp(14));
      box.setStroke(dp(1), on ? 0xffffffff : 0xff969696); item.setBackground(box);
      LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, -2, 1); params.setMargins(0, 0, dp(6), dp(6));
      item.setLayoutParams(params); item.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View view) {
        // Removing goes through updateRotation, which refuses to empty the rotation.
        updateRotation(face, false, null); } }); rowChips.addView(item);
    }
    return section;
  }
  /** A face preview tile with its label and note; tapping it selects the face. */
  private View faceTile(final String face, final String title, String requirement, String active) {
    // The thumbnail is read-only and animated by showOn.
    GlyphGridView thumb = new GlyphGridView(this); thumb.setMaxSize(dp(THUMB)); showOn(thumb, face);
    TextView caption = text(title, 9, 0xffffffff); caption.setSingleLine(true);
    caption.setEllipsize(TextUtils.TruncateAt.END); caption.setGravity(Gravity.CENTER_HORIZONTAL);
    LinearLayout tile = column(); tile.setGravity(Gravity.CENTER_HORIZONTAL); tile.setPadding(dp(6), dp(10), dp(6), dp(8));
    // A brighter frame marks the face that is active.
    tile.setBackground(framed(face.equals(active)));
    tile.addView(thumb, new LinearLayout.LayoutParams(dp(THUMB), dp(THUMB))); tile.addView(gap(6));
    tile.addView(caption, new LinearLayout.LayoutParams(MATCH, WRAP));
    // A "needs" note is drawn lighter grey than the other notes.
    if (!requirement.isEmpty()) { TextView needs = text(requirement, 9, requirement.startsWith("needs") ? 0xffb0b0b0 : 0xff969696);
      needs.setSingleLine(true); needs.setEllipsize(TextUtils.TruncateAt.END); needs.setGravity(Gravity.CENTER_HORIZONTAL);
      tile.addView(needs, new LinearLayout.LayoutParams(MATCH, WRAP)); }
    // The tile's tap sets the face through chooseFace.
    tile.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View view) { chooseFace(face, title); } });
    return tile;
  }
  private void chooseFace(String face, String title) {
    // The face on the back before this choice.
    Store store = new Store(this); String previous = store.face();
    // Games and the stopwatch are not remembered as the last face, so returning from a tool does
    // not land on another tool.
    if (!Arcade.isGame(previous) && !Games.isGame(previous) && !previous.equals("stopwatch"))
      store.preferences().edit().putString("quickTool.lastFace", previous).apply();
    openFace = face;
    // The calendar is asked for before switching to the meeting face; the switch is posted whether
    // or not it is granted.
    if (face.equals("meeting") && !Meetings.allowed(this)) askCalendar();
    post("/primary?spec=" + enc(face), null, new Consumer<String>() { @Override public void accept(String response) {
      // Arcade games are recentered once the bridge has accepted the switch.
      if (Arcade.isGame(face)) Compositor.get(MainActivity.this).recenterArcade();
      flash(0xffffffff, "face: " + title); refresh(); } });
  }
  private static String faceLabel(String face) { return FaceCatalog.label(face); }

  /** The catalog's rotation order, or the stored one when the catalog has none. */
  private List<String> rotationFaces(JSONObject catalog) {
    JSONObject visualizer = catalog.optJSONObject("visualizer");
    JSONArray configured = visualizer == null ? null : visualizer.optJSONArray("tapFaces");
    List<String> faces = new ArrayList<String>();
    if (configured != null) for (int i = 0; i < configured.length(); i++) {
      String face = configured.optString(i);
      // Empty and repeated entries are dropped: ["a", "", "a", "b"] becomes [a, b].
      if (!face.isEmpty() && !faces.contains(face)) faces.add(face);
    }
    // An empty or missing catalog list falls back to what the Store holds.
    return faces.isEmpty() ? new Store(this).tapFaces() : faces;
  }

  /// Adds or removes one face from the saved double-tap rotation.
  private void updateRotation(String face, boolean enabled, final CheckBox revert) {
    // The list edited is the Store's rotation, not the catalog's.
    Store store = new Store(this); List<String> faces = new ArrayList<String>(store.tapFaces());
    // The prior membership is captured so a refused change can put the checkbox back.
    boolean previous = faces.contains(face); if (rotationSaving) {
      // While a save is in flight, a new change is refused and the box reverted.
      if (revert != null) revert.setChecked(previous); flash(0xff969696, "saving rotation"); return; }
    // Adding appends, so a newly included face goes last in the order.
    if (enabled && !faces.contains(face)) faces.add(face); if (!enabled) faces.remove(face);
    // Removing the only face is refused: with just one face in rotation, unticking it reverts the
    // box.
    if (faces.isEmpty()) { if (revert != null) revert.setChecked(previous); flash(0xffd71921, "keep at least one face"); return; }
    // Set before the request; the callback clears it whatever the answer.
    rotationSaving = true;
    // The list goes as a URL-encoded JSON array, e.g. ["analog","smart"].
    Api.post("/settings?tapFaces=" + Uri.encode(new JSONArray(faces).toString()), null, new Consumer<String>() {
      @Override public void accept(String response) { rotationSaving = false;
        // Success is detected by the substring "ok":true; otherwise the box reverts and the
        // server's reason is flashed.
        if (!response.contains("\"ok\":true")) { if (revert != null) revert.setChecked(previous);
          flash(0xffd71921, reason(response)); } refresh(); } });
  }

  /**
   * Builds the words field and its SET chip; the words become a "text:" face.
   */
  private View wordsPicker(String primary) { // custom words shown as a text: face
    // Rebuilt on every refresh, so the field opts out of id-based view-state saving.
    final EditText words = field("or words to show"); words.setId(View.NO_ID);
    words.setSaveEnabled(false);
    // Prefills from a "text:" primary: "text:hello" shows "hello".
    if (primary.startsWith("text:")) words.setText(primary.substring(5)); View button = chip("SET", new View.OnClickListener() { @Override public void onClick(View view) {
      String value = words.getText().toString().trim();
      // Empty words are refused before anything is posted.
      if (value.isEmpty()) { flash(0xffd71921, "type the words first"); return; }
      // The face title is the words in quotes.
      chooseFace("text:" + value, "\"" + value + "\"");
    } }); return withButton(words, button);
  }

  /**
   * Rebuilds the details under the picker: a return chip if a quick tool is active, then the smart
   * options or the chosen face's own settings, then the music block.
   */
  private void showFaceDetails(JSONObject catalog, String primary) throws Exception {
    faceDetails.removeAllViews();
    // The RETURN chip appears only while a quick tool is active.
    if (store.preferences().getBoolean("quickTool.active", false))
      faceDetails.addView(chip("RETURN TO PREVIOUS FACE", new View.OnClickListener() {
        @Override public void onClick(View view) { returnFromQuickTool(MainActivity.this); refresh(); } }));
    // A missing smart object is treated as empty, so each optional read below falls back to its
    // default.
    JSONObject smart = catalog.optJSONObject("smart"); if (smart == null) smart = new JSONObject();
    // A requested face shows only if it is the primary or a fixed face; anything else falls back
    // to the primary.
    String requested = openFace.isEmpty() ? primary : openFace; String selected = requested.equals(primary)
        || Faces.isFace(requested) ? requested : primary;
    // Smart rests on the clock unless the catalog names another face.
    String resting = smart.optString("resting", "clock");
    if (primary.equals("smart")) {
      faceDetails.addView(header(caption("SMART FACE")));
      faceDetails.addView(gap(6));
      faceDetails.addView(text("Smart normally stays active. Choose its resting face below. With the upgrade, enabled states take over in the priority you set in Advanced.", 9, 0xff969696));
      faceDetails.addView(gap(12)); LinearLayout restRow = row(); restRow.setGravity(Gravity.CENTER_VERTICAL);
      TextView label = text("rests on", 13, 0xffffffff); restRow.addView(label); restRow.addView(gap(12));
      restRow.addView(restingPicker(catalog, resting), new LinearLayout.LayoutParams(0, -2, 1));
      faceDetails.addView(restRow); faceDetails.addView(gap(12));
      JSONObject options = smart.optJSONObject("options"); List<View> rules = new ArrayList<View>();
      // Walks SMART_OPTIONS with SMART_LABELS by the same index.
      for (int i = 0; i < Store.SMART_OPTIONS.length; i++) { final String option = Store.SMART_OPTIONS[i];
        // An option is off when the options object is missing.
        final boolean enabled = options != null && options.optBoolean(option);
        // The low-battery row names the stored level instead of the fixed label.
        String text = option.equals("lowbattery") ? "battery at " + store.lowBatteryLevel() + "% or below" : SMART_LABELS[i];
        rules.add(switchRow(text, enabled, new View.OnClickListener() { @Override public void onClick(View view) {
      // Without the upgrade a tap opens SETTINGS instead of posting.
      if (!store.pro()) { showTab("SETTINGS"); return; }
          // Turning the meeting option on asks for the calendar first.
          if (option.equals("meeting") && !enabled && !Meetings.allowed(MainActivity.this)) askCalendar();
          // Posts the flipped value, 0 for an enabled option and 1 for a disabled one.
          post("/smart?" + option + "=" + (enabled ? 0 : 1), null, new Consumer<String>() { @Override public void accept(String response) { refresh(); } }); }
        })); }
      // Two columns on a wide screen, one on a phone.
      grid(faceDetails, rules, wide ? 2 : 1);
      if (!store.pro()) faceDetails.addView(chip("UNLOCK AUTOMATIC SWITCHING", new View.OnClickListener() {
        @Override public void onClick(View view) { showTab("SETTINGS"); } }));
      faceDetails.addView(gap(22));
      String restFace = Faces.isFace(resting) ? resting : "";
      // When Smart rests on a fixed face, that face's own settings follow.
      if (Faces.isFace(restFace)) { faceSettings(catalog, restFace); faceDetails.addView(gap(22)); }
    } else if (selected.startsWith("state:")) { faceDetails.addView(AdvancedUi.choice(this, store,
        selected.substring(6), new Runnable() { @Override public void run() { Compositor.get(MainActivity.this).primaryChanged(); refresh(); } }));
    } else if (Faces.isFace(selected)) { faceSettings(catalog, selected); faceDetails.addView(gap(22)); }
    else if (selected.startsWith("design:") || selected.startsWith("anim:") || selected.startsWith("text:"))
      faceDetails.addView(AdvancedUi.choice(this, store, selected, new Runnable() { @Override public void run() {
        Compositor.get(MainActivity.this).primaryChanged(); refresh(); } }));
    // The music block closes every branch.
    musicSection(catalog);
  }

  /** A dropdown of the faces, designs and animations Smart can rest on. */
  private View restingPicker(JSONObject catalog, String resting) throws Exception {
    final List<String> faces = new ArrayList<String>(); List<String> labels = new ArrayList<String>();
    // Smart cannot rest on itself, so it is left out.
    for (String fixedFace : Faces.NAMES) { if (fixedFace.equals("smart")) continue; faces.add(fixedFace); labels.add(faceLabel(fixedFace)); }
    JSONArray designs = catalog.getJSONArray("designs");
    // Saved designs read "your " and the name, and animations their plain name.
    for (int i = 0; i < designs.length(); i++) { faces.add("design:" + designs.getString(i)); labels.add("your " + designs.getString(i)); }
    JSONArray animations = catalog.getJSONArray("animations");
    for (int i = 0; i < animations.length(); i++) { faces.add("anim:" + animations.getString(i)); labels.add(animations.getString(i)); }
    // The position to preselect for the stored resting value; as in specSpinner, a value missing
    // from the lists is handed to include with its label.
    int initial = SavedChoice.include(faces, labels, resting, specLabel(resting));
    Spinner picker = dropdown(labels); picker.setSelection(initial);
    // Only react to a user's pick (onTouch precedes onItemSelected); setSelection stays silent.
    final boolean[] fromUser = { false };
    picker.setOnTouchListener(new View.OnTouchListener() { @Override public boolean onTouch(View view, MotionEvent event) {
        fromUser[0] = true; return false; } });
    picker.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      @Override public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        if (!fromUser[0]) return;
        // The meeting face asks for the calendar before the choice is posted.
        final String face = faces.get(position); if (face.equals("meeting") && !Meetings.allowed(MainActivity.this)) askCalendar();
        post("/smart?resting=" + enc(face), null, new Consumer<String>() { @Override public void accept(String response) {
          // The flash names the label at the picked position.
          flash(0xffffffff, "smart rests on " + labels.get(position)); refresh(); } });
      }
      @Override public void onNothingSelected(AdapterView<?> parent) { } });
    return picker;
  }

  /** Shows the full weather report in a dialog that refreshes its text every second. */
  private void showWeatherReport(final String face) {
    final TextView reportView = text("Loading weather\u2026", 13, 0xffffffff); reportView.setPadding(dp(18), dp(12), dp(18), dp(12));
    // The report can be selected and copied.
    reportView.setTextIsSelectable(true); ScrollView scroll = scroll(reportView); scroll.setBackgroundColor(0xff000000);
    // Both buttons start without listeners; the neutral one is wired in onShow so tapping it does
    // not close the dialog.
    final AlertDialog dialog = new AlertDialog.Builder(this).setTitle("Weather details").setView(scroll)
        .setPositiveButton("Done", null).setNeutralButton("Refresh", null).create();
    // Ticks run on the main thread, so they can touch the text view.
    final Handler handler = new Handler(Looper.getMainLooper());
    // A tick after the dialog is gone stops the loop.
    Runnable tick = new Runnable() { @Override public void run() { if (!dialog.isShowing()) return;
        String text = WeatherFaces.fullReport(store, face, System.currentTimeMillis())
          // Each slash-separated part of the report becomes its own paragraph.
          .replace(" / ", "\n\n")
          + "\n\nWeather: Open-Meteo\nAir quality: CAMS via Open-Meteo. US AQI; model estimates, not a local sensor.";
        // The text is replaced only when it changes, so a selection is not cleared every second;
        // the next tick follows one second later.
        if (!text.contentEquals(reportView.getText())) reportView.setText(text); handler.postDelayed(this, 1000L); } };
    // Dismissal removes the pending tick.
    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() { @Override public void onDismiss(DialogInterface d) {
        handler.removeCallbacks(tick); } });
    dialog.setOnShowListener(new DialogInterface.OnShowListener() { @Override public void onShow(DialogInterface d) {
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(new View.OnClickListener() {
          // Asks the shared feed to refresh and shows a placeholder that the next changed report
          // replaces.
          @Override public void onClick(View v) { WeatherFeed.shared().refresh(); reportView.setText("Refreshing weather\u2026"); } });
        // The first tick runs as soon as the dialog shows.
        handler.post(tick); } });
    dialog.show();
  }

    private void faceSettings(JSONObject catalog, String name) throws Exception {
        JSONObject smart = catalog.optJSONObject("smart");
        if (smart == null) smart = new JSONObject();
        // Every face except smart and the random games gets the presentation choice first.
        if (!name.equals("smart") && !Games.isGame(name))
            faceDetails.addView(AdvancedUi.choice(this, new Store(this), name, () -> {
                Compositor.get(this).primaryChanged(); refresh();
            }));

        // Random games show their label, description, current words, roll chip and editor, and
        // stop there.
        if (Games.isGame(name)) {
            faceDetails.addView(header(caption(RandomToolCatalog.get(name).label.toUpperCase(Locale.ROOT))));
            faceDetails.addView(text(RandomToolCatalog.get(name).description, 9, 0xffb0b0b0));
            faceDetails.addView(text(Games.words(name, System.currentTimeMillis()), 13, 0xffffffff));
            faceDetails.addView(chip(RandomToolCatalog.get(name).actionLabel.toUpperCase(Locale.ROOT), v -> {
                // Rolls with the current time, then pokes the compositor so the new result is
                // drawn.
                Games.roll(name, System.currentTimeMillis());
                Compositor.get(this).poke(); refresh();
            }));
            // Editor changes notify both the primary face and the gesture handling.
            faceDetails.addView(GamesUi.editor(this, store, name, () -> {
                Compositor.get(this).primaryChanged(); Compositor.get(this).gesturesChanged(); refresh();
            }));
            return;
        }
        // Arcade games show controls for start, pause, restart, recentering and return, and stop
        // there.
        if (Arcade.isGame(name)) {
            faceDetails.addView(text(Arcade.detail(name), 13, 0xffffffff));
            // The hint depends on the entitlement: tilt instructions, or a note that manual
            // controls are free.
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
            // Racer's controls dialog can recenter and can also return from the quick tool.
            if (name.equals("racer") && Entitlements.gesturesAllowed())
                faceDetails.addView(chip("RACER CONTROLS", v -> ArcadeUi.show(this,
                    () -> Compositor.get(this).recenterArcade(),
                    () -> { returnFromQuickTool(this); refresh(); })));
            // The compositor's controls status message, shown as is.
            faceDetails.addView(text(Compositor.get(this)
                .arcadeControlsStatus().optString("message"), 9, 0xff969696));
            faceDetails.addView(chip("RETURN", v -> {
                returnFromQuickTool(this); refresh();
            }));
            return;
        }

        // The stopwatch has two modes: elapsed time and a tilt timer.
        if (name.equals("stopwatch")) {
            JSONObject status = Stopwatch.status();
            // The mode comes from the status "mode" value; anything other than "timer" counts as
            // the stopwatch.
            boolean timer = "timer".equals(status.optString("mode"));
            LinearLayout modes = row();
            // A check mark marks the active mode; each chip posts the mode it names.
            modes.addView(chip((timer ? "" : "✓ ") + "STOPWATCH",
                v -> stopwatchCommand("mode", "elapsed")), share());
            modes.addView(chip((timer ? "✓ " : "") + "TILT TIMER",
                v -> stopwatchCommand("mode", "timer")), share());
            faceDetails.addView(modes);
            // In timer mode the fields come from the nested timer object; otherwise from the
            // status itself.
            JSONObject active = timer ? status.getJSONObject("timer") : status;
            // Running wins, then complete; a stopwatch that is neither reads paused, and a timer
            // reads ready unless paused.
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
                // Numeric keyboard for whole seconds.
                EditText seconds = field("Duration in seconds"); seconds.setInputType(InputType.TYPE_CLASS_NUMBER);
                // Prefilled from durationMs; the default 300000 ms shows 300.
                seconds.setText(String.valueOf(active.optLong("durationMs", 300_000) / 1000));
                faceDetails.addView(withButton(seconds, chip("SET", v -> {
                    try {
                        long amount = Long.parseLong(seconds.getText().toString().trim());
                        // Accepts 1 to 86400 seconds, one day; a parse failure or value out of
                        // range flashes the hint.
                        if (amount < 1 || amount > 86_400) throw new IllegalArgumentException();
                        // Sent in milliseconds: 90 seconds becomes durationMs 90000.
                        post("/v1/stopwatch", new JSONObject().put("action", "timer-set")
                            .put("durationMs", amount * 1000).toString(), __ -> refresh());
                    } catch (Exception e) { flash(0xffb0b0b0, "Enter 1 to 86400 seconds; pause before setting."); }
                })));
                // The tilt step in whole seconds; the default 60000 ms reads 60 seconds.
                faceDetails.addView(text("Tilt step: " + active.optLong("stepMs", 60_000) / 1000
                    + " seconds", 9, 0xff969696));
                faceDetails.addView(text(Compositor.get(this)
                    .timerControlsStatus().optString("message"), 9, 0xff969696));
                if (Entitlements.gesturesAllowed())
                    faceDetails.addView(chip("RECENTER GRIP",
                        v -> { Compositor.get(this).recenterTimer(); refresh(); }));
            }
            // START or PAUSE is chosen when the tile is built, and in timer mode the action gains
            // a "timer-" prefix, e.g. "timer-start".
            faceDetails.addView(chip(active.optBoolean("running") ? "PAUSE" : "START", v ->
                stopwatchCommand((timer ? "timer-" : "")
                    + (active.optBoolean("running") ? "pause" : "start"), null)));
            // Reset maps to timer-reset in timer mode.
            faceDetails.addView(chip("RESET", v ->
                stopwatchCommand(timer ? "timer-reset" : "reset", null)));
            faceDetails.addView(chip("RETURN", v -> {
                returnFromQuickTool(this); refresh();
            }));
            return;
        }

        switch (name) {
            // Countdown has a duration mode that shares the tilt timer, and a date mode.
            case "countdown":
                Store current = new Store(this);
                // The mode comes from the Store, not the catalog.
                boolean timer = current.countdownTimer();
                LinearLayout modes = row();
                // Each chip posts its mode and rebuilds; the check mark follows the stored mode.
                modes.addView(chip((timer ? "✓ " : "") + "TIMER",
                    v -> post("/countdown?mode=duration", null, __ -> refresh())), share());
                modes.addView(chip((timer ? "" : "✓ ") + "TO A DATE",
                    v -> post("/countdown?mode=date", null, __ -> refresh())), share());
                faceDetails.addView(modes);
                // In timer mode the block ends with a break, skipping the date fields.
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
                            // The same timer-set action as on the stopwatch, with select false and
                            // a poke once accepted.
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
                    // Leaves the switch before the date countdown fields.
                    break;
                }
                // A date countdown with "at" at 0 or missing has no current target.
                JSONObject cd = smart.optJSONObject("countdown");
                long at = cd == null ? 0 : cd.optLong("at", 0);
                faceDetails.addView(header(caption("COUNTDOWN")));
                faceDetails.addView(gap(6));
                // The current target shows formatted as yyyy-MM-dd HH:mm, with its label in
                // parentheses when one is set.
                faceDetails.addView(text("days to a date, then hours, then minutes."
                    + (at == 0 ? "" : " Now: " + DateFormat.format("yyyy-MM-dd HH:mm", at)
                        + (cd.optString("label", "").isEmpty() ? "" : " (" + cd.optString("label") + ")"))
                    , 9, 0xff969696));
                faceDetails.addView(gap(12));
                EditText date = field("YYYY-MM-DD or YYYY-MM-DD HH:MM");
                // Rebuilt per refresh, so both fields opt out of id-based state saving.
                date.setId(View.NO_ID); date.setSaveEnabled(false);
                EditText what = field("what for (optional)");
                what.setId(View.NO_ID); what.setSaveEnabled(false);
                // A null button gives the field only its underline.
                faceDetails.addView(withButton(date, null));
                faceDetails.addView(gap(8));
                faceDetails.addView(withButton(what, chip("SET", v -> {
                    // A space becomes T, so "YYYY-MM-DD HH:MM" is sent as "YYYY-MM-DDTHH:MM".
                    String when = date.getText().toString().trim().replace(' ', 'T');
                    // An empty date is refused before posting.
                    if (when.isEmpty()) { flash(0xffd71921, "type the date first"); return; }
                    post("/countdown?date=" + enc(when)
                        + "&label=" + enc(what.getText().toString().trim()), null, __ -> {
                        flash(0xffffffff, "counting down"); refresh();
                    });
                })));
                break;

            // The world clock shows a zone and a short label.
            case "world":
                JSONObject world = smart.optJSONObject("world");
                faceDetails.addView(header(caption("WORLD CLOCK")));
                faceDetails.addView(gap(6));
                // The current zone and label follow when a zone is set.
                faceDetails.addView(text("a time zone by name, and a readable label for it."
                    + (world == null || world.optString("zone", "").isEmpty() ? ""
                        : " Now: " + world.optString("zone") + " " + world.optString("label", "")), 9, 0xff969696));
                faceDetails.addView(gap(12));
                EditText zone = field("Asia/Tokyo, Europe/London, America/New_York ...");
                zone.setId(View.NO_ID); zone.setSaveEnabled(false);
                EditText city = field("two letters, like TO (optional)");
                city.setId(View.NO_ID); city.setSaveEnabled(false);
                faceDetails.addView(withButton(zone, null)); faceDetails.addView(gap(8));
                // Zone and label are posted trimmed and encoded; an empty label is sent as is.
                faceDetails.addView(withButton(city, chip("SET", v -> post(
                    "/world?zone=" + enc(zone.getText().toString().trim())
                    + "&label=" + enc(city.getText().toString().trim()), null,
                    __ -> { flash(0xffffffff, "world clock set"); refresh(); }))));
                break;

            // The meeting face reads calendars when allowed and reminder notifications otherwise.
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
                // The grant button appears only while the calendar cannot be read.
                if (!seeCalendar) {
                    faceDetails.addView(chip("ALLOW THE CALENDAR", v -> askCalendar()),
                        new LinearLayout.LayoutParams(WRAP, WRAP));
                    faceDetails.addView(gap(12));
                }
                boolean titles = meeting != null && meeting.optBoolean("titles");
                // Posts the flipped title setting.
                faceDetails.addView(switchRow("show the meeting's title", titles, v ->
                    post("/meeting?titles=" + (titles ? 0 : 1), null, __ -> refresh())));
                if (seeCalendar) {
                    faceDetails.addView(gap(12));
                    faceDetails.addView(text("which calendars count (all, until one is chosen):",
                        9, 0xff969696));
                    faceDetails.addView(gap(8));
                    // picked is a comma list of calendar ids; empty means every calendar counts.
                    String picked = meeting != null ? meeting.optString("calendars", "") : "";
                    List<View> calendars = new ArrayList<>();
                    JSONArray all = Meetings.calendars(this);
                    for (int i = 0; i < all.length(); i++) {
                        JSONObject c = all.getJSONObject(i);
                        String id = String.valueOf(c.optLong("id"));
                        // A calendar is on when nothing is picked or its id is in the list.
                        boolean on = picked.isEmpty() || List.of(picked.split(",")).contains(id);
                        // The tap rebuilds the whole list: each other calendar keeps its state and
                        // the tapped one flips. With "" and calendars 1, 2 and 3, tapping 2 sends
                        // "1,3"; with "1,3", tapping 3 sends "1".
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

            // The focus face shows time left and presets.
            case "focus":
                // focusUntil is a wall-clock end time in ms; 0 means none.
                long until = smart.optLong("focusUntil", 0);
                faceDetails.addView(header(caption("FOCUS TIMER")));
                faceDetails.addView(gap(6));
                // Paused shows the remaining span; running shows whole minutes, at least 1: 150
                // seconds left reads 2 min, 30 seconds reads 1 min.
                faceDetails.addView(text(smart.optBoolean("focusPaused")
                        ? "paused: " + Faces.span(smart.optLong("focusRemaining")) + " left"
                    : until > System.currentTimeMillis()
                        ? "running: " + Math.max(1, (until - System.currentTimeMillis()) / 60000) + " min left"
                        : "Start a timer. The ring shows the time remaining.", 9, 0xff969696));
                faceDetails.addView(gap(12));
                List<View> times = new ArrayList<>();
                // Four presets, each posting its minutes.
                for (int minutes : new int[]{15, 25, 45, 60})
                    times.add(chip(minutes + " MIN", v -> post("/focus?minutes=" + minutes, null,
                        __ -> { flash(0xffffffff, "focus: " + minutes + " min"); refresh(); })));
                times.add(chip("STOP", v -> post("/focus?stop=1", null, __ -> refresh())));
                boolean paused = smart.optBoolean("focusPaused");
                // PAUSE or RESUME appears only while running or paused.
                if (paused || until > System.currentTimeMillis())
                    times.add(chip(paused ? "RESUME" : "PAUSE", v -> post(
                        "/focus?" + (paused ? "resume" : "pause") + "=1", null, __ -> refresh())));
                // Five across on a wide screen, three on a phone: six chips make two rows of
                // three.
                grid(faceDetails, times, wide ? 5 : 3);
                break;

            // The URL face fetches an address on a schedule and reads an optional JSON path and
            // unit.
            case "url":
                JSONObject url = smart.optJSONObject("url");
                // A missing url object is treated as empty, so the fields start blank and the
                // interval at 15.
                if (url == null) url = new JSONObject();
                faceDetails.addView(header(caption("URL FACE")));
                faceDetails.addView(gap(6));
                faceDetails.addView(text("fetched every so many minutes while the face shows. Plain words"
                    + " or a number; JSON with text, number and unit, progress (0-1) or icon; or any design"
                    + " file. The last good answer stays up if a fetch fails, with a dot at twelve o'clock.",
                    9, 0xff969696));
                faceDetails.addView(gap(12));
                // Each field is prefilled from the saved value and opts out of state saving.
                EditText addr = field("https://..."); addr.setId(View.NO_ID); addr.setSaveEnabled(false);
                addr.setText(url.optString("url", ""));
                EditText path = field("path into the JSON, like current.temperature_2m (optional)");
                path.setId(View.NO_ID); path.setSaveEnabled(false);
                path.setText(url.optString("path", ""));
                EditText unit = field("unit under a number (optional)"); unit.setId(View.NO_ID); unit.setSaveEnabled(false);
                unit.setText(url.optString("unit", ""));
                faceDetails.addView(withButton(addr, null)); faceDetails.addView(gap(8));
                faceDetails.addView(withButton(path, null)); faceDetails.addView(gap(8));
                faceDetails.addView(withButton(unit, null)); faceDetails.addView(gap(12));
                // A one-element array so the chip lambdas can change the interval; nothing is
                // posted until SET.
                int[] every = {url.optInt("every", 15)};
                LinearLayout rhythm = row();
                List<TextView> pick = new ArrayList<>();
                // Choices of 1, 5, 15 and 60 minutes; the saved value is marked if it is one of
                // them.
                for (int minutes : new int[]{1, 5, 15, 60}) {
                    TextView t = toggle(minutes + "M", null);
                    t.setSelected(minutes == every[0]);
                    t.setOnClickListener(v -> {
                        every[0] = minutes;
                        // Only the tapped chip stays selected.
                        for (int i = 0; i < pick.size(); i++) pick.get(i).setSelected(pick.get(i) == v);
                    });
                    pick.add(t);
                    if (rhythm.getChildCount() > 0) rhythm.addView(gap(10));
                    rhythm.addView(t, share());
                }
                faceDetails.addView(rhythm);
                faceDetails.addView(gap(12));
                List<View> examples = new ArrayList<>();
                // Example chips fill the fields and flash the answer shape they expect; they post
                // nothing.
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
                // The weather example needs a place set on the sun face.
                JSONObject place = smart.optJSONObject("place");
                examples.add(chip("WEATHER", v -> {
                    if (place == null) { flash(0xffd71921, "set a place first - it is under the sun face"); return; }
                    // Feed builds the weather address from the place and the region's temperature
                    // unit.
                    addr.setText(Feed.weatherUrl(place.optDouble("lat"), place.optDouble("lon"), Feed.fahrenheitRegion()));
                    path.setText("current"); unit.setText("°");
                    flash(0xffb0b0b0, "open-meteo, no key: the sky and the temperature at your place");
                }));
                grid(faceDetails, examples, 2);
                faceDetails.addView(gap(12));
                List<View> urlActions = new ArrayList<>();
                // SET posts all four values at once and starts a fetch.
                urlActions.add(chip("SET", v -> post("/url?url=" + enc(addr.getText().toString().trim())
                    + "&every=" + every[0] + "&path=" + enc(path.getText().toString().trim())
                    + "&unit=" + enc(unit.getText().toString().trim()), null, __ -> {
                    flash(0xffffffff, "url set - fetching"); refresh();
                })));
                // CLEAR removes the URL setting.
                urlActions.add(chip("CLEAR", v -> post("/url?clear=1", null, __ -> refresh())));
                grid(faceDetails, urlActions, 2);
                // The last fetch error, shown in red when present.
                String urlError = url.optString("error", "");
                if (!urlError.isEmpty()) {
                    faceDetails.addView(gap(8));
                    faceDetails.addView(text("last fetch failed: " + urlError, 9, 0xffd71921));
                }
                break;

            // The six weather-related faces share one place editor.
            case "sun":
            case "weather":
            case "forecast":
            case "rain":
            case "airquality":
            case "wind":
                JSONObject sunPlace = smart.optJSONObject("place");
                faceDetails.addView(header(caption("PLACE")));
                faceDetails.addView(gap(6));
                // The current place and its coordinates follow when one is set.
                faceDetails.addView(text("for the sun and the weather. A city, looked up once"
                        + " through open-meteo, or a latitude and longitude. No location permission:"
                        + " this is what you type." + (sunPlace == null ? ""
                        : " Now: " + sunPlace.optString("name", "") + " "
                          + sunPlace.optDouble("lat") + ", " + sunPlace.optDouble("lon")), 9, 0xff969696));
                faceDetails.addView(gap(12));
                EditText cityName = field("a city, like Chicago");
                cityName.setId(View.NO_ID); cityName.setSaveEnabled(false);
                faceDetails.addView(withButton(cityName, chip("LOOK UP", v -> {
                    String q = cityName.getText().toString().trim();
                    // An empty city is refused before any lookup.
                    if (q.isEmpty()) { flash(0xffd71921, "type a city first"); return; }
                    post("/place?city=" + enc(q), null, __ -> { flash(0xffffffff, "place: " + q); refresh(); });
                })));
                faceDetails.addView(gap(8));
                EditText latlon = field("or latitude, longitude - like 41.88, -87.63");
                latlon.setId(View.NO_ID); latlon.setSaveEnabled(false);
                faceDetails.addView(withButton(latlon, chip("SET", v -> {
                    // Split on commas: "41.88, -87.63" gives two parts; numbers written with
                    // decimal commas give more and are refused.
                    String[] parts = latlon.getText().toString().split(",");
                    if (parts.length != 2) { flash(0xffd71921, "latitude, longitude"); return; }
                    // The trimmed parts are sent as typed, without checking that they are numbers.
                    post("/place?lat=" + enc(parts[0].trim()) + "&lon=" + enc(parts[1].trim()), null,
                        __ -> { flash(0xffffffff, "place set"); refresh(); });
                })));
                // Every face here except sun gets the report button and data notes.
                if (!name.equals("sun")) {
                    faceDetails.addView(gap(12));
                    faceDetails.addView(chip("FULL WEATHER REPORT", v -> showWeatherReport(name)));
                    faceDetails.addView(text("Forecast data: Open-Meteo. Air quality: CAMS via Open-Meteo, US AQI scale. Wind in MPH; temperatures follow your region. Rain timing is an estimated model interval, not radar.", 9, 0xffb0b0b0));
                    if (name.equals("rain")) {
                        faceDetails.addView(gap(8));
                        // The switch reads the Store's rain option rather than the catalog.
                        faceDetails.addView(switchRow("Show automatically when rain is expected within an hour", store.smart("rain"), v -> {
                            // Without the upgrade the switch opens SETTINGS instead of posting.
                            if (!store.pro()) showTab("SETTINGS");
                            else post("/smart?rain=" + (store.smart("rain") ? 0 : 1), null, __ -> refresh());
                        }));
                        faceDetails.addView(text("Automatic rain warnings start off. Choose their priority in Advanced. A forecast cannot confirm when rain will arrive.", 9, 0xffb0b0b0));
                    }
                }
                break;
        }
    }

	private void musicSection(JSONObject catalog) throws Exception {
		// Music settings live in the visualizer object; a missing object is read as empty.
		JSONObject music = catalog.optJSONObject("visualizer");
		if (music == null) music = new JSONObject();
		String chosen = music.optString("style", "pulse");
		// live is the request to hear the music; hearing is whether the microphone was granted.
		// The switch shows on only when both hold.
		boolean live = music.optBoolean("live");
		boolean hearing = music.optBoolean("microphone");
		faceDetails.addView(header(caption("MUSIC")));
		faceDetails.addView(gap(6));
		faceDetails.addView(text("while a song plays the back shows its name once, then this. "
				+ "Live, it moves to the music itself; off, it drifts.", 9, DIM));
		faceDetails.addView(gap(12));
		List<View> swatches = new ArrayList<>();
		// One swatch per style, each animating its own demo.
		for (String name : Visualizer.STYLES) {
			GlyphGridView tile = new GlyphGridView(this);
			tile.setMaxSize(dp(THUMB));
			// Each swatch plays the style's own live demo.
			tile.play(liveClip(() -> Layers.Music.demo(name, System.currentTimeMillis(), 255)), 33L);
			TextView label = text(name, 9, INK);
			label.setGravity(Gravity.CENTER_HORIZONTAL);
			LinearLayout swatch = column();
			swatch.setGravity(Gravity.CENTER_HORIZONTAL);
			swatch.setPadding(dp(6), dp(10), dp(6), dp(8));
			// The chosen style gets the brighter frame.
			swatch.setBackground(framed(name.equals(chosen)));
			swatch.addView(tile, new LinearLayout.LayoutParams(dp(THUMB), dp(THUMB)));
			swatch.addView(gap(6));
			swatch.addView(label, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT));
			// Posts the style name; flash with -1, the same value as INK, makes report grey the
			// text.
			swatch.setOnClickListener(v -> post("/settings?visualizer=" + name, null,
					answer -> { flash(-1, "music: " + name); refresh(); }));
			swatches.add(swatch);
		}
		grid(faceDetails, swatches, 3);
		faceDetails.addView(gap(12));
		// When on, the tap posts live=0; when off, askMicrophone either posts live=1 or asks
		// first.
		faceDetails.addView(switchRow("hear the music", live && hearing, v -> {
			if (live && hearing) post("/settings?live=0", null, answer -> refresh());
			else askMicrophone();
		}));
		faceDetails.addView(gap(6));
		// The bridge's problem text is shown only while hearing, and not when it is empty or
		// "off".
		String trouble = music.optString("problem", "");
		faceDetails.addView(text("to see the beat, not to record: nothing is kept or sent. Android asks once."
				+ (live && !hearing ? " Microphone access was refused, so the back drifts." : "")
				+ (live && hearing && !trouble.isEmpty() && !trouble.equals("off") ? " " + trouble : ""),
				9, live && !hearing ? WARN : DIM));
		faceDetails.addView(gap(12));
		// The shake option defaults to on.
		boolean gestures = music.optBoolean("shake", true);
		if (!Entitlements.gesturesAllowed()) faceDetails.addView(text("Unlock Advanced in Settings for shake controls.", 9, DIM));
		if (Entitlements.gesturesAllowed())
			faceDetails.addView(switchRow("shake for the song's name", gestures, v ->
					post("/settings?musicShake=" + (gestures ? 0 : 1), null,
							answer -> { flash(-1, "shake for the song's name " + (gestures ? "off" : "on")); refresh(); })));
		faceDetails.addView(gap(6));
		if (Entitlements.gesturesAllowed())
			faceDetails.addView(text("while a song is on the back, a shake passes its name once, "
				+ "then the music returns; a double tap on the back moves to the next style "
				+ "(DOUBLE TAP, under the faces).", 9, DIM));
	}

	/** A looping clip that asks the supplier for a fresh frame each time; a failing frame is blank. */
	private static Animations.Clip liveClip(Supplier<int[]> demo) {
		return new Animations.Clip() {
			// A very large length with loops() true, so the player keeps asking for frames.
			@Override public int length() { return 1_000_000; }
			@Override public boolean loops() { return true; }
			// The time argument is ignored; every frame is whatever the supplier renders at that
			// call.
			@Override public int[] frame(int t) {
				// A failing render yields a blank 169-cell frame instead of breaking the view.
				try { return demo.get(); } catch (Exception e) { return new int[169]; }
			}
		};
	}

	private void askMicrophone() {
		// Already granted: turn hearing on directly, with no dialog.
		if (checkSelfPermission("android.permission.RECORD_AUDIO") == PackageManager.PERMISSION_GRANTED) {
			post("/settings?live=1", null, answer -> { flash(-1, "hearing the music"); refresh(); });
			return;
		}
		flash(SOFT, "microphone access: to see the beat, not to record");
		// Two permissions are asked under ASK_MICROPHONE; the result handler looks only at the
		// first.
		requestPermissions(new String[]{"android.permission.RECORD_AUDIO",
				"android.permission.MODIFY_AUDIO_SETTINGS"}, ASK_MICROPHONE);
	}

	private void askCalendar() {
		// Nothing to ask when the calendar can already be read.
		if (Meetings.allowed(this)) return;
		flash(SOFT, "calendar access: to count down to your next meeting; nothing leaves the phone");
		requestPermissions(new String[]{"android.permission.READ_CALENDAR"}, ASK_CALENDAR);
	}

	@Override public void onRequestPermissionsResult(int code, String[] permissions, int[] granted) {
		super.onRequestPermissionsResult(code, permissions, granted);
		// Only the first permission's result counts; an empty array, as after a cancelled request,
		// counts as refused.
		boolean yes = granted.length > 0 && granted[0] == PackageManager.PERMISSION_GRANTED;
		if (code == ASK_MICROPHONE) {
			// Granted turns hearing on; refused posts live=0 so the visualizer drifts.
			if (yes) post("/settings?live=1", null, answer -> { flash(-1, "hearing the music"); refresh(); });
			else post("/settings?live=0", null, answer -> { flash(SOFT, "no microphone: the visualizer drifts, beat-less"); refresh(); });
		} else if (code == ASK_CALENDAR) {
			// Posts the stored titles setting unchanged, then flashes according to the grant.
			post("/meeting?titles=" + (store.meetingTitles() ? 1 : 0), null,
					answer -> { flash(yes ? INK : SOFT, yes ? "reading the calendar" : "no calendar: counting down from reminders"); refresh(); });
		}
	}

	/** Sends a stopwatch action (and optional mode) to the bridge, then redraws. */
	private void stopwatchCommand(String action, String mode) {
		try {
			// Every stopwatch command is sent with select false, plus a mode when one is given.
			JSONObject input = new JSONObject().put("action", action).put("select", false);
			if (mode != null) input.put("mode", mode);
			post("/v1/stopwatch", input.toString(), answer -> { Compositor.get(this).poke(); refresh(); });
		} catch (Exception failure) {
			flash(SOFT, failure.getMessage());
		}
	}

	/* -------- more tools --------*/

	private void quickTools() {
		// ids and labels are built in parallel, so a dialog index maps to both.
		List<String> labels = new ArrayList<>(), ids = new ArrayList<>();
		// The random tools come first, then the five fixed tools in the order their labels are
		// added.
		for (String id : RandomToolCatalog.ids()) {
			ids.add(id);
			labels.add(RandomToolCatalog.get(id).label);
		}
		Collections.addAll(ids, "racer", "catch", "stopwatch", "focus", "countdown");
		Collections.addAll(labels, "Glyph Racer", "Glyph Catch", "Stopwatch", "Focus timer", "Countdown");
		new AlertDialog.Builder(this).setTitle("Quick tools")
				.setItems(labels.toArray(new String[0]), (dialog, index) -> {
					Store current = new Store(this);
					// Whether a run of quick tools is already under way.
					boolean wasTransient = current.preferences().getBoolean("quickTool.active", false);
					// Remember the face to return to only on the first tool of a run.
					if (!wasTransient)
						current.preferences().edit()
								.putString("quickTool.previous", current.face()).putBoolean("quickTool.active", true).apply();
					String id = ids.get(index);
					// Arcade games start before the switch is posted.
					if (Arcade.isGame(id)) Arcade.start(id);
					// Lets showFaces scroll to this tool's details once the catalog shows it as
					// primary.
					pendingQuickTool = id;
					chooseFace(id, labels.get(index));
					// Opens FACE right away; the details fill in when refresh answers.
					showTab("FACE");
				}).setNegativeButton("Close", null).show();
	}

	/**
	 * Leave a temporary tool and go back to the face shown before it, or to the
	 * last face, falling back to "smart" when that face is missing or invalid.
	 */
	static void returnFromQuickTool(Context context) {
		Store current = new Store(context);
		// The last ordinary face, or smart if none was recorded.
		String lastFace = current.preferences().getString("quickTool.lastFace", "smart");
		boolean transient_ = current.preferences().getBoolean("quickTool.active", false);
		// During a run, the face from before the run wins; otherwise the last face.
		String target = transient_ ? current.preferences().getString("quickTool.previous", lastFace)
				: lastFace;
		// Outside a run, returning to the face already shown falls back to smart.
		if (target == null || (!transient_ && target.equals(current.face()))) target = "smart";
		try {
			// Non-fixed faces are checked; one that fails, such as a deleted design, falls back to
			// smart.
			if (!Faces.isFace(target)) Specs.check(current, target);
		} catch (IllegalArgumentException invalid) {
			target = "smart";
		}
		// The arcade is released before the face changes.
		Arcade.release();
		current.setFace(target);
		// Clearing both keys lets the next quick tool record a fresh previous face.
		current.preferences().edit().remove("quickTool.previous").remove("quickTool.active").apply();
		Compositor compositor = Compositor.get(context);
		// The compositor is told the primary and the gestures changed.
		compositor.primaryChanged();
		compositor.gesturesChanged();
	}

	/** MORE: the quick tools, then one row per page that opens its tab. */
	private View morePanel() {
		LinearLayout box = column();
		box.addView(header(caption("MORE")));
		// QUICK TOOLS opens the same dialog as on the games page.
		box.addView(chip("QUICK TOOLS", v -> quickTools()));
		box.addView(gap(14));
		List<View> rooms = new ArrayList<>();
		// Each PAGES entry becomes a pressable row with title, description and forward caret.
		for (final String[] page : PAGES) {
			TextView title = spaced(page[0], 12, INK, 0.14f);
			title.setTextColor(inverting(INK));
			// Duplicated parent state lets the texts invert while their row is pressed.
			title.setDuplicateParentStateEnabled(true);
			TextView line = text(page[1], 9, SOFT);
			line.setTextColor(inverting(SOFT));
			line.setDuplicateParentStateEnabled(true);
			LinearLayout link = column();
			link.addView(title);
			link.addView(gap(3));
			link.addView(line);
			LinearLayout row = row();
			row.setGravity(Gravity.CENTER_VERTICAL);
			row.setBackground(pressable());
			row.setPadding(dp(14), dp(14), dp(14), dp(14));
			row.addView(link, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
			row.addView(gap(10));
			View forward = caret(true, SOFT);
			// The up caret turned 90 degrees points right, the opposite of the back caret in
			// page().
			forward.setRotation(90);
			row.addView(forward);
			// The tap opens the page by its key.
			row.setOnClickListener(v -> showTab(page[0]));
			rooms.add(row);
		}
		// One column, so grid only adds 10dp between rows.
		grid(box, rooms, 1);
		return box;
	}

	/**
	 * Describe the local agent bridge with copyable command examples.
	 */
	private View agentPanel() {
		LinearLayout box = column();
		box.addView(header(caption("AGENT API")));
		box.addView(gap(6));
		box.addView(text("The local HTTP bridge at 127.0.0.1:8765 accepts text, pixel art, animations, faces and settings from Claude Code in Termux, scripts and Tasker. The original bin/glyph commands and bin/glyph-hook session integration are available. Configure what each session event shows under More \u2192 Moments.", 9, DIM));
		box.addView(gap(12));
		box.addView(text("The /v1 API adds glyph creation: preview with the app renderer, validate a draft, review it and save a revision. Preview does not play on the phone. Saving does not assign or play the glyph.", 9, SOFT));
		box.addView(gap(12));
		box.addView(text("Connect an MCP client with tools/glyph-mcp.py from the repository. It exposes discovery, preview, validation, draft/review/save, preferences and manual tool controls. The adapter connects to the local bridge. Automatic switching and Advanced configuration follow the same upgrade rules as the app.", 9, SOFT));
		box.addView(gap(12));
		// Each pair is a command to copy and its description.
		String[][] examples = {
				{"glyph text OK", "Show a short message"},
				{"glyph scroll \"tests passed\"", "Scroll a longer message"},
				{"glyph anim pulse --then clear", "Play an animation, then return to the current face"},
				{"glyph primary analog", "Select a face"},
				{"glyph face url https://... --every 15", "Read a URL on a face"},
				{"glyph focus 25", "Start a 25-minute focus timer"},
				{"glyph person add Mum heart", "Assign a visual ringtone to a person"},
				{"GET /v1/capabilities", "Discover supported bounds and operations"},
				{"POST /v1/preview", "Preview a face, animation or layer without playback"},
				{"POST /v1/drafts", "Create a separate editable draft"},
				{"POST /v1/validate", "Check an exact draft revision"},
				{"POST /v1/save", "Save an immutable revision, without assignment or playback"},
				{"GET /v1/states", "Inspect states and remembered presentation choices"},
				{"GET /v1/tools", "Inspect games and their committed outcomes without rerolling"},
				{"python tools/glyph-mcp.py", "Start the MCP stdio adapter on the machine with bridge access"},
				{"GET /help", "All HTTP commands, including the original bin/glyph integration"}
		};
		List<View> cards = new ArrayList<>();
		for (String[] item : examples) {
			LinearLayout card = column();
			card.setBackground(outline());
			card.setPadding(dp(12), dp(10), dp(12), dp(10));
			card.addView(text(item[0], 13, INK));
			card.addView(gap(3));
			card.addView(text(item[1], 9, DIM));
			// A tap copies the command, not the description.
			card.setOnClickListener(v -> {
				ClipboardManager clipboard = getSystemService(ClipboardManager.class);
				// The clipboard service may be missing; the flash still says copied.
				if (clipboard != null) clipboard.setPrimaryClip(ClipData.newPlainText("glyph", item[0]));
				flash(-1, "copied");
			});
			cards.add(card);
		}
		grid(box, cards, 1);
		box.addView(gap(14));
		// Copies the bridge's base address.
		box.addView(chip("COPY THE API URL", v -> {
			ClipboardManager clipboard = getSystemService(ClipboardManager.class);
			if (clipboard != null) clipboard.setPrimaryClip(ClipData.newPlainText("bridge", "http://127.0.0.1:8765"));
			flash(-1, "copied http://127.0.0.1:8765");
		}), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		return box;
	}

	/** The games hub: quick tools, an intro, the game tiles (filled by showGames) and a way back to smart. */
	private View gamesPanel() {
		LinearLayout box = column();
		box.addView(header(caption("GAMES")));
		box.addView(chip("QUICK TOOLS", v -> quickTools()));
		box.addView(gap(6));
		box.addView(text("Shake for a random answer or result, or tilt to play Racer and Catch. Open a game here for one use, or add it to your face rotation.",
				13, SOFT));
		box.addView(gap(14));
		// Filled by showGames on each refresh.
		box.addView(gamesList = column());
		box.addView(gap(18));
		// Switches to smart and shows FACE.
		box.addView(chip("RETURN TO SMART", v -> { chooseFace("smart", "smart"); showTab("FACE"); }),
				new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		return box;
	}

	/** Rebuild the hub's contents: one tile per game, then, for a chosen random tool,
	 * its description, its action button, its current result and its editor. */
	private void showGames(JSONObject info) {
		// The primary face decides which game shows extra controls.
		String chosen = info.optString("primary", "smart");
		List<View> tiles = new ArrayList<>();
		JSONArray members = info.optJSONArray("faces");
		// The loop guards a missing faces array.
		for (int i = 0; members != null && i < members.length(); i++) {
			String id = members.optString(i);
			// Arcade games get fixed titles and a tilt note; random games their catalog label and
			// shake hint.
			if (Arcade.isGame(id))
				tiles.add(faceTile(id, id.equals("racer") ? "GLYPH RACER" : "GLYPH CATCH",
						"tilt to play", chosen));
			else if (Games.isGame(id))
				tiles.add(faceTile(id,
						RandomToolCatalog.get(id).label.toUpperCase(Locale.ROOT),
						RandomToolCatalog.get(id).shakeHint, chosen));
		}
		// Cleared before the grid is rebuilt, so old tiles never remain.
		gamesList.removeAllViews();
		// Three across on a wide screen, two on a phone.
		grid(gamesList, tiles, wide ? 3 : 2);
		// Only a random game chosen as primary adds its description, roll chip, current words and
		// editor below the tiles.
		if (Games.isGame(chosen)) {
			gamesList.addView(gap(18));
			gamesList.addView(text(RandomToolCatalog.get(chosen).description, 9, SOFT));
			gamesList.addView(chip(RandomToolCatalog.get(chosen).actionLabel.toUpperCase(Locale.ROOT), v -> {
				Games.roll(chosen, System.currentTimeMillis());
				Compositor.get(this).poke();
				refresh();
			}));
			gamesList.addView(text(Games.words(chosen, System.currentTimeMillis()), 13, INK));
			gamesList.addView(GamesUi.editor(this, new Store(this), chosen, () -> {
				Compositor.get(this).primaryChanged();
				Compositor.get(this).gesturesChanged();
				refresh();
			}));
		}
	}

	/** ANIMATIONS: the animation list, the showreel buttons and the scrolling message. */
	private View playPanel() {
		LinearLayout box = column();
		// The header is kept so showAnimations can append the count.
		box.addView(header(playHeader = caption("ANIMATIONS")));
		box.addView(gap(6));
		box.addView(text("Preview an animation here, or choose one in People as a caller's visual ringtone.", 13,
				SOFT));
		box.addView(gap(10));
		// Assigning to a caller happens on PEOPLE.
		box.addView(chip("ASSIGN TO A CALLER", v -> showTab("PEOPLE")),
				new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		box.addView(gap(14));
		// Filled by showAnimations.
		box.addView(playList = column());
		box.addView(gap(14));
		LinearLayout reel = row();
		// SHOWREEL plays everything; SAVED ONLY asks for designs only.
		reel.addView(chip("SHOWREEL", v -> send("/showreel")), share());
		reel.addView(chip("SAVED ONLY", v -> send("/showreel?only=designs")), share());
		box.addView(reel);
		box.addView(gap(28));
		box.addView(messageSection());
		return box;
	}

	/** The message field with its speed choices and the loop toggle. */
	private View messageSection() {
		LinearLayout box = column();
		box.addView(header(caption("MESSAGE")));
		box.addView(gap(8));
		// The message field is assigned here for sendMessage.
		box.addView(withButton(message = field("words to scroll"), chip("SEND", v -> sendMessage())));
		box.addView(gap(12));
		// Cleared so chip indices match SPEEDS.
		speedChips.clear();
		LinearLayout options = row();
		for (int i = 0; i < SPEEDS.length; i++) {
			int ms = SPEEDS[i];
			// Each chip remembers its own value for chooseSpeed.
			TextView pick = toggle(SPEED_LABELS[i], v -> chooseSpeed(ms));
			pick.setSelected(ms == speed);
			speedChips.add(pick);
			if (i > 0) options.addView(gap(10));
			options.addView(pick, share());
		}
		options.addView(gap(10));
		// LOOP only flips the local flag; it is sent with the next message.
		TextView loop = toggle("LOOP", null);
		loop.setSelected(looping);
		loop.setOnClickListener(v -> {
			looping = !looping;
			loop.setSelected(looping);
		});
		options.addView(loop, share());
		box.addView(options);
		return box;
	}

	private void chooseSpeed(int ms) {
		speed = ms;
		// The chip at i is selected when SPEEDS[i] equals the chosen value.
		for (int i = 0; i < speedChips.size(); i++) speedChips.get(i).setSelected(SPEEDS[i] == ms);
	}

	private void sendMessage() {
		// Trimmed words; empty is refused with a flash.
		String words = message.getText().toString().trim();
		if (words.isEmpty()) {
			flash(WARN, "type a message first");
			return;
		}
		// The words go as the body and the options in the query: medium and looping give
		// "/text?scroll=1&speed=80&loop=1".
		post("/text?scroll=1&speed=" + speed + "&loop=" + (looping ? 1 : 0), words,
				answer -> flash(-1, looping ? "scrolling - tap stop to end" : "sent"));
	}

	/** DRAW: the pad beside (wide) or above its tools, with the drawing note on top. */
	private View drawPanel() {
		// pad is built here, and both restore and onSaveInstanceState rely on it existing.
		pad = new GlyphGridView(this);
		pad.setMaxSize(dp(PAD_MAX));
		TextView padHint = text("tap to light, tap again to rub out\npinch to zoom, double tap to reset", 9,
				DIM);
		// The hint is centred only in portrait, under the centred pad.
		if (!wide) padHint.setGravity(Gravity.CENTER_HORIZONTAL);
		LinearLayout padColumn = column();
		padColumn.addView(pad, new LinearLayout.LayoutParams(dp(PAD_MAX), LinearLayout.LayoutParams.WRAP_CONTENT));
		padColumn.addView(gap(10));
		padColumn.addView(padHint);
		LinearLayout tools = column();
		tools.addView(header(caption("FROM TEXT")));
		tools.addView(gap(8));
		// RENDER sends these words to /render and puts the result on the pad.
		tools.addView(withButton(textInput = field("words to render"), chip("RENDER", v -> fromText())));
		tools.addView(gap(20));
		tools.addView(header(caption("SAVE AS")));
		tools.addView(gap(8));
		// SAVE posts the pad under this name.
		tools.addView(withButton(designName = field("name this design"), chip("SAVE", v -> saveDesign())));
		tools.addView(gap(20));
		LinearLayout actions = row();
		// Posts the pad's pixels as a frame; with no callback only a failure is flashed.
		actions.addView(chip("SHOW ON GLYPH", v -> post("/frame", pixels(), null)), share());
		actions.addView(gap(10));
		// CLEAR PAD and FIT act on the pad alone; nothing is posted.
		actions.addView(chip("CLEAR PAD", v -> pad.clear()), share());
		actions.addView(gap(10));
		actions.addView(chip("FIT", v -> pad.resetZoom()), share());
		tools.addView(actions);
		tools.addView(gap(26));
		tools.addView(savedSection());
		tools.addView(gap(26));
		tools.addView(exchangeSection());
		LinearLayout body = wide ? row() : column();
		// Side by side on a wide screen, stacked and centred on a phone.
		if (wide) {
			body.addView(padColumn);
			body.addView(gap(28));
			body.addView(tools, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		} else {
			padColumn.setGravity(Gravity.CENTER_HORIZONTAL);
			body.addView(padColumn, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT));
			body.addView(gap(24));
			body.addView(tools);
		}
		// The note above the pad, shown only while drawing for a person.
		drawingNote = text("", 9, INK);
		drawingNote.setBackground(outline());
		drawingNote.setPadding(dp(12), dp(10), dp(12), dp(10));
		LinearLayout box = column();
		box.addView(drawingNote, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		box.addView(body);
		// Sets the note's visibility for the current drawingFor.
		showDrawingNote();
		return box;
	}

	/** Shows the note only while drawing a glyph for someone; an empty name means an unnamed person. */
	private void showDrawingNote() {
		// Called from restore and tab taps, possibly before drawPanel has built the note.
		if (drawingNote == null) return;
		boolean drawing = drawingFor != null;
		drawingNote.setVisibility(drawing ? View.VISIBLE : View.GONE);
		if (!drawing) return;
		// Names the person when one was typed, otherwise speaks of someone.
		drawingNote.setText((drawingFor.isEmpty() ? "drawing a glyph for someone" : "drawing " + drawingFor + "'s glyph")
				+ " - name it and tap SAVE, and it is theirs. Any other tab gives it up.");
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) drawingNote.getLayoutParams();
		// The margin is set while visible; a GONE view takes no space, margin included.
		params.bottomMargin = dp(18);
	}

    /** Pick a saved design from the list; none chosen leaves a message instead of guessing. */
    private void withChosenDesign(Consumer<String> then) {
        // The position is -1 when the list is empty.
        int at = exportPick.getSelectedItemPosition();
        // Also guards a position left over after the list shrank.
        if (at < 0 || at >= designNames.size()) {
            flash(0xFFD71921, "no saved design chosen");
            return;
        }
        then.accept(designNames.get(at));
    }

    /** One tap only asks: removing a saved design takes a second tap within four seconds. */
    private void deleteDesign(String name) {
        // Uptime, so changes to the wall clock do not affect the window.
        long now = SystemClock.elapsedRealtime();
        // Arms on a new name or an expired window: a tap at 0 s arms, a second at 3.5 s deletes,
        // one at 5 s arms again.
        if (!name.equals(armedDelete) || now - armedAt > CONFIRM_MS) {
            armedDelete = name;
            armedAt = now;
            flash(0xFFB0B0B0, "tap DELETE again to remove " + name);
            return;
        }
        // Disarmed before the request, so a third tap arms anew.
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
        // Backed by designNames itself, which buildSpecs updates in place.
        exportPick = dropdown(designNames);
        section.addView(exportPick, new LinearLayout.LayoutParams(MATCH, WRAP));
        section.addView(gap(10));
        LinearLayout actions = row();
        // LOAD also fills the name field, so SAVE then replaces that design.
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
        // DELETE goes through the two-tap confirmation.
        actions.addView(chip("DELETE", v -> withChosenDesign(this::deleteDesign)), share());
        section.addView(actions);
        return section;
    }

    private View exchangeSection() {
        LinearLayout section = column();
        section.addView(header(caption("IMPORT / EXPORT")));
        section.addView(gap(6));
        section.addView(text(
                "designs travel as JSON. Paste one from Glyph Matrix Editor, GlyphWorks or toyph and it is saved under the name above; copy or share the chosen design out in their format.",
                9, 0xFF969696));
        section.addView(gap(12));
        // Cleared so chip indices match FORMATS.
        formatChips.clear();
        LinearLayout pick = row();
        for (int i = 0; i < FORMATS.length; i++) {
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
        // COPY and SHARE export the design chosen in SAVED DESIGNS.
        actions.addView(chip("COPY", v -> export(false)), share());
        actions.addView(gap(10));
        actions.addView(chip("SHARE", v -> export(true)), share());
        actions.addView(gap(10));
        // PASTE imports whatever is on the clipboard.
        actions.addView(chip("PASTE", v -> pasteDesign()), share());
        section.addView(actions);
        return section;
    }

    private void chooseFormat(String f) {
        format = f;
        // The chip at i is selected when FORMATS[i] is the chosen one.
        for (int i = 0; i < formatChips.size(); i++)
            formatChips.get(i).setSelected(FORMATS[i].equals(f));
    }

    /** Paste a design file from the clipboard, whatever format left it there. */
    private void pasteDesign() {
        // Guards against a missing clipboard and an empty clip before reading the first item.
        ClipboardManager cb = getSystemService(ClipboardManager.class);
        // The service or the clip may be missing.
        ClipData clip = cb == null ? null : cb.getPrimaryClip();
        if (clip == null || clip.getItemCount() == 0) {
            flash(0xFFD71921, "nothing on the clipboard");
            return;
        }
        // Only the first item is read, coerced to text.
        CharSequence cs = clip.getItemAt(0).coerceToText(this);
        // The name field supplies the name when the file carries none; this is the first attempt.
        importDesign(cs == null ? "" : cs.toString(), designName.getText().toString().trim(), 0);
    }

    /** Retries once after 1.5 s when the service is not running yet; after that, the
     *  server's own reason is the message. */
    private void importDesign(String body, String fallbackName, int attempt) {
        // Empty or whitespace-only text is refused before posting.
        if (body.trim().isEmpty()) {
            flash(0xFFD71921, "that is empty, not a design");
            return;
        }
        // The name goes in the query only when one is given.
        String path = "/import" + (fallbackName.isEmpty() ? "" : "?name=" + enc(fallbackName));
        Api.post(path, body, answer -> {
            // A first "not running" answer retries once after 1.5 s; a second falls through to the
            // error flash.
            if (answer.contains("not running") && attempt == 0) {
                status.postDelayed(() -> importDesign(body, fallbackName, 1), 1500);
                return;
            }
            // Any other answer without "ok":true flashes the server's reason.
            if (!answer.contains("\"ok\":true")) {
                flash(0xFFD71921, reason(answer));
                return;
            }
            try {
                JSONObject made = new JSONObject(answer);
                String name = made.getString("name");
                // Reads e.g. "saved cat from toyph (1 frame)", plural above one.
                flash(-1, "saved " + name + " from " + made.getString("format")
                        + " (" + made.getInt("frames") + " frame" + (made.getInt("frames") == 1 ? "" : "s") + ")");
                // Bring the saved design onto the pad.
                designName.setText(name);
                // The saved design's first frame is loaded onto the pad.
                loadIntoPad(name);
                refresh();
            } catch (Exception ignored) {
                // A parse failure after a success still reports that the design was saved.
                flash(0xFFD71921, "saved, but could not read the answer");
            }
        });
    }

    /** Bring a saved design onto the pad (frame 0), ready to tweak or just play. */
    private void loadIntoPad(String name) {
        // A failed read or a malformed answer leaves the pad as it is.
        Api.get("/design?name=" + enc(name), a -> {
            try {
                // Only the first frame is taken: values[0], 169 ints.
                JSONArray values = new JSONObject(a).getJSONArray("values").getJSONArray(0);
                int[] frame = new int[169];
                for (int i = 0; i < frame.length; i++) frame[i] = values.getInt(i);
                pad.setFrame(frame);
            } catch (Exception ignored) { }
        });
    }

    private void export(boolean share) {
        withChosenDesign(name -> {
            // Asks for the design in the chosen format.
            Api.get("/export?name=" + enc(name) + "&format=" + format, answer -> {
                // An explicit failure flashes the reason and stops.
                if (answer.contains("\"ok\":false")) { flash(0xFFD71921, reason(answer)); return; }
                // The label shown is the format label in lower case, e.g. "glyphworks".
                String label = FORMAT_LABELS[List.of(FORMATS).indexOf(format)].toLowerCase();
                // For toyph the copy flash notes that only the first frame is exported.
                String note = format.equals("toyph") ? " (first frame)" : "";
                if (share) {
                    // Sharing sends the file text with the name plus ".json" as subject.
                    Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain")
                            .putExtra(Intent.EXTRA_SUBJECT, name + ".json")
                            .putExtra(Intent.EXTRA_TEXT, answer);
                    startActivity(Intent.createChooser(send, "Share " + name + " as " + label));
                } else {
                    ClipboardManager cb = getSystemService(ClipboardManager.class);
                    // Without a clipboard service, copying stops with a flash.
                    if (cb == null) { flash(0xFFD71921, "no clipboard"); return; }
                    cb.setPrimaryClip(ClipData.newPlainText(name + ".json", answer));
                    flash(-1, "copied " + name + " as " + label + note);
                }
            });
        });
    }

    /** Incoming: a design opened from a file manager, or text or a file shared from another
     *  app. Files over 1 MB are refused before anything is sent. */
    private void receive(Intent intent) {
        if (intent == null) return;
        // Only SEND and VIEW carry a design; any other action, such as a plain launch, is ignored.
        String action = intent.getAction();
        String body = null;
        String fallbackName = "";
        Uri uri = null;
        if (Intent.ACTION_SEND.equals(action)) {
            body = intent.getStringExtra(Intent.EXTRA_TEXT);
            // A share may carry text, a file, or both; a file replaces the text below.
            uri = intent.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
        } else if (Intent.ACTION_VIEW.equals(action)) {
            // A file opened from elsewhere comes as the intent's data.
            uri = intent.getData();
        } else return;
        if (uri != null) {
            // The provider's display name, without extension, names the design.
            fallbackName = displayName(uri);
            try (InputStream in = getContentResolver().openInputStream(uri)) {
                if (in == null) throw new IOException("no stream");
                // Exactly 1048576 bytes are accepted; 1048577 or more are refused.
                byte[] buf = in.readNBytes(MAX_IMPORT + 1);  // one byte over the cap, to spot larger files
                if (buf.length > MAX_IMPORT) {
                    flash(0xFFD71921, "that file is over 1 MB, too big for a design");
                    return;
                }
                // Decoded as UTF-8.
                body = new String(buf, StandardCharsets.UTF_8);
            } catch (Exception e) {
                flash(0xFFD71921, "could not read that file");
                return;
            }
        } else if (fallbackName.isEmpty()) {
            // Shared text has no file name: the share subject, if any, names the design.
            String subject = intent.getStringExtra(Intent.EXTRA_SUBJECT);
            // The subject, trimmed and without extension, names shared text.
            if (subject != null) fallbackName = stripExtension(subject.trim());
        }
        // A share with neither text nor a readable file does nothing.
        if (body == null) return;
        // DRAW opens first so the pad shows the imported design.
        showTab("DRAW");
        String b = body;
        String n = fallbackName;
        // Copies are needed because body and fallbackName are reassigned and so cannot be
        // captured; the 600 ms delay gives the bridge time, and importDesign retries once more
        // after that.
        status.postDelayed(() -> importDesign(b, n, 0), 600);
    }

    /** The file's display name from its provider, without extension: a design named "x.json"
     *  saves as "x". Falls back to the last path segment; empty means nothing useful. */
    private String displayName(Uri uri) {
        // A provider that cannot answer falls through to the path segment.
        try {
            // Asks only for the display name column.
            try (Cursor cursor = getContentResolver().query(uri,
                    new String[]{android.provider.OpenableColumns.DISPLAY_NAME},
                    null, null, null)) {
                if (cursor != null && cursor.moveToFirst()) {
                    String n = cursor.getString(0);
                    // A usable name is trimmed and stripped of its extension.
                    if (n != null) return stripExtension(n.trim());
                }
            }
        } catch (Exception ignored) { }
        // Fallback: the last path segment, so ".../cat.json" gives "cat".
        String segment = uri.getLastPathSegment();
        return segment == null ? "" : stripExtension(segment);
    }

    /**
     * Cuts at the last dot unless it is the first character.
     */
    private static String stripExtension(String name) {
        int dot = name.lastIndexOf('.');
        // "a.b.json" gives "a.b"; ".json" stays as is; "cat" is unchanged.
        return dot > 0 ? name.substring(0, dot) : name;
    }

    /**
     * Rebuilds the layers page: a toggle per layer, the access warning, emergency alert switches
     * with a demo, and the call display choices.
     */
    private void showLayers(JSONObject catalog) throws Exception {
        layersList.removeAllViews();
        layersList.addView(header(caption("LAYERS")));
        layersList.addView(gap(6));
        layersList.addView(text("Choose which situations can take over automatically. Set their priority in Advanced. Double tap changes the face for the active state.",
                9, 0xFF969696));
        layersList.addView(gap(14));
        // A missing layers array leaves the list empty.
        JSONArray layers = catalog.optJSONArray("layers");
        List<View> cards = new ArrayList<>();
        for (int i = 0; layers != null && i < layers.length(); i++) {
            JSONObject row = layers.getJSONObject(i);
            // Emergency is left out here; it has its own section below.
            if (row.optString("name").equals("emergency")) continue;
            cards.add(layerRow(row, i == 0, i == layers.length() - 1));
        }
        grid(layersList, cards, 1);
        // The warning and grant button appear only without notification access.
        if (!accessGranted) {
            layersList.addView(gap(12));
            layersList.addView(text("now playing, turn-by-turn, the caller's name and the count all read notifications, and that access is not granted",
                    9, 0xFFD71921));
            layersList.addView(gap(10));
            layersList.addView(chip("GRANT ACCESS", v -> openAccess()),
                    new LinearLayout.LayoutParams(WRAP, WRAP));
        }

        // Government alerts over cell broadcast: one switch per severity.
        layersList.addView(gap(26));
        layersList.addView(header(caption("EMERGENCY ALERTS")));
        layersList.addView(gap(6));
        layersList.addView(text(
                "government alerts sent to this phone over cell broadcast take the back of the phone for a minute, first in the default priority. Only the system's own cell-broadcast app can set one off: never a news app, a weather app or anything else that uses the words.",
                9, 0xFF969696));
        layersList.addView(gap(14));
        JSONObject alerts = catalog.optJSONObject("alerts");
        if (alerts == null) alerts = new JSONObject();
        // Missing on or about objects are tolerated.
        JSONObject on = alerts.optJSONObject("on");
        JSONObject about = alerts.optJSONObject("about");
        List<View> alertCards = new ArrayList<>();
        for (String severity : Alerts.SEVERITIES) {
            // Each severity's stored value wins, with Alerts' default when absent; with no "on"
            // object at all, every switch reads off.
            boolean checked = on != null && on.optBoolean(severity, Alerts.onByDefault(severity));
            // Four labels; any severity other than extreme, amber and public reads as tests.
            String label = severity.equals("extreme") ? "extreme and severe threats"
                    : severity.equals("amber") ? "AMBER alerts"
                    : severity.equals("public") ? "public safety messages"
                    : "tests and exercises";
            LinearLayout card = new LinearLayout(this);
            card.setOrientation(LinearLayout.VERTICAL);
            card.addView(switchRow(label, checked,
                    v -> post("/settings?" + BridgeService.alertKey(severity) + "="
                            + (checked ? 0 : 1), null, a -> {
                        flash(-1, label + (checked ? " off" : " on"));
                        refresh();
                    })));
            // The catalog's description wins over the built-in one.
            card.addView(text(about == null ? Alerts.about(severity) : about.optString(severity, Alerts.about(severity)),
                    9, 0xFF969696));
            alertCards.add(card);
        }
        // Two columns on a wide screen.
        grid(layersList, alertCards, wide ? 2 : 1);

        layersList.addView(gap(12));
        layersList.addView(text(
                "real alerts are rare, so TRY IT plays the treatment marked as a demo - one dim LED at the top of the disc, and DEMO in the journal.",
                9, 0xFF969696));
        layersList.addView(gap(10));
        // Posts a demo tornado alert.
        layersList.addView(chip("TRY IT", v ->
                post("/alert?type=tornado", null, a ->
                        flash(-1, "a demo tornado alert is on the back"))),
                new LinearLayout.LayoutParams(WRAP, WRAP));

        // Calls: what the back of the phone shows while one is coming in.
        layersList.addView(gap(26));
        layersList.addView(header(caption("CALLS")));
        layersList.addView(gap(6));
        layersList.addView(text(
                "the back of the phone tells the room who is calling, so by default it does not: a contact with a glyph shows their glyph, anyone else the handset, and a shake shows the name for a few seconds.",
                9, 0xFF969696));
        layersList.addView(gap(14));
        JSONObject call = catalog.optJSONObject("call");
        if (call == null) call = new JSONObject();
        // The call display defaults to the name.
        String show = call.optString("show", "name");
        LinearLayout showRow = row();
        String[] showLabels = {"NAME", "NUMBER", "HANDSET"};
        // Store.CALL_SHOWS lines up with the three labels here by index.
        for (int i = 0; i < Store.CALL_SHOWS.length; i++) {
            String mode = Store.CALL_SHOWS[i];
            TextView chip = toggle(showLabels[i], v ->
                    post("/settings?callShow=" + mode, null, a -> {
                        // A mode named "call" is announced as the handset only.
                        flash(-1, "a call shows the " + (mode.equals("call") ? "handset only" : mode));
                        refresh();
                    }));
            // The chip matching the stored mode is marked.
            chip.setSelected(mode.equals(show));
            if (i > 0) showRow.addView(gap(10));
            showRow.addView(chip, share());
        }
        layersList.addView(showRow);
        layersList.addView(gap(12));
        List<View> callCards = new ArrayList<>();
        // Each switch defaults to on when the catalog lacks the key.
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
    private void basicDisplaySettings(JSONObject catalog) {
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
            // The catalog key read for each row.
            String key = mode.equals("brightness") ? "faceBrightness" : "offBrightness";
            // Defaults: 128 with the screen on, 255 for always-on.
            int cur = catalog.optInt(key, mode.equals("brightness") ? 128 : 255);
            LinearLayout btns = row();
            for (int i = 0; i < LEVELS.length; i++) {
                int v = LEVELS[i];
                TextView chip = toggle(LEVEL_LABELS[i], x ->
                        post("/settings?" + mode + "=" + v, null, a -> refresh()));
                // Marked only on an exact match with a LEVELS value.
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
        // The face shows while the screen is on unless the catalog says otherwise.
        boolean onScreenOn = catalog.optBoolean("primaryOnScreen", true);
        // Posts the flipped value and rebuilds.
        settingsList.addView(switchRow("show the face", onScreenOn, v ->
                post("/settings?onscreen=" + (onScreenOn ? 0 : 1), null, a -> refresh())));

        settingsList.addView(gap(26));
        settingsList.addView(header(caption("MANUAL NIGHT CLOCK")));
        settingsList.addView(gap(6));
        settingsList.addView(text(
                "Choose Night Clock whenever you want a dim display. This selection stays manual; automatic dimming schedules are in Advanced.",
                9, 0xFF969696));
        // Night Clock is chosen like any other face.
        settingsList.addView(chip("USE NIGHT CLOCK",
                v -> chooseFace("night", "Night Clock")));
        // Night levels parallel to nightLabels; with no stored level, 48 is the one marked.
        int[] nightLevels = {16, 48, 128, 256};
        String[] nightLabels = {"VERY DIM", "DIM", "SOFT", "BRIGHT"};
        LinearLayout nightRow = row();
        for (int i = 0; i < nightLevels.length; i++) {
            int level = nightLevels[i];
            // Posts the level as nightWire.
            TextView chip = toggle(nightLabels[i], x ->
                    post("/settings?nightWire=" + level, null, a -> refresh()));
            chip.setSelected(catalog.optInt("nightWire", 48) == level);
            if (i > 0) nightRow.addView(gap(8));
            nightRow.addView(chip, share());
        }
        settingsList.addView(nightRow);
    }

    /** The settings page: display basics, the upgrade offer, advanced settings,
     *  interruptions and the hold time. */
    private void showSettings(JSONObject catalog) throws Exception {
        // The whole page is rebuilt on each refresh.
        settingsList.removeAllViews();
        basicDisplaySettings(catalog);
        settingsList.addView(gap(26));
        // The upgrade offer shows only without the upgrade.
        if (!new Store(this).pro()) {
            settingsList.addView(text("Every face and manual game is free. A one-time upgrade adds shake, double tap, tilt controls, automatic switching and Advanced settings. Your local price appears on the purchase button when Google Play is available.", 13f, 0xFFFFFFFF));
            Billing billing = Billing.get(this);
            settingsList.addView(text(billing.message(), 9f, 0xFF969696));
            // The button names the price once one is known.
            TextView buy = chip(billing.price().isEmpty() ? "BUY UPGRADE" : "BUY · " + billing.price(),
                    view -> billing.buy(this));
            // Disabled and faded to 45% when buying is not possible now.
            buy.setEnabled(billing.canBuy());
            buy.setAlpha(billing.canBuy() ? 1f : 0.45f);
            settingsList.addView(buy);
            // RESTORE asks the billing helper again.
            settingsList.addView(chip("RESTORE PURCHASES", view -> billing.restore()));
            settingsList.addView(text("One purchase. No subscription. The checkout price comes from Google Play.", 9f, 0xFF969696));
            settingsList.addView(gap(20));
        }
        // The label warns that Advanced needs the upgrade to save.
        if (!store.pro()) settingsList.addView(text("ADVANCED · UPGRADE REQUIRED TO SAVE", 12f, 0xFFB0B0B0));
        // AdvancedUi builds the panel; its save callback posts the body to /v1/preferences.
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
        // Required: a catalog without interrupts throws, and refresh shows "bad catalog".
        JSONObject interrupts = catalog.getJSONObject("interrupts");
        List<View> switches = new ArrayList<>();
        // Order: notification, then the system events, then the session events.
        List<String> events = new ArrayList<>();
        events.add("notification");
        events.addAll(List.of(Store.SYSTEM_EVENTS));
        events.addAll(List.of(Store.EVENTS));
        for (String event : events) {
            // An event missing from interrupts reads UNDER.
            boolean over = interrupts.optBoolean(event);
            switches.add(interruptRow(event, over));
        }
        grid(settingsList, switches, wide ? 2 : 1);
        settingsList.addView(gap(26));

        settingsList.addView(header(caption("HOLD FOR")));
        settingsList.addView(gap(6));
        settingsList.addView(text("how long an interruption keeps the panel", 9f, 0xFF969696));
        settingsList.addView(gap(12));
        // The hold defaults to 8 seconds.
        int hold = catalog.optInt("holdSeconds", 8);
        LinearLayout holds = row();
        for (int i = 0; i < HOLDS.length; i++) {
            int seconds = HOLDS[i];
            // Each chip posts its seconds and flashes the hold.
            TextView pick = toggle(seconds + "S", view -> post(
                    "/settings?hold=" + seconds, null, response -> {
                        flash(0xFFFFFFFF, "hold " + seconds + " seconds");
                        refresh();
                    }));
            // Marked only if the stored hold equals this choice.
            pick.setSelected(seconds == hold);
            if (i > 0) holds.addView(gap(10));
            holds.addView(pick, share());
        }
        settingsList.addView(holds);
    }

    /** A settings switch: tapping posts the flipped value under its key. */
    private View callSwitch(String label, String key, boolean on) {
        // Posts the flipped value under the key, then flashes and rebuilds.
        return switchRow(label, on, view -> post("/settings?" + key + "=" + (on ? 0 : 1), null,
                response -> {
                    flash(0xFFFFFFFF, label + (on ? " off" : " on"));
                    refresh();
                }));
    }

    /** A switch row: the shared shape of every ON/OFF line in the settings. */
    private View switchRow(String label, boolean on, View.OnClickListener flip) {
        TextView name = text(label, 13f, 0xFFFFFFFF);
        // The toggle reads the state from build time; its handler posts the opposite, and refresh
        // redraws it.
        TextView toggle = toggle(on ? "ON" : "OFF", flip);
        toggle.setSelected(on);
        LinearLayout line = row();
        line.setGravity(Gravity.CENTER_VERTICAL);
        line.addView(name, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        line.addView(gap(10));
        // A fixed 72dp toggle lines the switches up in a column.
        line.addView(toggle, new LinearLayout.LayoutParams(dp(72), ViewGroup.LayoutParams.WRAP_CONTENT));
        return line;
    }

    /** A layer row: name, a one-line detail (highlighted while active) and an ON/OFF toggle. */
    private View layerRow(JSONObject layer, boolean first, boolean last) throws Exception {
        // The name is required; a layer without one throws into refresh's catch.
        String layerName = layer.getString("name");
        boolean on = layer.optBoolean("on");
        boolean active = layer.optBoolean("active");
        String detail = layer.optString("detail", "");
        LinearLayout labels = column();
        TextView name = text(layerName, 13f, 0xFFFFFFFF);
        name.setSingleLine(true);
        labels.addView(name);
        // The detail is brighter while the layer is active.
        TextView info = text(detail, 9f, active ? 0xFFB0B0B0 : 0xFF969696);
        info.setSingleLine(true);
        info.setEllipsize(TextUtils.TruncateAt.END);
        labels.addView(info);
        TextView toggle = toggle(on ? "ON" : "OFF", view -> post(
                "/layers?name=" + enc(layerName) + "&on=" + (on ? 0 : 1), null, response -> {
                    flash(0xFFFFFFFF, layerName + (on ? " off" : " on"));
                    refresh();
                }));
        toggle.setSelected(on);
        LinearLayout line = row();
        line.setGravity(Gravity.CENTER_VERTICAL);
        line.addView(labels, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        line.addView(gap(10));
        // A 60dp toggle, narrower than switchRow's.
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
        // Without a click the chip has no pressed look.
        chip.setBackground(click == null ? null : pressable());
        View arrow = caret(up, 0xFFFFFFFF);
        // A chip without a click shows its arrow at a quarter alpha.
        arrow.setAlpha(click == null ? 0.25f : 1f);
        chip.addView(arrow);
        chip.setOnClickListener(click);
        return chip;
    }

    /** An event row with an OVER/UNDER toggle for whether it may interrupt. */
    private View interruptRow(String event, boolean over) {
        // Underscores read as spaces: "x_y" shows "x y".
        TextView label = text(event.replace('_', ' '), 13f, 0xFFFFFFFF);
        label.setSingleLine(true);
        TextView toggle = toggle(over ? "OVER" : "UNDER", null);
        toggle.setSelected(over);
        // Posts the event and the flipped value, then names the new behaviour.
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
        // A 92dp toggle fits OVER and UNDER.
        line.addView(toggle, new LinearLayout.LayoutParams(dp(92), ViewGroup.LayoutParams.WRAP_CONTENT));
        return line;
    }

    // ── state read-back ─────────────────────────────────────────────

    /** Reads the catalog, retrying a few times while the bridge is still starting. */
    private void refresh() { refresh(0); }

    /**
     * tries counts retries while the bridge says it is not running; refresh() starts at 0.
     */
    private void refresh(int tries) {
        // Rechecked before the request, so the access note updates without waiting for the answer.
        accessGranted = accessGranted();
        showAccess();
        Api.get("/catalog", body -> {
            try {
                JSONObject c = new JSONObject(body);
                // An answer without "ok" true is a failure.
                if (!c.optBoolean("ok")) {
                    // Up to four retries 800 ms apart, tries 0 to 3, then "bridge offline".
                    if (body.contains("not running") && tries < 4) {
                        report(0xFFB0B0B0, "starting the bridge");
                        // The status view hosts the delayed retry.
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
                    // Order of precedence: recording pause, no service, master switch off, setup
                    // step left, ready.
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
                // buildSpecs runs before the screens that read specs, and loadDesignClips clears
                // old clips before thumbs ask for them.
                JSONArray anims = c.getJSONArray("animations");
                showAnimations(anims);
                buildSpecs(anims, c.getJSONArray("designs"));
                loadDesignClips(c.getJSONArray("designs"));
                showFaces(c);
                showGames(c);
                showLayers(c);
                showSettings(c);
                // These getters require their keys; a missing one throws into the catch below.
                showMoments(c.getJSONObject("assignments"));
                showSetup(c);
                showPeople(c.getJSONArray("people"));
                showChooser(c.getJSONArray("designs"), c.getJSONArray("callerAnimations"));
                // Redraws the editor after the chooser is rebuilt so the chosen tile is framed
                // again.
                showEditor();
                showRules(c.getJSONArray("rules"));
                // Decided once, on the first good catalog.
                if (!decidedFirstRun) {
                    decidedFirstRun = true;
                    // On the first read, open setup if a step is missing and it was never seen.
                    boolean done = connected && enabled && accessGranted
                            && c.optLong("toySeenSeconds", -1) >= 0;
                    // SETUP opens on its own only until it has once been left.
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
        // White is shown as grey text: report(-1, ...) gives a white dot and SOFT text.
        status.setTextColor(color == 0xFFFFFFFF ? 0xFFB0B0B0 : color);
    }

    // ── exercising ──────────────────────────────────────────────────

    private void showAnimations(JSONArray names) throws Exception {
        // Rebuilt on each refresh.
        playList.removeAllViews();
        List<View> cells = new ArrayList<>();
        for (int i = 0; i < names.length(); i++) {
            String name = names.getString(i);
            // Tiles are numbered "01", "02" and so on; a tap plays the animation.
            cells.add(tile(String.format("%02d", i + 1), name,
                    view -> send("/animate?name=" + enc(name))));
        }
        grid(playList, cells, wide ? 5 : 3);
        // The header gains the count, e.g. "ANIMATIONS / 12".
        playHeader.setText("ANIMATIONS / " + cells.size());
    }

    // ── animation pickers (assignments and rules) ───────────────────

    /** Rebuilds the picker values and the design names, keeping the export pick by name. */
    private void buildSpecs(JSONArray animations, JSONArray designs) throws Exception {
        // Cleared in place, not replaced, because spinner adapters hold these lists.
        specs.clear(); specLabels.clear();
        for (int i = 0; i < animations.length(); i++) offer("anim:" + animations.getString(i));
        for (int i = 0; i < designs.length(); i++) offer("design:" + designs.getString(i));
        // "clear" goes last and reads "nothing".
        offer("clear");
        if (ruleSpec != null) {
            ((ArrayAdapter<?>) ruleSpec.getAdapter()).notifyDataSetChanged();
        }
        // Remembers the chosen export design by name before the list changes.
        String keep = (exportPick != null && exportPick.getSelectedItemPosition() >= 0
                && exportPick.getSelectedItemPosition() < designNames.size())
                ? designNames.get(exportPick.getSelectedItemPosition()) : null;
        designNames.clear();
        for (int i = 0; i < designs.length(); i++) designNames.add(designs.getString(i));
        if (exportPick != null) {
            ((ArrayAdapter<?>) exportPick.getAdapter()).notifyDataSetChanged();
            // Reselects by name: with a, b and c and b chosen, deleting a moves b from 1 to 0 and
            // keeps it chosen.
            int at = keep == null ? -1 : designNames.indexOf(keep);
            // A design that is gone leaves the spinner where it was.
            if (at >= 0) exportPick.setSelection(at);
        }
    }

    private void offer(String spec) {
        // Keeps both lists the same length and order.
        specs.add(spec);
        specLabels.add(specLabel(spec));
    }

    private static String specLabel(String spec) {
        // "anim:pulse" reads "pulse"; "design:cat" reads "your cat"; "text:C" reads "\"C\"".
        if (spec.startsWith("anim:")) return spec.substring(5);
        if (spec.startsWith("design:")) return "your " + spec.substring(7);
        if (spec.startsWith("text:")) return "\"" + spec.substring(5) + "\"";
        // Anything else, "clear" included, reads "nothing".
        return "nothing";
    }

    // ── assignments ─────────────────────────────────────────────────

    private void showMoments(JSONObject assignments) throws Exception {
        // Rebuilt on each refresh from the assignments.
        momentsList.removeAllViews();

        momentsList.addView(header(caption("SESSION MOMENTS")));
        momentsList.addView(gap(6));
        momentsList.addView(text("what the back shows as a Claude Code session moves along: the hook names the moment, this decides what it looks like. Tap a moment to preview it.", 9f, 0xFF969696));
        momentsList.addView(gap(14));
        // Session events, then the phone's own below, each in one column or two.
        grid(momentsList, momentRows(Store.EVENTS, assignments), wide ? 2 : 1);

        momentsList.addView(gap(26));
        momentsList.addView(header(caption("PHONE MOMENTS")));
        momentsList.addView(gap(6));
        momentsList.addView(text("the phone's own: plugging in, unplugging, the battery running low, unlocking. Nothing by default, so a glyph never comes unasked.", 9f, 0xFF969696));
        momentsList.addView(gap(14));
        grid(momentsList, momentRows(Store.SYSTEM_EVENTS, assignments), wide ? 2 : 1);
    }

    /**
     * One row per moment: a preview chip beside a picker.
     */
    private List<View> momentRows(String[] moments, JSONObject assignments) {
        List<View> rows = new ArrayList<>();
        for (String moment : moments) {
            // The moment is a button that previews it, beside its picker.
            LinearLayout line = row();
            line.setGravity(Gravity.CENTER_VERTICAL);
            line.addView(momentChip(moment), new LinearLayout.LayoutParams(
                    dp(118), ViewGroup.LayoutParams.WRAP_CONTENT));
            line.addView(gap(10));
            // A moment without an assignment shows "clear".
            line.addView(picker(moment, assignments.optString(moment, "clear")), new LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            rows.add(line);
        }
        return rows;
    }

    /** Dot-led moment label; tapping it sends the moment as a preview. */
    private View momentChip(String moment) {
        GradientDrawable dot = new GradientDrawable();
        dot.setShape(GradientDrawable.OVAL);
        // The dot inverts to black with the chip when pressed.
        dot.setColor(inverting(0xFFB0B0B0));
        View marker = new View(this);
        marker.setBackground(dot);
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
        // The tap sends the moment as if it happened.
        chip.setOnClickListener(view -> send("/event?name=" + enc(moment)));
        return chip;
    }

    /** A picker over the spec values; picking assigns and announces. */
    private Spinner picker(String event, String current) {
        // Posts the picked spec for the event and flashes its label.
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
        // No current value: a plain dropdown over the shared label list, as used by rules.
        if (current == null) return dropdown(specLabels);

        // Copies, so include can add a saved value without touching the shared lists.
        List<String> choices = new ArrayList<>(specs);
        List<String> labels = new ArrayList<>(specLabels);
        // Positions at or past this count are added saved values, not catalog entries.
        int catalogueCount = specs.size();
        // Gets the position for the current value, showing it even when the catalog lacks it.
        int selected = SavedChoice.include(choices, labels, current, specLabel(current));
        Spinner spinner = dropdown(labels);
        spinner.setSelection(selected);
        if (onChoice == null) return spinner;

        // Set by the first touch; selections before it, such as setSelection, do nothing.
        final boolean[] userTouched = {false};
        spinner.setOnTouchListener((view, event) -> {
            userTouched[0] = true;
            return false;
        });
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Picking an added value does nothing: with 5 catalog entries, position 5 is
                // ignored.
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
        // Resource 0, since both views are built in code.
        spinner.setAdapter(new ArrayAdapter<String>(this, 0, items) {
            // The closed spinner shows the label with a caret.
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
            // A popup row is just the padded label.
            @Override public View getDropDownView(int pos, View view, ViewGroup parent) {
                TextView item = text(getItem(pos), 13f, 0xFFFFFFFF);
                item.setPadding(dp(16), dp(13), dp(16), dp(13));
                return item;
            }
        });
        spinner.setBackground(outline());
        // The popup uses the PANEL fill.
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
        // Filled by showSetup on each refresh.
        box.addView(setupList = column());
        return box;
    }

    private void showSetup(JSONObject catalog) {
        boolean connected = catalog.optBoolean("connected");
        boolean glyphOn = catalog.optBoolean("glyphEnabled");
        boolean switchable = catalog.optBoolean("canSwitchGlyph");
        // -1 means the toy was never seen bound.
        long toyAge = catalog.optLong("toySeenSeconds", -1);

        List<View> rows = new ArrayList<>();

        // 1. The Glyph service itself.
        rows.add(setupRow("GLYPH SERVICE", connected,
                connected ? "connected" : "not connected",
                connected
                        ? "Nothing's Glyph service, which every frame goes through"
                        : "the app binds Nothing's Glyph service and it did not answer. Is this a Nothing Phone (4a) Pro? If it is, tap REFRESH, or reboot",
                null));

        // 2. The master switch: switched on directly when allowed, otherwise via settings.
        String state = glyphOn ? "on" : "switched off";
        // The reason text explains the master switch.
        String why = glyphOn
                ? "the master switch in Nothing's settings"
                : "with the master switch off, Nothing's service takes every frame and shows none of them - the panel just stays dark";
        View fix;
        // No button when on; SWITCH ON when the bridge can switch it; otherwise the settings
        // screen.
        if (glyphOn) fix = null;
        else if (switchable) fix = chip("SWITCH ON",
                view -> post("/glyph?on=1", null, response -> refresh()));
        else fix = chip("GLYPH SETTINGS", view -> open(
                new Intent(GLYPH_SETTINGS),
                new Intent(Settings.ACTION_SETTINGS)));
        rows.add(setupRow("GLYPH INTERFACE", glyphOn, state, why, fix));

        // 3. Notification access.
        boolean notifGranted = accessGranted;
        rows.add(setupRow("NOTIFICATION ACCESS", notifGranted,
                notifGranted ? "granted" : "not granted",
                "the people, now playing, turn-by-turn, the caller's name and the unread count all read notifications"
                        + (notifGranted ? "" : ", and do nothing until this is granted. Android asks you to allow it on its own page"),
                notifGranted ? null : chip("GRANT ACCESS", view -> openAccess())));

        // 4. Always-on toy: judged by the chosen toy's name when known, else by when it was last bound.
        String chosen = catalog.isNull("toyName") ? null : catalog.optString("toyName");
        // The app's name, to compare with the chosen toy.
        String ours = getString(R.string.app_name);
        // A known toy name decides; otherwise any sighting counts.
        boolean isChosen = chosen != null ? chosen.equals(ours) : toyAge >= 0;
        // An empty name reads none chosen; an unknown name falls back to how long ago the toy was
        // bound.
        String toyState = chosen != null
                ? (chosen.equals(ours) ? "chosen" : chosen.isEmpty() ? "none chosen" : "another toy: " + chosen)
                : toyAge == 0 ? "bound right now"
                : toyAge > 0 ? "last bound " + ago(toyAge)
                : "not seen yet";
        rows.add(setupRow("ALWAYS-ON TOY", isChosen, toyState,
                "with the screen off only a Glyph Toy can draw. GLYPH TOYS opens Nothing's toy screen: through its menu add "
                        + ours + " to the toys, then switch Always-on Glyph Toy on and choose it. Flip to Glyph must be on. Then lock the phone and lay it face down",
                null));

        // 5. Microphone: optional, so the row always reads as fine.
        boolean mic = checkSelfPermission(android.Manifest.permission.RECORD_AUDIO)
                == PackageManager.PERMISSION_GRANTED;
        // Optional rows read fine whatever their state.
        rows.add(setupRow("MICROPHONE (OPTIONAL)", true,
                mic ? "granted" : "not asked, or refused",
                "only for the music visualizer to see the beat - nothing is recorded. Asked when \"hear the music\" is switched on under the face",
                null));

        // 6. Calendar: optional, only for the meeting face.
        rows.add(setupRow("CALENDAR (OPTIONAL)", true,
                Meetings.allowed(this) ? "granted" : "not asked, or refused",
                "only for the meeting face to count down to the next meeting; nothing leaves the phone. Asked when that face is picked",
                null));

        setupList.removeAllViews();
        // One row per line, 10dp apart.
        grid(setupList, rows, 1);

        setupList.addView(gap(12));
        LinearLayout strip = row();
        // GLYPH TOYS tries the explicit manager screen, then the action.
        strip.addView(chip("GLYPH TOYS", view -> open(
                new Intent().setComponent(TOY_LIST),
                new Intent(TOY_SETTINGS))), share());
        strip.addView(gap(10));
        // FLIP TO GLYPH tries its own action, then the glyph settings.
        strip.addView(chip("FLIP TO GLYPH", view -> open(
                new Intent(FLIP_TO_GLYPH),
                new Intent(GLYPH_SETTINGS))), share());
        setupList.addView(strip);
    }

    /** One setup-checklist row: a status dot, the name, the current state, the
     * reason, and the button when one is given. */
    private View setupRow(String label, boolean on, String how, String why, View action) {
        GradientDrawable dot = new GradientDrawable();
        dot.setShape(GradientDrawable.OVAL);
        // White dot when fine, red when not.
        dot.setColor(on ? INK : WARN);
        View pip = new View(this);
        pip.setBackground(dot);

        TextView name = spaced(label, 9, SOFT, 0.28f);
        TextView state = text(how, 13, on ? INK : WARN);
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
        cell.addView(text(why, 9, DIM));
        // The action button appears only when given.
        if (action != null) {
            cell.addView(gap(10));
            cell.addView(action, new LinearLayout.LayoutParams(WRAP, WRAP));
        }
        return cell;
    }

    private static String ago(long seconds) {
        // 45 reads "45 s ago"; 90 reads "1 min ago".
        if (seconds < 90) return seconds + " s ago";
        // Up to 5399 s in minutes: 150 reads "2 min ago".
        if (seconds < 90 * 60) return (seconds / 60) + " min ago";
        // Up to 47 h: 5400 reads "1 h ago".
        if (seconds < 48 * 3600) return (seconds / 3600) + " h ago";
        // Beyond: 172800 reads "2 days ago".
        return (seconds / 86400) + " days ago";
    }

    /** Personal Glyphs come off notifications, which needs notification
     * listener access granted in the system settings. */
    private boolean accessGranted() {
        // The secure setting lists the enabled listener components.
        String granted = Settings.Secure.getString(getContentResolver(),
                "enabled_notification_listeners");
        // Granted when the package name appears anywhere in that list.
        return granted != null && granted.contains(getPackageName());
    }

    private void openAccess() {
        // The detail screen for this app's listener, named by its flattened component.
        Intent ours = new Intent("android.settings.NOTIFICATION_LISTENER_DETAIL_SETTINGS")
                .putExtra("android.provider.extra.NOTIFICATION_LISTENER_COMPONENT_NAME",
                        new ComponentName(this, NotificationRelay.class).flattenToString());
        // Falls back to the general listener list.
        open(ours, new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS"));
    }

    private void open(Intent first, Intent fallback) {
        // Tries the first intent, then the fallback; any exception moves on.
        for (Intent intent : new Intent[]{first, fallback}) {
            try {
                startActivity(intent);
                return;
            } catch (Exception ignored) {
            }
        }
        // Both failed.
        flash(WARN, "this phone has no such settings screen");
    }

    /** The PEOPLE panel: the access note, the list of people and the person
     * editor below it. */
    private View peoplePanel() {
        // Filled by showAccess.
        accessNote = column();
        LinearLayout people = column();
        // The header is kept for the people count.
        people.addView(header(peopleHeader = caption("PEOPLE")));
        people.addView(gap(6));
        people.addView(text("A Personal Glyph is their visual ringtone on the back "
                + "when they call or text. Shake during a call for the name. Tap someone "
                + "here to change their glyph.", 9, DIM));
        people.addView(gap(14));
        // Filled by showPeople.
        people.addView(peopleList = column());
        LinearLayout panel = column();
        panel.addView(accessNote);
        panel.addView(people);
        // The editor rides under the list rather than apart from it - picking
        // a person to change is what fills the box below.
        panel.addView(gap(28));
        // The editor sits under the list.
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
                9, DIM));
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
        // A plain dropdown over the shared labels; ADD reads its position.
        choose.addView(ruleSpec = specSpinner(null, null),
                new LinearLayout.LayoutParams(0, -2, 1));
        choose.addView(gap(10));
        // ADD builds the rule from the two fields and the pick.
        choose.addView(chip("ADD", v -> addRule()));
        rules.addView(choose);
        return rules;
    }

    /** One editor for a person's glyph: which glyph, who it is (from the
     * contacts), and when it is played - calls, texts, or everything a
     * notification mentions. */
    private LinearLayout personEditor() {
        LinearLayout box = column();
        // showEditor switches this header between giving and editing.
        box.addView(header(editorHeader = caption("GIVE SOMEONE A GLYPH")));
        box.addView(gap(6));
        box.addView(text("only you'll know who it is. Pick them from your contacts "
                + "- the app never reads your contacts, just the one name you hand it - "
                + "or type a name.", 9, DIM));

        box.addView(gap(12));
        box.addView(chip("PICK A CONTACT", v -> pickContact()),
                new LinearLayout.LayoutParams(MATCH, WRAP));
        box.addView(gap(6));
        // Filled by the contact picker or typed.
        box.addView(withButton(personName = field("or type their name"), null));

        box.addView(gap(24));
        box.addView(header(caption("PERSONAL GLYPH")));
        box.addView(gap(12));
        // Preview and the chosen spec beside it, so they read as one.
        personPreview = new GlyphGridView(this);
        personPreview.setMaxSize(dp(PREVIEW));
        // A blank still until a glyph is chosen.
        personPreview.play(Animations.still(new int[169]), 0);

        chosenLabel = text("nothing chosen yet", 13, INK);
        chosenLabel.setSingleLine(true);
        chosenLabel.setEllipsize(TextUtils.TruncateAt.END);
        LinearLayout beside = column();
        beside.addView(chosenLabel);
        beside.addView(gap(4));
        beside.addView(text("what plays on the back while they ring or text", 9, DIM));
        beside.addView(gap(12));
        // Plays the chosen glyph on the back.
        beside.addView(chip("SHOW ON THE BACK", v -> previewPerson()),
                new LinearLayout.LayoutParams(WRAP, WRAP));

        LinearLayout preview = row();
        preview.setGravity(Gravity.CENTER_VERTICAL);
        preview.addView(personPreview, new LinearLayout.LayoutParams(dp(PREVIEW), dp(PREVIEW)));
        preview.addView(gap(16));
        preview.addView(beside, new LinearLayout.LayoutParams(0, -2, 1));
        box.addView(preview);

        // The thumb chooser, then the two text alternatives: letters or a new drawing.
        box.addView(gap(16));
        // Filled by showChooser.
        box.addView(glyphChooser = column());
        box.addView(gap(12));
        // USE turns the letters into a "text:" spec.
        box.addView(withButton(personLetters = field("or a letter or two, like C"),
                chip("USE", v -> chooseLetters())));
        box.addView(gap(12));
        // DRAW ONE opens DRAW for this person.
        box.addView(chip("DRAW ONE", v -> drawOne()), new LinearLayout.LayoutParams(MATCH, WRAP));

        box.addView(gap(24));
        box.addView(header(caption("WHEN")));
        box.addView(gap(6));
        box.addView(text("calls are the dialer's (and any app's call), messages the "
                + "SMS app and the messengers. Everything is any notification that "
                + "mentions them.", 9, DIM));
        box.addView(gap(12));
        // showEditor rebuilds the when chips and actions.
        box.addView(whenChips = column());

        box.addView(gap(24));
        box.addView(personActions = column());
        showEditor();
        return box;
    }

    /** Redraws the person editor to match the state it is editing. */
    private void showEditor() {
        // Returns until peoplePanel has stored the editor.
        if (personEditor == null) return;
        String who = personName.getText().toString().trim();
        // Editing shows "EDITING " and the typed name in capitals.
        editorHeader.setText(editingRule >= 0
                ? "EDITING " + who.toUpperCase() : "GIVE SOMEONE A GLYPH");
        // The chosen glyph's label, or a note that none is chosen.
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
            // The tile matching personSpec gets the brighter frame.
            tile.getValue().setBackground(framed(tile.getKey().equals(personSpec)));
        }

        whenChips.removeAllViews();
        List<View> chips = new ArrayList<>();
        // Rules.WHENS and WHEN_LABELS line up by index; a tap sets personWhen and redraws.
        for (int i = 0; i < Rules.WHENS.length; i++) {
            final String when = Rules.WHENS[i];
            TextView chip = toggle(WHEN_LABELS[i], v -> { personWhen = when; showEditor(); });
            chip.setSelected(when.equals(personWhen));
            chips.add(chip);
        }
        // Two across: four chips make a 2 by 2 block.
        grid(whenChips, chips, 2);

        // Save or give; while editing also try a call or remove; then cancel or clear.
        personActions.removeAllViews();
        List<View> actions = new ArrayList<>();
        // The first action saves an edit or gives the glyph.
        actions.add(chip(editingRule >= 0 ? "SAVE CHANGES" : "GIVE THE GLYPH",
                v -> savePerson()));
        if (editingRule >= 0) {
            // Editing adds TRY A CALL, using the original name, and REMOVE.
            actions.add(chip("TRY A CALL", v -> tryCall(editingName)));
            actions.add(chip("REMOVE", v -> removePerson()));
        }
        // CANCEL or CLEAR resets the editor.
        actions.add(chip(editingRule >= 0 ? "CANCEL" : "CLEAR",
                v -> { resetEditor(); flash(SOFT, "editor cleared"); }));
        grid(personActions, actions, 2);
    }

    /** The trial call is the notification listener's job: without the grant
     * there is nothing to fire. */
    private void tryCall(String name) {
        // Without notification access the call is refused.
        if (!accessGranted) {
            flash(WARN, "a call is seen through notification access - grant it first");
            return;
        }
        // Rings as the named person.
        post("/ring?name=" + enc(name), null,
                answer -> flash(-1, "ringing as " + name + " - shake the phone to see the name"));
    }

    private void resetEditor() {
        // Back to giving a new glyph; drawingFor is not touched.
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
        // Refilled by glyphTile below.
        chooserTiles.clear();
        List<View> tiles = new ArrayList<>();
        for (int i = 0; i < designs.length(); i++) {
            tiles.add(glyphTile("design:" + designs.getString(i), designs.getString(i)));
        }
        for (int i = 0; i < animations.length(); i++) {
            tiles.add(glyphTile("anim:" + animations.getString(i), animations.getString(i)));
        }
        glyphChooser.removeAllViews();
        // With no designs, a note points to the alternatives.
        if (designs.length() == 0) {
            glyphChooser.addView(text("nothing drawn yet: an animation below, letters, "
                    + "or DRAW ONE", 9, DIM));
            glyphChooser.addView(gap(10));
        }
        // Three across on a phone, six on a wide screen.
        grid(glyphChooser, tiles, wide ? 6 : 3);
    }

    private View glyphTile(String spec, String label) {
        GlyphGridView thumb = new GlyphGridView(this);
        thumb.setMaxSize(dp(THUMB));
        // showOn may queue a design thumb until its frames arrive.
        showOn(thumb, spec);

        TextView name = text(label, 9, INK);
        name.setSingleLine(true);
        name.setEllipsize(TextUtils.TruncateAt.END);
        name.setGravity(Gravity.CENTER_HORIZONTAL);

        LinearLayout cell = column();
        cell.setGravity(Gravity.CENTER_HORIZONTAL);
        cell.setPadding(dp(8), dp(10), dp(8), dp(10));
        // The current pick gets the brighter frame.
        cell.setBackground(framed(spec.equals(personSpec)));
        cell.addView(thumb, new LinearLayout.LayoutParams(dp(THUMB), dp(THUMB)));
        cell.addView(gap(6));
        cell.addView(name, new LinearLayout.LayoutParams(MATCH, WRAP));
        // A tap picks this spec and redraws the editor.
        cell.setOnClickListener(v -> { personSpec = spec; showEditor(); });
        // Registered so showEditor can reframe it.
        chooserTiles.put(spec, cell);
        return cell;
    }

    /** A hairline box that gets a brighter frame when pressed or chosen. */
    private StateListDrawable framed(boolean chosen) {
        GradientDrawable lit = outline();
        // One pixel thicker than the normal hairline.
        lit.setStroke(hair() + 1, INK);
        StateListDrawable states = new StateListDrawable();
        // The pressed state must come first, because the empty state list matches everything.
        states.addState(new int[]{android.R.attr.state_pressed}, lit);
        states.addState(new int[]{}, chosen ? lit : outline());
        return states;
    }

    private void chooseLetters() {
        String letters = personLetters.getText().toString().trim();
        // Empty letters are refused.
        if (letters.isEmpty()) {
            flash(WARN, "type a letter or two first");
            return;
        }
        // Typed letters become a "text:" spec.
        personSpec = "text:" + letters;
        showEditor();
    }

    private void previewPerson() {
        // Nothing chosen: refused.
        if (personSpec.isEmpty()) {
            flash(WARN, "choose their glyph first");
            return;
        }
        // Plays the chosen spec on the back.
        post("/play?spec=" + enc(personSpec), null,
                answer -> flash(-1, "on the back - it comes off on its own"));
    }

    private void drawOne() {
        // The typed name, possibly empty for someone unnamed.
        drawingFor = personName.getText().toString().trim();
        // An empty design name is filled from the person's: "Team Lead" becomes "team-lead".
        if (designName.getText().toString().trim().isEmpty() && !drawingFor.isEmpty()) {
            designName.setText(drawingFor.toLowerCase().replace(' ', '-'));
        }
        showDrawingNote();
        // The note shows before DRAW opens.
        showTab("DRAW");
    }

    private void savePerson() {
        String who = personName.getText().toString().trim();
        // Needs a name and a glyph.
        if (who.isEmpty()) {
            flash(WARN, "pick a contact or type a name first");
            return;
        }
        if (personSpec.isEmpty()) {
            flash(WARN, "choose their glyph first");
            return;
        }
        String path;
        // Editing posts to /rule with the index; giving posts to /people.
        if (editingRule >= 0) {
            path = "/rule?edit=" + editingRule + "&from=" + enc(who)
                    + "&spec=" + enc(personSpec) + "&when=" + personWhen;
        } else {
            path = "/people?name=" + enc(who) + "&spec=" + enc(personSpec) + "&when=" + personWhen;
        }
        post(path, null, answer -> {
            // Flashes the name, label and when, then resets and rebuilds.
            flash(-1, who + ": " + specLabel(personSpec) + ", " + Rules.describe(personWhen));
            resetEditor();
            refresh();
        });
    }

    private void removePerson() {
        final String who = personName.getText().toString().trim();
        // The key is "person:" with the rule index, e.g. "person:3".
        String key = "person:" + editingRule;
        long now = SystemClock.elapsedRealtime();
        // Arms on a new key or an expired window.
        if (!key.equals(armedDelete) || now - armedAt > CONFIRM_MS) {
            armedDelete = key;
            armedAt = now;
            flash(SOFT, "tap REMOVE again to take " + who + "'s glyph away");
            return;
        }
        // Disarmed before posting.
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
        // Loads the rule into the editor's fields.
        editingRule = rule;
        editingName = matcher;
        personSpec = spec;
        personWhen = when;
        personName.setText(matcher);
        // Letters are prefilled only for "text:" specs.
        personLetters.setText(spec.startsWith("text:") ? spec.substring(5) : "");
        showEditor();
        // Scrolls to the editor, 8dp above it.
        View panel = panels.get("PEOPLE");
        if (panel instanceof ScrollView) {
            ((ScrollView) panel).smoothScrollTo(0, personEditor.getTop() - dp(8));
        }
    }

    private void showPeople(JSONArray people) throws Exception {
        // Thumbs from the previous build are gone, so their waits are dropped.
        waiting.clear();
        peopleList.removeAllViews();
        // The header gains the count when anyone is listed.
        peopleHeader.setText(people.length() == 0 ? "PEOPLE" : "PEOPLE / " + people.length());
        if (people.length() == 0) {
            // An empty list would read as broken, so show how to start instead.
            LinearLayout nudge = column();
            nudge.setBackground(outline());
            nudge.setPadding(dp(14), dp(14), dp(14), dp(14));
            nudge.addView(text("Give someone a glyph. Only you'll know who it is.",
                    13, INK));
            nudge.addView(gap(6));
            nudge.addView(text("pick a contact below, choose what plays on the back "
                    + "when they call or text, and a shake while it rings shows their name.",
                    9, DIM));
            nudge.addView(gap(12));
            nudge.addView(chip("PICK A CONTACT", v -> pickContact()),
                    new LinearLayout.LayoutParams(WRAP, WRAP));
            peopleList.addView(nudge);
        }
        for (int i = 0; i < people.length(); i++) {
            JSONObject person = people.getJSONObject(i);
            // Rows after the first get 10dp above.
            LinearLayout.LayoutParams gap = new LinearLayout.LayoutParams(MATCH, WRAP);
            if (i > 0) gap.topMargin = dp(10);
            // rule, name and spec are required; when defaults to both.
            peopleList.addView(personRow(person.getInt("rule"),
                    person.getString("name"), person.getString("spec"),
                    person.optString("when", "both")), gap);
        }
    }

    /** A person row: thumb, the line of text, and the caret that says it opens. */
    private View personRow(int rule, String matcher, String spec, String when) {
        GlyphGridView thumb = new GlyphGridView(this);
        thumb.setMaxSize(dp(THUMB));
        // The thumb animates through showOn.
        showOn(thumb, spec);

        TextView who = text(matcher, 13, INK);
        who.setSingleLine(true);
        who.setEllipsize(TextUtils.TruncateAt.END);
        // The detail reads the glyph label, a dash and the when.
        TextView detail = text(specLabel(spec) + " - " + Rules.describe(when), 9, DIM);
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
        line.addView(thumb, new LinearLayout.LayoutParams(dp(THUMB), dp(THUMB)));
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
        // Every thumb is read-only.
        view.setReadOnly(true);
        // States play the compositor's live preview at 80 ms.
        if (spec.startsWith("state:")) {
            view.play(liveClip(() -> Compositor.get(this).preview(spec.substring(6))), 80);
            return;
        }
        // Fixed faces render live, stepping at their tick but at least once a second: a 60000 ms
        // tick redraws every 1000 ms.
        if (Faces.isFace(spec)) {
            view.play(liveClip(() -> Faces.frame(this, store, spec, 255,
                    System.currentTimeMillis(), true)),
                    Math.min(1000L, Faces.tickMs(spec, store)));
            return;
        }
        // Designs come from the cache; animations and words are built.
        Animations.Clip clip = clipFor(spec);
        if (clip != null) {
            // The step for this spec comes from Specs.
            view.play(clip, Specs.stepMs(spec));
            return;
        }
        // No clip yet: blank, and a design thumb waits for its name.
        view.clear();
        if (spec.startsWith("design:")) {
            waiting.computeIfAbsent(spec.substring(7), k -> new ArrayList<>()).add(view);
        }
    }

    private Animations.Clip clipFor(String spec) {
        try {
            // A design not loaded yet gives null.
            if (spec.startsWith("design:")) return designClips.get(spec.substring(7));
            if (spec.startsWith("anim:") || spec.startsWith("text:")) {
                // Animations and words are built with a null first argument.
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
        // Old clips go, so thumbs wait for fresh frames.
        designClips.clear();
        for (int i = 0; i < designs.length(); i++) {
            String name = designs.getString(i);
            // One request per design; answers may come in any order.
            Api.get("/design?name=" + enc(name), answer -> {
                try {
                    JSONObject design = new JSONObject(answer);
                    JSONArray values = design.getJSONArray("values");
                    // durations lines up with values by frame.
                    JSONArray ms = design.getJSONArray("durations");
                    List<int[]> frames = new ArrayList<>();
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
                    // One frame becomes a still; more become a sequence.
                    Animations.Clip clip = frames.size() == 1
                            ? Animations.still(frames.get(0))
                            : Animations.sequence(frames, durations);
                    designClips.put(name, clip);
                    // Views waiting on this design start playing at 100 ms.
                    List<GlyphGridView> views = waiting.remove(name);
                    if (views != null) {
                        for (GlyphGridView view : views) view.play(clip, 100);
                    }
                    // The editor preview updates if it shows this design.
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
            // The picker returns one contact's URI.
            startActivityForResult(
                    new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI),
                    PICK_CONTACT);
        } catch (ActivityNotFoundException e) {
            flash(WARN, "no contacts app to pick from - type the name instead");
        }
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // Only a successful pick with a URI counts.
        if (request != PICK_CONTACT || result != RESULT_OK || data == null || data.getData() == null) {
            return;
        }
        String name = contactName(data.getData());
        // A contact without a name is refused.
        if (name.isEmpty()) {
            flash(WARN, "could not read that contact's name - type it instead");
            return;
        }
        // Fills the name, opens PEOPLE and redraws.
        personName.setText(name);
        showTab("PEOPLE");
        showEditor();
        flash(-1, name + " - now choose their glyph");
    }

    /** Reads the display name of the one picked contact, via the picker's own
     * URI - no query over the contacts list happens here at all. */
    private String contactName(Uri contact) {
        // Reads only the display name of this one URI.
        try (Cursor cursor = getContentResolver().query(contact,
                new String[]{ContactsContract.Contacts.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                String name = cursor.getString(0);
                // Trimmed; null becomes empty.
                return (name == null ? "" : name.trim());
            }
        } catch (Exception ignored) {
        }
        return "";
    }

    // ── access + rules ────────────────────────────────────────────────────────

    private void showAccess() {
        // Rebuilt each refresh; granted leaves it empty.
        accessNote.removeAllViews();
        if (accessGranted) return;
        LinearLayout box = column();
        box.setBackground(outline());
        box.setPadding(dp(12), dp(12), dp(12), dp(12));
        box.addView(text("notification access is not granted, so nobody's " +
                "glyph can play yet", 9, WARN));
        box.addView(gap(10));
        box.addView(chip("GRANT ACCESS", v -> openAccess()),
                new LinearLayout.LayoutParams(WRAP, WRAP));
        accessNote.addView(box);
        accessNote.addView(gap(22));
    }

    private void showRules(JSONArray rules) throws Exception {
        rulesList.removeAllViews();
        // the table shows the FILTERS only - rules the people tab owns show
        // up there as that person, so they are never listed twice
        int running = 0;
        for (int i = 0; i < rules.length(); i++) {
            JSONObject rule = rules.getJSONObject(i);
            if (rule.optBoolean("person")) continue;
            LinearLayout.LayoutParams row = new LinearLayout.LayoutParams(MATCH, WRAP);
            // Rows after the first get 10dp above.
            if (running++ > 0) row.topMargin = dp(10);
            // The index passed is the rule's place in the full list, so with [person, filter,
            // filter] the rows read 02 and 03.
            rulesList.addView(ruleRow(i, rule.optString("from"),
                    rule.optString("app"), rule.optString("spec")), row);
        }
        // The header counts only the rules shown.
        rulesHeader.setText(running == 0 ? "RULES" : "RULES / " + running);
        if (running == 0) rulesList.addView(text(
                "none - the people are all the rules there are", 9, DIM));
    }

    private View ruleRow(int index, String from, String toApp, String toSpec) {
        // Two digits, 1-based.
        TextView number = spaced(String.format("%02d", index + 1), 9, DIM, 0.2f);
        number.setTextColor(inverting(DIM));
        number.setDuplicateParentStateEnabled(true);

        TextView who = text(from, 13, INK);
        who.setSingleLine(true);
        who.setEllipsize(TextUtils.TruncateAt.END);
        who.setTextColor(inverting(INK));
        who.setDuplicateParentStateEnabled(true);

        TextView what = text(specLabel(toSpec), 10, SOFT);
        what.setSingleLine(true);
        what.setEllipsize(TextUtils.TruncateAt.END);
        what.setTextColor(inverting(SOFT));
        what.setDuplicateParentStateEnabled(true);

        LinearLayout line = row();
        line.setGravity(Gravity.CENTER_VERTICAL);
        line.addView(number);
        line.addView(gap(10));
        line.addView(who, new LinearLayout.LayoutParams(0, -2, 1));
        line.addView(gap(10));
        line.addView(what);

        LinearLayout cell = column();
        cell.setBackground(pressable());
        cell.setPadding(dp(12), dp(12), dp(12), dp(12));
        cell.addView(line);
        // The app line appears only when set.
        if (!toApp.isEmpty()) {
            TextView in = text(toApp, 9, DIM);
            in.setSingleLine(true);
            // Ellipsized at the start, so the end of a long package name stays visible.
            in.setEllipsize(TextUtils.TruncateAt.START);
            in.setTextColor(inverting(DIM));
            in.setDuplicateParentStateEnabled(true);
            cell.addView(gap(4));
            cell.addView(in);
        }
        // A tap on the cell plays the rule's spec.
        cell.setOnClickListener(v -> post("/play?spec=" + enc(toSpec), null,
                ok -> flash(INK, "playing " + specLabel(toSpec))));

        LinearLayout whole = row();
        whole.addView(cell, new LinearLayout.LayoutParams(0, -2, 1));
        whole.addView(gap(10));
        // The remove cell is 52dp wide and full height.
        whole.addView(remove(index, from),
                new LinearLayout.LayoutParams(dp(52), MATCH));
        return whole;
    }

    private View remove(int index, String from) {
        LinearLayout cell = row();
        cell.setGravity(Gravity.CENTER);
        cell.setBackground(pressable());
        cell.addView(cross(), new LinearLayout.LayoutParams(dp(11), dp(11)));
        cell.setOnClickListener(v -> {
            // The token is "rule:" and the index.
            String token = "rule:" + index;
            long now = SystemClock.elapsedRealtime();
            // Armed only on the same token within the window.
            boolean armed = token.equals(armedDelete) && now - armedAt <= CONFIRM_MS;
            if (!armed) {
                armedDelete = token;
                armedAt = now;
                flash(SOFT, "tap again to remove " + from);
                return;
            }
            armedDelete = "";
            // Deletes by index.
            post("/rule?delete=" + index, null, ok -> {
                flash(INK, "removed " + from);
                refresh();
            });
        });
        return cell;
    }

    private View cross() {
        View crossView = new View(this) {
            private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
            @Override protected void onDraw(Canvas cv) {
                // Black while pressed, to stay visible on the white fill.
                p.setColor(isPressed() ? ONDARK : SOFT);
                p.setStrokeWidth(hair() + 1);
                cv.drawLine(0, 0, getWidth(), getHeight(), p);
                cv.drawLine(getWidth(), 0, 0, getHeight(), p);
            }

            // Redraws when the pressed state changes.
            @Override protected void drawableStateChanged() {
                super.drawableStateChanged();
                invalidate();
            }
        };
        // The cross follows its parent's pressed state.
        crossView.setDuplicateParentStateEnabled(true);
        return crossView;
    }

    private void addRule() {
        String from = ruleFrom.getText().toString().trim();
        // An empty word is refused.
        if (from.isEmpty()) { flash(WARN, "say what to match first"); return; }
        int pick = ruleSpec.getSelectedItemPosition();
        // Guards an empty or stale pick.
        if (pick < 0 || pick >= specs.size()) {
            flash(WARN, "pick what it should show"); return;
        }
        String restrictTo = ruleApp.getText().toString().trim();
        // The app is sent only when typed.
        post("/rule?from=" + enc(from) + "&spec=" + enc(specs.get(pick))
                        + (restrictTo.isEmpty() ? "" : "&app=" + enc(restrictTo)),
                null, ok -> {
                    // Both fields clear after adding.
                    ruleFrom.setText(""); ruleApp.setText("");
                    flash(INK, "added " + from);
                    refresh();
                });
    }

    // ── designs ───────────────────────────────────────────────────────────────

    private void fromText() {
        // Empty text does nothing.
        String lines = textInput.getText().toString().trim();
        if (lines.isEmpty()) return;
        Api.get("/render?text=" + enc(lines), out -> {
            try {
                // The answer key is "frame", not "values".
                JSONArray cells = new JSONObject(out).getJSONArray("frame");
                int[] frame = new int[169];
                for (int i = 0; i < frame.length; i++) frame[i] = cells.getInt(i);
                pad.setFrame(frame);
            } catch (Exception e) {
                // Any failure is flashed.
                flash(WARN, "could not render that");
            }
        });
    }

    private void saveDesign() {
        String name = designName.getText().toString().trim();
        // An unnamed design is refused.
        if (name.isEmpty()) { flash(WARN, "name the design first"); return; }
        // Posts the pad's pixels under the name.
        post("/design?name=" + enc(name), pixels(), ok -> {
            refresh();
            // A plain save only flashes.
            if (drawingFor == null) {
                flash(INK, "saved " + name);
            } else {
                // assign-first flow: the drawing exists now, so it is used
                // immediately - or, if nobody was named yet, just kept
                String who = drawingFor;
                drawingFor = null;
                showDrawingNote();
                // The new design becomes the person's glyph.
                personSpec = "design:" + name;
                showTab("PEOPLE");
                showEditor();
                // No name yet: saved and waits; otherwise the person is saved too.
                if (who.isEmpty()) flash(INK, "saved " + name + " - now say whose it is");
                else savePerson();
            }
        });
    }

    private String pixels() {
        StringBuilder out = new StringBuilder();
        // Comma-separated values: "0,255,0" and so on, 169 in all.
        for (int value : pad.getFrame()) {
            if (out.length() > 0) out.append(',');
            out.append(value);
        }
        return out.toString();
    }

    private static String reason(String body) {
        // Pulls the error string; with no match the whole body is kept.
        String cause = body.replaceAll(".*\"error\":\"([^\"]*)\".*", "$1");
        int at = cause.lastIndexOf("Exception: ");
        // Skips "Exception: ", 11 characters: "...IllegalStateException: busy" gives "busy".
        return at < 0 ? cause : cause.substring(at + 2 + 9);
    }

    // ── http helpers ──────────────────────────────────────────────────────────

    private void send(String path) { post(path, null, null); }

    private void post(String path, String body, Consumer<String> done) {
        Api.post(path, body, out -> {
            // Success is the substring "ok":true; done runs only then.
            if (out.contains("\"ok\":true")) {
                if (done != null) done.accept(out);
            } else if (out.contains("PRO_REQUIRED")) {
                refresh();
                new AlertDialog.Builder(this)
                        .setTitle("Automatic switching")
                        .setMessage("This option is part of the one-time upgrade. All faces, manual tools and glyph creation remain free.")
                        .setNegativeButton("BACK", null)
                        .setPositiveButton("VIEW UPGRADE", (dialog, which) -> showTab("SETTINGS"))
                        .show();
            } else {
                // Other failures flash the reason.
                flash(WARN, reason(out));
            }
        });
    }

    // ── presentation helpers ──────────────────────────────────────────────────

    private ScrollView scroll(View child) {
        ScrollView view = new ScrollView(this);
        // Content may draw into the padding.
        view.setClipToPadding(false);
        view.addView(child, new FrameLayout.LayoutParams(MATCH, WRAP));
        return view;
    }

    private LinearLayout column() {
        LinearLayout parent = new LinearLayout(this);
        parent.setOrientation(LinearLayout.VERTICAL);
        return parent;
    }

    private LinearLayout row() {
        LinearLayout parent = new LinearLayout(this);
        parent.setOrientation(LinearLayout.HORIZONTAL);
        return parent;
    }

    private static LinearLayout.LayoutParams share() {
        // -2 is WRAP_CONTENT; width 0 with weight 1 takes an equal share.
        return new LinearLayout.LayoutParams(0, -2, 1);
    }

    private View gap(int dipAmount) {
        View space = new View(this);
        // Square, so the same gap works in rows and columns.
        space.setLayoutParams(new LinearLayout.LayoutParams(dp(dipAmount), dp(dipAmount)));
        return space;
    }

    // lays items out in rows of `per`, each worth an equal share
    private void grid(LinearLayout parent, List<View> items, int per) {
        for (int r = 0; r < items.size(); r += per) {
            LinearLayout line = row();
            for (int c = 0; c < per; c++) {
                if (c > 0) line.addView(gap(10));
                int index = r + c;
                // Five items at three per row give a, b, c then d, e and an empty filler.
                line.addView(index < items.size() ? items.get(index) : new View(this), share());
            }
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(MATCH, WRAP);
            // Rows after the first get 10dp above.
            if (r > 0) params.topMargin = dp(10);
            parent.addView(line, params);
        }
    }

    private TextView text(String string, float size, int color) {
        TextView tv = new TextView(this);
        tv.setText(string);
        tv.setTextSize(size);
        tv.setTextColor(color);
        tv.setTypeface(Typeface.MONOSPACE);
        // 3dp extra between lines.
        tv.setLineSpacing(dp(3), 1);
        return tv;
    }

    private TextView spaced(String string, float size, int color, float tracking) {
        TextView tv = text(string, size, color);
        tv.setLetterSpacing(tracking);
        return tv;
    }

    private TextView caption(String string) {
        // Section captions: 9 sp, SOFT, wide tracking.
        return spaced(string, 9, SOFT, 0.28f);
    }

    // a mono label with a 1px rule running to the right edge
    private View header(TextView label) {
        View ln = new View(this);
        ln.setBackgroundColor(LINE);
        LinearLayout line = row();
        line.setGravity(Gravity.CENTER_VERTICAL);
        line.addView(label);
        line.addView(gap(12));
        // The line fills the rest of the row.
        line.addView(ln, new LinearLayout.LayoutParams(0, hair(), 1));
        return line;
    }

    private View rule(boolean vertical) {
        View ln = new View(this);
        ln.setBackgroundColor(LINE);
        // One hairline, vertical or horizontal.
        ln.setLayoutParams(vertical ? new LinearLayout.LayoutParams(hair(), MATCH)
                : new LinearLayout.LayoutParams(MATCH, hair()));
        return ln;
    }

    private EditText field(String hint) {
        EditText et = new EditText(this);
        // Sequential ids, starting at FIRST_FIELD_ID.
        et.setId(nextFieldId++);
        et.setHint(hint);
        et.setSingleLine(true);
        et.setTextSize(13);
        et.setInputType(InputType.TYPE_CLASS_TEXT);
        et.setTextColor(INK);
        et.setHintTextColor(DIM);
        et.setHighlightColor(0x40FFFFFF);
        et.setTypeface(Typeface.MONOSPACE);
        // No background; withButton draws the underline.
        et.setBackground(null);
        et.setPadding(0, dp(8), 0, dp(10));
        GradientDrawable cursor = new GradientDrawable();
        cursor.setColor(INK);
        // The cursor is at least 2px wide.
        cursor.setSize(Math.max(2, hair()), 0);
        et.setTextCursorDrawable(cursor);
        return et;
    }

    // underline-only input; turns solid white while focused
    private View withButton(EditText field, View button) {
        View ln = new View(this);
        ln.setBackgroundColor(LINE);
        // The underline turns white while focused.
        field.setOnFocusChangeListener((v, focused) -> ln.setBackgroundColor(focused ? INK : LINE));
        LinearLayout line = row();
        line.setGravity(Gravity.CENTER_VERTICAL);
        line.addView(field, new LinearLayout.LayoutParams(0, -2, 1));
        if (button != null) {
            line.addView(gap(12));
            line.addView(button);
        }
        LinearLayout wrap = column();
        wrap.addView(line);
        wrap.addView(ln, new LinearLayout.LayoutParams(MATCH, hair()));
        return wrap;
    }

    private TextView chip(String label, View.OnClickListener listener) {
        TextView tv = spaced(label, 9, INK, 0.12f);
        tv.setTextColor(inverting(INK));
        tv.setGravity(Gravity.CENTER);
        tv.setBackground(pressable());
        // 44dp minimum height for touch.
        tv.setMinHeight(dp(44));
        tv.setPadding(dp(12), dp(14), dp(12), dp(14));
        tv.setOnClickListener(listener);
        return tv;
    }

    private TextView toggle(String label, View.OnClickListener listener) {
        TextView tv = chip(label, listener);
        // Selected toggles fill white.
        tv.setBackground(selectable());
        // Black text when pressed or selected.
        tv.setTextColor(inverting(INK, true));
        return tv;
    }

    // a chip lights solid while pressed or selected
    private StateListDrawable selectable() {
        GradientDrawable solid = new GradientDrawable();
        solid.setCornerRadius(dp(8));
        solid.setColor(INK);
        StateListDrawable states = new StateListDrawable();
        // Pressed and selected come before the catch-all.
        states.addState(new int[]{android.R.attr.state_pressed}, solid);
        states.addState(new int[]{android.R.attr.state_selected}, solid);
        states.addState(new int[]{}, outline());
        return states;
    }

    private View tile(String num, String name, View.OnClickListener listener) {
        TextView n = spaced(num, 9, DIM, 0.2f);
        n.setTextColor(inverting(DIM));
        n.setDuplicateParentStateEnabled(true);
        TextView label = text(name, 13, INK);
        label.setTextColor(inverting(INK));
        label.setSingleLine(true);
        label.setDuplicateParentStateEnabled(true);
        LinearLayout tile = column();
        tile.setBackground(pressable());
        // Tighter padding on a wide screen.
        tile.setPadding(dp(12), dp(wide ? 10 : 14), dp(12), dp(wide ? 12 : 16));
        tile.addView(n);
        tile.addView(gap(4));
        tile.addView(label);
        tile.setOnClickListener(listener);
        return tile;
    }

    // tiny chevron drawn in grey
    private View caret() {
        return caret(false, SOFT);
    }

    private View caret(final boolean up, final int color) {
        View c = new View(this) {
            private final Path path = new Path();
            private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);

            @Override
            protected void onDraw(Canvas cv) {
                p.setColor(color);
                // The reused path is reset on each draw.
                path.reset();
                // Up: base along the bottom, apex at top centre.
                if (up) {
                    path.moveTo(0, getHeight());
                    path.lineTo(getWidth(), getHeight());
                    path.lineTo(getWidth() / 2f, 0);
                } else {
                    path.moveTo(0, 0);
                    path.lineTo(getWidth(), 0);
                    path.lineTo(getWidth() / 2f, getHeight());
                }
                path.close();
                cv.drawPath(path, p);
            }
        };
        // 8 by 5 dp.
        c.setLayoutParams(new LinearLayout.LayoutParams(dp(8), dp(5)));
        return c;
    }

    // rounded dark box with a mid-grey hairline border
    private GradientDrawable outline() {
        GradientDrawable box = new GradientDrawable();
        box.setCornerRadius(dp(8));
        box.setColor(SURFACE);
        box.setStroke(hair(), LINE);
        return box;
    }

    private GradientDrawable panel() {
        GradientDrawable box = new GradientDrawable();
        box.setCornerRadius(dp(8));
        box.setColor(PANEL);
        box.setStroke(hair(), LINE);
        return box;
    }

    private StateListDrawable pressable() {
        GradientDrawable down = new GradientDrawable();
        down.setCornerRadius(dp(8));
        down.setColor(INK);
        StateListDrawable states = new StateListDrawable();
        // Pressed first, then the outline.
        states.addState(new int[]{android.R.attr.state_pressed}, down);
        states.addState(new int[]{}, outline());
        return states;
    }

    // labels swap to black on press
    private static ColorStateList inverting(int idle) {
        return inverting(idle, false);
    }

    /**
     * Pressed, and optionally selected, turn labels black.
     */
    private static ColorStateList inverting(int idle, boolean selectedToo) {
        if (!selectedToo) {
            return new ColorStateList(
                    new int[][]{{android.R.attr.state_pressed}, {}},
                    new int[]{ONDARK, idle});
        }
        return new ColorStateList(
                new int[][]{
                        {android.R.attr.state_pressed},
                        {android.R.attr.state_selected},
                        {}},
                new int[]{ONDARK, ONDARK, idle});
    }

    // keep content clear of the status bar, navigation bar and cutouts
    private void fitToSystemBars(View view) {
        view.setOnApplyWindowInsetsListener((v, insets) -> {
            Insets bars = insets.getInsets(WindowInsets.Type.systemBars()
                    | WindowInsets.Type.displayCutout());
            // The keyboard's bottom inset.
            int keyboard = insets.getInsets(WindowInsets.Type.ime()).bottom;
            // The larger of bar and keyboard, plus 12dp: a 48px bar and an 800px keyboard give
            // 800px plus 12dp.
            int bottom = Math.max(bars.bottom, keyboard) + dp(12);
            // 20dp beside the bars, 16dp below the top.
            v.setPadding(bars.left + dp(20), bars.top + dp(16), bars.right + dp(20), bottom);
            return insets;
        });
    }

    /**
     * At density 3, round(2.1) is 2; at 1, it is 1.
     */
    private int hair() { return Math.max(1, Math.round(density * 0.7f)); }

    private int dp(int value) {
        // Truncates: 7dp at density 2.625 is 18.375, so 18px.
        return (int) (value * density);
    }

    private void flash(int color, String message) {
        report(color, message);
        // refresh leaves the message alone for 2.6 s.
        holdStatusUntil = System.currentTimeMillis() + 2600;
        // Cancels a pending restore so messages do not cut each other short.
        status.removeCallbacks(restoreStatus);
        // After 2.6 s the status returns through refresh.
        status.postDelayed(restoreStatus, 2600);
    }

    private static String enc(String s) {
        // Form encoding: a space becomes "+".
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }
}
