/*
 * Opens MainActivity through Robolectric with a fresh Bridge, finds views by their visible text
 * under the current root, and drives them with clicks, typing and drop-down picks. Every action
 * ends in settle(), which alternates Bridge.idle() with short real sleeps so replies from the
 * bridge land on the main thread. find() and shows() poll for up to 5 s with settle() between
 * tries. Use it in try-with-resources: close() takes the activity down through its lifecycle, then
 * closes the bridge.
 */
package dev.cyvelio;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Test harness: MainActivity as the launcher opens it, with the bridge running; a user's taps and typing. */
final class Screen implements AutoCloseable {
    /**
     * Field initialisers run before the constructor body, so the bridge is already up when the
     * activity launches.
     */
    final Bridge bridge = Bridge.fresh();
    final ActivityController<MainActivity> controller;
    final MainActivity activity;

    Screen() throws Exception { this(null); }

    /** MainActivity launched with {@code intent}, as another app opens it (null: the launcher). */
    Screen(Intent intent) throws Exception {
        // setup() takes the activity through create, start and resume, so the first screen is laid
        // out before settle().
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        settle();
    }

    @Override public void close() {
        controller.pause().stop().destroy();
        bridge.close();
    }

    /** Lets the app's calls to the bridge return and their replies land on the main thread. */
    void settle() throws Exception {
        // Fifteen rounds of 20 ms, so each settle takes at least about 300 ms of wall time.
        for (int i = 0; i < 15; i++) { Bridge.idle(); Thread.sleep(20); }
    }

    /** The root being shown: the latest open dialog, else the activity. */
    View root() {
        Dialog d = ShadowDialog.getLatestDialog();
        // A dismissed dialog can still be the latest one, so it counts only while it is showing.
        return d != null && d.isShowing() ? d.getWindow().getDecorView() : activity.getWindow().getDecorView();
    }

    /** Every visible text view under the root that is shown, in layout order. */
    static List<TextView> texts(View v, List<TextView> into) { return views(v, TextView.class, into); }

    /** All the text the user sees now. */
    String text() {
        StringBuilder b = new StringBuilder();
        for (TextView t : texts(root(), new ArrayList<>())) b.append(t.getText()).append('\n');
        return b.toString();
    }

    /** The first shown view whose text is {@code label} (ignoring case), waiting up to 5 s for it. */
    TextView find(String label) throws Exception {
        // The wall clock bounds the wait, and every failed pass settles before looking again.
        // Labels are trimmed and compared ignoring case, and the first match in layout order wins.
        for (long until = System.currentTimeMillis() + 5000; System.currentTimeMillis() < until; settle())
            for (TextView t : texts(root(), new ArrayList<>()))
                if (t.getText().toString().trim().equalsIgnoreCase(label)) return t;
        // assertNotNull on null always fails, here with the screen's text in the message, so the
        // return below never runs.
        assertNotNull("no '" + label + "' on screen:\n" + text(), null);
        return null;
    }

    /** Taps the view with that text, or the nearest clickable parent, or its item in a list. */
    void tap(String label) throws Exception {
        View v = find(label);
        // Climbs to a clickable ancestor, but stops at a direct child of a list so the click goes
        // through the list's item handling.
        while (!v.isClickable() && v.getParent() instanceof View && !(v.getParent() instanceof AdapterView))
            v = (View) v.getParent();
        if (v.getParent() instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) v.getParent();
            // performItemClick is true only when the list has an item click listener, so a list
            // with no handler fails here.
            assertTrue(list.performItemClick(v, list.getPositionForView(v), 0));
        } else assertTrue(v.performClick());
        settle();
    }

    /** Taps the switch in the row labelled {@code label}: the nearest clickable text around it. */
    void flip(String label) throws Exception {
        // Each wider ancestor is searched in turn, and the first clickable text in layout order is
        // tapped, so the switch nearest the label wins.
        for (View row = find(label); row.getParent() instanceof ViewGroup; ) {
            row = (View) row.getParent();
            for (TextView t : texts(row, new ArrayList<>()))
                if (t.isClickable()) { assertTrue(t.performClick()); settle(); return; }
        }
        // Reached only when no ancestor up to the root holds a clickable text.
        throw new AssertionError("no switch beside '" + label + "'");
    }

    /** Types into the {@code n}th shown input field. */
    void type(int n, String words) throws Exception {
        List<EditText> fields = new ArrayList<>();
        // Only shown EditTexts are counted, from zero in layout order; an n past the last one
        // throws.
        for (TextView t : texts(root(), new ArrayList<>())) if (t instanceof EditText) fields.add((EditText) t);
        fields.get(n).setText(words);
        settle();
    }

    /** Picks {@code item} in the {@code n}th shown drop-down, touching it first as a finger does. */
    void pick(int n, String item) throws Exception {
        Spinner spinner = views(root(), Spinner.class, new ArrayList<>()).get(n);
        spinner.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        // The cancel ends the touch without a click, so no popup is left open.
        spinner.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 0, 0, 0));
        // If no item matches, the selection is left as it was; if several match, the last one
        // wins.
        for (int i = 0; i < spinner.getCount(); i++)
            if (item.equals(String.valueOf(spinner.getItemAtPosition(i)))) spinner.setSelection(i);
        settle();
    }

    /** Every shown view of that class under {@code v}, in layout order. */
    static <T extends View> List<T> views(View v, Class<T> type, List<T> into) {
        // A hidden or gone view is skipped together with its whole subtree.
        if (v.getVisibility() != View.VISIBLE) return into;
        if (type.isInstance(v)) into.add(type.cast(v));
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) views(((ViewGroup) v).getChildAt(i), type, into);
        return into;
    }

    /** Waits for the one-time upgrade's dialog, then leaves it with BACK. */
    void upgrade() throws Exception {
        // The dialog's text must appear first, so the BACK that is tapped is the dialog's own.
        shows("This option is part of the one-time upgrade.");
        tap("BACK");
    }

    /** Waits up to 5 s for the screen to show {@code words}. */
    void shows(String words) throws Exception {
        for (long until = System.currentTimeMillis() + 5000; System.currentTimeMillis() < until; settle())
            if (text().contains(words)) return;
        // Always fails here, with everything on screen in the message.
        assertTrue("'" + words + "' not on screen:\n" + text(), false);
    }
}
