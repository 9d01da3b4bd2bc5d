/*
 * Decides when alternative faces apply, and cycles through the selected faces after the current
 * primary.
 */
package dev.cyvelio;

import java.util.List;

final class FaceRotation {
    private FaceRotation() {}

    static boolean usesAlternatives(String showing, String primary, String state, String resting) {
        return showing.startsWith("layer:")
                || showing.equals("transient")
                || (showing.equals("primary") && primary.equals("smart") && !state.equals(resting));
    }

    /**
     * indexOf gives -1 for an unselected primary, so the first selection is returned. The last
     * selection wraps back to the first.
     */
    static String next(String primary, List<String> selected) {
        if (selected.isEmpty()) return primary;
        return selected.get((selected.indexOf(primary) + 1) % selected.size());
    }
}
