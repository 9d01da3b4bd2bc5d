/*
 * Turns the shared weather feed's current snapshot into 13×13 brightness frames for small faces,
 * short answers and long text reports. Each entry point gets a snapshot from
 * WeatherFeed.shared().current(store, now), or a synthetic fixture for previews, and hands it to
 * draw, summary or details. Those read freshness through weatherFresh and airFresh, and rain
 * timing through WeatherData.rainStart. rainStart's results -1 (no forecast) and -2 (nothing above
 * threshold in the next three hours) are checked throughout. Faces are chosen by string:
 * "airquality", "wind", "forecast", "rain", and anything else shows temperature; the "alternate"
 * variant swaps the quantity shown.
 */
package dev.cyvelio;

import java.util.ArrayList;

final class WeatherFaces {
    /**
     * Returns null when there is no snapshot or no current weather, so callers must handle a
     * missing answer. A negative weather code gets the "unknown" icon instead of a Feed.icon
     * lookup, and the unit follows the snapshot's fahrenheit flag.
     */
    static Feed.Answer currentAnswer(Store store, long now) {
        WeatherData.Snapshot s = WeatherFeed.shared().current(store, now);
        if (s == null || s.weather == null) return null;
        var w = s.weather;
        return Feed.Answer.weather(w.code < 0 ? "unknown" : Feed.icon(w.code, w.day), w.temperature,
                s.fahrenheit ? "F" : "C", w.code);
    }

    /**
     * True when there is no snapshot at all as well as when the data has aged, so an unset place
     * also counts as stale.
     */
    static boolean stale(Store store, long now) {
        WeatherData.Snapshot s = WeatherFeed.shared().current(store, now);
        return s == null || !s.weatherFresh(now);
    }

    /**
     * rainStart's -1 and -2 fail t >= now for any non-negative now, so only a start from now up to
     * 3,600,000 ms ahead counts. For example, rain 45 minutes out is active and rain 61 minutes
     * out is not.
     */
    static boolean rainActive(Store store, long now) {
        long t = WeatherData.rainStart(WeatherFeed.shared().current(store, now), now);
        return t >= now && t <= now + 60 * 60_000L;
    }

    /**
     * Previews always draw the fixture. Otherwise a null context yields a null snapshot, which
     * draw renders as the label with a "?" value.
     */
    static int[] frame(android.content.Context context, Store store, String face, String variant,
                       int b, long now, boolean preview) {
        var current = preview
                ? fixture(now)
                : context == null ? null : WeatherFeed.shared().current(store, now);
        return draw(current, face, variant, b, now);
    }

    static int[] frame(Store store, String face, String variant, int b, long now, boolean preview) {
        var current = preview ? fixture(now) : WeatherFeed.shared().current(store, now);
        return draw(current, face, variant, b, now);
    }

