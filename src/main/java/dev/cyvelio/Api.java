package dev.cyvelio;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

/**
 * Talks to the on-device bridge at 127.0.0.1:8765. All I/O is on a background
 * thread; replies are delivered on the main thread.
 */
final class Api {

    /**
     * A single worker thread runs requests one at a time in the order they were submitted, so
     * replies also arrive in that order.
     */
    private static final ExecutorService POOL = Executors.newSingleThreadExecutor();
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static final String BASE = "http://127.0.0.1:8765";

    private Api() {
    }

    static void get(String path, Consumer<String> cb) {
        call("GET", path, null, cb);
    }

    static void post(String path, String json, Consumer<String> cb) {
        // A POST always has a non-null body, so it always opens an output stream; a null payload
        // is sent as an empty body. GET passes null and writes nothing.
        call("POST", path, json == null ? "" : json, cb);
    }

    private static void call(String method, String path, String body, Consumer<String> cb) {
        POOL.execute(() -> {
            String reply;
            try {
                reply = exchange(method, path, body);
            } catch (IOException e) {
                Log.w("CyveLio", "api " + path + " failed", e);
                // I/O failures are turned into the same JSON shape as a bridge error, so callbacks
                // parse a single format and never see an exception.
                reply = "{\"ok\":false,\"error\":\"bridge not running\"}";
            }
            final String out = reply;
            // With a null callback the request is still sent and the reply is dropped.
            if (cb != null) MAIN.post(() -> cb.accept(out));
        });
    }

    private static String exchange(String method, String path, String body) throws IOException {
        HttpURLConnection http = (HttpURLConnection) new URL(BASE + path).openConnection();
        try {
            http.setRequestMethod(method);
            http.setConnectTimeout(3000);
            http.setReadTimeout(5000);
            if (body != null) {
                http.setDoOutput(true);
                if (path.startsWith("/v1/")) {
                    http.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                }
                try (OutputStream out = http.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            // Status 400 and above is read from the error stream, so the bridge's error body is
            // returned instead of an exception being thrown. An error with no body has no error
            // stream and is answered in the bridge's error shape.
            InputStream in = http.getResponseCode() < 400 ? http.getInputStream() : http.getErrorStream();
            if (in == null)
                return "{\"ok\":false,\"error\":\"HTTP " + http.getResponseCode() + "\"}";
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } finally {
            http.disconnect();
        }
    }
}
