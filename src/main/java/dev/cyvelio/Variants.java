/*
 * Lists the selectable style ids for each face state and draws the alternate frames for several of
 * them. Unknown states fall back to classic and details, and the first id in each list is the
 * default. Other styles replace a frame with centred or scrolling text or a fixed handset bitmap.
 * animation wraps a named clip so the "symbol" style shows a short word.
 */
package dev.cyvelio;

import java.util.Arrays;
import java.util.Locale;

final class Variants {
    private Variants() {}

    static String[] ids(String state) {
        if(state == null) return new String[]{"classic"};
        // States are canonicalised before the prefix and name checks; a null state offers only
        // "classic".
        String s = Faces.canonical(state);
        if(s.startsWith("design:")) return new String[]{"classic", "outline"};
        if(s.startsWith("anim:")) return new String[]{"classic", "reverse"};
        if(s.startsWith("text:")) return new String[]{"classic", "small"};
        if(s.equals("blank")) return new String[]{"classic"};
        if(Arcade.isGame(s)) return Arcade.styleIds();
        if(s.equals("stopwatch")) return Stopwatch.styleIds();
        if(Games.isGame(s)) return Games.styleIds(s);
        if(s.startsWith("event:")) return new String[]{"classic", "symbol"};
        if(s.startsWith("emergency")) return new String[]{"classic", "word"};
        switch(s) {
            case "clock": case "clockstaggered":
            case "clockcompact": case "night":
                return new String[]{"classic", "dial"};
            case "analog": return new String[]{"classic", "digits"};
            case "day": return new String[]{"classic", "details", "ring"};
            case "battery":
                return new String[]{"classic", "details", "ring", "badge", "segments"};
            case "heart": case "star":
            case "flower": case "bolt":
                return new String[]{"classic", "outline"};
            case "smile": return new String[]{"classic", "wink"};
            case "forecast": case "rain":
            case "airquality": case "wind":
                return new String[]{"classic", "alternate"};
            case "charging": case "notifications":
                return new String[]{"classic", "number"};
            // A copy is returned, so callers cannot change the shared array.
            case "music": return Visualizer.STYLES.clone();
            case "glow": return new String[]{"classic", "rings"};
            case "call": return new String[]{"classic", "handset"};
            case "navigation": return new String[]{"classic", "details"};
            default: return new String[]{"classic", "details"};
        }
    }
    static String defaultId(String state) { return ids(state)[0]; }
    static boolean valid(String state, String id) {
        return Arrays.asList(ids(state)).contains(id);
    }
    static String next(String state, String id) {
        String[] all = ids(state);
        // An unknown id gives index -1 and therefore moves to the first id; the last id wraps
        // around, as in battery "segments" going to "classic".
        int index = Arrays.asList(all).indexOf(id);
        return all[(index + 1) % all.length];
    }

    static int[] flowerOutline(int brightness) {
        int[] frame = Frames.fromAscii(".............\n...#..#..#...\n...##.#.##...\n"
            + "...#.#.#.#...\n...#.....#...\n....#...#....\n.....###.....\n"
            + "......#......\n......#..#...\n...#..#.#....\n....#.##.....\n"
            + ".....##......\n......#......");
        // Integer scaling by brightness/255, so a 255 cell at brightness 128 becomes 128.
        for(int p = 0; p < frame.length; p++) frame[p] = frame[p] * brightness / 255;
        return frame;
    }

    static int[] words(String text, long now, int brightness) {
        int[] frame = new int[169];
        // Missing or empty text shows "-".
        int[][] strip = Frames.smallStrip((text == null || text.isEmpty()) ? "-" : text, brightness);
        // Text that fits 13 columns is centred on row 4; longer text scrolls by time.
        if(strip[0].length <= 13) Frames.stamp(frame, strip,
            (13 - strip[0].length) / 2, 4);
        else Layers.marquee(frame, strip, now, 4);
        return frame;
    }

    static int[] layer(String state, String id, int[] original, long now,
        int brightness, int value, String text) {
        // Music, the default id and invalid ids return the original frame unchanged; state must
        // not be null.
        if(state.equals("music") || id.equals(defaultId(state))
            || !valid(state, id)) return original;
        if(state.equals("call")) {
            int[] handset = Frames.fromAscii(".............\n.............\n...###.......\n"
                + "..####.......\n..##.........\n..##.........\n...##........\n"
                + "....##..###..\n.....######..\n......####...\n.............\n"
                + ".............\n.............");
            for(int i = 0; i < handset.length; i++) handset[i] = handset[i] * brightness / 255;
            return handset;
        }
        if(state.equals("charging") || state.equals("notifications"))
            return words(value + (state.equals("charging") ? "%" : ""), now, brightness);
        return words(text, now, brightness);
    }

    /** Selectable text style for an app animation without copying its bitmaps. */
    static Animations.Clip animation(String name, String id, int value) {
        Animations.Clip original = Animations.byName(name, value);
        if(!"symbol".equals(id)) return original;
        // Known animation names map to short words; any other name is upper-cased.
        String s = name.equals("thinking") ? "..."
            : name.equals("working") ? "WORK"
            : name.equals("typing") ? "TYPE"
            : name.equals("attention") ? "WAIT"
            : name.equals("error") ? "ERR"
            : (name.equals("check") || name.equals("success") || name.equals("done"))
            ? "OK" : name.toUpperCase(Locale.US);
        return new Animations.Clip() {
            @Override public int length() {
                // The clip lasts at least (characters × 4 + 13) × 2 frames, so "WORK" gives 58.
                return Math.max(original.length(), (s.length() * 4 + 13) * 2);
            }
            @Override public boolean loops() { return original.loops(); }
            // Frame index i becomes i × 60 ms of scroll time, always at full brightness.
            @Override public int[] frame(int i) { return words(s, i * 60L, 255); }
        };
    }
}
