/*
 * Serves current weather and air-quality snapshots for one rounded place and unit choice at a
 * time, fetching each source on its own background daemon thread. A caller polls current(); it
 * returns the last snapshot at once and may start a fetch when the retry interval has passed. When
 * a fetch finishes, it merges its half of the data into that snapshot under the same monitor, but
 * only if the place key and generation still match. Endpoints come from build settings, or from
 * test bases passed to the constructor, and every response must declare the units the parsers
 * assume.
 */
package dev.cyvelio;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import org.json.JSONObject;

final class WeatherFeed {
    interface Fetcher { String get(String url) throws Exception; }

    private static final WeatherFeed SHARED = new WeatherFeed();
    static WeatherFeed shared() { return SHARED; }
    static String configuration() {
        // Reports not configured when either the weather or the air endpoint resolves to an empty
        // string.
        return endpoint(false).isEmpty() || endpoint(true).isEmpty()
                ? "WEATHER SERVICE NOT CONFIGURED" : "WEATHER SERVICE CONFIGURED";
    }
    /**
     * Reads a static field of BuildConfig by reflection, so a missing class or field yields an
     * empty string instead of an exception.
     */
    private static String setting(String name) {
        try {
            Class<?> config = Class.forName("dev.cyvelio.BuildConfig");
            return String.valueOf(config.getField(name).get(null));
        } catch (Exception ignored) {
            return "";
        }
    }
    /**
     * Uses the public Open-Meteo endpoints only when no proxy base is set and DEBUG is "true";
     * otherwise the base must be an https URI with a host and no user info, query or fragment, and
     * anything else becomes empty.
     */
    private static String endpoint(boolean air) {
        String v = setting(air ? "AIR_PROXY_BASE" : "WEATHER_PROXY_BASE").trim();
        if (v.isEmpty() && "true".equals(setting("DEBUG")))
            return air ? "https://air-quality-api.open-meteo.com/v1/air-quality"
                    : "https://api.open-meteo.com/v1/forecast";
        try {
            URI u = new URI(v);
            return "https".equals(u.getScheme()) && u.getHost() != null && u.getRawUserInfo() == null
                    && u.getRawQuery() == null && u.getRawFragment() == null ? v : "";
        } catch (Exception ignored) { return ""; }
    }

    private final Fetcher fetcher;
    private final java.util.function.LongSupplier clock;
    private final String testWeatherBase, testAirBase;
    /**
     * The key, generation, tried timestamps, busy flags and last snapshot are read and written
     * only while holding this object's monitor, shared between callers and fetch threads.
     */
    private String key = "";
    private long generation, airTried, weatherTried;
    private WeatherData.Snapshot last;
    private boolean airBusy, weatherBusy;

    WeatherFeed() { this(WeatherFeed::get, System::currentTimeMillis, null, null); }
    WeatherFeed(Fetcher fetcher, java.util.function.LongSupplier clock, String weatherBase, String airBase) {
        this.fetcher = fetcher; this.clock = clock; testWeatherBase = weatherBase; testAirBase = airBase;
    }
    private String base(boolean air) {
        String test = air ? testAirBase : testWeatherBase;
        return test != null ? test : endpoint(air);
    }
    synchronized int pending() { return (weatherBusy ? 1 : 0) + (airBusy ? 1 : 0); }
    /**
     * Zeroing both tried times makes the next current() call fetch any source that is not already
     * busy.
     */
    synchronized void refresh() { airTried = 0; weatherTried = 0; }
    synchronized WeatherData.Snapshot current(Store s, long now) {
        double[] p = s.place();
        if (p == null) return null;
        return current(p[0], p[1], Feed.fahrenheitRegion(), now);
    }

    /**
     * Coordinates are rounded to three decimals for the key, so 51.50741,-0.12781 in Celsius gives
     * "51.507,-0.128,false", and smaller moves reuse the same snapshot.
     */
    synchronized WeatherData.Snapshot current(double lat, double lon, boolean fahrenheit, long now) {
        if (!Double.isFinite(lat) || !Double.isFinite(lon) || Math.abs(lat) > 90 || Math.abs(lon) > 180) return null;
        String k = String.format(Locale.ROOT, "%.3f,%.3f,%s", lat, lon, fahrenheit);
        if (!key.equals(k)) {
            // Bumping the generation marks fetches already in flight as stale, and the empty
            // snapshot stops old data from showing for the new place.
            key = k; generation++; last = new WeatherData.Snapshot(key, fahrenheit, null, null, 0, 0, "", "");
            airTried = 0; weatherTried = 0;
        }
        if (base(false).isEmpty() || base(true).isEmpty()) {
            last = new WeatherData.Snapshot(k, fahrenheit, last.weather, last.air,
                    last.weatherFetchedAt, last.airFetchedAt,
                    base(false).isEmpty() ? "SOURCE NOT CONFIGURED" : last.weatherError,
                    base(true).isEmpty() ? "SOURCE NOT CONFIGURED" : last.airError);
        }
        // A source that last succeeded is refetched after 30 minutes, and one that failed after 1
        // minute; an error at 1,000,000 ms allows a retry from 1,060,000 ms.
        if (!base(false).isEmpty() && !weatherBusy
                && (weatherTried == 0 || now - weatherTried >= (last.weatherError.isEmpty() ? 1_800_000 : 60_000))) {
            weatherBusy = true; weatherTried = now; start(false, lat, lon, fahrenheit, generation, k);
        }
        if (!base(true).isEmpty() && !airBusy
                && (airTried == 0 || now - airTried >= (last.airError.isEmpty() ? 1_800_000 : 60_000))) {
            airBusy = true; airTried = now; start(true, lat, lon, fahrenheit, generation, k);
        }
        return last;
    }

