/*
 * Answers differ from Open-Meteo's in the ways the app can see. A place matches only by its whole
 * name, and the nearest listed place stands in for any coordinates. Each variable repeats one
 * 24-hour day or one constant, and temperature_unit is the only unit option honoured.
 */
package dev.cyvelio.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for Open-Meteo's forecast, air-quality and geocoding servers, which can't be reached
 * here. An HTTPS server on 127.0.0.1 that answers the three requests the app makes: /v1/search
 * (BridgeService.geocode) with the places whose name matches, /v1/forecast and /v1/air-quality
 * (WeatherFeed.url) for the place nearest the asked coordinates, with each asked variable at the
 * asked times and units. Everything comes from a data file of places and their weather that the
 * user writes (README, "Weather stand-in"; example: stubs/weather-places.json), read again on each
 * request. Its certificate is the key store named by -Dweather.keystore (password
 * -Dweather.keystore.password), which the -Pstand-ins build makes with keytool.
 */
public final class WeatherStandIn {
    /** Open-Meteo's unit for each variable the stand-in knows, in the data file's own units. */
    private static final Map<String, String> UNITS = Map.ofEntries(
            Map.entry("temperature_2m", "°C"), Map.entry("apparent_temperature", "°C"),
            Map.entry("relative_humidity_2m", "%"), Map.entry("precipitation", "mm"),
            Map.entry("snowfall", "cm"), Map.entry("weather_code", "wmo code"), Map.entry("is_day", ""),
            Map.entry("wind_speed_10m", "km/h"), Map.entry("wind_gusts_10m", "km/h"),
            Map.entry("wind_direction_10m", "°"), Map.entry("cloud_cover", "%"),
            Map.entry("surface_pressure", "hPa"), Map.entry("precipitation_probability", "%"),
            Map.entry("uv_index", ""), Map.entry("us_aqi", "USAQI"), Map.entry("pm2_5", "μg/m³"),
            Map.entry("pm10", "μg/m³"), Map.entry("ozone", "μg/m³"), Map.entry("nitrogen_dioxide", "μg/m³"),
            Map.entry("sulphur_dioxide", "μg/m³"), Map.entry("carbon_monoxide", "μg/m³"));
    /** Amounts given per hour in the data file; a 15-minute step gets a quarter. */
    private static final Set<String> SUMS = Set.of("precipitation", "snowfall");

    private final Path data;
    private final List<HttpsServer> servers = new ArrayList<>();

    public WeatherStandIn(Path data) { this.data = data; }

