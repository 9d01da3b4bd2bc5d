/*
 * Runs the Phone under JUnit and Robolectric rather than on a device. On Ctrl-C the shutdown hook
 * waits at most five seconds for the loop to stop the phone; after that the JVM exits even if stop
 * has not finished.
 */
package dev.cyvelio.stubs;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The start: runs the app as a phone would, under Robolectric, until Ctrl-C or the given seconds
 * have passed (README, "Start"). main hands this class to JUnitCore; its Robolectric run starts the
 * Phone and keeps ticking it. Arguments: the Glyph Toy to bind (or "none"), the seconds (0 = until
 * Ctrl-C), the folder that receives what the phone shows.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = Phone.SCREEN)
public final class Start {
    private static volatile boolean stopping;

    public static void main(String[] args) {
        System.setProperty("start.toy", args.length > 0 ? args[0] : "analog");
        System.setProperty("start.seconds", args.length > 1 ? args[1] : "0");
        System.setProperty("start.folder", args.length > 2 ? args[2] : "target/phone");
        Result result = JUnitCore.runClasses(Start.class);
        for (Failure failure : result.getFailures()) System.err.println(failure.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        String toy = System.getProperty("start.toy");
        long seconds = Long.parseLong(System.getProperty("start.seconds"));
        File folder = new File(System.getProperty("start.folder")).getAbsoluteFile();
        // With -Pstand-ins: the weather stand-in, answering from the data file -Dweather.places names.
        String places = System.getProperty("weather.places");
        WeatherStandIn weather = places == null ? null
                : new WeatherStandIn(java.nio.file.Path.of(places)).start(443, Integer.getInteger("weather.port"));
        Phone phone = Phone.start(toy.equals("none") ? "" : toy, folder);
        CountDownLatch stopped = new CountDownLatch(1);
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            stopping = true;
            try { stopped.await(5, TimeUnit.SECONDS); } catch (InterruptedException ignored) {}
        }));
        System.out.println("Agent Glyph is running: bridge on http://127.0.0.1:8765, Glyph Toy "
                + (phone.toy().isEmpty() ? "none" : "'" + phone.toy() + "'") + ", the phone's output in " + folder
                + (seconds > 0 ? "; stops after " + seconds + " s" : "") + "; Ctrl-C stops it");
        long end = seconds > 0 ? System.currentTimeMillis() + seconds * 1000 : Long.MAX_VALUE;
        try {
            while (!stopping && System.currentTimeMillis() < end) phone.tick();
        } finally {
            phone.stop();
            if (weather != null) weather.stop();
            System.out.println("Agent Glyph stopped");
            stopped.countDown();
        }
    }
}
