package dev.cyvelio;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Insets;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.WindowInsets;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends Activity {
    // ── palette: black, white, greys and one red for errors ───────────────────
    private static final int BG = 0xFF0F0F0F;
    private static final int PANEL = 0xFF0A0A0A;
    private static final int LINE = 0xFF262626;        // mid grey
    private static final int DIM = 0xFF969696;         // mid grey text
    private static final int SOFT = 0xFFB0B0B0;        // light grey text
    private static final int INK = 0xFFFFFFFF;
    private static final int ONDARK = 0xFF000000;
    private static final int WARN = 0xFFD71921;        // red: errors

    private float density;
    private boolean wide;
    private TextView status;

    private EditText textInput, designName, ruleFrom, ruleApp;

    private GlyphGridView pad;
    private String drawingFor;

    private Spinner ruleSpec;
    private final List<String> specs = new ArrayList<>();
    private String personSpec = "";

    private LinearLayout accessNote;
    private LinearLayout rulesList;
    private TextView rulesHeader;
    private boolean accessGranted;

    private long holdStatusUntil;
    private final Runnable restoreStatus = this::refresh;
    private int nextFieldId = 0x00A60000;

    // ── access + rules ────────────────────────────────────────────────────────

    private void showAccess() {
        // Cleared on every call, so the return below also removes a note left over from before
        // access was granted.
        accessNote.removeAllViews();
        if (accessGranted) return;
        LinearLayout box = column();
        box.setBackground(outline());
        box.setPadding(dp(12), dp(12), dp(12), dp(12));
        box.addView(text("notification access is not granted, so nobody's " +
                "glyph can play yet", 9, WARN));
        box.addView(gap(10));
        box.addView(chip("GRANT ACCESS", v -> openAccess()),
                new LinearLayout.LayoutParams(-2, -2));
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
            LinearLayout.LayoutParams row = new LinearLayout.LayoutParams(-1, -2);
            // running counts only the visible rows, so the gap goes above every row except the
            // first one shown.
            if (running++ > 0) row.topMargin = dp(10);
            // The index passed is the position in the full rules array, including the skipped
            // person rules, because delete requests address rules by that position. The displayed
            // numbers can therefore skip values.
            rulesList.addView(ruleRow(i, rule.optString("from"),
                    rule.optString("app"), rule.optString("spec")), row);
        }
        rulesHeader.setText(running == 0 ? "RULES" : "RULES / " + running);
        if (running == 0) rulesList.addView(text(
                "none - the people are all the rules there are", 9, DIM));
    }

    private View ruleRow(int index, String from, String toApp, String toSpec) {
        TextView number = spaced(String.format("%02d", index + 1), 9, DIM, 0.2f);
        number.setTextColor(inverting(DIM));
        // Pressed state is copied from the row cell, so every label inverts together when the cell
        // is tapped.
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
        if (!toApp.isEmpty()) {
            TextView in = text(toApp, 9, DIM);
            in.setSingleLine(true);
            // Ellipsized at the start, so the tail end of a long app name stays visible.
            in.setEllipsize(TextUtils.TruncateAt.START);
            in.setTextColor(inverting(DIM));
            in.setDuplicateParentStateEnabled(true);
            cell.addView(gap(4));
            cell.addView(in);
        }
        // Tapping a row plays its glyph. Deleting is kept to the separate cell beside it.
        cell.setOnClickListener(v -> post("/play?spec=" + enc(toSpec), null,
                ok -> flash(INK, "playing " + specLabel(toSpec))));

        LinearLayout whole = row();
        whole.addView(cell, new LinearLayout.LayoutParams(0, -2, 1));
        whole.addView(gap(10));
        whole.addView(remove(index, from),
                new LinearLayout.LayoutParams(dp(52), -1));
        return whole;
    }

    // A delete that asks twice: one tap only ARMS it, so a careless hit
    // can no longer wipe a rule - tapping again within four seconds removes.
    // Arming is re-checked on every tap, so the choice can move to another
    // row.
    private String armedDelete = "";
    private long armedAt;

    private View remove(int index, String from) {
        LinearLayout cell = row();
        cell.setGravity(Gravity.CENTER);
        cell.setBackground(pressable());
        cell.addView(cross(), new LinearLayout.LayoutParams(dp(11), dp(11)));
        cell.setOnClickListener(v -> {
            // The token is keyed by the rule's index, so a second tap on a different row re-arms
            // instead of deleting. elapsedRealtime is used because it is monotonic, so changing
            // the wall clock can neither extend nor expire the four-second window.
            String token = "rule:" + index;
            long now = SystemClock.elapsedRealtime();
            boolean armed = token.equals(armedDelete) && now - armedAt <= 4000;
            if (!armed) {
                armedDelete = token;
                armedAt = now;
                flash(SOFT, "tap again to remove " + from);
                return;
            }
            // Disarm before the request, so a third tap starts a fresh confirmation rather than
            // sending another delete.
            armedDelete = "";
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
                p.setColor(isPressed() ? ONDARK : SOFT);
                p.setStrokeWidth(hair() + 1);
                cv.drawLine(0, 0, getWidth(), getHeight(), p);
                cv.drawLine(getWidth(), 0, 0, getHeight(), p);
            }

            // Redraw on every state change, because onDraw picks the stroke colour from
            // isPressed().
            @Override protected void drawableStateChanged() {
                super.drawableStateChanged();
                invalidate();
            }
        };
        // The cross takes its pressed state from the delete cell, so it turns dark with that
        // cell's solid background.
        crossView.setDuplicateParentStateEnabled(true);
        return crossView;
    }

    private void addRule() {
        String from = ruleFrom.getText().toString().trim();
        if (from.isEmpty()) { flash(WARN, "say what to match first"); return; }
        int pick = ruleSpec.getSelectedItemPosition();
        // The spinner reports -1 when it has nothing selected, and specs may be shorter than its
        // list, so both bounds are checked.
        if (pick < 0 || pick >= specs.size()) {
            flash(WARN, "pick what it should show"); return;
        }
        String restrictTo = ruleApp.getText().toString().trim();
        post("/rule?from=" + enc(from) + "&spec=" + enc(specs.get(pick))
                        + (restrictTo.isEmpty() ? "" : "&app=" + enc(restrictTo)),
                null, ok -> {
                    ruleFrom.setText(""); ruleApp.setText("");
                    flash(INK, "added " + from);
                    refresh();
                });
    }

    // ── designs ───────────────────────────────────────────────────────────────

    private void fromText() {
        String lines = textInput.getText().toString().trim();
        if (lines.isEmpty()) return;
        Api.get("/render?text=" + enc(lines), out -> {
            try {
                JSONArray cells = new JSONObject(out).getJSONArray("frame");
                // The reply must hold at least 169 cells. A shorter array makes getInt throw, and
                // that lands in the catch below, so a bad render leaves the pad unchanged.
                int[] frame = new int[169];
                for (int i = 0; i < frame.length; i++) frame[i] = cells.getInt(i);
                pad.setFrame(frame);
            } catch (Exception e) {
                flash(WARN, "could not render that");
            }
        });
    }

    private void saveDesign() {
        String name = designName.getText().toString().trim();
        if (name.isEmpty()) { flash(WARN, "name the design first"); return; }
        post("/design?name=" + enc(name), pixels(), ok -> {
            refresh();
            if (drawingFor == null) {
                flash(INK, "saved " + name);
            } else {
                // assign-first flow: the drawing exists now, so it is used
                // immediately - or, if nobody was named yet, just kept
                String who = drawingFor;
                drawingFor = null;
                showDrawingNote();
                // personSpec must point at the new design before the editor is shown and before
                // savePerson runs, so both use it.
                personSpec = "design:" + name;
                showTab("PEOPLE");
                showEditor();
                if (who.isEmpty()) flash(INK, "saved " + name + " - now say whose it is");
                else savePerson();
            }
        });
    }

    private String pixels() {
        StringBuilder out = new StringBuilder();
        for (int value : pad.getFrame()) {
            // Comma-joined with no trailing comma. For example, {0,5,0} is sent as "0,5,0".
            if (out.length() > 0) out.append(',');
            out.append(value);
        }
        return out.toString();
    }

    /**
     * Pulls the text of an "error" field out of a JSON reply, then drops everything up to the last
     * "Exception: " marker (2 + 9 is that marker's 11 characters). For example,
     * "java.lang.IllegalStateException: no such rule" becomes "no such rule". When no error field
     * matches, the whole body is shown as it came.
     */
    private static String reason(String body) {
        String cause = body.replaceAll(".*\"error\":\"([^\"]*)\".*", "$1");
        int at = cause.lastIndexOf("Exception: ");
        return at < 0 ? cause : cause.substring(at + 2 + 9);
    }

    // ── http helpers ──────────────────────────────────────────────────────────

    private void send(String path) { post(path, null, null); }

    private void post(String path, String body, Consumer<String> done) {
        Api.post(path, body, out -> {
            // Success is detected by a plain substring match on the reply body, not by parsing it.
            // done may be null, as send() passes.
            if (out.contains("\"ok\":true")) {
                if (done != null) done.accept(out);
            } else if (out.contains("PRO_REQUIRED")) {
                // Refresh first so the screen reflects the refused change before the dialog covers
                // it.
                refresh();
                new AlertDialog.Builder(this)
                        .setTitle("Automatic switching")
                        .setMessage("This option is part of the one-time upgrade. All faces, manual tools and glyph creation remain free.")
                        .setNegativeButton("BACK", null)
                        .setPositiveButton("VIEW UPGRADE", (dialog, which) -> showTab("SETTINGS"))
                        .show();
            } else {
                flash(WARN, reason(out));
            }
        });
    }

    // ── presentation helpers ──────────────────────────────────────────────────

    private ScrollView scroll(View child) {
        ScrollView view = new ScrollView(this);
        // Content may scroll into the inset padding rather than being clipped at it.
        view.setClipToPadding(false);
        view.addView(child, new FrameLayout.LayoutParams(-1, -2));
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
        return new LinearLayout.LayoutParams(0, -2, 1);
    }

    private View gap(int dipAmount) {
        View space = new View(this);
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
                // A short last row is padded with empty views, so every item keeps the same width.
                // For example, 5 items at 3 per row gives a second row of 2 items and 1 blank.
                line.addView(index < items.size() ? items.get(index) : new View(this), share());
            }
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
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
        tv.setLineSpacing(dp(3), 1);
        return tv;
    }

    private TextView spaced(String string, float size, int color, float tracking) {
        TextView tv = text(string, size, color);
        tv.setLetterSpacing(tracking);
        return tv;
    }

    private TextView caption(String string) {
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
        line.addView(ln, new LinearLayout.LayoutParams(0, hair(), 1));
        return line;
    }

    private View rule(boolean vertical) {
        View ln = new View(this);
        ln.setBackgroundColor(LINE);
        ln.setLayoutParams(vertical ? new LinearLayout.LayoutParams(hair(), -1)
                : new LinearLayout.LayoutParams(-1, hair()));
        return ln;
    }

    private EditText field(String hint) {
        EditText et = new EditText(this);
        // Each field gets a distinct id so the framework can save and restore its text separately
        // when the activity is recreated.
        et.setId(nextFieldId++);
        et.setHint(hint);
        et.setSingleLine(true);
        et.setTextSize(13);
        et.setInputType(android.text.InputType.TYPE_CLASS_TEXT);
        et.setTextColor(INK);
        et.setHintTextColor(DIM);
        et.setHighlightColor(0x40FFFFFF);
        et.setTypeface(Typeface.MONOSPACE);
        et.setBackground(null);
        et.setPadding(0, dp(8), 0, dp(10));
        GradientDrawable cursor = new GradientDrawable();
        cursor.setColor(INK);
        // The cursor is at least 2 px wide, even when a hairline rounds to 1 px.
        cursor.setSize(Math.max(2, hair()), 0);
        et.setTextCursorDrawable(cursor);
        return et;
    }

    // underline-only input; turns solid white while focused
    private View withButton(EditText field, View button) {
        View ln = new View(this);
        ln.setBackgroundColor(LINE);
        // The underline follows focus, turning solid white while this field is focused and mid
        // grey otherwise.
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
        wrap.addView(ln, new LinearLayout.LayoutParams(-1, hair()));
        return wrap;
    }

    private TextView chip(String label, View.OnClickListener listener) {
        TextView tv = spaced(label, 9, INK, 0.12f);
        tv.setTextColor(inverting(INK));
        tv.setGravity(Gravity.CENTER);
        tv.setBackground(pressable());
        tv.setMinHeight(dp(44));
        tv.setPadding(dp(12), dp(14), dp(12), dp(14));
        tv.setOnClickListener(listener);
        return tv;
    }

    private TextView toggle(String label, View.OnClickListener listener) {
        TextView tv = chip(label, listener);
        tv.setBackground(selectable());
        tv.setTextColor(inverting(INK, true));
        return tv;
    }

    // a chip lights solid while pressed or selected
    private StateListDrawable selectable() {
        GradientDrawable solid = new GradientDrawable();
        solid.setCornerRadius(dp(8));
        solid.setColor(INK);
        StateListDrawable states = new StateListDrawable();
        // Pressed and selected share one solid drawable. The outline is the fallback and stays
        // last.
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
                path.reset();
                // A filled triangle (the paint's default style): "up" puts the point at the top
                // edge, otherwise at the bottom.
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
        c.setLayoutParams(new LinearLayout.LayoutParams(dp(8), dp(5)));
        return c;
    }

    // rounded dark box with a mid-grey hairline border
    private GradientDrawable outline() {
        GradientDrawable box = new GradientDrawable();
        box.setCornerRadius(dp(8));
        box.setColor(BG);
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
        states.addState(new int[]{android.R.attr.state_pressed}, down);
        // As with the colour lists, the catch-all state must be added last, or it would shadow the
        // pressed state.
        states.addState(new int[]{}, outline());
        return states;
    }

    // labels swap to black on press
    private static ColorStateList inverting(int idle) {
        return inverting(idle, false);
    }

    private static ColorStateList inverting(int idle, boolean selectedToo) {
        // A ColorStateList takes the first state set that matches, so the empty default set must
        // stay last. Otherwise it would match every state and the press colour would never show.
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
            int keyboard = insets.getInsets(WindowInsets.Type.ime()).bottom;
            // The larger of the navigation bar and the keyboard is used, so the bottom fields stay
            // above the keyboard while it is open.
            int bottom = Math.max(bars.bottom, keyboard) + dp(12);
            v.setPadding(bars.left + dp(20), bars.top + dp(16), bars.right + dp(20), bottom);
            // The insets are returned unconsumed so child views still receive them.
            return insets;
        });
    }

    /**
     * At least 1 px. For example, density 2.75 gives round(1.925) = 2, and density 1 gives
     * round(0.7) = 1.
     */
    private int hair() { return Math.max(1, Math.round(density * 0.7f)); }

    private int dp(int value) {
        // Truncates toward zero. For example, 12 dp at density 2.75 is 33 px.
        return (int) (value * density);
    }

    private void flash(int color, String message) {
        report(color, message);
        holdStatusUntil = System.currentTimeMillis() + 2600;
        // Drop any pending restore, so an earlier flash's timer cannot cut this message short.
        // Each flash gets its full 2600 ms.
        status.removeCallbacks(restoreStatus);
        status.postDelayed(restoreStatus, 2600);
    }

    private static String enc(String s) {
        // Form encoding, so spaces become '+'.
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }
}