    /** Listens on 127.0.0.1 at each port: 443 for the geocoding host, another for the weather bases. */
    public WeatherStandIn start(int... ports) throws Exception {
        char[] password = System.getProperty("weather.keystore.password", "").toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(Path.of(System.getProperty("weather.keystore")))) { keys.load(in, password); }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(factory.getKeyManagers(), null, null);
        for (int port : ports) {
            HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
            server.setHttpsConfigurator(new HttpsConfigurator(ssl));
            server.createContext("/", this::handle);
            server.start();
            servers.add(server);
        }
        return this;
    }

    public void stop() { for (HttpsServer server : servers) server.stop(0); servers.clear(); }

    private void handle(HttpExchange exchange) throws java.io.IOException {
        int status = 200;
        String body;
        try {
            Map<String, String> query = new HashMap<>();
            String raw = exchange.getRequestURI().getRawQuery();
            for (String pair : raw == null ? new String[0] : raw.split("&")) {
                String[] kv = pair.split("=", 2);
                query.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
            JSONArray places = new JSONObject(Files.readString(data)).getJSONArray("places");
            switch (exchange.getRequestURI().getPath()) {
                case "/v1/search": body = search(places, query).toString(); break;
                case "/v1/forecast": body = series(nearest(places, query), "weather", query).toString(); break;
                case "/v1/air-quality": body = series(nearest(places, query), "air", query).toString(); break;
                default: status = 404; body = new JSONObject().put("error", true).put("reason", "Not Found").toString();
            }
        } catch (Exception e) {
            status = 400;
            body = "{\"error\":true,\"reason\":" + JSONObject.quote(String.valueOf(e.getMessage())) + "}";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (var out = exchange.getResponseBody()) { out.write(bytes); }
    }

    /** Up to count places whose name is the asked one, any case; none gives no "results", as Open-Meteo does. */
    private static JSONObject search(JSONArray places, Map<String, String> query) throws Exception {
        String name = query.getOrDefault("name", "").trim();
        int count = Integer.parseInt(query.getOrDefault("count", "10"));
        JSONArray results = new JSONArray();
        // Open-Meteo's search also returns near spellings of a name; here only the whole name,
        // ignoring case, matches, so a misspelt name finds nothing.
        for (int i = 0; i < places.length() && results.length() < count; i++) {
            JSONObject place = places.getJSONObject(i);
            if (place.getString("name").equalsIgnoreCase(name))
                results.put(new JSONObject(place, new String[] {"name", "latitude", "longitude", "country", "timezone"}).put("id", i + 1));
        }
        JSONObject answer = new JSONObject().put("generationtime_ms", 0.1);
        return results.length() == 0 ? answer : answer.put("results", results);
    }

    private static JSONObject nearest(JSONArray places, Map<String, String> query) throws Exception {
        double lat = Math.toRadians(Double.parseDouble(query.get("latitude"))), lon = Math.toRadians(Double.parseDouble(query.get("longitude")));
        JSONObject best = null;
        double bestDistance = Double.MAX_VALUE;
        for (int i = 0; i < places.length(); i++) {
            JSONObject place = places.getJSONObject(i);
            double plat = Math.toRadians(place.getDouble("latitude")), plon = Math.toRadians(place.getDouble("longitude"));
            // The haversine of the angle between the two points grows with their distance, so it ranks places.
            double d = Math.pow(Math.sin((plat - lat) / 2), 2) + Math.cos(lat) * Math.cos(plat) * Math.pow(Math.sin((plon - lon) / 2), 2);
            if (d < bestDistance) { bestDistance = d; best = place; }
        }
        if (best == null) throw new IllegalArgumentException("the data file has no places");
        return best;
    }

    /**
     * current is the 15-minute step holding now; hourly and minutely_15 start at the step holding
     * now and run for forecast_hours / forecast_minutely_15 steps.
     */
    private static JSONObject series(JSONObject place, String part, Map<String, String> query) throws Exception {
        boolean fahrenheit = "fahrenheit".equals(query.get("temperature_unit"));
        boolean unix = query.getOrDefault("timeformat", "iso8601").equals("unixtime");
        JSONObject values = place.optJSONObject(part) == null ? new JSONObject() : place.getJSONObject(part);
        ZoneId zone = ZoneId.of(place.optString("timezone", "GMT"));
        long now = System.currentTimeMillis() / 1000;
        // Times are always GMT with utc_offset_seconds 0, whatever timezone the request asks for,
        // while Open-Meteo gives times and offset in the asked zone. The place's own zone only
        // picks which of its 24 hourly values applies.
        JSONObject answer = new JSONObject().put("latitude", place.getDouble("latitude")).put("longitude", place.getDouble("longitude"))
                .put("utc_offset_seconds", 0).put("timezone", "GMT");
        for (String section : new String[] {"current", "hourly", "minutely_15"}) {
            if (!query.containsKey(section)) continue;
            long step = section.equals("hourly") ? 3600 : 900;
            String length = query.get(section.equals("hourly") ? "forecast_hours" : "forecast_minutely_15");
            boolean current = section.equals("current");
            long start = now / step * step;
            int count = current ? 1 : Integer.parseInt(length);
            // current_units and current carry no interval entry, which Open-Meteo's current block
            // includes as 900 seconds.
            JSONObject units = new JSONObject().put("time", unix ? "unixtime" : "iso8601"), out = new JSONObject();
            JSONArray times = new JSONArray();
            for (int i = 0; i < count; i++)
                times.put(unix ? (Object) (start + i * step) : LocalDateTime.ofEpochSecond(start + i * step, 0, ZoneOffset.UTC).toString());
            out.put("time", current ? times.get(0) : times);
            for (String variable : query.get(section).split(",")) {
                if (!UNITS.containsKey(variable)) throw new IllegalArgumentException("unknown variable " + variable);
                boolean hot = fahrenheit && (variable.equals("temperature_2m") || variable.equals("apparent_temperature"));
                // wind_speed_unit and precipitation_unit are ignored, so speeds stay in km/h and
                // amounts in mm where Open-Meteo would convert them.
                units.put(variable, hot ? "°F" : UNITS.get(variable));
                JSONArray column = new JSONArray();
                for (int i = 0; i < count; i++) {
                    long t = start + i * step;
                    Object given = values.opt(variable);
                    double v;
                    if (given instanceof JSONArray) {
                        JSONArray day = (JSONArray) given;
                        if (day.length() != 24) throw new IllegalArgumentException(variable + " of " + place.optString("name") + " needs 24 values, one an hour");
                        v = day.getDouble(Instant.ofEpochSecond(t).atZone(zone).getHour());
                    } else if (given instanceof Number) v = ((Number) given).doubleValue();
                    else if (variable.equals("is_day")) v = sunUp(place.getDouble("latitude"), place.getDouble("longitude"), t) ? 1 : 0;
                    else { column.put(JSONObject.NULL); continue; }
                    if (SUMS.contains(variable) && step == 900) v /= 4;
                    if (hot) v = v * 9 / 5 + 32;
                    column.put(Math.round(v * 100) / 100.0);
                }
                out.put(variable, current ? column.get(0) : column);
            }
            answer.put(section + "_units", units).put(section, out);
        }
        return answer;
    }

    /** Whether the sun is above the horizon at the place at epoch second t (low-precision solar position). */
    private static boolean sunUp(double latitude, double longitude, long t) {
        double n = t / 86400.0 - 10957.5, g = Math.toRadians(357.528 + 0.9856003 * n);
        double ecliptic = Math.toRadians(280.46 + 0.9856474 * n + 1.915 * Math.sin(g) + 0.02 * Math.sin(2 * g));
        double tilt = Math.toRadians(23.439 - 0.0000004 * n);
        double declination = Math.asin(Math.sin(tilt) * Math.sin(ecliptic));
        double ascension = Math.atan2(Math.cos(tilt) * Math.sin(ecliptic), Math.cos(ecliptic));
        double hourAngle = Math.toRadians(280.46061837 + 360.98564736629 * n + longitude) - ascension, lat = Math.toRadians(latitude);
        return Math.sin(lat) * Math.sin(declination) + Math.cos(lat) * Math.cos(declination) * Math.cos(hourAngle) > 0;
    }
}
