package dev.cyvelio;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends Activity {
  private static final String[] SMART_LABELS = {
      "battery under 15% shows the battery", "a focus timer takes over", "a meeting under 10 min takes over",
    "a person's message shows their glyph", "use Night Clock from 11 pm to 6 am",
    "a dot when an alarm is set within 12 h", "rain expected within an hour shows the estimated countdown"
  };

  private LinearLayout faceDetails;
  private boolean faceGroupsInitialized;
  private LinearLayout facePicker;
  private boolean rotationSaving;
  private Store store;
  private boolean wide;
  private final Map<String, View> panels = new LinkedHashMap<>();
  private final Map<String, Boolean> faceGroupsOpen = new LinkedHashMap<>();
  private String openFace = "";
  private String pendingQuickTool = "";

  private void showFaces(JSONObject catalog) throws Exception {
    String primary = catalog.optString("primary", "smart");
    openFace = primary; Map<String, String> specs = new LinkedHashMap<String, String>();
    JSONObject info = catalog.optJSONObject("facesAbout"); JSONArray catalogFaces = catalog.getJSONArray("faces");
    for (int i = 0; i < catalogFaces.length(); i++) { String face = catalogFaces.optString(i);
      JSONObject item = info == null ? null : info.optJSONObject(face); String needs = item == null ? "" : item.optString("needs", "");
      specs.put(face, needs.isEmpty() ? "" : "needs " + needs); }
    JSONArray catalogDesigns = catalog.getJSONArray("designs");
    for (int i = 0; i < catalogDesigns.length(); i++) specs.put("design:" + catalogDesigns.getString(i), "your design");
    JSONArray catalogAnimations = catalog.getJSONArray("animations");
    for (int i = 0; i < catalogAnimations.length(); i++) specs.put("anim:" + catalogAnimations.getString(i), "animation");
    for (String state : ManualStates.names()) specs.put("state:" + state, state.contains(":") ? "manual preview" : "manual state face");
    // Added after the catalog entries so a primary or rotation face the catalog no longer lists
    // still gets a tile. The primary goes first, so a face that is both is labelled "current
    // face".
    List<String> rotation = rotationFaces(catalog); if (!primary.isEmpty() && !specs.containsKey(primary)) specs.put(primary, "current face");
    for (String face : rotation) if (!specs.containsKey(face)) specs.put(face, "saved rotation choice");
    // Only the first build opens Clocks and the primary's group. Later rebuilds keep whatever the
    // user expanded or collapsed in faceGroupsOpen.
    if (!faceGroupsInitialized) { faceGroupsOpen.put("Clocks", Boolean.TRUE); faceGroupsOpen.put(FaceCatalog.group(primary), Boolean.TRUE);
      faceGroupsInitialized = true; }
    facePicker.removeAllViews();
    TextView hint = text("Tap a preview to show it. Check In rotation to include it when you double tap.", 9, 0xff969696);
    facePicker.addView(hint); facePicker.addView(gap(8));
    Map<String, List<String>> groups = FaceCatalog.grouped(new java.util.ArrayList<String>(specs.keySet()));
    for (final Map.Entry<String, List<String>> group : groups.entrySet()) {
      int included = 0;
      for (String face : group.getValue()) if (rotation.contains(face)) included++;
      final String category = group.getKey();
      // For example, "Clocks · 1 face · 0 in rotation" or "Clocks · 4 faces · 2 in rotation".
      final String summary = category + " \u00B7 " + group.getValue().size() + (group.getValue().size() == 1 ? " face \u00B7 " : " faces \u00B7 ") + included + " in rotation";
      boolean shown = Boolean.TRUE.equals(faceGroupsOpen.get(category));
      final TextView heading = text((shown ? "\u2212 " : "+ ") + summary, 12, 0xffffffff);
      heading.setPadding(dp(8), dp(14), dp(8), dp(14)); heading.setAccessibilityHeading(true);
      heading.setContentDescription(summary + (shown ? ", expanded" : ", collapsed"));
      final LinearLayout content = column(); List<View> carousel = new java.util.ArrayList<View>();
      for (final String face : group.getValue()) { LinearLayout item = column();
        item.addView(faceTile(face, faceLabel(face), specs.get(face), primary));
        final CheckBox box = new CheckBox(this); box.setText("In rotation"); box.setTextSize(9);
        box.setTextColor(0xffffffff); box.setButtonTintList(ColorStateList.valueOf(0xffb0b0b0));
        box.setMinHeight(dp(48)); box.setChecked(rotation.contains(face));
        box.setContentDescription("Include " + faceLabel(face) + " in double-tap rotation");
        box.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View view) {
          updateRotation(face, box.isChecked(), box); } });
        item.addView(box, new LinearLayout.LayoutParams(-1, -2)); carousel.add(item); }
      grid(content, carousel, wide ? 6 : 3); content.setVisibility(shown ? View.VISIBLE : View.GONE);
      heading.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View view) {
        // The new state is stored so the next rebuild, after a refresh, keeps this group open or
        // closed.
        boolean expand = content.getVisibility() != View.VISIBLE; faceGroupsOpen.put(category, expand);
        content.setVisibility(expand ? View.VISIBLE : View.GONE); heading.setText((expand ? "\u2212 " : "+ ") + summary);
        heading.setContentDescription(summary + (expand ? ", expanded" : ", collapsed")); } });
      facePicker.addView(heading); facePicker.addView(content);
    }
    facePicker.addView(gap(12)); facePicker.addView(wordsPicker(primary)); facePicker.addView(gap(12));
    LinearLayout packs = row(); packs.addView(chip("ANIMATIONS", new View.OnClickListener() {
      @Override public void onClick(View view) { showTab("ANIMATIONS"); } }), share());
    packs.addView(chip("GAMES", new View.OnClickListener() { @Override public void onClick(View view) {
      showTab("GAMES"); } }), share()); facePicker.addView(packs); facePicker.addView(gap(22));
    facePicker.addView(tapSection(catalog)); showFaceDetails(catalog, primary);
    // A pending quick tool scrolls the face tab down to its details once laid out.
    if (primary.equals(pendingQuickTool)) { pendingQuickTool = ""; final String selected = primary;
      faceDetails.post(new Runnable() { @Override public void run() {
        if (selected.equals(store.face())) ((ScrollView) panels.get("FACE")).smoothScrollTo(0, faceDetails.getTop()); } }); }
  }

  private View tapSection(JSONObject catalog) {
    LinearLayout section = column(); JSONObject visualizer = catalog.optJSONObject("visualizer");
    // Double tap cycling counts as on when the visualizer block or its tapCycle key is missing.
    final boolean enabled = visualizer == null || visualizer.optBoolean("tapCycle", true);
    List<String> rotation = rotationFaces(catalog); section.addView(header(caption("DOUBLE TAP"))); section.addView(gap(6));
    section.addView(text("Double tap moves through your chosen faces. During an automatic state, it changes that state's face. Shake for details, or to use the selected game or tool.",
        9, 0xff969696)); section.addView(gap(8));
    if (!Entitlements.gesturesAllowed()) section.addView(text(
        "Unlock Advanced in Settings for shake, double tap and tilt controls. Manual face selection and tool buttons remain free.",
        13, 0xffffffff));
    if (Entitlements.gesturesAllowed()) section.addView(switchRow("double tap cycles faces", enabled,
        new View.OnClickListener() {
      // enabled was captured when the section was built. The refresh after the post rebuilds it,
      // so the next tap toggles from the new state.
      @Override public void onClick(View view) { final boolean turnOn = !enabled;
        post("/settings?tapCycle=" + (turnOn ? 1 : 0), null, new Consumer<String>() {
          @Override public void accept(String response) { flash(0xffffffff, "double tap " + (turnOn ? "on" : "off")); refresh(); } }); }
    }));
    section.addView(gap(8));
    section.addView(text("Your rotation, in order. Tap a chip to remove it; add faces with the category checkboxes above.", 9, 0xff969696));
    section.addView(gap(6)); LinearLayout rowChips = null; List<String> displayed = new java.util.ArrayList<String>(rotation);
    int chipsPerRow = wide ? 4 : 2; int chipIndex = 0;
    // A new row starts every chipsPerRow chips. With 5 faces and 2 per row, the rows hold 2, 2 and
    // 1, and the lone last chip, weighted 1 with zero width, spans its whole row.
    for (final String face : displayed) { if (rowChips == null || chipIndex % chipsPerRow == 0) {
        rowChips = new LinearLayout(this); rowChips.setOrientation(LinearLayout.HORIZONTAL); section.addView(rowChips); }
      chipIndex++;
      boolean on = rotation.contains(face);
      // The number is the face's 1-based place in the rotation, so the first face reads "1. ".
      TextView item = text((on ? (rotation.indexOf(face) + 1) + ". " : "") + faceLabel(face), 9, on ? 0xffffffff : 0xff969696);
      item.setPadding(dp(10), dp(8), dp(10), dp(8)); GradientDrawable box = new GradientDrawable(); box.setCornerRadius(dp(14));
      box.setStroke(dp(1), on ? 0xffffffff : 0xff969696); item.setBackground(box);
      LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, -2, 1); params.setMargins(0, 0, dp(6), dp(6));
      item.setLayoutParams(params); item.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View view) {
        // Tapping a chip always removes the face. updateRotation still refuses if it was the last
        // one.
        updateRotation(face, false, null); } }); rowChips.addView(item);
    }
    return section;
  }
  /** A face preview tile with its label and note; tapping it selects the face. */
  private View faceTile(final String face, final String title, String requirement, String active) {
    GlyphGridView thumb = new GlyphGridView(this); thumb.setMaxSize(dp(60)); showOn(thumb, face);
    TextView caption = text(title, 9, 0xffffffff); caption.setSingleLine(true);
    caption.setEllipsize(TextUtils.TruncateAt.END); caption.setGravity(Gravity.CENTER_HORIZONTAL);
    LinearLayout tile = column(); tile.setGravity(Gravity.CENTER_HORIZONTAL); tile.setPadding(dp(6), dp(10), dp(6), dp(8));
    tile.setBackground(framed(face.equals(active)));
    tile.addView(thumb, new LinearLayout.LayoutParams(dp(60), dp(60))); tile.addView(gap(6));
    tile.addView(caption, new LinearLayout.LayoutParams(-1, -2));
    if (!requirement.isEmpty()) { TextView needs = text(requirement, 9, requirement.startsWith("needs") ? 0xffb0b0b0 : 0xff969696);
      needs.setSingleLine(true); needs.setEllipsize(TextUtils.TruncateAt.END); needs.setGravity(Gravity.CENTER_HORIZONTAL);
      tile.addView(needs, new LinearLayout.LayoutParams(-1, -2)); }
    tile.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View view) { chooseFace(face, title); } });
    return tile;
  }
  private void chooseFace(String face, String title) {
    Store store = new Store(this); String previous = store.face();
    // Games and the stopwatch are never stored as quickTool.lastFace. Any other previous face is.
    if (!Arcade.isGame(previous) && !Games.isGame(previous) && !previous.equals("stopwatch"))
      store.preferences().edit().putString("quickTool.lastFace", previous).apply();
    openFace = face;
    // The calendar prompt is only raised here; the face is posted either way.
    if (face.equals("meeting") && !Meetings.allowed(this)) askCalendar();
    post("/primary?spec=" + enc(face), null, new Consumer<String>() { @Override public void accept(String response) {
      // Recentring happens only for arcade games, and only after the server has answered.
      if (Arcade.isGame(face)) Compositor.get(MainActivity.this).recenterArcade();
      flash(0xffffffff, "face: " + title); refresh(); } });
  }
  private static String faceLabel(String face) { return FaceCatalog.label(face); }

  /** The catalog's rotation order, or the stored one when the catalog has none. */
  private List<String> rotationFaces(JSONObject catalog) {
    JSONObject visualizer = catalog.optJSONObject("visualizer");
    JSONArray configured = visualizer == null ? null : visualizer.optJSONArray("tapFaces");
    List<String> faces = new java.util.ArrayList<String>();
    if (configured != null) for (int i = 0; i < configured.length(); i++) {
      String face = configured.optString(i);
      // Blank and duplicate entries are dropped and the first occurrence keeps its place. If
      // nothing is left, the stored list is used instead.
      if (!face.isEmpty() && !faces.contains(face)) faces.add(face);
    }
    return faces.isEmpty() ? new Store(this).tapFaces() : faces;
  }

  /// Adds or removes one face from the saved double-tap rotation.
  private void updateRotation(String face, boolean enabled, final CheckBox revert) {
    Store store = new Store(this); List<String> faces = new java.util.ArrayList<String>(store.tapFaces());
    // Only one rotation save may be in flight. A second toggle meanwhile is dropped and its
    // checkbox is reset to the stored state, not to what the pending save will write.
    boolean previous = faces.contains(face); if (rotationSaving) {
      if (revert != null) revert.setChecked(previous); flash(0xff969696, "saving rotation"); return; }
    if (enabled && !faces.contains(face)) faces.add(face); if (!enabled) faces.remove(face);
    // The rotation may never become empty. Removing the last face is refused locally, with no
    // request sent.
    if (faces.isEmpty()) { if (revert != null) revert.setChecked(previous); flash(0xffd71921, "keep at least one face"); return; }
    rotationSaving = true;
    // The whole list is sent as a URI-encoded JSON array, so order is kept. The in-flight flag is
    // cleared whatever the response; success is judged by the response containing "ok":true.
    Api.post("/settings?tapFaces=" + Uri.encode(new JSONArray(faces).toString()), null, new Consumer<String>() {
      @Override public void accept(String response) { rotationSaving = false;
        if (!response.contains("\"ok\":true")) { if (revert != null) revert.setChecked(previous);
          flash(0xffd71921, reason(response)); } refresh(); } });
  }

  private View wordsPicker(String primary) { // custom words shown as a text: face
    final EditText words = field("or words to show"); words.setId(View.NO_ID);
    // With no id and saving disabled, the platform never restores typed text into this field, so
    // after each rebuild it shows only what the current primary implies.
    words.setSaveEnabled(false);
    // Strips the 5-character "text:" prefix, so "text:hello" shows "hello".
    if (primary.startsWith("text:")) words.setText(primary.substring(5)); View button = chip("SET", new View.OnClickListener() { @Override public void onClick(View view) {
      String value = words.getText().toString().trim();
      if (value.isEmpty()) { flash(0xffd71921, "type the words first"); return; }
      chooseFace("text:" + value, "\"" + value + "\"");
    } }); return withButton(words, button);
  }

  private void showFaceDetails(JSONObject catalog, String primary) throws Exception {
    faceDetails.removeAllViews();
    if (store.preferences().getBoolean("quickTool.active", false))
      faceDetails.addView(chip("RETURN TO PREVIOUS FACE", new View.OnClickListener() {
        @Override public void onClick(View view) { returnFromQuickTool(MainActivity.this); refresh(); } }));
    JSONObject smart = catalog.optJSONObject("smart"); if (smart == null) smart = new JSONObject();
    // openFace is used only when it equals the primary or is a known face. Anything else falls
    // back to the primary.
    String requested = openFace.isEmpty() ? primary : openFace; String selected = requested.equals(primary)
        || Faces.isFace(requested) ? requested : primary;
    String resting = smart.optString("resting", "clock");
    if (primary.equals("smart")) {
      faceDetails.addView(header(caption("SMART FACE")));
      faceDetails.addView(gap(6));
      faceDetails.addView(text("Smart normally stays active. Choose its resting face below. With the upgrade, enabled states take over in the priority you set in Advanced.", 9, 0xff969696));
      faceDetails.addView(gap(12)); LinearLayout restRow = row(); restRow.setGravity(Gravity.CENTER_VERTICAL);
      TextView label = text("rests on", 13, 0xffffffff); restRow.addView(label); restRow.addView(gap(12));
      restRow.addView(restingPicker(catalog, resting), new LinearLayout.LayoutParams(0, -2, 1));
      faceDetails.addView(restRow); faceDetails.addView(gap(12));
      JSONObject options = smart.optJSONObject("options"); List<View> rules = new java.util.ArrayList<View>();
      // SMART_LABELS is indexed in step with Store.SMART_OPTIONS, so both must keep the same order
      // and SMART_LABELS must be at least as long.
      for (int i = 0; i < Store.SMART_OPTIONS.length; i++) { final String option = Store.SMART_OPTIONS[i];
        final boolean enabled = options != null && options.optBoolean(option);
        // The low-battery label shows the stored threshold rather than its fixed text.
        String text = option.equals("lowbattery") ? "battery at " + store.lowBatteryLevel() + "% or below" : SMART_LABELS[i];
        rules.add(switchRow(text, enabled, new View.OnClickListener() { @Override public void onClick(View view) {
      // Without pro the switches still show, but tapping one only opens Settings.
      if (!store.pro()) { showTab("SETTINGS"); return; }
          if (option.equals("meeting") && !enabled && !Meetings.allowed(MainActivity.this)) askCalendar();
          // enabled is the state at build time, so this posts its opposite: 0 to turn off, 1 to
          // turn on.
          post("/smart?" + option + "=" + (enabled ? 0 : 1), null, new Consumer<String>() { @Override public void accept(String response) { refresh(); } }); }
        })); }
      grid(faceDetails, rules, wide ? 2 : 1);
      if (!store.pro()) faceDetails.addView(chip("UNLOCK AUTOMATIC SWITCHING", new View.OnClickListener() {
        @Override public void onClick(View view) { showTab("SETTINGS"); } }));
      faceDetails.addView(gap(22));
      // Only a resting face from Faces gets a settings panel. A design or animation resting choice
      // gets none.
      String restFace = Faces.isFace(resting) ? resting : "";
      if (Faces.isFace(restFace)) { faceSettings(catalog, restFace); faceDetails.addView(gap(22)); }
    } else if (selected.startsWith("state:")) { faceDetails.addView(AdvancedUi.choice(this, store,
        selected.substring(6), new Runnable() { @Override public void run() { Compositor.get(MainActivity.this).primaryChanged(); refresh(); } }));
    } else if (Faces.isFace(selected)) { faceSettings(catalog, selected); faceDetails.addView(gap(22)); }
    else if (selected.startsWith("design:") || selected.startsWith("anim:") || selected.startsWith("text:"))
      faceDetails.addView(AdvancedUi.choice(this, store, selected, new Runnable() { @Override public void run() {
        Compositor.get(MainActivity.this).primaryChanged(); refresh(); } }));
    musicSection(catalog);
  }

  /** A dropdown of the faces, designs and animations Smart can rest on. */
  private View restingPicker(JSONObject catalog, String resting) throws Exception {
    final List<String> faces = new java.util.ArrayList<String>(); List<String> labels = new java.util.ArrayList<String>();
    // Smart is left out so it can never rest on itself.
    for (String fixedFace : Faces.NAMES) { if (fixedFace.equals("smart")) continue; faces.add(fixedFace); labels.add(faceLabel(fixedFace)); }
    JSONArray designs = catalog.getJSONArray("designs");
    for (int i = 0; i < designs.length(); i++) { faces.add("design:" + designs.getString(i)); labels.add("your " + designs.getString(i)); }
    JSONArray animations = catalog.getJSONArray("animations");
    for (int i = 0; i < animations.length(); i++) { faces.add("anim:" + animations.getString(i)); labels.add(animations.getString(i)); }
    // faces and labels stay parallel lists, so a spinner position indexes both.
    int initial = SavedChoice.include(faces, labels, resting, specLabel(resting));
    Spinner picker = dropdown(labels); picker.setSelection(initial);
    // Only react to a user's pick (onTouch precedes onItemSelected); setSelection stays silent.
    final boolean[] fromUser = { false };
    picker.setOnTouchListener(new View.OnTouchListener() { @Override public boolean onTouch(View view, MotionEvent event) {
        // Returning false lets the spinner still handle the touch and open its list.
        fromUser[0] = true; return false; } });
    picker.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      @Override public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        if (!fromUser[0]) return;
        final String face = faces.get(position); if (face.equals("meeting") && !Meetings.allowed(MainActivity.this)) askCalendar();
        post("/smart?resting=" + enc(face), null, new Consumer<String>() { @Override public void accept(String response) {
          flash(0xffffffff, "smart rests on " + labels.get(position)); refresh(); } });
      }
      @Override public void onNothingSelected(AdapterView<?> parent) { } });
    return picker;
  }

  /** Shows the full weather report in a dialog that refreshes its text every second. */
  private void showWeatherReport(final String face) {
    final TextView reportView = text("Loading weather\u2026", 13, 0xffffffff); reportView.setPadding(dp(18), dp(12), dp(18), dp(12));
    reportView.setTextIsSelectable(true); ScrollView scroll = scroll(reportView); scroll.setBackgroundColor(0xff000000);
    final AlertDialog dialog = new AlertDialog.Builder(this).setTitle("Weather details").setView(scroll)
        .setPositiveButton("Done", null).setNeutralButton("Refresh", null).create();
    final Handler handler = new Handler(Looper.getMainLooper());
    // The tick stops rescheduling itself once the dialog is no longer showing. Dismissal also
    // removes any pending tick.
    Runnable tick = new Runnable() { @Override public void run() { if (!dialog.isShowing()) return;
        String text = WeatherFaces.fullReport(store, face, System.currentTimeMillis())
          // Each slash-separated part of the report becomes its own paragraph.
          .replace(" / ", "\n\n")
          + "\n\nWeather: Open-Meteo\nAir quality: CAMS via Open-Meteo. US AQI; model estimates, not a local sensor.";
        // The text is replaced only when it changed, so the selectable text keeps its selection
        // and scroll between one-second ticks.
        if (!text.contentEquals(reportView.getText())) reportView.setText(text); handler.postDelayed(this, 1000L); } };
    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() { @Override public void onDismiss(DialogInterface d) {
        handler.removeCallbacks(tick); } });
    // The neutral listener is set here because dialog buttons exist only once shown. Setting it
    // directly on the button keeps Refresh from dismissing the dialog.
    dialog.setOnShowListener(new DialogInterface.OnShowListener() { @Override public void onShow(DialogInterface d) {
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(new View.OnClickListener() {
          // This placeholder differs from any report, so the next tick, within a second, replaces
          // it with the current report.
          @Override public void onClick(View v) { WeatherFeed.shared().refresh(); reportView.setText("Refreshing weather\u2026"); } });
        // Ticking starts on show, because a tick that runs before then returns without
        // rescheduling.
        handler.post(tick); } });
    dialog.show();
  }

}
