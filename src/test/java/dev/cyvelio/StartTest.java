package dev.cyvelio;

import static org.junit.Assert.assertTrue;

import dev.cyvelio.stubs.GlyphStandIn;
import dev.cyvelio.stubs.Phone;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = Phone.SCREEN)
public class StartTest {
    /**
     * Gives Phone.start a fresh directory that the rule deletes after the test.
     */
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void startAnswersStatusAndSendsTheToyFace() throws Exception {
        Phone phone = Phone.start("analog", folder.getRoot());
        try {
            // supplyAsync runs the request on the common pool and returns at once.
            CompletableFuture<String> status = CompletableFuture.supplyAsync(() -> {
                try (InputStream in = new URL("http://127.0.0.1:8765/status").openStream()) {
                    return new String(in.readAllBytes(), StandardCharsets.UTF_8);
                } catch (Exception e) {
                    // The exception text becomes the result, so the startsWith assert shows it as
                    // its message.
                    return e.toString();
                }
            });
            Store store = new Store(phone.app);
            boolean drawn = false;
            long end = System.currentTimeMillis() + 60_000;
            // Ticks until a matching frame has been seen and the status reply is in, or until 60 s
            // have passed; seen is the index of the next unchecked frame, so each frame is
            // compared only once.
            for (int seen = 0; !(drawn && status.isDone()) && System.currentTimeMillis() < end; ) {
                phone.tick();
                List<GlyphStandIn.Frame> frames = phone.glyph.frames();
                for (; seen < frames.size(); seen++) {
                    GlyphStandIn.Frame frame = frames.get(seen);
                    // Compares only which cells are lit, through Bridge.lit, against the face
                    // drawn at the frame's own time with the stored brightness.
                    drawn |= Bridge.lit(frame.wire).equals(Bridge.lit(Faces.frame(phone.app, store, "analog",
                            store.faceBrightness(), frame.at, false)));
                }
            }
            assertTrue(status.get(), status.get().startsWith("{\"ok\":true,\"connected\":true"));
            assertTrue(drawn);
        } finally {
            phone.stop();
        }
    }
}
