/*
 * Polls a URL on a background daemon thread and caches the parsed result as an Answer, so
 * rendering never waits on the network. Each Feed instance holds its own cache in volatile fields:
 * the URL face uses shared(), and weather polling uses weather(). A caller invokes current on each
 * pass. It resets the cache when the URL changes and starts fetch when a refresh is due, returning
 * whatever answer is cached. fetch calls get, which applies timeouts and a size cap, then parse.
 * parse tries the design format, JSON with an optional dotted path, raw pixel numbers, ASCII
 * frames, then a plain number, and falls back to the first line of text.
 */
package dev.cyvelio;

import android.util.Log;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/** The URL face: polls a URL in the background and turns the answer into something to show. */
final class Feed {
    /**
     * An immutable result in which kind decides which fields matter. frames and durations are used
     * only for DESIGN. text holds the message for TEXT and the icon name for ICON and WEATHER.
     * number holds the value or temperature, and code holds a WMO code or -1.
     */
    static final class Answer {
        static final String TEXT = "text", NUMBER = "number", PROGRESS = "progress",
                ICON = "icon", DESIGN = "design", WEATHER = "weather";

        final String kind;
        final List<int[]> frames;
        final int[] durations;
        final String text, unit;
        final double number, progress;
        final int code;

        /**
         * This form sets code to -1, which describe treats as having no condition.
         */
        private Answer(String kind, List<int[]> frames, int[] durations,
                       String text, String unit, double number, double progress) {
            this(kind, frames, durations, text, unit, number, progress, -1);
        }

        private Answer(String kind, List<int[]> frames, int[] durations,
                       String text, String unit, double number, double progress, int code) {
            this.code = code;
            this.kind = kind; this.frames = frames; this.durations = durations;
            this.text = text; this.unit = unit; this.number = number; this.progress = progress;
        }

        static Answer design(Designs.Design design) {
            return new Answer(DESIGN, design.frames, design.durations, "", "", 0, 0);
        }
        static Answer text(String text) {
            return new Answer(TEXT, null, null, text, "", 0, 0);
        }
        static Answer number(double number, String unit) {
            return new Answer(NUMBER, null, null, "", unit == null ? "" : unit, number, 0);
        }
        static Answer progress(double fraction) {
            // The fraction is clamped to 0..1, so 1.4 becomes 1 and -0.2 becomes 0.
            return new Answer(PROGRESS, null, null, "", "", 0, Math.max(0, Math.min(1, fraction)));
        }
        static Answer icon(String name) {
            return new Answer(ICON, null, null, name, "", 0, 0);
        }
        static Answer weather(String icon, double temperature, String unit, int code) {
            return new Answer(WEATHER, null, null, icon, unit == null ? "" : unit, temperature, 0, code);
        }

        /**
         * A value within 0.05 of a whole number, or with magnitude 100 or more, is shown rounded.
         * Otherwise it gets one decimal, written with Locale.ROOT so the separator is a dot. For
         * example, 3.02 gives "3", 3.46 gives "3.5", and 123.4 gives "123".
         */
        String numberText() {
            if (Math.abs(number - Math.rint(number)) < 0.05 || Math.abs(number) >= 100) {
                return String.valueOf(Math.round(number));
            }
            return String.format(Locale.ROOT, "%.1f", number);
        }

        /**
         * Gives a one-line summary for the log. A weather answer with icon "sun", 21.4, unit "°"
         * and code 0 reads "sun 21° (CLEAR)".
         */
        String describe() {
            switch (kind) {
                case NUMBER:
                    return numberText() + (unit.isEmpty() ? "" : " " + unit);
                case PROGRESS:
                    return Math.round(progress * 100) + "%";
                case ICON:
                    return "icon " + text;
                case DESIGN:
                    return "a design of " + frames.size() + " frame" + (frames.size() == 1 ? "" : "s");
                case WEATHER:
                    // A NaN temperature, which comes from JSON without any temperature field, is
                    // left out. A code of -1 adds no condition.
                    return text + (Double.isNaN(number) ? "" : " " + Math.round(number) + unit)
                            + (code >= 0 ? " (" + condition(code) + ")" : "");
                case TEXT:
                default:
                    return "\"" + text + "\"";
            }
        }
    }

