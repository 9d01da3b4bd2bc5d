/*
 * Builds the settings editor for one random tool as an Android view tree created in code and
 * styled in a monochrome theme. editor reads the tool's JSON from the Games catalog and lays out
 * several parts: a shake switch, a presentation spinner, an outcome editor (DieEditor rows for
 * dice, a single OutcomeList otherwise) and PresentationEditor rows that map outcome labels to
 * saved artwork through GlyphPicker. Edits stay in these objects' in-memory state
 * (OutcomeList.data, PresentationEditor.mappings, GlyphPicker.selected). The spinner and Clear
 * result act at once; everything else waits until Save tool settings collects each editor's json()
 * into one patch for Games.configureTool. Small static helpers build columns, fields, buttons and
 * adapters, and apply the theme recursively.
 */
package dev.cyvelio;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.text.InputType;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds only static builders; the private constructor blocks instances.
 */
final class GamesUi {
    private GamesUi() {
    }

    // Games editor: uniform selectable faces are separate from optional presentations.
    static View editor(Context c, Store s, String toolId, Runnable changed) {
        // toolId must name a catalog entry that has a config object, because tool and cfg are
        // dereferenced below without null checks.
        Games.configure(s);
        JSONObject tool = Games.catalog().optJSONObject(toolId);
        JSONObject cfg = tool.optJSONObject("config");
        LinearLayout col = column(c);
        text(col, "Results stay until you use the action button, shake again or clear the result. Double tap moves to the next face in your rotation; use the presentation selector to change appearance.");
        Switch shake = new Switch(c);
        shake.setText(RandomToolCatalog.get(toolId).shakeHint);
        // A stored config with no shakeEnabled key shows the switch as on.
        shake.setChecked(tool.optBoolean("shakeEnabled", true));
        // When gestures are not allowed, the switch is greyed out but still shows its stored
        // state, and Save still writes that state.
        shake.setEnabled(Entitlements.gesturesAllowed());
        if (!Entitlements.gesturesAllowed()) {
            text(col, "Unlock Advanced for shake controls. The action button and tool settings remain free.");
        }
        col.addView(shake);
        // Spinner position i stands for base[i], so names must be built in the same order as base
        // and hold the same number of entries.
        JSONArray base = tool.optJSONArray("styles");
        ArrayList<String> names = new ArrayList<>();
        JSONArray custom = cfg.optJSONArray("presentations");
        for (int i = 0; i < base.length(); i++) {
            String id = base.optString(i);
            String label = id;
            // Swaps in the label of a custom presentation whose id matches; if several match, the
            // last one wins, and with no presentations the loop is skipped.
            for (int j = 0; custom != null && j < custom.length(); j++) {
                if (custom.optJSONObject(j).optString("id").equals(id)) {
                    label = custom.optJSONObject(j).optString("label");
                }
            }
            // These fixed labels override both the raw id and any custom label found above.
            if (toolId.equals("eightball") && id.equals("ball")) label = "Ball";
            if (toolId.equals("eightball") && id.equals("label")) label = "Answer text";
            if (toolId.equals("dice") && id.equals("faces")) label = "Die faces";
            if (toolId.equals("dice") && id.equals("total")) label = "Total";
            names.add(label);
        }
        // Kept so the save action can turn a spinner position back into a style id.
        JSONArray ids = base;
        text(col, "Display presentation");
        Spinner style = new Spinner(c);
        style.setAdapter(adapter(c, names));
        // With no stored style, optInt gives 0, so the first entry is selected.
        style.setSelection(tool.optInt("style"));
        style.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            // Spinner reports its first selection through onItemSelected, so comparing against
            // applied keeps that unchanged position from being written again.
            int applied = tool.optInt("style");
            public void onNothingSelected(AdapterView<?> parent) {
            }

            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (position == applied) return;
                try {
                    // Unlike the other controls, the style is written at once; applied moves
                    // forward only after configureTool succeeds.
                    Games.configureTool(toolId, new JSONObject().put("style", position));
                    applied = position;
                    Compositor.get(c).primaryChanged();
                } catch (Exception e) {
                    notice(c, e.getMessage());
                }
            }
        });
        col.addView(style);
        text(col, "Each outcome has equal chance. Artwork and numeric values are optional.");
        text(col, "Done updates this form. Save tool settings below applies your changes.");
        ArrayList<DieEditor> dice = new ArrayList<>();
        LinearLayout list = column(c);
        col.addView(list);
        // Stays null for dice, and the label source and Save use that null to choose between the
        // dice path and the single-list path.
        OutcomeList outcomes = null;
        if (toolId.equals("dice")) {
            JSONArray source = cfg.optJSONArray("dice");
            for (int i = 0; i < source.length(); i++) addDie(c, s, list, dice, source.optJSONObject(i));
            button(col, "Add die", () -> {
                // Keeps the roll to at most 8 dice.
                if (dice.size() < 8) addDie(c, s, list, dice, new JSONObject());
                else notice(c, "At most 8 dice");
            });
        } else {
            text(col, toolId.equals("coin") ? "Coin sides" : toolId.equals("eightball") ? "Answers (1-64)" : RandomToolCatalog.get(toolId).label + " entries (1-64)");
            // A coin gets min = max = 2, so OutcomeList shows no Add or Remove controls and
            // exactly two sides remain; other tools allow 1 to 64 entries.
            outcomes = new OutcomeList(c, s, cfg.optJSONArray(RandomToolCatalog.get(toolId).configKey),
                toolId.equals("coin") ? 2 : 1, toolId.equals("coin") ? 2 : 64);
            if (toolId.equals("eightball")) {
                View v = outcomes.view;
                v.setVisibility(View.GONE);
                // The count in the button text is read once from the stored entries and does not
                // change as answers are edited.
                button(col, "Edit answers (" + cfg.optJSONArray("entries").length() + ")",
                    () -> v.setVisibility(v.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE));
            }
            col.addView(outcomes.view);
        }
        text(col, "Custom display presentations");
        text(col, "Choose different artwork for named outcomes. Changes apply to the next result.");
        ArrayList<PresentationEditor> presentations = new ArrayList<>();
        LinearLayout presentationList = column(c);
        col.addView(presentationList);
        // A final copy is needed because lambdas can capture only effectively final locals.
        OutcomeList finalOutcomes = outcomes;
        // Labels are read from the editors' current state each time this is called, not from saved
        // config; the LinkedHashSet drops duplicates and keeps first-seen order. For example,
        // numbered dice of 6 and 4 sides give "1" through "6", since the 4-sided die only repeats
        // labels already found.
        LabelSource labels = () -> {
            LinkedHashSet<String> found = new LinkedHashSet<>();
            if (finalOutcomes != null) {
                addLabels(found, finalOutcomes.json());
            } else {
                for (DieEditor d : dice) {
                    JSONObject editorDie = d.json();
                    // d.json() can throw for a blank or out-of-range side count, and that
                    // exception reaches whoever called the label source.
                    if (editorDie.has("outcomes")) addLabels(found, editorDie.getJSONArray("outcomes"));
                    else for (int n = 1; n <= editorDie.getInt("sides"); n++) found.add(Integer.toString(n));
                }
            }
            return new ArrayList<>(found);
        };
        // Rebuilds one editor row for each presentation already stored in config.
        for (int i = 0; custom != null && i < custom.length(); i++) {
            addPresentation(c, s, presentationList, presentations, custom.optJSONObject(i), labels);
        }
        button(col, "Add display presentation", () -> {
            if (presentations.size() < 8) {
                addPresentation(c, s, presentationList, presentations, new JSONObject(), labels);
            } else notice(c, "At most 8 presentations");
        });
        button(col, "Save tool settings", () -> {
            try {
                // The patch always carries shakeEnabled, the outcomes or dice, presentations and
                // style together.
                JSONObject patch = new JSONObject().put("shakeEnabled", shake.isChecked());
                if (finalOutcomes != null) {
                    patch.put(RandomToolCatalog.get(toolId).configKey, finalOutcomes.json());
                } else {
                    JSONArray editedRoll = new JSONArray();
                    for (DieEditor d : dice) editedRoll.put(d.json());
                    patch.put("dice", editedRoll);
                }
                JSONArray presentationPatch = new JSONArray();
                // p.json() throws when a presentation has no artwork chosen, which stops the whole
                // save before anything is written.
                for (PresentationEditor p : presentations) presentationPatch.put(p.json());
                patch.put("presentations", presentationPatch);
                // Positions below the built-in style count are kept as they are. A higher position
                // names a custom presentation, so its id is looked up again and its slot counted
                // among enabled presentations only; if it is not found, style falls back to 0.
                int selected = style.getSelectedItemPosition();
                if (selected >= RandomToolCatalog.get(toolId).styles.length) {
                    String selectedId = ids.optString(selected);
                    selected = 0;
                    int index = RandomToolCatalog.get(toolId).styles.length;
                    // For example, with 3 built-in styles and presentations A (enabled), B
                    // (disabled) and C (enabled), choosing C gives A slot 3, skips B, and gives C
                    // slot 4.
                    for (int i = 0; i < presentationPatch.length(); i++) {
                        if (!presentationPatch.getJSONObject(i).optBoolean("enabled", true)) continue;
                        if (presentationPatch.getJSONObject(i).optString("id").equals(selectedId)) selected = index;
                        index++;
                    }
                }
                patch.put("style", selected);
                // If configureTool throws, the catch below shows the error and changed is not run.
                Games.configureTool(toolId, patch);
                notice(c, "Tool settings saved");
                changed.run();
            } catch (Exception e) {
                // Exceptions that carry no message get a generic prompt instead.
                notice(c, e.getMessage() == null ? "Check the tool settings" : e.getMessage());
            }
        });
        button(col, "Clear result", () -> {
            // Clears the shown result right away, without touching unsaved edits.
            Games.resetResult(toolId);
            changed.run();
        });
        // Applied last so the recursion reaches every child; rows and dialogs added later call
        // monochrome themselves.
        monochrome(col);
        return col;
    }

    /**
     * Whether value has an "outcomes" key decides the die's mode: custom outcomes, or numbered
     * sides (6 when sides is missing).
     */
    private static void addDie(Context c, Store s, LinearLayout list, ArrayList<DieEditor> dice, JSONObject value) {
        DieEditor d = new DieEditor();
        LinearLayout box = column(c);
        // The number is fixed from the count at creation time and is not updated when another die
        // is removed.
        text(box, "Die " + (dice.size() + 1));
        d.sides = field(box, "Number of sides (2-1000)", Integer.toString(value.optInt("sides", 6)), true);
        d.custom = new Switch(c);
        d.custom.setText("Custom outcomes");
        box.addView(d.custom);
        JSONArray labels = value.optJSONArray("outcomes");
        if (labels == null) {
            // Seeds two outcomes so that switching to custom mode starts at the OutcomeList
            // minimum of 2.
            labels = new JSONArray().put(new JSONObject(Collections.singletonMap("label", "1")))
                .put(new JSONObject(Collections.singletonMap("label", "2")));
        }
        d.outcomes = new OutcomeList(c, s, labels, 2, 64);
        box.addView(d.outcomes.view);
        // Shows the input for the current mode only; DieEditor.json() reads only that mode, so the
        // hidden input is ignored when saving.
        Runnable show = () -> {
            d.outcomes.view.setVisibility(d.custom.isChecked() ? View.VISIBLE : View.GONE);
            d.sides.setVisibility(d.custom.isChecked() ? View.GONE : View.VISIBLE);
        };
        // Set before the listener is attached, and show is run once by hand to match this starting
        // state.
        d.custom.setChecked(value.has("outcomes"));
        d.custom.setOnCheckedChangeListener((view, checked) -> show.run());
        show.run();
        button(box, "Remove die", () -> {
            // At least one die is always kept.
            if (dice.size() > 1) {
                dice.remove(d);
                list.removeView(box);
            } else notice(c, "Keep at least one die");
        });
        dice.add(d);
        monochrome(box);
        list.addView(box);
    }

    private static void addLabels(java.util.Set<String> labels, JSONArray outcomes) throws Exception {
        // getJSONObject and getString throw when an entry is not an object or has no label, and
        // the error goes to the caller.
        for (int i = 0; i < outcomes.length(); i++) labels.add(outcomes.getJSONObject(i).getString("label"));
    }

    private static void addPresentation(Context c, Store s, LinearLayout list, ArrayList<PresentationEditor> presentations,
        JSONObject value, LabelSource labels) {
        PresentationEditor p = new PresentationEditor();
        // Stored ids are kept; a new presentation gets "p_" plus a random UUID so that Save can
        // find it again when remapping the style index.
        p.id = value.optString("id", "p_" + java.util.UUID.randomUUID());
        LinearLayout row = column(c);
        p.name = field(row, "Presentation name", value.optString("label"), false);
        p.enabled = new Switch(c);
        p.enabled.setText("Enable presentation");
        p.enabled.setChecked(value.optBoolean("enabled", true));
        row.addView(p.enabled);
        LinearLayout mappings = column(c);
        row.addView(mappings);
        // Stored mappings are rebuilt in the order of the JSON object's keys.
        JSONObject glyphs = value.optJSONObject("glyphs");
        if (glyphs != null) {
            java.util.Iterator<String> it = glyphs.keys();
            while (it.hasNext()) {
                String label = it.next();
                addMapping(c, s, mappings, p, label, glyphs.optString(label));
            }
        }
        Runnable addOutcome = () -> {
            try {
                if (p.mappings.size() >= 64) {
                    notice(c, "At most 64 artwork mappings");
                    return;
                }
                // Offers only current outcome labels that have no mapping yet; a mapping whose
                // label no longer exists stays in place.
                ArrayList<String> available = labels.get();
                available.removeAll(p.mappings.keySet());
                if (available.isEmpty()) {
                    notice(c, "Every current outcome already has a mapping");
                    return;
                }
                AlertDialog.Builder outcomeChoice = new AlertDialog.Builder(c).setTitle("Choose an outcome");
                ArrayAdapter<String> outcomeAdapter = adapter(c, available);
                // which indexes the same available list that the adapter shows, so it picks the
                // label the user tapped.
                outcomeChoice.setAdapter(outcomeAdapter, (dialog, which) ->
                    addMapping(c, s, mappings, p, available.get(which), "")).setNegativeButton("Cancel", null).show();
            } catch (Exception e) {
                // Any exception from the label source, such as a blank side count, ends here.
                notice(c, "Check the die side counts and outcome labels first");
            }
        };
        button(row, "Choose outcome artwork", addOutcome);
        button(row, "Remove presentation", () -> {
            // Drops the editor from the save list only; the spinner's entries are not rebuilt.
            presentations.remove(p);
            list.removeView(row);
        });
        presentations.add(p);
        monochrome(row);
        list.addView(row);
    }

    /**
     * Works like a supplier that may throw checked exceptions, which the label source needs
     * because it calls json() and the JSON getters.
     */
    private interface LabelSource {
        ArrayList<String> get() throws Exception;
    }

    private static void addMapping(Context c, Store s, LinearLayout list, PresentationEditor presentation,
        String label, String selectedGlyph) {
        LinearLayout row = column(c);
        text(row, "Outcome: " + label);
        GlyphPicker picker = new GlyphPicker(c, s, selectedGlyph);
        row.addView(picker.button);
        // Keyed by label, so PresentationEditor.json() writes at most one glyph for each outcome.
        presentation.mappings.put(label, picker);
        button(row, "Remove artwork mapping", () -> {
            presentation.mappings.remove(label);
            list.removeView(row);
        });
        monochrome(row);
        list.addView(row);
    }

    // Editable list of outcomes, each with a label and optional numeric value and artwork.
    private static final class OutcomeList {
        final Context c;
        final Store s;
        final int min;
        final int max;
        final LinearLayout view;
        final LinearLayout rows;
        /**
         * Working copy of the outcomes; the row buttons are always rebuilt from it, and json()
         * returns it.
         */
        final ArrayList<JSONObject> data = new ArrayList<>();

        OutcomeList(Context c, Store s, JSONArray rows, int min, int max) {
            this.c = c;
            this.s = s;
            this.min = min;
            this.max = max;
            view = column(c);
            this.rows = column(c);
            view.addView(this.rows);
            for (int i = 0; rows != null && i < rows.length(); i++) {
                JSONObject value = rows.optJSONObject(i);
                // Plain string entries are wrapped as {"label": value}, so every item in data is a
                // JSONObject.
                data.add(value == null ? new JSONObject(Collections.singletonMap("label", rows.optString(i))) : value);
            }
            // A fixed size (min == max) hides adding here and removing in edit; index -1 opens the
            // dialog in add mode.
            if (min != max) button(view, "Add outcome", () -> {
                if (data.size() >= max) notice(c, "At most " + max + " outcomes");
                else edit(-1);
            });
            refresh();
        }

        /**
         * Rebuilds every row button after each change, because each button captures its position
         * and removing an entry moves later positions down.
         */
        void refresh() {
            rows.removeAllViews();
            for (int i = 0; i < data.size(); i++) {
                int index = i;
                JSONObject value = data.get(i);
                String label = value.optString("label");
                if (value.has("value")) label += " - value " + value.optInt("value");
                if (value.has("glyph")) label += " - saved artwork";
                button(rows, label, () -> edit(index));
            }
            // Re-styles the whole list, including the new buttons.
            monochrome(view);
        }

        void edit(int index) {
            // An index below zero means a new entry, which starts from an empty object.
            JSONObject old = index < 0 ? new JSONObject() : data.get(index);
            LinearLayout box = column(c);
            EditText label = field(box, "Outcome label", old.optString("label"), false);
            EditText number = field(box, "Numeric value (optional)", old.has("value") ? Integer.toString(old.optInt("value")) : "", true);
            text(box, "A plain integer label is numeric when value is blank.");
            GlyphPicker picker = new GlyphPicker(c, s, old.optString("glyph"));
            box.addView(picker.button);
            // Done is given a null listener here and wired in onShow, so a failed check leaves the
            // dialog open; a null neutral text hides Remove for new entries and fixed-size lists.
            AlertDialog dialog = new AlertDialog.Builder(c)
                .setTitle(index < 0 ? "Add outcome" : "Edit outcome").setView(scroll(c, box))
                .setPositiveButton("Done", null).setNegativeButton("Cancel", null)
                .setNeutralButton(index >= 0 && min != max ? "Remove" : null, null).create();
            dialog.setOnShowListener(shown -> {
                Button done = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                done.setOnClickListener(v -> {
                    try {
                        String name = label.getText().toString().trim();
                        if (name.isEmpty()) throw new IllegalArgumentException("Enter an outcome label");
                        JSONObject entry = new JSONObject().put("label", name);
                        String rawValue = number.getText().toString().trim();
                        // An explicit value wins; otherwise a label of 1 to 7 digits, optionally
                        // negative, becomes the value. For example, "12" gives value 12, while
                        // "d12" and "12345678" give none; a typed number outside int range throws
                        // and shows the notice.
                        if (!rawValue.isEmpty()) entry.put("value", Integer.parseInt(rawValue));
                        else if (name.matches("-?[0-9]{1,7}")) entry.put("value", Integer.parseInt(name));
                        // Leaving the artwork empty drops the glyph key, which clears earlier
                        // artwork.
                        if (!picker.selected.isEmpty()) entry.put("glyph", picker.selected);
                        // The entry replaces the whole old object, so it keeps only label, value
                        // and glyph.
                        if (index < 0) data.add(entry); else data.set(index, entry);
                        refresh();
                        dialog.dismiss();
                    } catch (Exception e) {
                        notice(c, "Enter a label and an optional whole number");
                    }
                });
                if (index >= 0 && min != max) {
                    dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(v -> {
                        // Removing is refused once the list is down to min entries.
                        if (data.size() <= min) notice(c, "Keep at least " + min + " outcomes");
                        else {
                            data.remove(index);
                            refresh();
                            dialog.dismiss();
                        }
                    });
                }
            });
            monochrome(box);
            dialog.show();
        }

        JSONArray json() {
            JSONArray out = new JSONArray();
            for (JSONObject value : data) out.put(value);
            return out;
        }
    }

    // Design-backed artwork is optional.
    private static final class GlyphPicker {
        final Button button;
        /**
         * An empty string means no artwork; callers pass optString results, so this is not null at
         * first.
         */
        String selected;

        GlyphPicker(Context c, Store s, String value) {
            selected = value;
            button = new Button(c);
            refresh();
            button.setOnClickListener(v -> {
                // Design names are read again on each click, so newly saved designs show up.
                ArrayList<String> names = new ArrayList<>(s.designNames());
                if (names.isEmpty()) {
                    new AlertDialog.Builder(c).setTitle("Saved artwork")
                        .setMessage("No saved glyphs yet. Save a design to choose its artwork here.")
                        .setPositiveButton("OK", null).show();
                    return;
                }
                // Index 0 is the "no artwork" choice and maps back to an empty selection.
                names.add(0, "No artwork (show label)");
                new AlertDialog.Builder(c).setTitle("Choose saved artwork")
                    .setAdapter(adapter(c, names), (dialog, which) -> {
                        selected = which == 0 ? "" : names.get(which);
                        refresh();
                    }).setNegativeButton("Cancel", null).show();
            });
            monochrome(button);
        }

        void refresh() {
            button.setText(selected.isEmpty() ? "Choose saved artwork (optional)" : "Artwork: " + selected);
        }
    }

    // Maps outcome labels to saved artwork for one presentation.
    private static final class PresentationEditor {
        EditText name;
        Switch enabled;
        String id;
        final LinkedHashMap<String, GlyphPicker> mappings = new LinkedHashMap<>();

        /**
         * Writes only mappings that have artwork, and throws if none have any; the label is the
         * trimmed name and may be empty.
         */
        JSONObject json() throws Exception {
            JSONObject glyphs = new JSONObject();
            for (java.util.Map.Entry<String, GlyphPicker> mapping : mappings.entrySet()) {
                if (!mapping.getValue().selected.isEmpty()) {
                    glyphs.put(mapping.getKey(), mapping.getValue().selected);
                }
            }
            if (glyphs.length() == 0) {
                throw new IllegalArgumentException("Choose artwork for at least one presentation outcome");
            }
            return new JSONObject().put("id", id).put("label", name.getText().toString().trim())
                .put("enabled", enabled.isChecked()).put("glyphs", glyphs);
        }
    }

    private static final class DieEditor {
        EditText sides;
        Switch custom;
        OutcomeList outcomes;

        JSONObject json() throws Exception {
            // Custom mode writes outcomes only and drops the side count.
            if (custom.isChecked()) return new JSONObject().put("outcomes", outcomes.json());
            // A blank or non-numeric entry makes parseInt throw NumberFormatException; a value
            // such as "1001" fails the range check, and its message appears in the save notice.
            int count = Integer.parseInt(sides.getText().toString().trim());
            if (count < 2 || count > 1000) throw new IllegalArgumentException("Numbered dice need 2-1000 sides");
            return new JSONObject().put("sides", count);
        }
    }

    private static LinearLayout column(Context c) {
        LinearLayout layout = new LinearLayout(c);
        layout.setOrientation(LinearLayout.VERTICAL);
        // Six density-independent pixels: at density 2.0 this rounds to 12 px on every side.
        int p = Math.round(c.getResources().getDisplayMetrics().density * 6);
        layout.setPadding(p, p, p, p);
        return layout;
    }

    private static ScrollView scroll(Context c, View content) {
        ScrollView view = new ScrollView(c);
        view.addView(content);
        return view;
    }

    private static void text(LinearLayout layout, String value) {
        TextView view = new TextView(layout.getContext());
        view.setText(value);
        layout.addView(view);
    }

    private static EditText field(LinearLayout layout, String hint, String value, boolean number) {
        EditText view = new EditText(layout.getContext());
        view.setHint(hint);
        // The hint also serves as the accessibility description.
        view.setContentDescription(hint);
        view.setText(value);
        view.setSingleLine(true);
        // Number fields accept signed integers; other fields accept plain text.
        view.setInputType(number ? InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED
            : InputType.TYPE_CLASS_TEXT);
        layout.addView(view);
        return view;
    }

    private static void button(LinearLayout layout, String label, Runnable action) {
        Button button = new Button(layout.getContext());
        button.setText(label);
        button.setOnClickListener(v -> action.run());
        layout.addView(button);
        monochrome(button);
    }

    private static void notice(Context c, String text) {
        Toast.makeText(c, text, Toast.LENGTH_LONG).show();
    }

    private static ArrayAdapter<String> adapter(Context c, List<String> values) {
        // Themes both the collapsed spinner view and each dropdown row, and gives them the same
        // dark background.
        return new ArrayAdapter<String>(c, android.R.layout.simple_spinner_dropdown_item, values) {
            public View getView(int position, View old, android.view.ViewGroup parent) {
                View view = super.getView(position, old, parent);
                monochrome(view);
                view.setBackgroundColor(Color.rgb(28, 28, 28));
                return view;
            }

            public View getDropDownView(int position, View old, android.view.ViewGroup parent) {
                View view = super.getDropDownView(position, old, parent);
                monochrome(view);
                view.setBackgroundColor(Color.rgb(28, 28, 28));
                return view;
            }
        };
    }

    private static void monochrome(View view) {
        // EditText, Button and Switch all extend TextView, so they receive this text styling
        // before the type-specific tint below.
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            text.setTypeface(android.graphics.Typeface.MONOSPACE);
            text.setTextColor(Color.WHITE);
            text.setTextSize(14);
            text.setHighlightColor(Color.DKGRAY);
        }
        // Switch is tested before Button because Switch is itself a Button; with the order
        // swapped, switches would get the button tint instead.
        if (view instanceof EditText) {
            EditText edit = (EditText) view;
            edit.setHintTextColor(Color.LTGRAY);
            edit.setBackgroundTintList(ColorStateList.valueOf(Color.GRAY));
        } else if (view instanceof Switch) {
            Switch toggle = (Switch) view;
            // The empty state set matches every state, so the thumb is white when checked and gray
            // otherwise.
            toggle.setThumbTintList(new ColorStateList(
                new int[][]{new int[]{android.R.attr.state_checked}, new int[0]},
                new int[]{Color.WHITE, Color.GRAY}));
            toggle.setTrackTintList(ColorStateList.valueOf(Color.DKGRAY));
        } else if (view instanceof Button) {
            view.setBackgroundTintList(ColorStateList.valueOf(Color.rgb(48, 48, 48)));
        } else if (view instanceof Spinner) {
            view.setBackgroundTintList(ColorStateList.valueOf(Color.LTGRAY));
        }
        // Recurses into every child, which includes a Spinner's item views; calling it again on
        // views already styled just styles them again.
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) monochrome(group.getChildAt(i));
        }
    }
}
