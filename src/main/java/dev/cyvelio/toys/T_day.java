/*
 * Glyph toy service that supplies "day" as its face name.
 */
package dev.cyvelio.toys;

import dev.cyvelio.GlyphToyService;

public final class T_day extends GlyphToyService {
    @Override
    protected String toyFace() {
        return "day";
    }
}