    private static final String TAG = "CyveLio";
    private static final int TIMEOUT_MS = 8000;
    /**
     * Applies only after a failed attempt; without an error the retry gap is zero.
     */
    private static final long RETRY_MS = 60_000;
    static final int MAX_BYTES = 256 * 1024;

    /**
     * Two separate instances keep the URL face and weather from overwriting each other's cached
     * URL, answer and error.
     */
    private static final Feed shared = new Feed();
    private static final Feed weather = new Feed();

    static Feed shared() {
        return shared;
    }

    static Feed weather() {
        return weather;
    }

    /**
     * The open-meteo request behind the weather face: current temperature, WMO weather code
     * and day/night for a place.
     */
    static final String WEATHER_URL =
            "https://api.open-meteo.com/v1/forecast?latitude=%.3f&longitude=%.3f"
                    + "&current=temperature_2m,weather_code,is_day%s";

    /** How often, in minutes, the weather is fetched again. */
    static final int WEATHER_MINUTES = 30;

    /**
     * Locale.ROOT keeps dots in the coordinates. For example, 52.52 and 13.405 give
     * latitude=52.520&longitude=13.405, and the unit parameter is added only for Fahrenheit.
     */
    static String weatherUrl(double lat, double lon, boolean fahrenheit) {
        return String.format(Locale.ROOT, WEATHER_URL, lat, lon,
                fahrenheit ? "&temperature_unit=fahrenheit" : "");
    }

    /** The handful of countries that measure temperature in Fahrenheit. */
    static boolean fahrenheitRegion() {
        // Uses the country of the default locale; an empty country gives false.
        return Set.of("US", "LR", "MM", "KY", "BS", "PW", "FM", "MH")
                .contains(Locale.getDefault().getCountry());
    }

    /**
     * These fields are volatile because the fetch thread writes them while the caller's thread
     * reads them. Because fetchedUrl starts empty, the first non-empty URL always takes the reset
     * branch.
     */
    private volatile String fetchedUrl = "";
    private volatile Answer last;
    private volatile long fetchedAt;
    private volatile long triedAt;
    private volatile boolean fetching;
    private volatile String error = "";

    /** The cached answer; null until the first fetch lands. Never blocks. */
    Answer current(Store store, long now) {
        // The stored refresh period is in minutes and is converted to milliseconds here.
        return current(store.url(), store.urlMinutes() * 60_000L, store.urlPath(), store.urlUnit(), now);
    }

    /** The URL face shape, for any cache of its own: the face's shared poller, or weather's. */
    Answer current(String url, long refreshMs, String path, String unit, long now) {
        // An empty or null URL returns null and leaves the cache untouched.
        if (url == null || url.isEmpty()) return null;
        if (!url.equals(fetchedUrl)) { // the source changed: the old answer no longer holds
            last = null;
            fetchedUrl = url;
            fetchedAt = 0;
            triedAt = 0;
            error = "";
        }
        // A fetch is due when the refresh period has passed since the last success and, after a
        // failure, RETRY_MS has passed since the last attempt. For example, with a 5-minute
        // refresh, a failure at time t is retried at t+60 s, since fetchedAt did not move. Because
        // fetchedAt starts at 0, the first call is due.
        boolean due = now - fetchedAt >= refreshMs
                && now - triedAt >= (error.isEmpty() ? 0 : RETRY_MS);
        if (due && !fetching) {
            // triedAt is set before the thread starts, so the retry gap counts from the start of
            // the attempt. fetching stops a second thread from starting while one is marked in
            // progress.
            fetching = true;
            triedAt = now;
            Thread thread = new Thread(() -> fetch(url, path, unit), "glyph-feed");
            // As a daemon, the thread does not keep the process alive.
            thread.setDaemon(true);
            thread.start();
        }
        return last;
    }

