package dev.cyvelio;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Test harness: MainActivity as the launcher opens it, with the bridge running; a user's taps and typing. */
final class Screen implements AutoCloseable {
    final Bridge bridge = new Bridge();
    final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    final MainActivity activity = controller.get();

    Screen() throws Exception { settle(); }

    @Override public void close() {
        controller.pause().stop().destroy();
        bridge.close();
    }

    /** Lets the app's calls to the bridge return and their replies land on the main thread. */
    void settle() throws Exception {
        for (int i = 0; i < 15; i++) { Bridge.idle(); Thread.sleep(20); }
    }

    /** The root being shown: the latest open dialog, else the activity. */
    View root() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() ? d.getWindow().getDecorView() : activity.getWindow().getDecorView();
    }

    /** Every visible text view under the root that is shown, in layout order. */
    static List<TextView> texts(View v, List<TextView> into) {
        if (v.getVisibility() != View.VISIBLE) return into;
        if (v instanceof TextView) into.add((TextView) v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), into);
        return into;
    }

    /** All the text the user sees now. */
    String text() {
        StringBuilder b = new StringBuilder();
        for (TextView t : texts(root(), new ArrayList<>())) b.append(t.getText()).append('\n');
        return b.toString();
    }

    /** The first shown view whose text is {@code label} (ignoring case), waiting up to 5 s for it. */
    TextView find(String label) throws Exception {
        for (long until = System.currentTimeMillis() + 5000; System.currentTimeMillis() < until; settle())
            for (TextView t : texts(root(), new ArrayList<>()))
                if (t.getText().toString().trim().equalsIgnoreCase(label)) return t;
        assertNotNull("no '" + label + "' on screen:\n" + text(), null);
        return null;
    }

    /** Taps the view with that text, or the nearest clickable parent. */
    void tap(String label) throws Exception {
        View v = find(label);
        while (!v.isClickable() && v.getParent() instanceof View) v = (View) v.getParent();
        assertTrue(v.performClick());
        settle();
    }

    /** Types into the {@code n}th shown input field. */
    void type(int n, String words) throws Exception {
        List<EditText> fields = new ArrayList<>();
        for (TextView t : texts(root(), new ArrayList<>())) if (t instanceof EditText) fields.add((EditText) t);
        fields.get(n).setText(words);
        settle();
    }

    /** Waits up to 5 s for the screen to show {@code words}. */
    void shows(String words) throws Exception {
        for (long until = System.currentTimeMillis() + 5000; System.currentTimeMillis() < until; settle())
            if (text().contains(words)) return;
        assertTrue("'" + words + "' not on screen:\n" + text(), false);
    }
}
