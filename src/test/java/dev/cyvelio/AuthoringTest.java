package dev.cyvelio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The /v1 glyph-creation API, through the running bridge on 127.0.0.1:8765. */
@RunWith(RobolectricTestRunner.class)
public class AuthoringTest {
    /**
     * Created in startBridge and destroyed in stopBridge, so each test talks to its own service
     * instance.
     */
    private Bridge bridge;

    @Before
    public void startBridge() {
        bridge = new Bridge();
    }

    @After
    public void stopBridge() {
        bridge.close();
    }

    /** A plus at the centre, on the disc. */
    private static JSONArray plus() throws Exception {
        int[] frame = new int[169];
        // Row 6 columns 4 to 8 and column 6 rows 4 to 8 form a plus of 5 + 5 - 1 = 9 lit cells,
        // the centre counted once. The playback check expects that count.
        for (int i = 4; i <= 8; i++) { frame[6 * 13 + i] = 200; frame[i * 13 + 6] = 200; }
        // A single frame, sent as a list that holds one 169-value list.
        return new JSONArray().put(new JSONArray(frame));
    }

    @Test
    public void draftValidatedReviewedAndSavedPlaysAsADesign() throws Exception {
        JSONObject draft = call("POST", "/v1/drafts", new JSONObject().put("frames", plus()), 200);
        // draftId, revision and hash together name one exact draft state; a new draft starts at
        // revision 1.
        JSONObject exact = new JSONObject().put("draftId", draft.getString("draftId")).put("revision", 1)
                .put("hash", draft.getString("hash"));
        assertTrue(call("POST", "/v1/validate", exact, 200).getBoolean("valid"));
        // Each step gets a parsed copy of exact, so adding notes or name leaves the shared object
        // unchanged for later calls.
        call("POST", "/v1/reviews", new JSONObject(exact.toString()).put("notes", "reads as a plus"), 200);
        JSONObject saved = call("POST", "/v1/save", new JSONObject(exact.toString()).put("name", "plus"), 200);
        assertEquals("design:plus@1", saved.getString("spec"));
        JSONArray glyphs = call("GET", "/v1/glyphs", null, 200).getJSONArray("glyphs");
        // The listed glyph carries the same hash as the draft that was reviewed.
        assertEquals(draft.getString("hash"), glyphs.getJSONObject(0).getString("hash"));

        int mark = Bridge.mark();
        // %40 is the URL-encoded '@' of the saved spec.
        assertEquals(200, Bridge.http("POST", "/play?spec=design:plus%401", "").status);
        // Nine lit cells, including the centre and two arm cells, match the plus built by plus().
        Bridge.frame(mark, f -> f.litCount() == 9 && f.lit(6, 6) && f.lit(4, 6) && f.lit(6, 8));
    }

    @Test
    public void capabilitiesGiveTheBoundsAndPreviewRendersFixtures() throws Exception {
        JSONObject capabilities = call("GET", "/v1/capabilities", null, 200);
        assertEquals(240, capabilities.getJSONObject("bounds").getJSONObject("frames").getInt("max"));
        assertTrue(capabilities.getJSONObject("preview").getJSONArray("animations").length() > 0);
        // Samples are requested at 0 ms and 500 ms. Sample 1 is the 500 ms one, and it must hold
        // all 169 cell values.
        JSONObject preview = call("POST", "/v1/preview", new JSONObject().put("kind", "animation")
                .put("name", "thinking").put("atMs", new JSONArray().put(0).put(500)), 200);
        assertTrue(preview.getBoolean("synthetic"));
        assertEquals(169, preview.getJSONArray("samples").getJSONObject(1).getJSONArray("values").length());
    }

    @Test
    public void staleRevisionsUnknownFieldsAndPathsFail() throws Exception {
        JSONObject draft = call("POST", "/v1/drafts", new JSONObject().put("frames", plus()), 200);
        JSONObject first = new JSONObject().put("draftId", draft.getString("draftId")).put("revision", 1);
        // This update moves the draft to revision 2. Sending revision 1 again is therefore stale
        // and answers 409.
        call("POST", "/v1/drafts/update", new JSONObject(first.toString()).put("frames", plus()), 200);
        JSONObject stale = call("POST", "/v1/drafts/update",
                new JSONObject(first.toString()).put("frames", plus()), 409).getJSONObject("error");
        assertEquals("REVISION_CONFLICT", stale.getString("code"));
        // The message starts with the same code, so a client reading only the message still sees
        // it.
        assertTrue(stale.getString("message").startsWith("REVISION_CONFLICT"));

        JSONObject unknown = call("POST", "/v1/drafts",
                new JSONObject().put("frames", plus()).put("colour", "red"), 400).getJSONObject("error");
        // An unknown field is reported with its path, here the top-level key colour.
        assertEquals("colour", unknown.getString("path"));

        // An unlisted path answers 404; /v1/glyph is not /v1/glyphs.
        assertEquals(404, Bridge.http("GET", "/v1/glyph", null).status);
    }

    @Test
    public void saveNeedsAReviewOfThatRevisionAndKeepsEarlierOnes() throws Exception {
        String id = call("POST", "/v1/drafts", new JSONObject().put("frames", plus()), 200).getString("draftId");
        JSONObject one = new JSONObject().put("draftId", id).put("revision", 1);
        call("POST", "/v1/validate", one, 200);
        call("POST", "/v1/reviews", one, 200);
        call("POST", "/v1/save", new JSONObject(one.toString()).put("name", "mark"), 200);
        // An all-dark frame makes revision 2, whose content and hash differ from revision 1.
        call("POST", "/v1/drafts/update", new JSONObject(one.toString())
                .put("frames", new JSONArray().put(new JSONArray(new int[169]))), 200);
        JSONObject two = new JSONObject().put("draftId", id).put("revision", 2).put("name", "mark");
        // The review of revision 1 does not carry over, so saving revision 2 without its own
        // review answers 400 REVIEW_REQUIRED.
        assertEquals("REVIEW_REQUIRED", call("POST", "/v1/save", two, 400).getJSONObject("error").getString("code"));
        call("POST", "/v1/validate", new JSONObject().put("draftId", id).put("revision", 2), 200);
        call("POST", "/v1/reviews", new JSONObject().put("draftId", id).put("revision", 2), 200);
        call("POST", "/v1/save", two, 200);

        JSONArray glyphs = call("GET", "/v1/glyphs", null, 200).getJSONArray("glyphs");
        // Both revisions stay listed under name@revision, in save order.
        assertEquals("mark@1", glyphs.getJSONObject(0).getString("name"));
        assertEquals("mark@2", glyphs.getJSONObject(1).getString("name"));
        assertFalse(glyphs.getJSONObject(0).getString("hash").equals(glyphs.getJSONObject(1).getString("hash")));
    }

    /** Sends JSON to the bridge, checks the status and returns the reply. */
    private static JSONObject call(String method, String path, JSONObject body, int status) throws Exception {
        JSONObject answer = Bridge.call(method, path, body, status);
        // Every reply carries ok, and it is true exactly when the expected status is 200.
        assertEquals(status == 200, answer.getBoolean("ok"));
        return answer;
    }
}
