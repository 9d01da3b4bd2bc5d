/*
 * Trains a gesture library from synthetic sensor recordings and checks the whole path: sessions
 * cut into reps and read back through JSON, learning, the library manifest round trip, the gate
 * check, and live recognition. record() makes the signals, session() prepares them as a stored
 * session reads back, and heard() replays the samples into Live.
 */
package dev.cyvelio.gestures.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class LibraryTest {

    /** 100 Hz readings: a quiet second, then one movement every 2 s, a turn about z or a push along x. */
    private static Recording record(boolean turn, double... strengths) {
        Recording r = new Recording();
        // Steps of 10 ms (100 Hz) over one 2000 ms block per strength, plus one leading block.
        for (long t = 0; t < 2000L * (strengths.length + 1); t += 10) {
            // The first 2000 ms block gives rep -1 and stays at zero; each later block carries the
            // pulse of strengths[rep].
            int rep = (int) (t / 2000) - 1;
            long in = t % 2000;
            // A half-sine from 400 to 700 ms into the block: at t = 2550, rep is 0 and in is 550,
            // so move = strengths[0] × sin(π/2), the full strength.
            double move = rep >= 0 && in >= 400 && in < 700 ? strengths[rep] * Math.sin(Math.PI * (in - 400) / 300.0) : 0;
            // A turn drives only the gyroscope's z axis; a push drives linear and raw acceleration
            // along x, while gravity stays at 9.81 on z in both.
            r.add(new Sample(t, Sample.GYR, 0, 0, turn ? move : 0));
            r.add(new Sample(t, Sample.LIN, turn ? 0.05 : move, 0, 0));
            r.add(new Sample(t, Sample.ACC, turn ? 0 : move, 0, 9.81));
            r.add(new Sample(t, Sample.GRV, 0, 0, 9.81));
        }
        return r;
    }

    /** A session cut into reps, as its manifest reads back. */
    private static Session session(String id, String kind, Recording r) {
        Session s = new Session(id, kind, id);
        s.recording = r;
        // measure() runs before the reps are cut, and Segmenter.segments supplies one Rep per
        // segment.
        s.measure();
        for (Segmenter.Segment seg : Segmenter.segments(r)) s.reps.add(new Session.Rep(seg));
        // Reads the session back through its own JSON; the recording is then set again on the
        // copy, so it carries the same samples as the original.
        Session back = Session.fromJson(s.toJson());
        back.recording = r;
        return back;
    }

    /** The winner of each movement the live recogniser cuts, null when none fired. */
    private static List<String> heard(Live live, Recording r) {
        List<String> out = new ArrayList<>();
        // Feeds every sample in order; only non-null events add an entry, and an event with no
        // winner adds null.
        for (Sample s : r.samples) {
            Live.Event e = live.feed(s);
            if (e != null) out.add(e.winnerName());
        }
        return out;
    }

    @Test
    public void learnsATurnPassesTheGateAndRecognisesItLive() {
        Map<String, Session> sessions = new LinkedHashMap<>();
        sessions.put("turn", session("turn", Session.GESTURE, record(true, 5, 5.5, 6, 6.5, 7)));
        sessions.put("desk", session("desk", Session.BACKGROUND, record(false, 8, 9, 10)));
        // Five pulses are expected to give five kept reps.
        assertEquals(5, sessions.get("turn").kept().size());
        Library learned = new Library();
        learned.gestureOrNew("turn").sessions.add("turn");
        learned.learnAll(sessions);

        // The detector goes through the library manifest, and reads back as it was written.
        Library lib = Library.fromJson(learned.toJson());
        assertEquals(learned.toJson(), lib.toJson());
        Library.Check check = lib.check(sessions);
        assertNull(check.refusal("turn"));
        // The first entry of hits is expected to count all five turn reps, and the desk session's
        // three pushes must not fire the detector.
        assertEquals(5, check.hits[0][0]);
        assertEquals(0, check.backgroundFires[0]);

        List<Detector> detectors = List.of(lib.gesture("turn").detector);
        // A turn of 6.2, inside the 5..7 strengths it learned from, must be named turn exactly
        // once.
        assertEquals(Arrays.asList("turn"), heard(new Live(detectors), record(true, 6.2)));
        // A push gives exactly one event, and that event has no winner.
        assertEquals(Arrays.asList((String) null), heard(new Live(detectors), record(false, 9.5)));
    }
}
