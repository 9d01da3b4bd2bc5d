/*
 * Builds the racer's settings dialogs from Arcade's option object: a menu that opens either
 * dialog, recenters, restarts or exits; a checkbox dialog for on/off options; and a scrollable
 * numeric dialog for tilt tuning. Each save writes only the keys its dialog shows through
 * Arcade.setOptions and then runs the caller's recenter callback. Save errors are shown as a toast
 * instead of being thrown.
 */
package dev.cyvelio;

import android.app.Activity;
import android.app.AlertDialog;
import android.text.InputType;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONObject;

/** Dialogs for the Arcade racer controls. */
final class ArcadeUi {

    static void show(Activity activity, Runnable recenter, Runnable exit) {
        String[] items = {
                "Steering and feedback",
                "Tune tilt controls",
                "Recenter grip",
                "Restart race",
                "Exit game"
        };
        new AlertDialog.Builder(activity)
                .setTitle("Glyph Racer")
                .setItems(items, (dialog, which) -> {
                    // which is the index into items, so reordering items changes which action
                    // runs.
                    if (which == 0) basic(activity, recenter);
                    if (which == 1) tuning(activity, recenter);
                    if (which == 2) recenter.run();
                    if (which == 3) {
                        // After a restart the grip is recentered; on exit, Arcade.release runs
                        // before the caller's exit callback.
                        Arcade.restart("racer");
                        recenter.run();
                    }
                    if (which == 4) {
                        Arcade.release();
                        exit.run();
                    }
                })
                .setNegativeButton("Close", null)
                .show();
    }

    static LinearLayout layout(Activity activity) {
        LinearLayout out = new LinearLayout(activity);
        out.setOrientation(LinearLayout.VERTICAL);
        // 20 dp converted to pixels, for example 40 px at density 2.0.
        int p = (int) (20 * activity.getResources().getDisplayMetrics().density);
        out.setPadding(p, p, p, p);
        return out;
    }

    /**
     * The first key, "steer", is a string option shown as a checkbox: checked saves "direct" and
     * unchecked saves "wheel". The others are booleans, and a missing key shows as unchecked.
     */
    static void basic(Activity activity, Runnable recenter) {
        JSONObject opts = Arcade.options();
        LinearLayout out = layout(activity);
        TextView note = new TextView(activity);
        note.setText("Wheel: tilt controls slide speed. Direct: tilt controls position. "
                + "Tip away to boost and toward you to brake.");
        out.addView(note);
        String[] labels = {
                "Direct steering", "Throttle", "Invert left / right",
                "Invert forward / back", "Vibrate on crash, coin and curb",
                "Record recent sensor diagnostics"
        };
        // Parallel to labels by index.
        String[] keys = {
                "steer", "throttle", "invertX", "invertPitch", "vibrate", "recordSensors"
        };
        CheckBox[] boxes = new CheckBox[labels.length];
        for (int i = 0; i < labels.length; i++) {
            CheckBox box = new CheckBox(activity);
            box.setText(labels[i]);
            box.setChecked(i == 0 ? "direct".equals(opts.optString(keys[i]))
                    : opts.optBoolean(keys[i]));
            boxes[i] = box;
            out.addView(box);
        }
        new AlertDialog.Builder(activity).setTitle("Racer controls").setView(out)
                .setNegativeButton("Cancel", null)
                .setPositiveButton("Save", (dialog, which) -> {
                    try {
                        // All six keys are written, whether or not they changed.
                        JSONObject changes = new JSONObject();
                        for (int i = 0; i < keys.length; i++) {
                            changes.put(keys[i], i == 0
                                    ? boxes[i].isChecked() ? "direct" : "wheel"
                                    : boxes[i].isChecked());
                        }
                        Arcade.setOptions(changes);
                        recenter.run();
                    } catch (Exception error) {
                        Toast.makeText(activity, error.getMessage(), Toast.LENGTH_LONG).show();
                    }
                }).show();
    }

    /**
     * Keys are parallel to labels and match the names that Grip.options reads.
     */
    static void tuning(Activity activity, Runnable recenter) {
        JSONObject opts = Arcade.options();
        LinearLayout out = layout(activity);
        String[] keys = {
                "dead", "full", "curve", "pitchDead", "pitchFull", "steadyRate",
                "stillRate", "stillFlat", "shakeRate", "drift"
        };
        String[] labels = {
                "Steering dead zone (degrees)", "Full steering tilt (degrees)",
                "Steering curve", "Throttle dead zone (degrees)",
                "Full throttle tilt (degrees)", "Steady gyro threshold (rad/s)",
                "Table gyro threshold (rad/s)", "Flat gravity ratio (0–1)",
                "Score-skip gyro threshold (rad/s)", "Grip drift time (seconds; 0 disables)"
        };
        EditText[] fields = new EditText[keys.length];
        for (int i = 0; i < keys.length; i++) {
            TextView label = new TextView(activity);
            label.setText(labels[i]);
            out.addView(label);
            EditText field = new EditText(activity);
            field.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            field.setText(String.valueOf(opts.optDouble(keys[i])));
            fields[i] = field;
            out.addView(field);
        }
        ScrollView scroll = new ScrollView(activity);
        scroll.addView(out);
        // Save gets a null listener here and its real one in the show listener, so a parse failure
        // leaves the dialog open instead of AlertDialog dismissing it on click.
        AlertDialog dialog = new AlertDialog.Builder(activity).setTitle("Tilt tuning")
                .setView(scroll).setNegativeButton("Cancel", null)
                .setNeutralButton("Defaults", (unused, which) -> {
                    // Defaults replaces the whole option set and dismisses through the builder's
                    // normal handling.
                    Arcade.setOptions(Arcade.optionDefaults());
                    recenter.run();
                })
                .setPositiveButton("Save", null).create();
        dialog.setOnShowListener(shown -> dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                .setOnClickListener(clicked -> {
                    try {
                        JSONObject changes = new JSONObject();
                        for (int i = 0; i < keys.length; i++) {
                            // Empty or unparsable text throws NumberFormatException before
                            // setOptions runs, so nothing is saved and the toast below reports it.
                            changes.put(keys[i], Double.parseDouble(fields[i].getText().toString()));
                        }
                        Arcade.setOptions(changes);
                        recenter.run();
                        dialog.dismiss();
                    } catch (Exception error) {
                        Toast.makeText(activity, error.getMessage(), Toast.LENGTH_LONG).show();
                    }
                }));
        dialog.show();
    }
}