    /**
     * Fills a 13×13 row-major grid (index y*13+x). Labels are drawn at 45% of b on row 1 and the
     * value at full b, starting on row 6 when it is longer than two characters and on row 7
     * otherwise.
     */
    static int[] draw(WeatherData.Snapshot s, String face, String variant, int b, long now) {
        var out = new int[169];
        // Brightness is clamped to 0–255. At zero the blank grid returns before any snapshot field
        // is read, so a null snapshot is harmless there.
        b = Math.max(0, Math.min(255, b));
        if (b == 0) return out;
        var alternate = "alternate".equals(variant);
        var suffix = "?";
        var label = "WX";
        // fresh guards every s.weather dereference below; the air branch checks its own freshness
        // instead.
        var fresh = s != null && s.weatherFresh(now);
        if (face.equals("airquality")) {
            label = "AQ";
            if (s != null && s.airFresh(now) && Double.isFinite(s.air.aqi) && s.air.aqi >= 0) {
                // Values over 999 show "HI" so they fit. The alternate variant swaps the label for
                // a band: an AQI of 42 gives "GD" and 151 gives "UH".
                suffix = s.air.aqi > 999 ? "HI" : String.valueOf(Math.round(s.air.aqi));
                if (alternate)
                    label = s.air.aqi <= 50 ? "GD" : s.air.aqi <= 100 ? "MD" : s.air.aqi <= 150 ? "SG"
                            : s.air.aqi <= 200 ? "UH" : s.air.aqi <= 300 ? "VU" : "HZ";
            }
        } else if (face.equals("wind")) {
            label = alternate ? "GS" : "MP";
            // Wind arrives in km/h and is shown in mph, so 12 km/h shows as 7.
            if (fresh) suffix = num(mph(alternate ? s.weather.gust : s.weather.wind));
        } else if (face.equals("forecast")) {
            label = alternate ? "PC" : "1H";
            var next = fresh ? s.weather.next(now) : null;
            // Only an hourly entry within the next hour fills the value; a later one leaves "?".
            if (next != null && next.time - now <= 3_600_000L) {
                suffix = num(alternate ? next.probability : next.temperature);
            }
        } else if (face.equals("rain")) {
            var start = WeatherData.rainStart(s, now);
            label = alternate ? "RN" : "~M";
            if (start >= 0) {
                // Minutes are rounded up to whole 15-minute steps: rain 20 minutes ahead gives
                // ceil(1.33)=2, shown as "30". A start equal to now shows "NOW", whose three
                // characters move the value to row 6.
                suffix = start == now ? "NOW" : String.valueOf((long) Math.ceil((start - now) / 900_000.0) * 15);
            } else if (start == -2) {
                label = "3H";
                suffix = "--";
            }
        } else {
            if (fresh) suffix = num(s.weather.temperature);
        }
        // The icon needs only a next entry with a known code and day flag; the one-hour limit
        // applies only to the value.
        if (!alternate && face.equals("forecast") && fresh && s.weather.next(now) != null
                && s.weather.next(now).code >= 0 && s.weather.next(now).day >= 0) {
            // Next-hour condition icon with a bright mark on the top row.
            var icon = Feed.icon(s.weather.next(now).code, s.weather.next(now).day == 1);
            Faces.weatherIcon(out, icon, 1, b * 45 / 100);
            put(out, 5, 0, b); put(out, 6, 0, b); put(out, 7, 0, b);
        } else if (!alternate && face.equals("rain") && !suffix.equals("--") && !suffix.equals("?")) {
            // Dimmed "~M" label with a dot on each side.
            text(out, "~M", 1, b * 45 / 100);
            put(out, 1, 5, b * 45 / 100); put(out, 11, 5, b * 45 / 100);
        } else if (!alternate && face.equals("airquality")) {
            // Without the alternate variant, two dim rows of cells with dots to their right
            // replace the "AQ" text.
            for (int x = 3; x <= 9; x++) { put(out, x, 2, b * 45 / 100); put(out, x, 4, b * 45 / 100); }
            put(out, 10, 1, b * 45 / 100); put(out, 10, 3, b * 45 / 100);
        } else if (!alternate && face.equals("wind") && fresh && Double.isFinite(s.weather.direction)) {
            // The direction is in degrees clockwise from north. sin gives the x step and -cos the
            // y step, because rows grow downward, and both are scaled to 2 cells and rounded into
            // -2..2. At 90°, dx=2 and dy=0, so the shaft covers x 6,7,7,8,8 on row 3, with the
            // head at (8,3) and barbs at (7,4) and (7,2).
            var angle = Math.toRadians(s.weather.direction);
            var dx = (int) Math.round(Math.sin(angle) * 2);
            var dy = (int) Math.round(-Math.cos(angle) * 2);
            for (var i = 0; i <= 4; i++) put(out, (int) Math.round(dx * i / 4.0) + 6, (int) Math.round(dy * i / 4.0) + 3, b * 45 / 100);
            // A dim cell on the far side of the centre (6,3) marks the tail.
            put(out, 6 - dx, 3 - dy, b * 45 / 100);
            // Dim arrow shaft along the wind direction with a bright point and two barbs at its head.
            put(out, 6 + dx, 3 + dy, b);
            // Each barb steps one cell back toward the centre from the head, then one cell to
            // either side across the arrow, the step (-dy, dx) in signs, so it never lands on the
            // head.
            put(out, 6 + dx - (int) Math.signum(dx) - (int) Math.signum(dy),
                 3 + dy - (int) Math.signum(dy) + (int) Math.signum(dx), b * 45 / 100);
            put(out, 6 + dx - (int) Math.signum(dx) + (int) Math.signum(dy),
                 3 + dy - (int) Math.signum(dy) - (int) Math.signum(dx), b * 45 / 100);
        } else
            text(out, label, 1, Math.max(1, b * 45 / 100));
        text(out, suffix, suffix.length() > 2 ? 6 : 7, b);
        return out;
    }

