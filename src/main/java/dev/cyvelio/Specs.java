package dev.cyvelio;

import java.util.List;

/**
 * What a glyph spec can be: a built-in animation, a saved design, text, a
 * manual state, or clear. Looking one up fails loudly rather than falling back
 * to some other face.
 */
final class Specs {
    private Specs() {}

    static boolean isClear(String spec) {
        return spec == null || spec.isEmpty() || spec.equals("clear");
    }

    static Animations.Clip clip(Store store, String spec) {
        // clip takes no clear or state: spec; those reach the final throw.
        if (spec.startsWith("anim:")) return Animations.byName(spec.substring(5), 50);
        if (spec.startsWith("design:")) {
            String name = spec.substring(7);
            List<int[]> frames = store.design(name);
            // A one-frame design shows as a still; more frames play with the design's stored
            // durations.
            return frames.size() == 1
                    ? Animations.still(frames.get(0))
                    : Animations.sequence(frames, store.durations(name));
        }
        if (spec.startsWith("text:")) {
            // For a line that fits, the window offset is zero or negative, half the spare width: a
            // 7-column line gives (7 - 13) / 2 = -3.
            int[][] strip = Frames.textStrip(spec.substring(5), 255);
            // A line that fits the 13-column window stands still; a longer one scrolls.
            return strip[0].length <= 13
                    ? Animations.still(Frames.window(strip, (strip[0].length - 13) / 2))
                    : Animations.scroll(strip);
        }
        throw new IllegalArgumentException("spec must be anim:, design: or text:");
    }

    static void check(Store store, String spec) {
        if (isClear(spec) || spec.startsWith("text:")) return;
        // An invalid state: name falls through to the final throw.
        if (spec.startsWith("state:") && ManualStates.valid(spec.substring(6))) return;
        // These lookups run only for the exception they throw on an unknown name; their results
        // are discarded.
        if (spec.startsWith("anim:")) Animations.byName(spec.substring(5), 50);
        else if (spec.startsWith("design:")) store.design(spec.substring(7));
        else throw new IllegalArgumentException("spec must be anim:, design:, text: or clear");
    }

    /** Canonical resolution for notifications, recipes and the automation API. */
    static String resolve(Store store, String raw) {
        String spec = raw == null ? "" : raw.trim();
        if (spec.isEmpty())
            throw new IllegalArgumentException("which glyph? a design, an animation, or text:WORDS");
        // Any colon marks a full spec, which is checked as given. A bare name prefers a design
        // over an animation of the same name.
        if (spec.contains(":") || isClear(spec)) {
            check(store, spec);
            return spec;
        }
        if (store.designNames().contains(spec)) return "design:" + spec;
        if (List.of(Animations.LIST).contains(spec)) return "anim:" + spec;
        throw new IllegalArgumentException("no design or animation called '"
                + spec + "'; say design:NAME, anim:NAME or text:WORDS");
    }

    /** How long one frame of a spec's clip is held. */
    static long stepMs(String spec) {
        return spec.startsWith("text:") ? 80
                : spec.startsWith("anim:") ? 60
                : 100;
    }
}
