package dev.cyvelio;

import java.util.List;

final class SavedChoice {
    private SavedChoice() {}

    /**
     * The index of the saved choice in a picker's choices. A saved choice that
     * is missing from the list is appended with a "(current)" label.
     */
    static int include(List<String> choices, List<String> labels, String saved,
            String savedLabel) {
        // Both lists must be mutable and parallel. The size check runs before either list is
        // touched.
        if (choices.size() != labels.size())
            throw new IllegalArgumentException("Picker choices and labels differ");
        int existing = choices.indexOf(saved);
        // Already present: nothing is added, so repeated calls never duplicate the saved choice.
        if (existing >= 0) return existing;
        choices.add(saved);
        labels.add(savedLabel + " (current)");
        return choices.size() - 1;
    }
}
