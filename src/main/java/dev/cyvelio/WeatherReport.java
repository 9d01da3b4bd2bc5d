/*
 * Builds a JSON status report for the stored weather place. It first adds the fixed provider,
 * scale and settings fields, then the snapshot's freshness and errors, the current weather and air
 * values, and a rain status. Calling it goes through the shared feed's current(), so a report
 * request can also start background fetches.
 */
package dev.cyvelio;

import org.json.JSONObject;

final class WeatherReport {
    private WeatherReport() {}

    static JSONObject describe(Store s, long now) throws Exception {
        WeatherData.Snapshot snapshot = WeatherFeed.shared().current(s, now);
        JSONObject result = new JSONObject().put("ok", true)
                .put("configuredPlace", s.place() != null).put("source", "Open-Meteo")
                .put("airSource", "CAMS via Open-Meteo")
                .put("providerConfiguration", WeatherFeed.configuration())
                .put("aqiScale", "US")
                .put("rainTiming", "Estimated model intervals; may be hourly interpolated, not radar")
                .put("automaticRainEnabled", s.smart("rain"))
                .put("automaticRainUnlocked", s.pro());
        // Without a stored place, the report carries only the fixed fields and a prompt to set a
        // place.
        if (snapshot == null) return result.put("details", "NO PLACE - SET WEATHER PLACE");

        // When no place name is stored, the snapshot key, made of rounded coordinates and the unit
        // flag, serves as the label.
        result.put("details", WeatherFaces.details(snapshot,
                        s.placeName().isEmpty() ? snapshot.key : s.placeName(), "weather", now))
                .put("weatherFresh", snapshot.weatherFresh(now))
                .put("airFresh", snapshot.airFresh(now))
                .put("weatherFetchedAt", snapshot.weatherFetchedAt)
                .put("airFetchedAt", snapshot.airFetchedAt)
                .put("weatherError", snapshot.weatherError)
                .put("airError", snapshot.airError);
        if (snapshot.weather != null) {
            WeatherData.Weather w = snapshot.weather;
            JSONObject value = new JSONObject().put("validAt", w.validAt)
                    .put("temperatureUnit", snapshot.fahrenheit ? "F" : "C")
                    .put("windUnit", "km/h").put("precipitationUnit", "mm")
                    .put("pressureUnit", "hPa");
            number(value, "temperature", w.temperature);
            number(value, "feelsLike", w.feels);
            number(value, "humidity", w.humidity);
            number(value, "wind", w.wind);
            number(value, "gust", w.gust);
            number(value, "windFromDegrees", w.direction);
            number(value, "precipitation", w.precipitation);
            number(value, "cloudCover", w.cloud);
            number(value, "pressure", w.pressure);
            number(value, "uv", w.uv(now));
            // A negative condition code means no code was parsed and is reported as null.
            value.put("conditionCode", w.code < 0 ? JSONObject.NULL : w.code);
            result.put("current", value);
        }
        if (snapshot.air != null) {
            WeatherData.Air a = snapshot.air;
            JSONObject value = new JSONObject().put("validAt", a.validAt).put("scale", "US")
                    .put("category", WeatherData.category(a.aqi))
                    .put("pollutantUnit", "ug/m3");
            number(value, "aqi", a.aqi);
            number(value, "pm25", a.pm25);
            number(value, "pm10", a.pm10);
            number(value, "ozone", a.ozone);
            number(value, "no2", a.no2);
            number(value, "so2", a.so2);
            number(value, "co", a.co);
            result.put("air", value);
        }
        // rainStart returns -1 when rain data is unavailable and -2 when rain stays below the
        // warning threshold; a result equal to now means rain in the current 15-minute interval,
        // and any later time is the start of a future interval.
        long rain = WeatherData.rainStart(snapshot, now);
        return result.put("rain", new JSONObject()
                .put("status", rain == -1L ? "unavailable" : rain == -2L ? "below_warning_threshold"
                        : rain == now ? "expected_current_interval" : "expected_future_interval")
                .put("estimatedIntervalStart", rain < 0 ? JSONObject.NULL : rain)
                .put("intervalMinutes", 15));
    }
    /**
     * Non-finite values become JSON null because JSONObject refuses NaN and infinite numbers.
     */
    private static void number(JSONObject object, String name, double value) throws Exception {
        object.put(name, Double.isFinite(value) ? value : JSONObject.NULL);
    }
}
