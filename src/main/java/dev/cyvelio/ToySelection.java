/*
 * Picks the face for a component change: a missing component or hint keeps the current face, and
 * otherwise the hint wins unless the component is unchanged.
 */
package dev.cyvelio;

final class ToySelection {
    private ToySelection() {}

    static String face(String previousComponent, String component,
        boolean hasSavedFace, String currentFace, String canonicalHint) {
        if(component == null || component.isEmpty()
            || canonicalHint == null || canonicalHint.isEmpty()) return currentFace;
        // A null previous component means a first selection, where a saved face takes precedence.
        if(previousComponent == null)
            return hasSavedFace ? currentFace : canonicalHint;
        // Same-component switches keep the current face; otherwise the
        // canonical hint applies.
        return previousComponent.equals(component) ? currentFace : canonicalHint;
    }
}
