/*
 * Validates a 169-value frame of 0-255 levels and reports on its disc pixels. Values at disc
 * positions, as Authoring.disc decides, are packed in order and measured for lit count, shades and
 * range. A wrong length or a lit non-disc pixel is reported through Authoring.fail as an input
 * error. Density, shade count and a low peak add warnings.
 */
package dev.cyvelio;

import java.util.Set;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONObject;

final class PixelDiagnostics {
    static JSONObject inspect(JSONArray frame, String path) throws Exception {
        if (frame.length() != 169) Authoring.fail(400, "INVALID_INPUT", path, "Expected 169 values");
        int lit = 0, min = 255, max = 0;
        Set<Integer> shades = new TreeSet<>();
        JSONArray packed = new JSONArray(), warnings = new JSONArray();
        for (int i = 0; i < 169; i++) {
            int value = (int) Authoring.integer(frame.get(i), 0, 255, path + "[" + i + "]");
            if (Authoring.disc(i)) {
                packed.put(value);
                if (value > 0) { lit++; min = Math.min(min, value); max = Math.max(max, value); shades.add(value); }
            } else if (value != 0) Authoring.fail(400, "INVALID_INPUT", path + "[" + i + "]", "Non-disc pixel is lit");
        }
        if (shades.size() > 3) warnings.put(Authoring.obj("code", "MANY_SHADES", "path", path, "message", "More than three lit shades; check contrast on the toy channel"));
        // darkPixels assumes 137 disc positions, so more than 102 lit leaves at most 34 dark,
        // under a quarter.
        if (lit > 102) warnings.put(Authoring.obj("code", "DENSE_FRAME", "path", path, "message", "Less than one quarter of the physical panel is dark; review hierarchy and contrast"));
        if (lit > 0 && max < 32) warnings.put(Authoring.obj("code", "LOW_PEAK", "path", path, "message", "Low peak brightness; intentional night artwork needs hardware review"));
        // An all-dark frame adds no warnings and reports a minimumLit of 0.
        return Authoring.obj("packed137", packed, "measurements", Authoring.obj("litPixels", lit, "darkPixels", 137 - lit, "litShades", shades.size(), "minimumLit", lit == 0 ? 0 : min, "maximum", max), "warnings", warnings);
    }
}
