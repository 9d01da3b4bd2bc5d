package dev.cyvelio;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Decides whether a posted notification is an emergency alert, how severe it is, and which single
 * word a face shows for it.
 */
final class Alerts {
    static final String EXTREME = "extreme", AMBER = "amber", PUBLIC = "public", TEST = "test";
    static final String[] SEVERITIES = { EXTREME, AMBER, PUBLIC, TEST };
    /**
     * One minute, in milliseconds.
     */
    static final long SHOW_MS = 60_000;
    /** Cell-broadcast receiver packages; notifications from any other package are ignored. */
    static final Set<String> PACKAGES = Set.of(
        "com.google.android.cellbroadcastreceiver",
        "com.android.cellbroadcastreceiver");
    /** Channels the cell-broadcast app uses that are not emergency messages at all. */
    static final Set<String> NOT_ALERTS = Set.of("settingsUpdates", "settings");
    /** Channels whose messages classify as public rather than extreme. */
    static final Set<String> NON_EMERGENCY_CHANNELS = Set.of("broadcastMessagesNonEmergency");
    /** Notification categories that are never emergency alerts. */
    static final Set<String> NOT_ALERT_CATEGORIES = Set.of("msg", "email", "social", "promo",
        "recommendation", "transport", "service", "progress");

    private Alerts() {}

    /** Reject an unknown severity, naming the ones there are. */
    static boolean checkSeverity(String severity) {
        if (!Arrays.asList(SEVERITIES).contains(severity))
            throw new IllegalArgumentException("no alert severity called '" + severity + "'; there are "
                + String.join(", ", SEVERITIES));
        return true;
    }

    /** Extreme and AMBER alerts are on by default. */
    static boolean onByDefault(String severity) {
        checkSeverity(severity);
        return severity.equals(EXTREME) || severity.equals(AMBER);
    }

    /** What a severity covers, for a settings screen to show. */
    static String about(String severity) {
        switch (severity) {
            case EXTREME: return "presidential, national, extreme and severe threats - tornado, flash flood, hurricane, evacuation";
            case AMBER:   return "AMBER child-abduction alerts";
            case PUBLIC:  return "public safety messages, which are not a threat to life";
            // Covers TEST.
            default:      return "tests and exercises, including the monthly test; never a real emergency";
        }
    }

    static boolean fromCellBroadcast(String pkg) {
        return pkg != null && PACKAGES.contains(pkg);
    }

    /**
     * A recognized alert, carrying the word to show. Empty severity means ignore this notification.
     */
    static final class Match {
        final String severity, word, why;
        Match(String severity, String word, String why) {
            this.severity = severity; this.word = word; this.why = why;
        }
        boolean isAlert() { return !severity.isEmpty(); }
    }

    /**
     * Decide what, if anything, a notification is. It must be a cell-broadcast message posted by
     * a system app, outside the settings channels and ordinary notification categories.
     *
     * @param system whether the posting package is a system app.
     */
    static Match classify(String pkg, String channel, String category, String title, String text, boolean system) {
        // This summary is carried in every Match's reason so a rejection can be traced to its
        // source.
        String where = "package=" + pkg + " channel=" + str(channel) + " category=" + str(category);
        // The checks run from cheapest and surest to the text checks. The first one that fails
        // returns an empty severity, which isAlert treats as "ignore".
        if (!fromCellBroadcast(pkg))
            return new Match("", "", "not a cell-broadcast package (" + where + ")");
        if (!system)
            return new Match("", "", "the cell-broadcast package is not a system app (" + where + ")");
        if (channel != null && NOT_ALERTS.contains(channel))
            return new Match("", "", "the cell-broadcast app's own settings channel (" + where + ")");
        if (category != null && NOT_ALERT_CATEGORIES.contains(category))
            return new Match("", "", "an ordinary notification category (" + where + ")");
        String head = str(title), body = str(text);
        // Titles and texts are trimmed first, so whitespace-only lines count as nothing to show.
        if (head.isEmpty() && body.isEmpty())
            return new Match("", "", "nothing to show (" + where + ")");
        String severity = severity(channel, head, body);
        return new Match(severity, word(severity, head, body), severity + " (" + where + " title='" + head + "')");
    }

    /**
     * The severity of a message: tests first, then AMBER, then public safety; anything else is
     * extreme unless it came on a non-emergency channel.
     */
    static String severity(String channel, String title, String text) {
        // AMBER and most keywords are matched in the title only. "child abduction" may appear in
        // either line.
        String t = lower(title), both = t + " " + lower(text);
        // Tests are checked first, so an "AMBER alert test" is TEST, not AMBER.
        if (isTest(t, lower(text))) return TEST;
        if (t.contains("amber") || both.contains("child abduction")) return AMBER;
        boolean publicChannel = channel != null && NON_EMERGENCY_CHANNELS.contains(channel);
        // A "public safety" title is PUBLIC whatever the channel.
        if (t.contains("public safety")) return PUBLIC;
        if (t.contains("presidential") || t.contains("national") || t.contains("extreme") || t.contains("severe"))
            return publicChannel ? PUBLIC : EXTREME;
        return publicChannel ? PUBLIC : EXTREME;
    }

    /**
     * Whether a notification's lines read like an emergency alert, whatever app posted them.
     */
    static boolean nearMiss(String title, String text) {
        // Matches on whole lower-case phrases anywhere in the title or text.
        String all = lower(title) + " " + lower(text);
        for (String phrase : new String[] { "emergency alert", "amber alert", "tornado warning",
                "tornado watch", "flash flood warning", "flood warning", "hurricane warning",
                "tsunami warning", "evacuation order", "wireless emergency",
                "severe thunderstorm warning", "civil emergency", "presidential alert" })
            if (all.contains(phrase)) return true;
        return false;
    }