    /**
     * Cells that Frames.exists rejects are skipped, so a coordinate off the display shape never
     * writes.
     */
    private static void put(int[] out, int x, int y, int b) { if (Frames.exists(x, y)) out[y * 13 + x] = b; }
    /**
     * Non-finite input gives "?". Rounded values above 999 show "HI" and below -99 show "LO" (so
     * -99.6 rounds to -100 and shows "LO"), which keeps the text to at most three characters.
     */
    private static String num(double d) {
        if (!Double.isFinite(d)) return "?";
        var v = Math.round(d); return v > 999 ? "HI" : v < -99 ? "LO" : String.valueOf(v);
    }
    /**
     * The strip is centred by the width of its first row, so a 9-wide strip starts at x=2. Its
     * values are copied unchanged, which means brightness comes from passing b to smallStrip.
     */
    private static void text(int[] out, String t, int y, int b) {
        var s = Frames.smallStrip(t, b);
        var x = (13 - s[0].length) / 2;
        for (var r = 0; r < s.length; r++)
            for (var c = 0; c < s[r].length; c++)
                if (Frames.exists(x + c, y + r)) out[(y + r) * 13 + x + c] = s[r][c];
    }

    /**
     * A null context returns before the store is touched.
     */
    static String reveal(android.content.Context context, Store store, String face, long now) {
        return context == null ? "WEATHER UNAVAILABLE" : reveal(store, face, now);
    }

    /**
     * A missing snapshot is reported as an unset place. The stored place name, or the snapshot key
     * when that name is empty, goes to summary.
     */
    static String reveal(Store store, String face, long now) {
        var s = WeatherFeed.shared().current(store, now);
        if (s == null) return "NO PLACE - SET WEATHER PLACE";
        var named = store.placeName();
        return summary(s, named.isEmpty() ? s.key : named, face, now);
    }

    /**
     * Checks for a null snapshot first, since details dereferences s.
     */
    static String fullReport(Store store, String face, long now) {
        var s = WeatherFeed.shared().current(store, now);
        return s == null ? "NO PLACE - SET WEATHER PLACE" : details(s, store.placeName(), face, now);
    }

