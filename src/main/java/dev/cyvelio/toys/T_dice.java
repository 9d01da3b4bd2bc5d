/*
 * Glyph toy service that supplies "dice" as its face name.
 */
package dev.cyvelio.toys;

import dev.cyvelio.GlyphToyService;

public final class T_dice extends GlyphToyService {
    @Override
    protected String toyFace() {
        return "dice";
    }
}
