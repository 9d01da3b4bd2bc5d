/*
 * Draws battery-status faces into a 13x13 brightness frame, stored row by row as 169 ints. Both
 * public builders clamp the brightness to 0–255 and draw an outline at 55% of it through put. They
 * then pass the percentage to drawNumber, which uses a fixed three-digit bitmap, the bold
 * two-digit face or a single centred character.
 */
package dev.cyvelio;

final class BatteryFaces {
    private BatteryFaces() {
    }

    /**
     * A small battery outline with the charge percentage below it.
     */
    static int[] badge(int percent, int brightness) {
        int[] frame = new int[169];
        int level = Math.max(0, Math.min(255, brightness));
        // Integer percentage of the clamped level: brightness 200 gives an outline of 110, and
        // brightness 300 is first clamped to 255, giving 140.
        int outline = level * 55 / 100;
        for (int x = 3; x <= 8; x++) {
            put(frame, x, 2, outline);
            put(frame, x, 4, outline);
        }
        put(frame, 3, 3, outline);
        put(frame, 8, 3, outline);
        put(frame, 9, 3, outline);
        drawNumber(frame, percent, 6, level);
        return frame;
    }

    /**
     * A battery outline with three charge segments and the percentage below it.
     */
    static int[] segments(int percent, int brightness) {
        int[] frame = new int[169];
        int level = Math.max(0, Math.min(255, brightness));
        int outline = level * 55 / 100;
        int inactive = level * 18 / 100;
        for (int x = 2; x <= 10; x++) {
            put(frame, x, 1, outline);
            put(frame, x, 5, outline);
        }
        for (int y = 2; y <= 4; y++) {
            put(frame, 2, y, outline);
            put(frame, 10, y, outline);
        }
        put(frame, 11, 3, outline);
        // Number of lit segments: 0 or below lights none, 1–49 lights one, 50–99 lights two, and
        // 100 or more lights all three. For example, 72 lights two.
        int active = percent <= 0 ? 0 : percent >= 100 ? 3 : percent >= 50 ? 2 : 1;
        for (int segment = 0; segment < 3; segment++) {
            // Segments sit at x = 4, 6 and 8 on row 3. A negative percent blanks all of them;
            // otherwise unlit segments glow at 18% of the level (36 at brightness 200).
            put(frame, 4 + segment * 2, 3,
                    percent < 0 ? 0 : segment < active ? level : inactive);
        }
        drawNumber(frame, percent, 7, level);
        return frame;
    }

    private static void drawNumber(int[] frame, int percent, int y, int brightness) {
        if (percent >= 100) {
            Frames.stamp(frame, new String[]{"#.###.###", "#.#.#.#.#", "#.#.#.#.#", "#.#.#.#.#",
                    "#.###.###"}, 2, y, brightness);
        } else if (percent >= 10) {
            Faces.bold(frame, percent, y, brightness);
        } else {
            // Values below 10 are centred by their strip width, so a 3-column strip starts at x =
            // 5; a negative value shows a question mark instead.
            String digit = percent < 0 ? "?" : String.valueOf(percent);
            int[][] text = Frames.textStrip(digit, brightness);
            Frames.stamp(frame, text, (13 - text[0].length) / 2, y);
        }
    }

    private static void put(int[] frame, int x, int y, int brightness) {
        // Coordinates for which Frames.exists returns false are skipped instead of written.
        if (Frames.exists(x, y)) {
            frame[y * 13 + x] = brightness;
        }
    }
}
