/*
 * Builds a Panel against GlyphStandIn, connects it and checks three things. showInApp frames reach
 * the service on the app channel, scaled to Panel.MAX_LEVEL. An active microphone recording,
 * reported through the shadow AudioManager, holds frames back. The hold lifts only after
 * RecordingPolicy.QUIET_MS of quiet. Bridge.idle() follows each change so main-looper callbacks
 * have run before the checks.
 */
package dev.cyvelio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.media.AudioManager;
import android.media.MediaRecorder;

import dev.cyvelio.stubs.GlyphStandIn;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class PanelTest {

    @Test
    public void framesReachTheGlyphServiceExceptWhileARecordingRuns() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        GlyphStandIn glyph = new GlyphStandIn().install(app);
        Panel panel = new Panel(app);
        panel.connect(new Panel.Listener() {
            // The listener does nothing; registration is checked through the service and the panel
            // instead.
            @Override public void onConnected(boolean registered) {}
            @Override public void onLost() {}
        });
        Bridge.idle();
        assertTrue(glyph.registered() && panel.isRegistered());

        // The panel is a 13 × 13 grid, 169 values in row order, so 6 * 13 + 6 = 84 is the centre
        // pixel, row 6, column 6.
        int[] frame = new int[169];
        frame[6 * 13 + 6] = 255;
        panel.showInApp(frame);
        GlyphStandIn.Frame sent = glyph.last();
        assertEquals("app", sent.channel);
        // An input of 255 goes out as Panel.MAX_LEVEL.
        assertEquals(Panel.MAX_LEVEL, sent.wire[6 * 13 + 6]);
        // Only the centre pixel is lit on the wire.
        assertEquals(1, sent.litCount());

        ShadowAudioManager audio = shadowOf(app.getSystemService(AudioManager.class));
        audio.setActiveRecordingConfigurations(List.of(audio.createActiveRecordingConfiguration(
                1, MediaRecorder.AudioSource.MIC, "com.example.recorder")), true);
        Bridge.idle();
        assertTrue(panel.recordingBlocked());
        panel.showInApp(frame);
        // The count is still 1, so the frame sent during the recording was dropped.
        assertEquals(1, glyph.frames().size());

        // The hold lasts a quiet second past the recording's end.
        audio.setActiveRecordingConfigurations(List.of(), true);
        Bridge.idle();
        // The recording has ended, but the hold is still on right away.
        assertTrue(panel.recordingBlocked());
        // The shadow clock moves 10 ms past the quiet window, so the hold must have lifted by now.
        ShadowSystemClock.advanceBy(Duration.ofMillis(RecordingPolicy.QUIET_MS + 10));
        Bridge.idle();
        assertFalse(panel.recordingBlocked());
        panel.showInApp(frame);
        // The frame reached the service again, making two in all.
        assertEquals(2, glyph.frames().size());
    }
}
