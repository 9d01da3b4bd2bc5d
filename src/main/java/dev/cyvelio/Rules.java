package dev.cyvelio;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Rules that decide which notifications reach the glyph. A {@link Rule} names
 * a person or an app, the glyph spec to show, and a scope saying whether it
 * answers for calls, for messages, both, or anything.
 *
 * <p>Matching {@code from} is case-insensitive over the notice's title and
 * text. Matching {@code app} is an exact package id.
 */
final class Rules {
    /**
     * A rule: who it watches for ({@code from}), which app ({@code app}, empty
     * for a person rule), the spec to show, and its scope ({@code when}).
     */
    static final class Rule {
        final String from;
        final String app;
        final String spec;
        final String when;

        Rule(String from, String app, String spec, String when) {
            // Names are trimmed so stray spaces never block a match or a lookup; the spec is kept
            // as given, with null becoming empty.
            this.from = from == null ? "" : from.trim();
            this.app = app == null ? "" : app.trim();
            this.spec = spec != null ? spec : "";
            // A missing or empty scope means ANY; any other value outside WHENS throws here, so a
            // built Rule always holds a known scope.
            this.when = checkWhen(when == null || when.isEmpty() ? ANY : when);
        }

        /** A PERSON rule names no app. */
        boolean isPerson() {
            return app.isEmpty();
        }

        /** The rule's JSON form. */
        JSONObject toJson() {
            // Every value is a string or a boolean, so put cannot fail. "person" is derived
            // output; parse never reads it back.
            try {
                return new JSONObject()
                        .put("from", from)
                        .put("app", app)
                        .put("spec", spec)
                        .put("when", when)
                        .put("person", isPerson());
            } catch (JSONException unreachable) {
                throw new IllegalStateException(unreachable);
            }
        }
    }
    /** Calls only. */
    static final String CALLS = "calls";
    /** Messages only. */
    static final String MESSAGES = "messages";
    /** Calls and messages. */
    static final String BOTH = "both";
    /** Any notification at all. */
    static final String ANY = "any";
    /** Every value a rule's scope may take. */
    static final String[] WHENS = { BOTH, CALLS, MESSAGES, ANY };

    private Rules() {}

    static String checkWhen(String when) {
        for (String known : WHENS) if (known.equals(when)) return when;
        throw new IllegalArgumentException("when must be " + String.join(", ", WHENS));
    }

    /** Parse one rule from JSON; a rule without a scope gets one from its app. */
    static Rule parse(JSONObject rule) {
        String from = rule.optString("from", "");
        String app = rule.optString("app", "");
        String spec = rule.optString("spec", "");
        String stored = rule.optString("when", "");
        // No stored scope: dialer and messenger rules become person rules
        // scoped to calls or messages; any other app matches everything.
        if (stored.isEmpty()) {
            // Such a rule drops its app, so it then answers for that person's calls from any
            // dialer or any flagged call, not only from the named package.
            if (DIALERS.contains(app)) return new Rule(from, "", spec, CALLS);
            if (MESSENGERS.contains(app)) return new Rule(from, "", spec, MESSAGES);
            return new Rule(from, app, spec, ANY);
        }
        // A stored scope outside WHENS throws rather than being defaulted.
        return new Rule(from, app, spec, stored);
    }

    static List<Rule> parse(JSONArray rules) {
        List<Rule> out = new ArrayList<>();
        for (int i = 0; i < rules.length(); i++) {
            JSONObject rule = rules.optJSONObject(i);
            // Entries that are not objects are skipped, but one rule with a bad scope still fails
            // the whole list.
            if (rule != null) out.add(parse(rule));
        }
        return out;
    }

    static JSONArray toJson(List<Rule> rules) {
        JSONArray array = new JSONArray();
        for (Rule rule : rules) array.put(rule.toJson());
        return array;
    }

    /** Packages whose notifications count as calls. */
    static final Set<String> DIALERS = Set.of(
            "com.google.android.dialer", "com.android.dialer",
            "com.android.phone", "com.android.server.telecom");
    /** Packages whose notifications count as messages, besides the default SMS app. */
    static final Set<String> MESSENGERS = Set.of(
            "com.google.android.apps.messaging", "com.android.mms",
            "com.samsung.android.messaging", "com.whatsapp", "com.whatsapp.w4b",
            "org.telegram.messenger", "org.thoughtcrime.securesms",
            "com.facebook.orca", "com.instagram.android");

    /**
     * Whether a rule applies to a notification. {@code sms} is the default SMS
     * app's package, or {@code null} if there is none; {@code call} marks a
     * notification already known to be a call.
     */
    static boolean matches(Rule rule, String app, String title, String text,
            boolean call, String sms) {
        // An empty name matches everyone. Title and text are joined with a space, so "ann b"
        // matches title "Ann" with text "Bring cake".
        if (!rule.from.isEmpty()
                && !(title + " " + text).toLowerCase().contains(rule.from.toLowerCase()))
            return false;
        if (!rule.app.isEmpty() && !rule.app.equals(app)) return false;
        // ANY falls to default and matches whatever the call state.
        switch (rule.when) {
            case CALLS: return isCall(app, call);
            case MESSAGES: return isMessage(app, call, sms);
            case BOTH: return isCall(app, call) || isMessage(app, call, sms);
            default: return true;
        }
    }

    /** A call is one flagged as such, or any notification from a dialer. */
    private static boolean isCall(String app, boolean call) {
        // The call flag is enough on its own, whatever app sent the notice.
        return call || DIALERS.contains(app);
    }

    /** A message is a non-call from a known messenger or the default SMS app. */
    private static boolean isMessage(String app, boolean call, String sms) {
        // A flagged call is never a message, even from a messenger. A null or empty sms never
        // matches.
        return !call && (MESSENGERS.contains(app)
                || sms != null && !sms.isEmpty() && sms.equals(app));
    }

    /** The first rule that matches, or null. */
    static Rule first(List<Rule> rules, String app, String title, String text,
            boolean call, String sms) {
        // List order is priority: an earlier rule shadows every later one.
        for (Rule rule : rules)
            if (matches(rule, app, title, text, call, sms)) return rule;
        return null;
    }

    /** The index of the PERSON rule that names {@code name}, or -1. */
    static int personIndex(List<Rule> rules, String name) {
        // App rules are skipped even when their name matches. The name must not be null.
        for (int i = 0; i < rules.size(); i++)
            if (rules.get(i).isPerson() && rules.get(i).from.equalsIgnoreCase(name.trim()))
                return i;
        return -1;
    }

    /** How a scope is spoken of in the settings screen. */
    static String describe(String when) {
        switch (when) {
            case CALLS: return "calls only";
            case MESSAGES: return "messages only";
            case BOTH: return "calls and messages";
            default: return "everything";
        }
    }
}
