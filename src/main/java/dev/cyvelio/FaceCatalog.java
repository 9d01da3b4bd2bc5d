/*
 * Sorts face specs into named menu groups and gives each a human label, then builds the JSON menu
 * from them. A spec may carry a "face:" prefix; bare strips it and canonicalises it through
 * Faces.canonical, so group and label both judge the same bare name. Games are checked first and
 * take their group and label from RandomToolCatalog. grouped orders specs by the GROUPS array, and
 * describe turns that map into name/options JSON.
 */
package dev.cyvelio;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class FaceCatalog {
    /**
     * The order here sets the group order in grouped and describe. A spec whose group string is
     * not in this array never shows up in the menu, which can happen when RandomToolCatalog gives
     * a game a group name not listed here.
     */
    private static final String[] GROUPS = {
            "Smart", "Clocks", "Weather", "Battery", "Timers", "Tools", "Games",
            "Date & sky", "Symbols", "Animations", "Your designs", "Automatic states", "Saved choices"
    };

    private FaceCatalog() {}

    /**
     * A null spec becomes empty, and "face:" (five characters) is removed before canonicalising,
     * so a spec with or without the prefix is judged alike.
     */
    private static String bare(String spec) {
        String value = spec == null ? "" : spec;
        return Faces.canonical(value.startsWith("face:") ? value.substring(5) : value);
    }

    /**
     * The checks run in order: game, then the anim:, design:, state: and layer: prefixes, then the
     * fixed names. Anything unmatched, including an empty spec, lands in "Saved choices".
     */
    static String group(String spec) {
        String face = bare(spec);
        if (Games.isGame(face)) return RandomToolCatalog.get(face).group;
        if (face.startsWith("anim:")) return "Animations";
        if (face.startsWith("design:")) return "Your designs";
        if (face.startsWith("state:") || face.startsWith("layer:")) return "Automatic states";
        switch (face) {
            case "smart":
                return "Smart";
            case "day":
            case "clock":
            case "night":
            case "analog":
            case "hour":
            case "clockcompact":
            case "clockstaggered":
                return "Clocks";
            case "weather":
            case "forecast":
            case "rain":
            case "airquality":
            case "wind":
                return "Weather";
            case "battery":
            case "batterybadge":
            case "batterysegments":
                return "Battery";
            case "alarm":
            case "meeting":
            case "focus":
            case "countdown":
            case "stopwatch":
                return "Timers";
            case "coin":
            case "dice":
            case "wheel":
            case "url":
            case "glance":
                return "Tools";
            case "racer":
            case "catch":
                return "Games";
            case "date":
            case "world":
            case "sun":
            case "moon":
                return "Date & sky";
            case "heart":
            case "star":
            case "smile":
            case "flower":
            case "bolt":
            case "glow":
            case "blank":
                return "Symbols";
            default:
                return "Saved choices";
        }
    }

    /**
     * Games come from their catalog and the fixed names have set labels. Prefixed kinds and the
     * remaining names are derived from the bare name itself.
     */
    static String label(String spec) {
        String face = bare(spec);
        if (Games.isGame(face)) return RandomToolCatalog.get(face).label;
        switch (face) {
            case "clock": return "Bold clock";
            case "night": return "Night clock";
            case "analog": return "Analog clock";
            case "hour": return "Big hour";
            case "day": return "24-hour clock";
            case "clockcompact": return "Compact clock";
            case "clockstaggered": return "Staggered clock";
            case "battery": return "Battery ring";
            case "batterybadge": return "Battery badge";
            case "batterysegments": return "Battery bars";
            case "world": return "World clock";
            case "url": return "Live URL";
            case "glance": return "Messages";
            case "countdown": return "Countdown";
            case "forecast": return "Forecast";
            case "rain": return "Rain warning";
            case "airquality": return "Air quality";
        }
        // The label is everything after the first colon, so a bare "design:My logo" is labelled
        // "My logo".
        if (face.startsWith("design:") || face.startsWith("anim:") || face.startsWith("text:")) {
            return face.substring(face.indexOf(':') + 1);
        }
        // Every later colon becomes a space, so a bare "state:charging:full" is labelled "State:
        // charging full".
        if (face.startsWith("state:")) return "State: " + face.substring(6).replace(':', ' ');
        // The fallback capitalises the first letter, so "heart" becomes "Heart". An empty name is
        // labelled "Face".
        return face.isEmpty() ? "Face" : Character.toUpperCase(face.charAt(0)) + face.substring(1);
    }

    /**
     * group(spec) is re-evaluated once per group for every spec. Specs keep their input order
     * inside a group, duplicates are kept, and groups with no members are left out.
     */
    static LinkedHashMap<String, List<String>> grouped(List<String> specs) {
        LinkedHashMap<String, List<String>> result = new LinkedHashMap<>();
        for (String group : GROUPS) {
            List<String> members = new ArrayList<>();
            for (String spec : specs) if (group.equals(group(spec))) members.add(spec);
            if (!members.isEmpty()) result.put(group, members);
        }
        return result;
    }

    /**
     * The result is an array of {name, options:[{value, label}]} in GROUPS order. Each value is
     * the spec exactly as passed in, including any "face:" prefix.
     */
    static JSONArray describe(List<String> specs) throws JSONException {
        JSONArray result = new JSONArray();
        for (Map.Entry<String, List<String>> entry : grouped(specs).entrySet()) {
            JSONArray options = new JSONArray();
            for (String spec : entry.getValue()) {
                options.put(new JSONObject().put("value", spec).put("label", label(spec)));
            }
            result.put(new JSONObject().put("name", entry.getKey()).put("options", options));
        }
        return result;
    }
}