    /**
     * Joins parts with " / ". The face's focused part comes first (air quality first for
     * airquality), then the current temperature, then air quality for the other faces. Only
     * unfocused faces add humidity, wind, UV and a rain time. A stale forecast face gives, for
     * example, "OLD NEXT HOUR 23C RAIN 65% / NOW 21C / US AQI 42".
     */
    static String summary(WeatherData.Snapshot s, String location, String face, long now) {
        if (s == null) return "WEATHER UNAVAILABLE";
        var parts = new ArrayList<String>();
        var w = s.weather;
        var temp = w == null || !Double.isFinite(w.temperature) ? ""
                : Math.round(w.temperature) + (s.fahrenheit ? "F" : "C");
        // "OLD " is set only when weather exists but is not fresh.
        var stale = w != null && !s.weatherFresh(now) ? "OLD " : "";
        var focused = face.equals("forecast") || face.equals("rain")
                || face.equals("wind") || face.equals("airquality");
        if (face.equals("airquality")) parts.add(airSummary(s, now));
        var forecastVisible = face.equals("forecast");
        if (face.equals("forecast")) {
            var next = w == null ? null : w.next(now);
            if (next == null) parts.add("FORECAST UNAVAILABLE");
            else {
                var hour = stale + "NEXT HOUR";
                if (Double.isFinite(next.temperature))
                    hour += " " + Math.round(next.temperature) + (s.fahrenheit ? "F" : "C");
                if (Double.isFinite(next.probability))
                    hour += " RAIN " + Math.round(next.probability) + "%";
                parts.add(hour);
            }
        } else if (face.equals("rain")) parts.add(rainSummary(s, now, true));
        else if (face.equals("wind")) {
            var wind = w == null ? "" : windSummary(w);
            parts.add(wind.isEmpty() ? "WIND UNAVAILABLE" : stale + wind);
        }
        if (!temp.isEmpty()) {
            // The staleness marker is left off "NOW" when the focused part already carries it.
            var currentUse = (forecastVisible && w.next(now) != null)
                    || (face.equals("wind") && !windSummary(w).isEmpty());
            parts.add((focused ? (currentUse ? "" : stale) + "NOW " : stale) + temp);
        } else if (!focused) parts.add("TEMP UNAVAILABLE");
        // The airquality face already added its air part at the front.
        if (!face.equals("airquality")) parts.add(airSummary(s, now));
        if (!focused && w != null) {
            if (Double.isFinite(w.humidity)) parts.add("RH " + Math.round(w.humidity) + "%");
            var wind = windSummary(w); if (!wind.isEmpty()) parts.add(wind);
            if (Double.isFinite(w.uv(now))) parts.add("UV " + Math.round(w.uv(now)));
            // With required=false both sentinels give "", so only an actual rain time is listed.
            var rain = rainSummary(s, now, false); if (!rain.isEmpty()) parts.add(rain);
        }
        return String.join(" / ", parts);
    }

    private static String airSummary(WeatherData.Snapshot s, long now) {
        return s.air == null || !Double.isFinite(s.air.aqi) ? "US AQI ?"
                : (s.airFresh(now) ? "" : "OLD ") + "US AQI " + Math.round(s.air.aqi);
    }

    /**
     * Divides by the kilometres in a mile, so 24 km/h becomes 14.9 mph.
     */
    static double mph(double kmh) { return kmh / 1.609344; }

    private static String windSummary(WeatherData.Weather w) {
        return Double.isFinite(w.wind) ? "WIND " + Math.round(mph(w.wind)) + "MPH" : "";
    }

    /**
     * required decides whether a missing forecast (-1) or no rain within three hours (-2) is
     * spelled out or dropped. Rain 40 minutes ahead gives ceil(2.67)=3, shown as "RAIN ~45M".
     */
    private static String rainSummary(WeatherData.Snapshot s, long now, boolean required) {
        var start = WeatherData.rainStart(s, now);
        return start == -1 ? required ? "RAIN UNAVAILABLE" : "" :
                start == -2 ? required ? "RAIN <0.1MM/15M NEXT 3H" : "" :
                start == now ? "RAIN ~NOW" :
                "RAIN ~" + (long) Math.ceil((start - now) / 900_000.0) * 15 + "M";
    }

