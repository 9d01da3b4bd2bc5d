package dev.cyvelio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import dev.cyvelio.stubs.WeatherStandIn;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.Predicate;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The bridge's place and weather against the weather stand-in; needs -Pstand-ins (README). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "en-rUS")
public class WeatherStandInTest {
    private WeatherStandIn weather;
    private Bridge bridge;

    @Before public void start() throws Exception {
        Path data = Files.createTempFile("places", ".json");
        Files.writeString(data, "{\"places\":[{\"name\":\"Oslo\",\"latitude\":59.91,\"longitude\":10.75,"
                + "\"weather\":{\"temperature_2m\":-5,\"wind_speed_10m\":18,\"weather_code\":71},\"air\":{\"us_aqi\":21}},"
                + "{\"name\":\"Lima\",\"latitude\":-12.05,\"longitude\":-77.04,\"weather\":{\"temperature_2m\":19},\"air\":{\"us_aqi\":60}}]}");
        // Integer.getInteger gives null when the weather.port system property is unset.
        weather = new WeatherStandIn(data).start(443, Integer.getInteger("weather.port"));
        bridge = Bridge.fresh();
    }

    @After public void stop() { weather.stop(); bridge.close(); }

    @Test public void placeByNameGetsThatPlacesWeather() throws Exception {
        // The request names oslo in lower case while the data says Oslo, so the city is expected
        // to match regardless of case.
        Bridge.ok(Bridge.call("POST", "/place?city=oslo", null, 200));
        JSONObject report = weatherUntil(r -> r.optBoolean("weatherFresh") && r.optBoolean("airFresh"));
        // The US locale asks for Fahrenheit: -5 °C is 23 °F.
        assertEquals("F", report.getJSONObject("current").getString("temperatureUnit"));
        // The delta is 0, so the converted temperature must come out exactly 23.
        assertEquals(23, report.getJSONObject("current").getDouble("temperature"), 0);
        assertEquals(71, report.getJSONObject("current").getInt("conditionCode"));
        assertEquals(21, report.getJSONObject("air").getInt("aqi"));
    }

    @Test public void unknownCityAndSilentSourceAreReported() throws Exception {
        // Bridge.http returns the reply whatever its status, which lets the test read the 400 and
        // its body.
        Bridge.Reply reply = Bridge.http("POST", "/place?city=Atlantis", null);
        assertEquals(400, reply.status);
        assertTrue(reply.body, reply.body.contains("no place called 'Atlantis' was found"));
        weather.stop();
        Bridge.ok(Bridge.call("POST", "/place?lat=-12.05&lon=-77.04", null, 200));
        JSONObject report = weatherUntil(r -> !r.optString("weatherError").isEmpty() && !r.optString("airError").isEmpty());
        assertEquals("SOURCE UNAVAILABLE", report.getString("weatherError"));
        assertEquals("SOURCE UNAVAILABLE", report.getString("airError"));
    }

    /** GET /weather until done holds; the fetches run in the background. */
    private static JSONObject weatherUntil(Predicate<JSONObject> done) throws Exception {
        // Polls every 100 ms for up to 15 s; after the deadline it returns the last report even if
        // done never held, so the asserts that follow show the mismatch.
        for (long end = System.currentTimeMillis() + 15_000; ; Thread.sleep(100)) {
            JSONObject report = Bridge.call("GET", "/weather", null, 200);
            if (done.test(report) || System.currentTimeMillis() > end) return report;
        }
    }
}