    /**
     * Any failure, whether network, JSON, provider error flag, unit mismatch or missing model
     * time, collapses into "SOURCE UNAVAILABLE", and the previous data for that source is kept.
     */
    private void start(boolean air, double lat, double lon, boolean fahrenheit, long gen, String k) {
        Thread t = new Thread(() -> {
            WeatherData.Weather w = null; WeatherData.Air a = null; String error = "";
            try {
                String u = url(lat, lon, fahrenheit, air), expected = url(lat, lon, fahrenheit, air);
                // The query comes from url() and the base from base(air), so a test base replaces
                // the configured endpoint.
                String endpoint = base(air) + u.substring(expected.indexOf("?"));
                JSONObject o = new JSONObject(fetcher.get(endpoint));
                if (o.optBoolean("error", false)) throw new java.io.IOException("Provider rejected request");
                validateUnits(o, fahrenheit, air);
                if (air) { a = new WeatherData.Air(o); if (a.validAt == 0) throw new java.io.IOException("Missing model time"); }
                else { w = new WeatherData.Weather(o); if (w.validAt == 0) throw new java.io.IOException("Missing model time"); }
            } catch (Exception ignored) { error = "SOURCE UNAVAILABLE"; }
            synchronized (this) {
                // Drop results for a place or unit that has changed since the request started.
                if (gen == generation && k.equals(key)) {
                    WeatherData.Snapshot old = last;
                    // The fetched time comes from the injected clock at completion, not from the
                    // now passed to current().
                    long at = clock.getAsLong();
                    last = new WeatherData.Snapshot(k, fahrenheit,
                            air || !error.isEmpty() ? old.weather : w,
                            air && error.isEmpty() ? a : old.air,
                            !air && error.isEmpty() ? at : old.weatherFetchedAt,
                            air && error.isEmpty() ? at : old.airFetchedAt,
                            air ? old.weatherError : error, air ? error : old.airError);
                }
                // The busy flag is cleared even when the result is dropped, so the next poll can
                // start a fetch for the new place.
                if (air) airBusy = false; else weatherBusy = false;
            }
        }, air ? "glyph-air" : "glyph-weather");
        t.setDaemon(true); t.start();
    }

    /**
     * Weather requests 25 hourly steps and 17 quarter-hour rain steps, with wind always in km/h;
     * Fahrenheit is requested only when asked for, because Celsius is the provider default.
     */
    static String url(double lat, double lon, boolean fahrenheit, boolean air) {
        String common = String.format(Locale.ROOT,
                "%s?latitude=%.3f&longitude=%.3f&timeformat=unixtime",
                endpoint(air), lat, lon);
        if (air) return common + "&current=us_aqi,pm2_5,pm10,ozone,nitrogen_dioxide,sulphur_dioxide,carbon_monoxide";
        return common + "&current=temperature_2m,apparent_temperature,relative_humidity_2m,precipitation,weather_code,is_day,"
                + "wind_speed_10m,wind_gusts_10m,wind_direction_10m,cloud_cover,surface_pressure"
                + "&hourly=temperature_2m,weather_code,is_day,precipitation_probability,precipitation,uv_index"
                + "&forecast_hours=25&minutely_15=precipitation,snowfall&forecast_minutely_15=17&wind_speed_unit=kmh"
                + (fahrenheit ? "&temperature_unit=fahrenheit" : "");
    }

    /**
     * Rejects a response whose declared units differ from those the parsers and the report assume.
     */
    static void validateUnits(JSONObject o, boolean fahrenheit, boolean air) throws Exception {
        JSONObject units = o.optJSONObject("current_units");
        if (units == null) throw new java.io.IOException("Missing units");
        if (air) for (String key : new String[]{"pm2_5", "pm10", "ozone", "nitrogen_dioxide", "sulphur_dioxide", "carbon_monoxide"})
            unit(units, key, "\u03bcg/m\u00b3");
        else {
            unit(units, "temperature_2m", fahrenheit ? "\u00b0F" : "\u00b0C");
            unit(units, "wind_speed_10m", "km/h");
            unit(units, "wind_gusts_10m", "km/h");
            unit(units, "precipitation", "mm");
            JSONObject rain = o.optJSONObject("minutely_15_units");
            if (rain == null) throw new java.io.IOException("Missing rain units");
            unit(rain, "precipitation", "mm"); unit(rain, "snowfall", "cm");
        }
    }
    private static void unit(JSONObject units, String key, String expected) throws Exception {
        // A missing unit reads as empty and fails; the micro sign is mapped to Greek mu so both
        // spellings of μg/m³ match.
        if (!units.optString(key, "").replace('\u00b5', '\u03bc').equals(expected)) throw new java.io.IOException("Unexpected units");
    }

    /**
     * Uses 8-second connect and read timeouts and reads at most one byte past 256 KiB, so a larger
     * body is detected without being read in full.
     */
    private static String get(String url) throws Exception {
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(url).openConnection();
        try {
            c.setConnectTimeout(8000); c.setReadTimeout(8000); c.setRequestProperty("User-Agent", "GlyphTap/1");
            if (c.getResponseCode() != 200) throw new java.io.IOException("Source unavailable");
            try (java.io.InputStream in = c.getInputStream()) {
                byte[] b = in.readNBytes(256 * 1024 + 1);
                if (b.length > 256 * 1024) throw new java.io.IOException("Response too large");
                return new String(b, StandardCharsets.UTF_8);
            }
        } finally { c.disconnect(); }
    }
}