    /**
     * s must be non-null. Sections run in this order: location, AQI summary, face-specific block,
     * current weather with the next hour, the 3/6/12/24-hour entries for the forecast face, rain
     * timing with a note on its source, and the full pollutant readings. Locale.ROOT keeps the
     * uppercasing independent of the device locale.
     */
    static String details(WeatherData.Snapshot s, String location, String face, long now) {
        var t = new StringBuilder(location.toUpperCase(java.util.Locale.ROOT)).append(" / ");
        var w = s.weather;
        // The two conditions are complementary and append the same text, so every face gets the
        // AQI summary right after the location.
        if (!face.equals("airquality")) t.append("US AQI ").append(s.air == null || !Double.isFinite(s.air.aqi) ? "UNAVAILABLE"
                : (s.airFresh(now) ? "" : "STALE ") + Math.round(s.air.aqi) + " " + WeatherData.category(s.air.aqi)).append(" / ");
        if (face.equals("airquality"))
            t.append("US AQI ").append(s.air == null || !Double.isFinite(s.air.aqi) ? "UNAVAILABLE"
                    : (s.airFresh(now) ? "" : "STALE ") + Math.round(s.air.aqi) + " " + WeatherData.category(s.air.aqi)).append(" / ");
        if (face.equals("wind") && w != null) {
            field(t, "WIND", mph(w.wind), "MPH");
            field(t, "GUST", mph(w.gust), "MPH");
            field(t, "FROM", w.direction, "DEGREES");
            t.append(" / ");
        }
        if (face.equals("forecast") && w != null && w.next(now) != null) {
            var next = w.next(now);
            t.append(s.weatherFresh(now) ? "NEXT HOUR" : "STALE FORECAST");
            field(t, "TEMP", next.temperature, s.fahrenheit ? "F" : "C");
            field(t, "PRECIP CHANCE", next.probability, "PERCENT");
            t.append(" / ");
        }
        if (face.equals("rain")) {
            var start = WeatherData.rainStart(s, now);
            t.append(start < 0 ? "RAIN FORECAST " + (start == -1 ? "UNAVAILABLE"
                            : "BELOW WARNING THRESHOLD IN NEXT 3 HOURS")
                    : start == now ? "RAIN IN CURRENT MODEL INTERVAL"
                    : "RAIN ESTIMATED IN " + ((long) Math.ceil((start - now) / 900_000.0) * 15) + " MINUTES")
                    .append(" / 15 MINUTE MODEL INTERVALS / ");
        }
        if (w == null) t.append("WEATHER UNAVAILABLE");
        else {
            t.append(s.weatherFresh(now) ? "WEATHER" : "STALE WEATHER").append(" / ")
                    .append(w.code < 0 ? "CONDITION UNAVAILABLE" : Feed.condition(w.code));
            field(t, "TEMP", w.temperature, s.fahrenheit ? "F" : "C");
            field(t, "FEELS", w.feels, s.fahrenheit ? "F" : "C");
            field(t, "HUMIDITY", w.humidity, "PERCENT");
            field(t, "PRECIP", w.precipitation, "MM");
            field(t, "WIND", mph(w.wind), "MPH");
            field(t, "GUST", mph(w.gust), "MPH");
            field(t, "FROM", w.direction, "DEGREES");
            field(t, "CLOUD", w.cloud, "PERCENT");
            field(t, "PRESSURE", w.pressure, "HPA");
            field(t, "UV", w.uv(now), "");
            var next = w.next(now);
            if (next != null) {
                t.append(" / NEXT HOUR ").append(next.code < 0 ? "CONDITION UNAVAILABLE" : Feed.condition(next.code));
                field(t, "TEMP", next.temperature, s.fahrenheit ? "F" : "C");
                field(t, "PRECIP CHANCE", next.probability, "PERCENT");
            }
        }
        // For each offset h, the first hourly entry timed within [now+h hours, now+h+1 hours) is
        // reported and the inner loop breaks. Offsets with no such entry are left out.
        if (face.equals("forecast") && w != null) for (var h : new int[]{3, 6, 12, 24}) {
            for (var e : w.hours) if (e.time >= now + h * 3_600_000L && e.time < now + (h + 1) * 3_600_000L) {
                t.append(" / IN ").append(h).append(" HOURS ").append(e.code < 0 ? "CONDITION UNAVAILABLE" : Feed.condition(e.code));
                field(t, "TEMP", e.temperature, s.fahrenheit ? "F" : "C");
                field(t, "PRECIP CHANCE", e.probability, "PERCENT");
                break;
            }
        }
        // Rain timing is appended for every face, including after the rain face's own block.
        var start = WeatherData.rainStart(s, now);
        t.append(" / RAIN ");
        if (start == -1) t.append("FORECAST UNAVAILABLE");
        else if (start == -2) t.append("BELOW 0.1 MM PER 15 MIN IN NEXT 3 HOURS");
        else if (start == now) t.append("IN CURRENT MODEL INTERVAL");
        else t.append("ESTIMATED IN ").append((long) Math.ceil((start - now) / 900_000.0) * 15).append(" MINUTES");
        t.append(" / 15 MINUTE MODEL INTERVALS - MAY BE HOURLY INTERPOLATED - NOT RADAR");
        var a = s.air;
        t.append(" / US AQI ");
        // The category text is appended even when the AQI is not finite.
        if (a == null) t.append("UNAVAILABLE");
        else {
            if (!s.airFresh(now)) t.append("STALE ");
            t.append(Double.isFinite(a.aqi) ? String.valueOf(Math.round(a.aqi)) : "UNAVAILABLE")
                    .append(" ").append(WeatherData.category(a.aqi));
            field(t, "PM2.5", a.pm25, "UG/M3"); field(t, "PM10", a.pm10, "UG/M3");
            field(t, "OZONE", a.ozone, "UG/M3"); field(t, "NO2", a.no2, "UG/M3");
            field(t, "SO2", a.so2, "UG/M3"); field(t, "CO", a.co, "UG/M3");
        }
        return t.toString();
    }

