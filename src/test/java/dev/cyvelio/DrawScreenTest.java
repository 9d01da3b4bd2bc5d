/*
 * Drives MORE → DRAW through the Screen helper, which taps buttons by label, types into fields by
 * index, picks from lists and asserts on shown messages. Its effects are checked through the
 * bridge's /design, /render and /catalog replies and through the frames sent to the glyph. Designs
 * are compared as the JSON text of 169-level arrays, with dot() as the reference. The last test
 * hands a design in through ACTION_SEND and through ACTION_VIEW on a file, idling the main looper
 * each time so the import can finish.
 */
package dev.cyvelio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** MORE → DRAW: the pad, saved designs, import and export, and designs other apps hand the app. */
@RunWith(RobolectricTestRunner.class)
public class DrawScreenTest {
    /**
     * Holds the file that the VIEW intent points at; JUnit deletes it after the test.
     */
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    @Test public void aPaintedDotIsShownAndSavedAndWordsRenderOntoThePad() throws Exception {
        try (Screen s = new Screen()) {
            s.tap("MORE");
            s.tap("DRAW");
            // The first GlyphGridView in the view tree is the pad.
            GlyphGridView pad = Screen.views(s.root(), GlyphGridView.class, new ArrayList<>()).get(0);
            // Cell (7, 6) is tapped twice and the frame check expects only (6, 6) to be lit, so a
            // second tap unlights a cell.
            touch(pad, 6, 6);
            touch(pad, 7, 6);
            touch(pad, 7, 6);
            int mark = Bridge.mark();
            s.tap("SHOW ON GLYPH");
            Bridge.frame(mark, f -> f.litCount() == 1 && f.lit(6, 6));
            // Field 1 takes the design name and field 0 the text to render.
            s.type(1, "dot");
            s.tap("SAVE");
            s.shows("saved dot");
            // The saved design's first frame, read back through /design, must equal the dot.
            assertEquals(new JSONArray(dot()).toString(),
                    Bridge.call("GET", "/design?name=dot", null, 200).getJSONArray("values").get(0).toString());
            s.type(0, "HI");
            s.tap("RENDER");
            // RENDER must put on the pad the same frame that /render gives for the same text.
            assertEquals(Bridge.call("GET", "/render?text=HI", null, 200).getJSONArray("frame").toString(),
                    new JSONArray(pad.getFrame()).toString());
        }
    }

    @Test public void aSavedDesignLoadsPlaysTravelsAsToyphAndIsDeleted() throws Exception {
        try (Screen s = new Screen()) {
            // Seeds the design as its levels joined by commas, sent as a text/plain body.
            Bridge.http("POST", "/design?name=dot", new JSONArray(dot()).join(","), "Content-Type: text/plain");
            s.tap("MORE");
            s.tap("DRAW");
            s.tap("REFRESH");
            s.pick(0, "dot");
            s.tap("LOAD");
            s.shows("loaded dot onto the pad");
            GlyphGridView pad = Screen.views(s.root(), GlyphGridView.class, new ArrayList<>()).get(0);
            assertEquals(new JSONArray(dot()).toString(), new JSONArray(pad.getFrame()).toString());
            int mark = Bridge.mark();
            s.tap("PLAY");
            s.shows("playing dot");
            Bridge.frame(mark, f -> f.litCount() == 1 && f.lit(6, 6));
            s.tap("TOYPH");
            s.tap("COPY");
            // Only the first frame is copied as toyph, and the copied JSON must carry a brightness
            // field.
            s.shows("copied dot as toyph (first frame)");
            String copied = s.activity.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString();
            assertTrue(copied, new JSONObject(copied).has("brightness"));
            s.tap("SHARE");
            // SHARE starts a chooser, and the send intent is wrapped inside it as EXTRA_INTENT.
            Intent share = shadowOf(s.activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
            assertEquals(copied, share.getStringExtra(Intent.EXTRA_TEXT));
            s.type(1, "dot2");
            // PASTE reads the clipboard and saves it under the name in field 1.
            s.tap("PASTE");
            s.shows("saved dot2 from toyph (1 frame)");
            s.pick(0, "dot2");
            // The first DELETE only asks for confirmation; the second removes the design.
            s.tap("DELETE");
            s.shows("tap DELETE again to remove dot2");
            s.tap("DELETE");
            s.shows("removed dot2");
            // After the delete, only the seeded dot is left in the catalog.
            assertEquals("[\"dot\"]", Bridge.call("GET", "/catalog", null, 200).getJSONArray("designs").toString());
        }
    }

    @Test public void aDesignSharedToTheAppOrOpenedWithItIsImported() throws Exception {
        // The design format is {"values": [frame, …]}, here with a single frame.
        String design = new JSONObject().put("values", new JSONArray().put(new JSONArray(dot()))).toString();
        // The subject "beacon.json" gives the design its name, as the message "saved beacon"
        // shows.
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, design).putExtra(Intent.EXTRA_SUBJECT, "beacon.json");
        try (Screen s = new Screen(send)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
            s.shows("saved beacon from agent (1 frame)");
            File file = folder.newFile("ring.json");
            Files.writeString(file.toPath(), design);
            // Sent to the running activity as a new intent; the design is named after the file,
            // ring.
            s.controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.fromFile(file)));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
            s.shows("saved ring from agent (1 frame)");
            assertEquals("[\"beacon\",\"ring\"]", Bridge.call("GET", "/catalog", null, 200).getJSONArray("designs").toString());
        }
    }

    /** One lit cell in the middle. */
    private static int[] dot() {
        int[] frame = new int[169];
        frame[6 * 13 + 6] = 255;
        return frame;
    }

    /** A finger's tap on one cell of the pad. */
    private static void touch(GlyphGridView pad, int x, int y) {
        // The pad is 13 cells wide, so one cell spans width / 13 pixels.
        float cell = pad.getWidth() / 13f;
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP})
            pad.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, (x + .5f) * cell, (y + .5f) * cell, 0));
    }
}
