/*
 * Maps an alert word to one fixed 9x9 picture and stamps it into a frame the caller owns,
 * returning whether anything was drawn so the caller can fall back to its own drawing. Each
 * picture is a plain text grid with one string per row, and some words share a picture.
 */
package dev.cyvelio;

/**
 * Pictograms for the emergency beacon: one 9x9 picture per alert word, stamped at (2, 2), where
 * every cell lies on the disc. ALERT has none, so the beacon keeps its warning triangle.
 */
final class CriticalGlyphs {
    /**
     * Every member is static, and the private constructor prevents instances.
     */
    private CriticalGlyphs() {}

    /**
     * A 9x9 picture placed at column 2, row 2 covers columns and rows 2 through 10, leaving two
     * cells on each side of the 13x13 frame, so it sits centred.
     */
    private static final int LEFT = 2, TOP = 2;

    /**
     * Every picture is nine strings of nine characters, with '#' marking a cell to light; a
     * picture of any other size would no longer be centred at LEFT, TOP and could reach cells
     * outside the area the placement keeps to.
     */
    private static final String[] TEST = {
            "#########",
            "#.......#",
            "#......##",
            "#.....#.#",
            "##...#..#",
            "#.#.#...#",
            "#..#....#",
            "#.......#",
            "#########",
    };
    private static final String[] PUBLIC = {
            "....#....",
            "...##..#.",
            "..###...#",
            "#####.#.#",
            "#####.#.#",
            "#####.#.#",
            "..###...#",
            "...##..#.",
            "....#....",
    };
    private static final String[] TORNADO = {
            "#########",
            ".........",
            ".#######.",
            ".........",
            "...#####.",
            ".........",
            "...###...",
            ".........",
            "..#......",
    };
    private static final String[] TSUNAMI = {
            "...####..",
            ".##....#.",
            "#...##..#",
            "#..#..#..",
            "#..#.....",
            "#...#....",
            ".#...###.",
            "..##....#",
            "#########",
    };
    /**
     * Used for two words, HURRICANE and TYPHOON, so a change here affects both.
     */
    private static final String[] CYCLONE = {
            ".....###.",
            "....#....",
            "..#####..",
            ".#.....#.",
            ".#..#..#.",
            ".#.....#.",
            "..#####..",
            "....#....",
            ".###.....",
    };
    private static final String[] VOLCANO = {
            ".#..#..#.",
            "..#.#.#..",
            ".........",
            "...#.#...",
            "..#...#..",
            "..#...#..",
            ".#.....#.",
            ".#.....#.",
            "#########",
    };
    private static final String[] QUAKE = {
            ".........",
            "....#....",
            "...#.#...",
            "#.#..#..#",
            ".#...#.#.",
            ".....#...",
            "....#....",
            ".........",
            "#########",
    };
    private static final String[] FLOOD = {
            "....#....",
            "...#.#...",
            "..#...#..",
            ".#.....#.",
            ".#.....#.",
            ".##..##..",
            "#..##..##",
            ".##..##..",
            "#..##..##",
    };
    private static final String[] FIRE = {
            "....#....",
            "...##....",
            "...###...",
            "..####.#.",
            ".#######.",
            ".###.###.",
            ".##...##.",
            "..#...#..",
            "...###...",
    };
    /**
     * Used for both BLIZZARD and ICE.
     */
    private static final String[] SNOW = {
            "....#....",
            ".#..#..#.",
            "..#.#.#..",
            "...###...",
            "#########",
            "...###...",
            "..#.#.#..",
            ".#..#..#.",
            "....#....",
    };
    private static final String[] DUST = {
            ".....##..",
            ".......#.",
            "#######..",
            "..#.....#",
            "########.",
            "#....#...",
            "######...",
            "......#..",
            "....##...",
    };
    private static final String[] BOIL = {
            ".#..#..#.",
            "#..#..#..",
            ".#..#..#.",
            ".........",
            "#########",
            ".#.....#.",
            ".#.....#.",
            ".#.....#.",
            "..#####..",
    };
    private static final String[] RADIATION = {
            "####.####",
            ".###.###.",
            "..##.##..",
            "....#....",
            ".........",
            "...###...",
            "..#####..",
            ".#######.",
            ".........",
    };
    private static final String[] HAZMAT = {
            "....#....",
            "...#.#...",
            "..#.#.#..",
            ".#.###.#.",
            "#.#####.#",
            ".#.###.#.",
            "..#...#..",
            "...#.#...",
            "....#....",
    };
    private static final String[] SHOOTER = {
            "....#....",
            "..#####..",
            ".#..#..#.",
            ".#.....#.",
            "###...###",
            ".#.....#.",
            ".#..#..#.",
            "..#####..",
            "....#....",
    };
    private static final String[] EVACUATE = {
            "####.....",
            "#..#..#..",
            "#..#...#.",
            "#..######",
            "#..#...#.",
            "#..#..#..",
            "#..#.....",
            "#..#.....",
            "####.....",
    };
    private static final String[] SHELTER = {
            "....#....",
            "...#.#...",
            "..#...#..",
            ".#.....#.",
            "#########",
            ".#.....#.",
            ".#.###.#.",
            ".#.#.#.#.",
            ".#######.",
    };
    private static final String[] AMBER = {
            "...###...",
            "...###...",
            "....#....",
            ".#######.",
            "....#....",
            "....#....",
            "...#.#...",
            "..#...#..",
            ".##...##.",
    };

    /**
     * Stamps the word's pictogram at level and returns true; a word with no pictogram, ALERT
     * included, draws nothing and returns false. Words are matched exactly, as Alerts.word gives
     * them.
     */
    static boolean draw(int[] out, String word, int level) {
        // The match is on the exact string, so "Tornado" or a word with spaces falls to default;
        // word must not be null, because switching on a null String throws NullPointerException.
        String[] art = switch (word) {
            case "TEST" -> TEST;
            case "PUBLIC" -> PUBLIC;
            case "TORNADO" -> TORNADO;
            case "TSUNAMI" -> TSUNAMI;
            case "HURRICANE", "TYPHOON" -> CYCLONE;
            case "VOLCANO" -> VOLCANO;
            case "QUAKE" -> QUAKE;
            case "FLOOD" -> FLOOD;
            case "FIRE" -> FIRE;
            case "BLIZZARD", "ICE" -> SNOW;
            case "DUST" -> DUST;
            case "BOIL" -> BOIL;
            case "RADIATION" -> RADIATION;
            case "HAZMAT" -> HAZMAT;
            case "SHOOTER" -> SHOOTER;
            case "EVACUATE" -> EVACUATE;
            case "SHELTER" -> SHELTER;
            case "AMBER" -> AMBER;
            // Any word not listed here, ALERT included, has no picture.
            default -> null;
        };
        // Returning before the stamp leaves out exactly as it was passed in.
        if (art == null) return false;
        // A single level is used for every '#' cell, so the whole picture is drawn at one
        // brightness.
        Frames.stamp(out, art, LEFT, TOP, level);
        return true;
    }
}
