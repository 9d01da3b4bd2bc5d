/*
 * Checks the emergency beacons on the 13×13 disc. Each hazard word must draw a picture that
 * differs from the ALERT warning triangle and lights only cells that Frames.exists accepts. Test
 * and public alerts draw a picture even with another word. CriticalGlyphs.draw returns false and
 * leaves the output untouched for a word with no picture.
 */
package dev.cyvelio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class CriticalGlyphsTest {

    @Test
    public void beaconShowsEachWordsPictureOnTheDisc() {
        // ALERT has no picture, so its beacon is the warning triangle.
        int[] triangle = Layers.Emergency.draw("extreme", "ALERT", 0, 255, false);
        for (String word : new String[] {"TORNADO", "TSUNAMI", "HURRICANE", "TYPHOON", "VOLCANO", "QUAKE", "FLOOD",
                "FIRE", "BLIZZARD", "ICE", "DUST", "BOIL", "RADIATION", "HAZMAT", "SHOOTER", "EVACUATE", "SHELTER",
                "AMBER", "TEST", "PUBLIC"}) {
            int[] beacon = Layers.Emergency.draw("extreme", word, 0, 255, false);
            assertFalse(word, Arrays.equals(triangle, beacon));
            for (int i = 0; i < beacon.length; i++)
                assertTrue(word + " lights off-disc cell " + i, beacon[i] == 0 || Frames.exists(i % 13, i / 13));
        }
        // Test and public alerts show their own picture whatever the word.
        assertFalse(Arrays.equals(new int[169], Layers.Emergency.draw("test", "FLOOD", 0, 255, false)));
        assertFalse(Arrays.equals(new int[169], Layers.Emergency.draw("public", "FLOOD", 0, 255, false)));
    }

    @Test
    public void aWordWithNoPictureDrawsNothing() {
        // An all-zero frame: draw must return false for each word and write nothing into it.
        int[] out = new int[169];
        for (String word : new String[] {"ALERT", "TEST ALERT", ""})
            assertFalse(word, CriticalGlyphs.draw(out, word, 255));
        assertArrayEquals(new int[169], out);
    }
}
