/*
 * Renders the clock through SyntheticPreview from a JSON request at atMs 36000000 and brightness
 * 255, once with the dial variant and once without, and compares the render hashes to prove a
 * variant in the request changes the drawing.
 */
package dev.cyvelio;

import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;

public class FixturePrefsTest {

    private static JSONObject clock(String variant) throws Exception {
        JSONObject body = new JSONObject("{\"kind\":\"face\",\"name\":\"clock\",\"atMs\":[36000000],\"brightness\":255}");
        // The variant key is added only when one is given, so the plain request keeps the default.
        return SyntheticPreview.render(variant == null ? body : body.put("variant", variant));
    }

    @Test
    public void aVariantSetInTheFixtureStoreReachesTheFace() throws Exception {
        // The variant is committed through Store into the request's FixturePrefs and read back
        // when the face draws, so the dial renders unlike the default.
        JSONObject dial = clock("dial"), plain = clock(null);
        assertTrue(dial.getBoolean("ok"));
        // Differing hashes show the variant changed what was drawn.
        assertNotEquals(plain.getString("renderHash"), dial.getString("renderHash"));
    }
}