    /**
     * Whether a lower-case title or text marks the message as a test, exercise or drill.
     */
    static boolean isTest(String title, String text) {
        // Both arguments must already be lower case. Single words count only in the title, as whole
        // words ("protest" and "latest" are no tests), and the text needs a whole test phrase.
        return title.matches("(?s).*\\b(test|exercise|drill|demo|practice)s?\\b.*")
            || text.contains("this is a test") || text.contains("required monthly test")
            || text.contains("required weekly test") || text.contains("this is only a test")
            || text.contains("exercise exercise exercise");
    }

    /**
     * Phrases mapped to the word a glyph shows; the first match in insertion order wins.
     */
    private static final Map<String, String> WORDS = words();
    /**
     * Order matters because the first hit wins. "Tornado warning, evacuate now" shows TORNADO, and
     * "evacuat" catches both evacuate and evacuation.
     */
    private static Map<String, String> words() {
        Map<String, String> w = new LinkedHashMap<>();
        w.put("tornado", "TORNADO"); w.put("tsunami", "TSUNAMI"); w.put("hurricane", "HURRICANE");
        w.put("typhoon", "TYPHOON"); w.put("volcano", "VOLCANO"); w.put("earthquake", "QUAKE");
        w.put("flash flood", "FLOOD"); w.put("flood", "FLOOD");   w.put("wildfire", "FIRE");
        w.put("blizzard", "BLIZZARD"); w.put("ice storm", "ICE"); w.put("dust storm", "DUST");
        w.put("boil water", "BOIL");   w.put("radiological", "RADIATION"); w.put("hazardous material", "HAZMAT");
        w.put("active shooter", "SHOOTER");
        w.put("evacuat", "EVACUATE");  w.put("shelter in place", "SHELTER"); w.put("take shelter", "SHELTER");
        return w;
    }

    /** The one word worth putting on the face. */
    static String word(String severity, String title, String text) {
        if (severity.equals(TEST)) return "TEST";
        if (severity.equals(AMBER)) return "AMBER";
        String all = lower(title) + " " + lower(text);
        for (Map.Entry<String, String> hit : WORDS.entrySet())
            if (all.contains(hit.getKey())) return hit.getValue();
        // Matched on the word, not the bytes: "fireworks display" is not a fire.
        if (all.matches("(?s).*\\bfires?\\b.*")) return "FIRE";
        return "ALERT";
    }

    /**
     * The whole message, joined to one line, upper case.
     */
    static String reveal(String title, String text) {
        // Null parts become empty and runs of whitespace, including newlines, become one space.
        // Two null lines give "".
        String both = (str(title) + " " + str(text)).replaceAll("\\s+", " ").trim();
        // Locale.US keeps the upper-casing the same whatever the phone's language.
        return both.toUpperCase(Locale.US);
    }

    private static String lower(String s) { return s == null ? "" : s.toLowerCase(Locale.US); }
    private static String str(String s) { return s == null ? "" : s.trim(); }

    /** The kinds {@link #demo} knows how to invent. */
    static final List<String> DEMO_TYPES =
        List.of("tornado", "flood", "hurricane", "evacuate", "fire", "tsunami", "amber", "public", "test", "alert");

    /**
     * A harmless alert for trying the face out.
     */
    static Match demo(String type, String text) {
        // A null or blank type means the generic "alert".
        String kind = type == null ? "" : type.trim().toLowerCase(Locale.US);
        if (kind.isEmpty()) kind = "alert";
        if (!DEMO_TYPES.contains(kind))
            throw new IllegalArgumentException("no alert type called '" + kind + "'; there are "
                + String.join(", ", DEMO_TYPES));
        // Every kind not named here, such as tornado or fire, is EXTREME.
        String severity = kind.equals(AMBER) ? AMBER : kind.equals(TEST) ? TEST
            : kind.equals(PUBLIC) ? PUBLIC : EXTREME;
        String title = kind.equals(AMBER) ? "AMBER alert" : kind.equals(TEST) ? "Test message"
            : kind.equals(PUBLIC) ? "Public safety message" : "Extreme alert";
        String body = str(text).isEmpty() ? demoText(kind) : str(text);
        // The kind is looked at before the text so the word follows the kind even with custom
        // text. "evacuate" contains "evacuat", and "fire" matches the whole-word fire rule. A kind
        // with no word of its own, such as alert, takes its word from the text.
        String word = word(severity, title + " " + kind, "");
        return new Match(severity, word.equals("ALERT") ? word(severity, title, body) : word,
                "demo " + kind);
    }

    private static String demoText(String kind) {
        switch (kind) {
            case "tornado": return "Tornado warning in this area. Take shelter now.";
            case "flood": return "Flash flood warning. Move to higher ground now.";
            case "hurricane": return "Hurricane warning. Follow instructions from local officials.";
            case "evacuate": return "Evacuation order for this area. Leave immediately.";
            case "fire": return "Wildfire in this area. Evacuate now.";
            case "tsunami": return "Tsunami warning. Move inland to higher ground.";
            case "amber": return "AMBER alert. Check local media for details.";
            case "public": return "Public safety message. Check local media for details.";
            case "test": return "This is a test of the emergency alert system. No action is needed.";
            default: return "Emergency alert in this area. Check local media for details.";
        }
    }
}