    /**
     * Formats one decimal with Locale.ROOT so the separator is always a point, so 7.456 gives "7.5
     * MPH". A non-finite value gives "UNAVAILABLE" with no unit.
     */
    private static void field(StringBuilder t, String label, double v, String unit) {
        t.append(" / ").append(label).append(" ");
        if (Double.isFinite(v)) t.append(String.format(java.util.Locale.ROOT, "%.1f", v)).append(" ").append(unit);
        else t.append("UNAVAILABLE");
    }

    /**
     * Timestamps are epoch seconds: current at now, one hourly entry an hour ahead, and four
     * 15-minute slots up to an hour ahead where only the last has precipitation. Any parse failure
     * becomes an IllegalStateException, so callers see only unchecked exceptions.
     */
    static WeatherData.Snapshot fixture(long now) {
        try {
            // Synthetic snapshot for previews, parsed the same way as live API responses.
            var sec = now / 1000;
            var weatherJson = new org.json.JSONObject("""
                {"current":{"time":%d,"temperature_2m":21,"apparent_temperature":20,"relative_humidity_2m":62,
                "precipitation":0,"weather_code":2,"is_day":1,"wind_speed_10m":12,"wind_gusts_10m":24,
                "wind_direction_10m":225,"cloud_cover":40,"surface_pressure":1012},
                "hourly":{"time":[%d],"temperature_2m":[23],"weather_code":[61],"is_day":[1],"precipitation_probability":[65]},
                "minutely_15":{"time":[%d,%d,%d,%d],"precipitation":[0,0,0,0.5],"snowfall":[0,0,0,0]}}
                """.formatted(sec, sec + 3600, sec + 900, sec + 1800, sec + 2700, sec + 3600));
            var airJson = new org.json.JSONObject("{\"current\":{\"time\":" + sec +
                    ",\"us_aqi\":42,\"pm2_5\":8,\"pm10\":12}}");
            return new WeatherData.Snapshot("SYNTHETIC", false, new WeatherData.Weather(weatherJson),
                    new WeatherData.Air(airJson), now, now, "", "");
        } catch (Exception e) { throw new IllegalStateException(e); }
    }
}
