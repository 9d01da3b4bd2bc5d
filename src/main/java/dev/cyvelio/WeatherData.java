/*
 * Parses weather and air-quality JSON payloads into immutable objects, treating missing or
 * non-finite numbers as NaN. Snapshot pairs one Weather and one Air with their local fetch times
 * and error strings, and its freshness checks gate rainStart, which reads the quarter-hour
 * precipitation cells built by Weather. category maps an AQI value to a label.
 */
package dev.cyvelio;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** Immutable parsing, freshness validation, and threshold/classification helpers for weather and air data. */
final class WeatherData {
    /**
     * Ninety minutes, 5,400,000 ms, used both as the limit on fetch age and on distance from the
     * provider's valid time.
     */
    static final long FRESH_MS = 90 * 60 * 1000;

    /**
     * NaN covers a null object, a missing key and infinities alike, so callers only need
     * Double.isFinite.
     */
    static double value(JSONObject o, String k) { double v=o==null?Double.NaN:o.optDouble(k,Double.NaN); return Double.isFinite(v)?v:Double.NaN; }
    /**
     * time turns epoch seconds into milliseconds and yields 0 when absent or non-positive, which
     * the freshness checks reject through validAt>0.
     */
    static double nonnegative(double v){ return v>=0?v:Double.NaN; } static long time(JSONObject o,String k){ double v=value(o,k); return Double.isFinite(v)&&v>0?(long)(v*1000):0; }
    /**
     * optDouble's default gives NaN for an index past the array end, so hourly arrays shorter than
     * "time" yield NaN fields.
     */
    static double at(JSONObject o,String k,int i){ JSONArray a=o==null?null:o.optJSONArray(k); return a==null?Double.NaN:a.optDouble(i,Double.NaN); }
    /**
     * Upper bounds are inclusive: 100 is MODERATE, 100.5 falls to the next band, and NaN or
     * negatives are UNAVAILABLE.
     */
    static String category(double aqi){ if(!Double.isFinite(aqi)||aqi<0)return "UNAVAILABLE"; if(aqi<=50)return "GOOD"; if(aqi<=100)return "MODERATE"; if(aqi<=150)return "UNHEALTHY FOR SENSITIVE GROUPS"; if(aqi<=200)return "UNHEALTHY"; if(aqi<=300)return "VERY UNHEALTHY"; return "HAZARDOUS"; }

