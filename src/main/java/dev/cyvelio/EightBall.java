package dev.cyvelio;

import java.util.Locale;

/**
 * The magic 8 ball, composed from {@link Frames#stamp}. {@link #ANSWERS} holds twenty answers:
 * ten affirmative, five non-committal, five negative.
 *
 * <p>{@link #outcome} shows which of those three in one symbol when the ball comes to rest: a tick
 * for affirmative, a cross for negative, and a number or a question mark otherwise.
 */
final class EightBall {

    private EightBall() {
    }

    /** The twenty answers, ten affirmative, five non-committal, five negative. Kept in this order
     *  because {@link #outcome} reads the class off the index.
     */
    static final String[] ANSWERS = {
            "YES", "DEFINITELY YES", "VERY LIKELY", "THE SIGNS SAY YES", "GO FOR IT",
            "YOU CAN COUNT ON IT", "LOOKING GOOD", "THE OUTLOOK IS POSITIVE", "TRUST YOUR PLAN", "A STRONG POSSIBILITY",
            "MAYBE", "ASK AGAIN LATER", "MORE TIME WILL TELL", "CONSIDER YOUR OPTIONS", "THE ANSWER IS UNCLEAR",
            "NO", "PROBABLY NOT", "NOT THIS TIME", "THE OUTLOOK IS DOUBTFUL", "CHOOSE ANOTHER PATH",
    };

    /** Milliseconds per column of a scrolling answer. */
    static final long COLUMN_MS = 90;

    /** How long the ball settles, in milliseconds. */
    static final long SETTLE_MS = 650;

    /** The time the ball is shown before the answer starts to scroll, in milliseconds. */
    static final long CUE_MS = 900;

    /** The ball at rest: a dim outline with an "8" in the middle. */
    static int[] ball(int brightness) {
        int b = Math.max(0, Math.min(255, brightness));
        // At 255 the outline is 140.
        int field = b * 55 / 100;    // The outline is dimmer than the "8".
        int[] out = new int[169];
        Frames.stamp(out, new String[]{
                "...#####...",
                "..#.....#..",
                ".#.......#.",
                "#.........#",
                "#.........#",
                "#.........#",
                "#.........#",
                "#.........#",
                ".#.......#.",
                "..#.....#..",
                "...#####..."}, 1, 1, field);
        Frames.stamp(out, Frames.smallStrip("8", b), 5, 4);
        return out;
    }

    /**
     * The ball {@code t} ms into settling: a dot on row 2 that moves one column right every 130 ms,
     * for at most four columns.
     */
    static int[] settling(long t, int brightness) {
        int[] frame = ball(brightness);
        int b = Math.max(0, Math.min(255, brightness));
        // Negative t counts as 0. The dot runs from column 4 to column 8, and reaches 8 from t =
        // 520.
        int col = 4 + (int) Math.min(4, Math.max(0, t) / 130);
        frame[2 * 13 + col] = b;
        return frame;
    }

    /** How long an answer is shown: a fixed hold when it fits the panel, otherwise long enough to
     *  scroll it in from the right and out at the left once.
     */
    static long answerDuration(String body) {
        // Only the strip's width matters here, so brightness 1 is enough.
        int w = Frames.smallStrip(body.toUpperCase(Locale.ROOT), 1)[0].length;
        // w + 13 columns is one full pass, the same period answer loops on. For example, a
        // 40-column answer gives 53 * 90 = 4770 ms.
        return w <= 13 ? 1800L : (w + 13L) * COLUMN_MS;
    }

    /**
     * The answer {@code t} ms after it started, centred when it fits the panel, scrolling and
     * looping when it does not.
     */
    static int[] answer(String body, long t, int brightness) {
        int[][] text = Frames.smallStrip(body.toUpperCase(Locale.ROOT), Math.max(0, Math.min(255, brightness)));
        int w = text[0].length;
        // A short answer is centred; a longer one scrolls in from the right and loops.
        int phase = w <= 13 ? -(13 - w) / 2 : (int) (Math.max(0, t) / EightBall.COLUMN_MS % (w + 13)) - 13;
        int[] frame = Frames.window(text, phase);
        int b = Math.max(0, Math.min(255, brightness));
        if (w > 13) {
            // A short dim bar on row 11 marks a scrolling answer.
            for (int x = 5; x <= 7; x++) {
                frame[11 * 13 + x] = b * 55 / 100;
            }
        }
        return frame;
    }

    /**
     * The reply {@code t} ms after the shake: the {@link #outcome} for {@link #CUE_MS}, then the
     * scrolling {@link #answer} for {@link #answerDuration(String)}, then the outcome again.
     */
    static int[] ballAnswer(String body, long t, int brightness) {
        return ballAnswer(body, -1, t, brightness);
    }

    static int[] ballAnswer(String body, int index, long t, int brightness) {
        t = Math.max(0, t);
        // The outcome shows before the answer and again once it has finished, so any t past the
        // end stays on the outcome.
        if (t < CUE_MS || t >= CUE_MS + answerDuration(body)) {
            return outcome(body, index, brightness);
        }
        return answer(body, t - CUE_MS, brightness);
    }

    static int[] outcome(String body, int index, int brightness) {
        int b = Math.max(0, Math.min(255, brightness));
        int[] frame = ball(b);
        for (int y = 3; y <= 9; y++) {
            for (int x = 3; x <= 9; x++) {
                frame[y * 13 + x] = 0;    // Clear the middle for the symbol.
            }
        }
        // Reads the class off the position in ANSWERS (0-9, 10-14, 15-19), so reordering the array
        // changes the symbols. The match ignores case.
        int kind = -1;   // 0 affirmative, 1 non-committal, 2 negative.
        for (int i = 0; i < ANSWERS.length; i++) {
            if (ANSWERS[i].equalsIgnoreCase(body)) {
                kind = i < 10 ? 0 : (i < 15 ? 1 : 2);
            }
        }
        if (kind == 0) {
            // A tick.
            Frames.stamp(frame, new String[]{
                    "......#",
                    ".....##",
                    "#...##.",
                    "##.##..",
                    ".###...",
                    "..#...."}, 3, 3, b);
        } else if (kind == 2) {
            // A cross.
            Frames.stamp(frame, new String[]{
                    "##...##",
                    ".##.##.",
                    "..###..",
                    "...#...",
                    "..###..",
                    ".##.##.",
                    "##...##"}, 3, 3, b);
        } else {
            // A question mark for a non-committal or unknown answer without an index, else the index counted from 1.
            String mark = kind == 1 || index < 0 ? "?" : String.valueOf(index + 1);
            int[][] glyph = Frames.smallStrip(mark, b);
            Frames.stamp(frame, glyph, (13 - glyph[0].length) / 2, 4);
        }
        return frame;
    }
}