    /**
     * This is true while the latest attempt has failed, even though the older answer from last can
     * still be shown.
     */
    boolean stale() {
        return !error.isEmpty();
    }

    /** Why the latest attempt failed; empty once a fetch succeeds. */
    String error() {
        return error;
    }

    /** When the cached answer was fetched; 0 until one lands. */
    long fetchedAt() {
        return fetchedAt;
    }

    /** Makes the next call to current fetch again. */
    void refresh() {
        // This does not stop a running fetch. While fetching is set, the next due call starts no
        // new thread.
        fetchedAt = 0;
        triedAt = 0;
    }

    /**
     * On failure the last answer stays and only the error is set. Because fetchedAt is unchanged,
     * the fetch stays due and is retried after RETRY_MS. An answer or error for a URL that has
     * since been replaced is dropped, so the new URL is fetched next.
     */
    private void fetch(String url, String path, String unit) {
        try {
            // fetchedAt is stamped with System.currentTimeMillis, so the now passed to current
            // must use the same clock for the due test to work.
            String body = get(url);
            Answer answer = parse(body, path, unit);
            if (!url.equals(fetchedUrl)) return;
            last = answer;
            fetchedAt = System.currentTimeMillis();
            error = "";
            Log.i(TAG, "url face: " + answer.describe());
        } catch (Exception e) {
            if (!url.equals(fetchedUrl)) return;
            // Some exceptions have no message, so toString is used to keep the error non-empty,
            // which is what stale tests.
            error = e.getMessage() == null ? e.toString() : e.getMessage();
            Log.w(TAG, "url face: " + error);
        } finally {
            fetching = false;
        }
    }

