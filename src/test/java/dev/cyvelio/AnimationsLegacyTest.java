/*
 * Checks the legacy looks of wave, sparkle and boot. Each must have 20 to 44 frames, loop as its
 * refined twin does, start with a lit cell and change over its length. Boot must also finish with
 * its centre at full level.
 */
package dev.cyvelio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class AnimationsLegacyTest {

    @Test
    public void waveSparkleAndBootPlayTheirLegacyLooks() {
        for (String name : new String[] {"wave", "sparkle", "boot"}) {
            Animations.Clip clip = Animations.byName(name + "-legacy", 0);
            assertTrue(name, clip.length() >= 20 && clip.length() <= 44);
            // Like their refined twins, wave and sparkle loop and boot plays once.
            assertEquals(name, !name.equals("boot"), clip.loops());
            int[] first = clip.frame(0);
            assertTrue(name + " is lit", Arrays.stream(first).anyMatch(v -> v > 0));
            // Frame 1, the middle frame and the last frame are sampled; any one of them differing
            // from frame 0 counts as movement.
            assertTrue(name + " moves", Arrays.stream(new int[] {1, clip.length() / 2, clip.length() - 1})
                    .anyMatch(f -> !Arrays.equals(first, clip.frame(f))));
        }
        // Boot ends on its bright centre.
        Animations.Clip boot = Animations.byName("boot-legacy", 0);
        // Index 84 is row 6, column 6 of the 13-wide grid, which is the centre.
        assertEquals(255, boot.frame(boot.length() - 1)[6 * 13 + 6]);
    }
}