    static final class Hour { final long time; final double temperature, probability, precipitation, uv; final int code; final int day;
        /**
         * A missing time casts NaN to 0; day is -1 for any value other than exactly 0 or 1.
         */
        Hour(JSONObject h,int i){ time=(long)(at(h,"time",i)*1000); temperature=at(h,"temperature_2m",i); probability=at(h,"precipitation_probability",i); precipitation=at(h,"precipitation",i); uv=at(h,"uv_index",i); double c=at(h,"weather_code",i); code=Double.isFinite(c)?(int)c:-1; double d=at(h,"is_day",i); day=d==0?0:d==1?1:-1; } }
    /** Immutable forecast/air samples with their fetch times and errors. */
    static final class Snapshot { final String key; final boolean fahrenheit; final Weather weather; final Air air; final long weatherFetchedAt, airFetchedAt;
        /**
         * Both freshness checks require these to be empty, so any error marks that half stale.
         */
        final String weatherError, airError;
        Snapshot(String key,boolean fahrenheit,Weather weather,Air air,long weatherFetchedAt,long airFetchedAt,String weatherError,String airError){ this.key=key; this.fahrenheit=fahrenheit; this.weather=weather; this.air=air; this.weatherFetchedAt=weatherFetchedAt; this.airFetchedAt=airFetchedAt; this.weatherError=weatherError; this.airError=airError; }
        /** Each half independently checks that both local fetch time and provider valid time are still fresh. */
        boolean weatherFresh(long now){ return weather!=null&&weatherError.isEmpty()&&now>=weatherFetchedAt&&now-weatherFetchedAt<FRESH_MS&&weather.validAt>0&&Math.abs(now-weather.validAt)<FRESH_MS; }
        /**
         * Math.abs lets a provider valid time slightly ahead of now still count as fresh.
         */
        boolean airFresh(long now){ return air!=null&&airError.isEmpty()&&now>=airFetchedAt&&now-airFetchedAt<FRESH_MS&&air.validAt>0&&Math.abs(now-air.validAt)<FRESH_MS; } }
    static final class Weather { final long validAt; final double temperature, feels, humidity, precipitation, wind, gust, direction, cloud, pressure; final int code; final boolean day; final List<Hour> hours; final long[] rainTimes; final double[] rain;
        /**
         * Unlike Hour, a missing is_day here becomes false rather than a third state.
         */
        Weather(JSONObject e){ JSONObject c=e.optJSONObject("current"); validAt=time(c,"time"); temperature=value(c,"temperature_2m"); feels=value(c,"apparent_temperature"); humidity=value(c,"relative_humidity_2m"); precipitation=value(c,"precipitation"); wind=value(c,"wind_speed_10m"); gust=value(c,"wind_gusts_10m"); direction=value(c,"wind_direction_10m"); cloud=value(c,"cloud_cover"); pressure=value(c,"surface_pressure"); double cd=value(c,"weather_code"); code=Double.isFinite(cd)?(int)cd:-1; day=value(c,"is_day")==1;
            // At most 48 hourly entries are kept, counted from the "time" array length.
            JSONObject h=e.optJSONObject("hourly"); JSONArray t=h==null?null:h.optJSONArray("time"); List<Hour> tmp=new ArrayList<>(); for(int i=0,n=t==null?0:Math.min(t.length(),48);i<n;i++) tmp.add(new Hour(h,i)); hours=Collections.unmodifiableList(tmp);
            // At most 32 cells, eight hours of quarter-hour data, are kept.
            JSONObject q=e.optJSONObject("minutely_15"); JSONArray rt=q==null?null:q.optJSONArray("time"); int rn=rt==null?0:Math.min(rt.length(),32); rainTimes=new long[rn]; rain=new double[rn];
            // A cell is usable only when snowfall is exactly 0; snow or a missing snowfall leaves
            // NaN, which makes rainStart give up.
            for(int i=0;i<rn;i++){ rainTimes[i]=(long)(at(q,"time",i)*1000); double snow=at(q,"snowfall",i); rain[i]=snow==0?at(q,"precipitation",i):Double.NaN; } }
        /**
         * Returns the first hour in list order whose start is strictly after now.
         */
        Hour next(long now){ for(Hour h:hours) if(h.time>now) return h; return null; }
        /**
         * An hour covers the span from its time up to, but not including, one hour later.
         */
        double uv(long now){ for(Hour h:hours) if(h.time<=now&&h.time+3_600_000>now) return h.uv; return Double.NaN; } }
    /**
     * Only aqi has negatives mapped to NaN; pollutant values are kept as given.
     */
    static final class Air { final long validAt; final double aqi, pm25, pm10, ozone, no2, so2, co; Air(JSONObject e){ JSONObject c=e.optJSONObject("current"); validAt=time(c,"time"); aqi=nonnegative(value(c,"us_aqi")); pm25=value(c,"pm2_5"); pm10=value(c,"pm10"); ozone=value(c,"ozone"); no2=value(c,"nitrogen_dioxide"); so2=value(c,"sulphur_dioxide"); co=value(c,"carbon_monoxide"); } }
    /** Scans gapless 15-minute cells up to four hours ahead: returns the rain start, -2 when at least three dry hours are covered, else -1. */
    static long rainStart(Snapshot s,long now){ if(s==null||!s.weatherFresh(now))return -1; Weather w=s.weather; boolean complete=false; long end=0; for(int i=0;i<w.rain.length;i++){ long t=w.rainTimes[i]; if(t<=now)continue; if(t>now+4*3_600_000)break; if(!Double.isFinite(w.rain[i])||w.rain[i]<0)return -1; if(!complete&&t-900_000>now)return -1; if(end>0&&t-end!=900_000)return -1; complete=true; end=t; if(w.rain[i]>=.1)return Math.max(now,t-900_000); }
        // Each time is a cell's end, so with cells ending at now+10 min, now+25 min and now+40 min
        // holding 0, 0 and 0.2, the result is now+25 min. The -2 case needs dry, gapless cells
        // reaching at least three hours past now.
        return complete&&end>=now+3*3_600_000?-2:-1; }
}
