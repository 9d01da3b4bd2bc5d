package dev.cyvelio;

/**
 * A die face on the 13x13 panel, composed from {@link Frames#stamp}, and a page indicator for
 * a set of dice.
 */
final class Dice {

    private Dice() {
    }

    /**
     * One die showing {@code value} (0 shows a question mark), as 169 frame values. The outline
     * is drawn at about half brightness, the pips at full {@code level}.
     */
    static int[] face(int value, int level) {
        // Sits in columns 1-11 and rows 0-11. At level 255 the outline is 140.
        int b = Math.max(0, Math.min(255, level));
        int[] out = new int[169];
        // The die's outline, dimmer than the pips.
        Frames.stamp(out, new String[]{
                "...#####...",
                ".#.......#.",
                "#.........#",
                "#.........#",
                "#.........#",
                "#.........#",
                "#.........#",
                "#.........#",
                "#.........#",
                "#.........#",
                ".#.......#.",
                "...#####..."}, 1, 0, b * 55 / 100);
        if (value == 0) {
            Frames.stamp(out, Frames.smallStrip("?", b), 5, 4);
        }
        // Values other than 0-6 draw only the outline.
        if (value == 1 || value == 3 || value == 5) {
            pip(out, 5, 5, b);
        }
        if (value >= 2 && value <= 6) {
            pip(out, 3, 2, b);
            pip(out, 8, 8, b);
        }
        if (value >= 4 && value <= 6) {
            pip(out, 8, 2, b);
            pip(out, 3, 8, b);
        }
        if (value == 6) {
            pip(out, 3, 5, b);
            pip(out, 8, 5, b);
        }
        return out;
    }

    private static void pip(int[] out, int x, int y, int b) {
        // Fills a 2x2 block with (x, y) at its top-left, so x and y must be at most 11.
        for (int dy = 0; dy < 2; dy++) {
            for (int dx = 0; dx < 2; dx++) {
                out[(y + dy) * 13 + x + dx] = b;
            }
        }
    }

    /**
     * A page indicator for a set of {@code count} dice: up to eight dots around the edge of the
     * panel. The current page is lit at full, the rest at 30%. Nothing is drawn for one page.
     */
    static void page(int[] out, int index, int count, int level) {
        if (count <= 1) {
            return;
        }
        int b = Math.max(0, Math.min(255, level));
        // Dot positions as {x, y}.
        int[][] dots = {{3, 11}, {4, 12}, {6, 12}, {8, 12}, {9, 11}, {12, 7}, {12, 5}, {0, 6}};
        // Only the first eight pages get a dot. An index outside 0 to count-1 leaves every dot
        // dim, at 76 for level 255.
        for (int i = 0; i < Math.min(count, dots.length); i++) {
            out[dots[i][1] * 13 + dots[i][0]] = i == index ? b : b * 30 / 100;
        }
    }
}