    private static String get(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setRequestProperty("User-Agent", "CyveLio/1 (Nothing Phone Glyph Matrix face)");
            connection.setRequestProperty("Accept", "application/json, text/plain, */*");
            int code = connection.getResponseCode();
            // Any status of 400 or above becomes an error such as "HTTP 404"; lower codes are read
            // as a body.
            if (code >= 400) throw new IllegalStateException("HTTP " + code);
            try (InputStream input = connection.getInputStream()) {
                // Reading one byte past the cap detects an oversized body without reading the
                // whole stream. Exactly 262144 bytes passes, but 262145 fails. The body is always
                // decoded as UTF-8.
                byte[] data = input.readNBytes(MAX_BYTES + 1);
                if (data.length > MAX_BYTES) {
                    throw new IllegalStateException("the answer is over 256 KB");
                }
                return new String(data, StandardCharsets.UTF_8);
            }
        } finally {
            connection.disconnect();
        }
    }

    static Answer parse(String body, String path, String unitHint) {
        String trimmed = body == null ? "" : body.trim();
        if (trimmed.isEmpty()) return Answer.text("");
        String unit = unitHint == null ? "" : unitHint;

        // A body starting with "{" is first tried as the app's own design format, then as generic
        // JSON, optionally narrowed by path. Any JSON failure yields its first line as text, so
        // such a body never reaches the number checks below.
        if (trimmed.startsWith("{")) { // a design, or other JSON
            try {
                return Answer.design(Designs.read(trimmed));
            } catch (Exception notAGlyph) {
                // not our format; look for something shaped enough to show
            }
            try {
                Object value = new JSONObject(trimmed);
                if (path != null && !path.isEmpty()) value = dig(value, path);
                return fromJson(value, unit);
            } catch (Exception notJson) {
                return Answer.text(firstLine(trimmed));
            }
        }

        // The text is split on runs of non-digits. A body that starts with a non-digit yields an
        // empty first token, which makes parseInt throw and skips this branch. Values above 255
        // are clamped to 255.
        String[] tokens = trimmed.split("[^0-9]+");
        if (tokens.length == 169 || tokens.length == 137) { // one frame, lit levels
            try {
                int[] values = new int[tokens.length];
                for (int i = 0; i < values.length; i++) {
                    values[i] = Math.min(255, Integer.parseInt(tokens[i]));
                }
                // Exactly 169 values are used directly as pixels, while 137 are expanded by
                // Designs.unpack. The result is a single frame shown for 100 ms.
                int[] pixels = values.length == 169 ? values : Designs.unpack(values);
                return Answer.design(new Designs.Design("agent", "", List.of(pixels),
                        new int[] {100}));
            } catch (NumberFormatException notAllNumbers) {
                // fall through
            }
        }
        // This needs at least 20 characters made only of dots, hashes, digits, spaces and line
        // breaks, including a newline. Frames.parseAll gets the untrimmed body, and every frame
        // lasts 100 ms.
        if (trimmed.matches("^\\s*\\.{0,1}[.#0-9 \\n\\r]{20,}$") && trimmed.contains("\n")) {
            try { // one or more frames as ASCII art
                List<int[]> frames = Frames.parseAll(body);
                int[] ms = new int[frames.size()];
                Arrays.fill(ms, 100);
                return Answer.design(new Designs.Design("agent", "", frames, ms));
            } catch (Exception notAFrame) {
                // fall through to text
            }
        }
        Double plain = asNumber(trimmed);
        // Commas are dropped first, so a body of "1,234" becomes 1234.
        if (plain != null) return Answer.number(plain, unit);
        return Answer.text(firstLine(trimmed));
    }

    /**
     * Keys are checked in this order: progress, a weather code, icon with number or value (as
     * weather), icon alone, number or value, then text, message and status. An object with none of
     * them throws, and parse then shows the body's first line.
     */
    private static Answer fromJson(Object value, String hintUnit) throws Exception {
        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            if (object.has("progress")) {
                return Answer.progress((object.getDouble("progress")));
            }
            if (object.has("weather_code") || object.has("weathercode")) {
                // an open-meteo style weather object
                int code = object.has("weather_code")
                        ? object.getInt("weather_code") : object.getInt("weathercode");
                // A missing is_day counts as day. temperature_2m wins over temperature, and if
                // neither exists the temperature is NaN.
                boolean day = object.optInt("is_day", 1) != 0;
                double temperature = object.has("temperature_2m")
                        ? object.getDouble("temperature_2m") : object.optDouble("temperature", Double.NaN);
                // The unit is always "°" here, even when the request asked for Fahrenheit.
                return Answer.weather(icon(code, day), temperature, "°", code);
            }
            if (object.has("icon") && (object.has("number") || object.has("value"))) {
                Object raw = object.has("number") ? object.get("number") : object.get("value");
                Double weatherNumber = raw instanceof Number
                        ? Double.valueOf(((Number) raw).doubleValue()) : asNumber(String.valueOf(raw));
                // A non-numeric value drops through to the icon-only branch, so
                // {"icon":"sun","value":"warm"} gives an ICON answer "sun".
                if (weatherNumber != null) {
                    return Answer.weather(object.getString("icon").trim().toLowerCase(),
                            weatherNumber, object.optString("unit", hintUnit), -1);
                }
            }
            if (object.has("icon")) {
                return Answer.icon(object.getString("icon").trim().toLowerCase());
            }
            if (object.has("number") || object.has("value")) {
                Object raw = object.has("number") ? object.get("number") : object.get("value");
                String objectUnit = object.optString("unit", hintUnit);
                Double number = raw instanceof Number
                        ? Double.valueOf(((Number) raw).doubleValue()) : asNumber(String.valueOf(raw));
                // A value that is not numeric is shown as its text instead of failing.
                return number != null ? Answer.number(number, objectUnit) : Answer.text(String.valueOf(raw));
            }
            if (object.has("text")) return Answer.text(object.getString("text"));
            if (object.has("message")) return Answer.text(object.getString("message"));
            if (object.has("status")) return Answer.text(object.getString("status"));
            throw new IllegalArgumentException("no text, number, progress or icon in the JSON");
        }
        // Bare values, usually the end of a dotted path, are handled here: a Number directly, any
        // other value by its string.
        if (value instanceof Number) return Answer.number(((Number) value).doubleValue(), hintUnit);
        if (value instanceof JSONArray) {
            throw new IllegalArgumentException("a list; the path should end at a value");
        }
        String text = String.valueOf(value);
        Double number = asNumber(text);
        return number != null ? Answer.number(number, hintUnit) : Answer.text(text);
    }

    /** WMO weather codes into weather icon names. */
    static String icon(int code, boolean day) {
        // Codes 0–1 (and anything below) map to sun or crescent, and 2 to partly or cloud, by day
        // or night. 45/48 are fog, 71–77 and 85–86 snow, and 95 and above storm. 51–67 and 80–82,
        // freezing kinds included, are rain, and everything else, including 3, is cloud.
        if (code <= 1) return day ? "sun" : "crescent";
        if (code == 2) return day ? "partly" : "cloud";
        if (code == 45 || code == 48) return "fog";
        if ((code >= 71 && code <= 77) || code == 85 || code == 86) return "snow";
        if (code >= 95) return "storm";
        return (code >= 51 && code <= 67) || (code >= 80 && code <= 82) ? "rain" : "cloud";
    }

    /** The WMO weather code in words. */
    static String condition(int code) {
        switch (code) {
            case 0: return "CLEAR";
            case 1: return "MOSTLY CLEAR";
            case 2: return "PARTLY CLOUDY";
            case 3: return "OVERCAST";
            case 45: case 48: return "FOG";
            case 51: case 53: case 55: return "DRIZZLE";
            case 56: case 57: return "FREEZING DRIZZLE";
            case 61: case 63: return "RAIN";
            case 65: return "HEAVY RAIN";
            case 66: case 67: return "FREEZING RAIN";
            case 71: case 73: case 77: return "SNOW";
            case 75: return "HEAVY SNOW";
            case 80: case 81: return "SHOWERS";
            case 82: return "HEAVY SHOWERS";
            case 85: case 86: return "SNOW SHOWERS";
            case 95: return "THUNDERSTORM";
            case 96: case 99: return "STORM AND HAIL";
            // Unlisted codes keep their number, for example "WEATHER 4".
            default: return "WEATHER " + code;
        }
    }

    /** Walks dotted keys into nested objects; digits index arrays. */
    static Object dig(Object value, String path) throws Exception {
        Object at = value;
        // Empty segments are skipped, so ".current..temperature_2m" walks the same as
        // "current.temperature_2m". An object is checked first, so a digit key on an object is a
        // plain key lookup. An index past the end of an array throws from JSONArray.get.
        for (String key : path.split("\\.")) {
            if (key.isEmpty()) continue;
            if (at instanceof JSONObject) {
                JSONObject object = (JSONObject) at;
                if (!object.has(key)) {
                    throw new IllegalArgumentException("nothing at '" + key + "' in the answer");
                }
                at = object.get(key);
            } else if (at instanceof JSONArray && key.matches("\\d+")) {
                at = ((JSONArray) at).get(Integer.parseInt(key));
            } else {
                throw new IllegalArgumentException("cannot follow '" + key + "' in the answer");
            }
        }
        return at;
    }

    /**
     * Only an optionally signed run of digits with an optional fraction is accepted, so "1e3" and
     * ".5" give null. Commas are removed anywhere, so "1,5" reads as 15.
     */
    private static Double asNumber(String text) {
        String cleaned = text.trim().replace(",", "");
        if (!cleaned.matches("[-+]?\\d+(\\.\\d+)?")) return null;
        try {
            return Double.parseDouble(cleaned);
        } catch (NumberFormatException tooLarge) {
            return null;
        }
    }

    /**
     * Only the first line is kept, trimmed and cut to 80 characters.
     */
    private static String firstLine(String text) {
        String line = text.split("\\r?\\n", 2)[0].trim();
        return line.length() > 80 ? line.substring(0, 80) : line;
    }
}
