/*
 * Runs a foreground Android service that listens for HTTP on the loopback address and turns each
 * request into a store update, a compositor notification or a clip played on the 13-by-13 Glyph
 * panel. The accept thread hands every connection to its own short-lived thread. serve() parses
 * the request by hand, and the synchronized handle() routes it, so requests run one at a time.
 * Playback goes through play(), which keeps a single player thread in the animation field; run()
 * paces the frames and show() and draw() send each frame through the compositor's gate to the
 * panel. onCreate must build the store, panel and compositor before it starts the server and
 * registers the receivers, because both read those fields.
 */
package dev.cyvelio;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Semaphore;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Loopback HTTP bridge that drives the Glyph panel, kept running as a
 * foreground service.
 */
public class BridgeService extends Service {
    private static final String TAG = "CyveLio";
    /**
     * Package-visible because the bind address and the foreground notification text both use it;
     * changing it moves the port clients must reach.
     */
    static final int PORT = 8765;
    private static final String CHANNEL = "bridge";
    /**
     * Pace of every intro and outro transition frame that play() runs, independent of the clip's
     * own speed.
     */
    private static final long TRANSITION_STEP_MS = 35;

    /** Channel and id of the trial caller notification. */
    private static final String TRY_CHANNEL = "try";
    /**
     * Differs from the foreground notification's id of 1, so a trial ring never replaces the
     * ongoing bridge notification.
     */
    private static final int TRY_ID = 2;

    /**
     * Timeout of the trial caller notification; tryCall() journals the same span as a literal 8 s,
     * so the two must change together.
     */
    static final long TRY_RING_MS = 8_000L;

    /**
     * Frame step of the showreel, and also the shortest step play() allows for any looping clip,
     * so a loop asked for at speed 0 still waits 20 ms per frame.
     */
    private static final int SHOWREEL_TICK_MS = 20;

    /**
     * Settings.Global key read by glyphEnabled() and written by setGlyphEnabled(); when absent it
     * is read as 1, meaning enabled.
     */
    private static final String GLYPH_ENABLED = "led_effect_enable";

    /** The POST commands outside /v1/. */
    private static final java.util.Set<String> COMMANDS = java.util.Set.of(
            "/frame", "/pixels", "/text", "/showreel", "/play", "/announce",
            "/rule", "/people", "/ring", "/event", "/face", "/primary", "/layers", "/settings",
            "/design", "/import", "/assign", "/animate", "/clear", "/glyph",
            "/focus", "/smart", "/url", "/place", "/countdown",
            "/world", "/meeting", "/reveal", "/tap", "/gestures", "/alert");

    /**
     * 1,048,576 bytes. serve() rejects a larger Content-Length with 413 before reading any of the
     * body.
     */
    private static final int MAX_BODY = 1 << 20;

    /**
     * Created first in onCreate(); nearly every handler and both receivers read it, so nothing
     * else may run before it exists.
     */
    private Store store;

    private PowerManager power;
    private Panel panel;
    private Compositor compositor;
    private Authoring authoring;
    private ServerSocket server;
    /**
     * Set by the panel listener on whatever thread the Glyph service calls back on, hence
     * volatile; play() and show() refuse to run while it is false.
     */
    private volatile boolean connected;
    /**
     * Holds the text of the latest failure for /status; a successful command resets it to empty.
     */
    private volatile String lastError = "";
    /**
     * The one player thread allowed to draw. The player compares itself with this field before
     * every frame, so replacing or nulling it makes the old thread stop at its next frame.
     */
    private volatile Thread animation;

    /** Smoothed time to draw one frame, in milliseconds. */
    private volatile double frameMs;

    /**
     * Whether the playing clip keeps drawing over toys; screen-off then leaves
     * it alone.
     */
    private volatile boolean overToys;

    /** Whether transient frames go through the toy channel while the screen is off. */
    private volatile boolean viaToyChannel = true;

    /** Bounds the request threads; each connection gets its own thread. */
    private final Semaphore clients = new Semaphore(8);

    /**
     * Labels handed to compositor.transientStarted() when a clip starts; set by fire(), /announce
     * and the playback commands before they call play().
     */
    private volatile String playingWhat = "";
    private volatile String playingDetails = "";
    /**
     * Owner name of the current announcement; /clear with owner= only acts when it matches this
     * value.
     */
    private volatile String announcementOwner = "";

    /**
     * Stops playback and hands the panel back at screen-off, unless a clip is
     * drawing over toys.
     */
    private final BroadcastReceiver screenWatch = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any other broadcast is ignored; only screen-off ends playback.
            if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
                // A clip drawing over toys keeps running through screen-off, so it neither stops
                // nor releases the panel.
                if (overToys) return;
                // Stopping the player before release() keeps it from sending another frame after
                // the panel has been handed back.
                stopAnimation();
                release();
            }
        }
    };

    /**
     * Last computed below-threshold state, kept between battery broadcasts so the low-battery
     * event fires only on the change from above to below, not on every broadcast while low.
     */
    private boolean batteryBelow;

    private final BroadcastReceiver phoneWatch = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // String.valueOf turns a null action into the text "null", which matches none of the
            // comparisons below, so a null action ends with no moment.
            String action = String.valueOf(intent.getAction());
            if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {
                int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
                // Percent is level scaled to 100 with integer division: level 37 on a scale of 50
                // gives 74. A scale of 0 or less reads as 100 instead of dividing by zero.
                int percent = scale > 0 ? 100 * intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 100) / scale : 100;
                int threshold = store.lowBatteryLevel();
                // Being below needs both a percent at or under the stored threshold and no
                // charger; EXTRA_PLUGGED of 0 means unplugged, so plugging in clears the state.
                boolean below = percent <= threshold
                        && intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) == 0;
                // All four conditions must hold: Pro, below now, not below on the previous
                // broadcast, and the lowbattery smart option switched on.
                if (store.pro() && below && !batteryBelow
                        && store.smart("lowbattery")) fire("battery_low");
                batteryBelow = below;
                // Every battery broadcast pokes the compositor, whether or not an event fired, so
                // battery-dependent layers can redraw.
                compositor.poke();
                return;
            }
            // Maps each remaining broadcast to a moment name passed to fire(); any other action
            // gives null and nothing happens.
            String moment = Intent.ACTION_POWER_CONNECTED.equals(action) ? "charging"
                    : Intent.ACTION_POWER_DISCONNECTED.equals(action) ? "unplugged"
                      : Intent.ACTION_BATTERY_LOW.equals(action) ? "battery_low"
                        : Intent.ACTION_USER_PRESENT.equals(action) ? "unlock" : null;
            // These moments fire only for Pro users, and fire() itself does nothing for a moment
            // with no assignment.
            if (moment != null && store.pro()) fire(moment);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        store = new Store(this);
        // The static helpers get their configuration before any request can reach them; the server
        // starts only further down.
        Games.configure(store);
        Arcade.configure(store.preferences());
        Stopwatch.configure(this, store.preferences());
        authoring = new Authoring(store);
        Billing.get(this).start();
        power = getSystemService(PowerManager.class);
        // Goes foreground early in creation, before the slower panel connection and server start.
        startInForeground();
        // Connecting first means the listener can begin updating connected while the rest of
        // onCreate runs.
        connectGlyph();
        compositor = Compositor.get(this);
        // The server starts only after the compositor exists, since handle() dereferences it on
        // every path.
        startServer();
        // RECEIVER_NOT_EXPORTED keeps other apps from sending to these receivers, while system
        // broadcasts still arrive.
        registerReceiver(screenWatch, new IntentFilter(Intent.ACTION_SCREEN_OFF),
                RECEIVER_NOT_EXPORTED);
        IntentFilter phoneEvents = new IntentFilter();
        // BATTERY_CHANGED is sticky, so registering for it also delivers the current battery state
        // at once, which primes batteryBelow.
        for (String action : new String[] {Intent.ACTION_POWER_CONNECTED, Intent.ACTION_POWER_DISCONNECTED,
                Intent.ACTION_BATTERY_CHANGED, Intent.ACTION_USER_PRESENT}) phoneEvents.addAction(action);
        registerReceiver(phoneWatch, phoneEvents, RECEIVER_NOT_EXPORTED);
    }

    /** Posts a trial caller notification that times out after eight seconds. */
    private void tryCall(String name) {
        // A blank or whitespace-only name is refused before anything is posted; the trimmed name
        // becomes the notification title.
        if (name.trim().isEmpty()) throw new IllegalArgumentException("who is calling? name= is required");
        // A trial ring is refused while the compositor's call layer is active, so a real call is
        // never overlaid by a test.
        if (compositor.layers.call.active()) throw new IllegalStateException("a call is on; try again after it");
        NotificationManager nm = getSystemService(NotificationManager.class);
        // Creating a channel that already exists leaves it in place, so calling this on every try
        // is harmless.
        nm.createNotificationChannel(new NotificationChannel(
                TRY_CHANNEL, "Try a call", NotificationManager.IMPORTANCE_LOW));
        Notification n = new Notification.Builder(this, TRY_CHANNEL)
                .setSmallIcon(R.drawable.ic_glyph)
                .setContentTitle(name.trim())
                .setContentText("Trying a call: the back shows what it would if they rang")
                .setCategory(Notification.CATEGORY_CALL)
                .setTimeoutAfter(TRY_RING_MS)
                .setAutoCancel(true)
                .build();
        // The journal entry lets /journal and the gestures view show that the ring was a trial.
        Journal.note("ring: trying a call from '" + name.trim() + "' for 8 s");
        // The same id replaces a previous try, so re-running the command never stacks rings.
        nm.notify(TRY_ID, n);
    }

    /** The event's short label on the back. */
    private static String eventLabel(String event) {
        // Fixed short labels for the common agent events; any other name is upper-cased with
        // underscores turned into spaces, so battery_low shows as BATTERY LOW.
        switch (event) {
            case "thinking":  return "...";
            case "working":   return "WORK";
            case "attention": return "WAIT";
            case "done":      return "OK";
            case "error":     return "ERR";
            default:          return event.replace('_', ' ').toUpperCase(java.util.Locale.US);
        }
    }

    /**
     * Plays whatever an event is assigned to; an unassigned event does nothing. False when the
     * assigned clip could not play.
     */
    private synchronized boolean fire(String event) {
        // A missing, empty or clear assignment counts as success: the event simply shows nothing
        // and callers see true.
        String spec = store.assignment(event);
        if (spec == null || spec.isEmpty() || spec.equals("clear")) return true;
        // The labels are set before playing so that compositor.transientStarted() in play()
        // receives this event's name and stored details; an earlier announcement owner is cleared.
        playingWhat = "event:" + event;
        playingDetails = store.eventDetails(event);
        announcementOwner = "";
        try {
            // Resolving the spec can throw; the catch below records the error and returns false,
            // which /event turns into a 400.
            Animations.Clip original = Specs.clip(store, spec);
            // Start time for the scrolling label, measured on the monotonic clock so wall-clock
            // changes do not jump the scroll.
            long started = SystemClock.elapsedRealtime();
            // The variant is read per frame: classic shows the assigned clip, anything
            // else scrolls the event's label.
            Animations.Clip selected = new Animations.Clip() {
                @Override
                public int length() {
                    return original.length();
                }

                @Override
                public boolean loops() {
                    return original.loops();
                }

                @Override
                public long holdMs(int i) {
                    return original.holdMs(i);
                }

                @Override
                public int[] frame(int i) {
                    // The variant is looked up for every frame, so changing it while the event
                    // plays switches between the clip and the label without restarting.
                    return store.variant("event:" + event).equals("classic") ? original.frame(i)
                            : Variants.words(eventLabel(event),
                                    SystemClock.elapsedRealtime() - started, 255);
                }
            };
            // Speed 90 ms, looping, fade in and out; whether it draws over toys comes from the
            // event's interrupt setting, and the stored hold bounds how long the loop runs.
            play(selected, 90, true, "fade", "fade", store.interrupts(event), store.holdMs());
            return true;
        } catch (Exception e) {
            lastError = e.toString();
            Log.w(TAG, "could not play " + event, e);
            return false;
        }
    }

    /** Blanks the remembered frame and hands the panel back. */
    private void release() {
        // While recording is blocked the remembered frame is left as it was; otherwise it becomes
        // an all-zero frame of 169 values, one per LED of the 13-by-13 panel, so the next intro
        // fades from black.
        if (!panel.recordingBlocked()) Frames.remember(new int[169]);
        // A failure to hand the panel back is only logged, so the compositor below is still told
        // the panel is free.
        try { panel.release(); }
        catch (Exception e) { Log.w(TAG, "could not hand the panel back", e); }
        compositor.released();
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after killing it, which restarts
        // the server and receivers through onCreate().
        return START_STICKY;
    }

    @Override public void onDestroy() {
        // Playback stops first so the player thread does not draw while the panel and server are
        // torn down.
        stopAnimation();
        if (compositor != null) compositor.stopTimerControls();
        for (BroadcastReceiver r : new BroadcastReceiver[] {screenWatch, phoneWatch})
            try { unregisterReceiver(r); } catch (Exception ignored) {}
        // Closing the socket makes the blocked accept() throw, which ends the accept loop in
        // startServer().
        try { if (server != null) server.close(); } catch (IOException ignored) {}
        // Null-checked because onDestroy can run when onCreate failed before the panel was
        // assigned.
        if (panel != null) try { panel.release(); } catch (Exception ignored) {}
        super.onDestroy();
    }

    /**
     * The service is driven only over HTTP; returning null refuses binding.
     */
    @Override public IBinder onBind(Intent intent) { return null; }

    private void startInForeground() {
        // Ongoing notification with id 1 that keeps the service in the foreground; tapping it
        // opens MainActivity through an immutable pending intent.
        NotificationManager nm = getSystemService(NotificationManager.class);
        nm.createNotificationChannel(new NotificationChannel(
                CHANNEL, "Glyph bridge", NotificationManager.IMPORTANCE_LOW));
        Notification n = new Notification.Builder(this, CHANNEL)
                .setSmallIcon(R.drawable.ic_glyph)
                .setContentTitle("Agent Glyph")
                .setContentText("The Glyph bridge is running on 127.0.0.1:" + PORT)
                .setContentIntent(PendingIntent.getActivity(this, 0,
                        new Intent(this, MainActivity.class),
                        PendingIntent.FLAG_IMMUTABLE))
                .setOngoing(true)
                .build();
        // Uses the special-use foreground type, which the platform requires to be declared for
        // this service.
        startForeground(1, n,
                android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
    }

    private void connectGlyph() {
        // The panel is shared, and the listener below is the only writer of connected.
        panel = Panel.shared(this);
        panel.connect(new Panel.Listener() {
            // available is whether registration succeeded; playback stays refused until it is
            // true.
            @Override public void onConnected(boolean available) {
                connected = available;
                Log.i(TAG, "Glyph service connected, registered=" + available);
            }
            @Override public void onLost() {
                connected = false;
                Log.i(TAG, "Glyph service disconnected");
            }
        });
    }

    private void startServer() {
        // Accept loop on a daemon thread, so it never keeps the process alive on its own.
        Thread t = new Thread(() -> {
            try (ServerSocket s = new ServerSocket(PORT, 16, InetAddress.getByName("127.0.0.1"))) {
                // Kept in the field so onDestroy() can close it and end the loop.
                server = s;
                while (!s.isClosed()) {
                    Socket client = s.accept();
                    // At most 8 connections are served at once; a ninth is closed at once with no
                    // response rather than queued.
                    if (!clients.tryAcquire()) { client.close(); continue; }
                    new Thread(() -> {
                        // The permit is returned in finally, so a request that throws still frees
                        // its slot.
                        try { serve(client); } finally { clients.release(); }
                    }, "glyph-http-client").start();
                }
            } catch (IOException e) {
                // Reached on any accept failure, including the close from onDestroy(); the loop is
                // not restarted.
                Log.e(TAG, "HTTP server stopped", e);
            }
        }, "glyph-http");
        t.setDaemon(true);
        t.start();
    }

    /** Reads one request, answers, and closes the connection. */
    private void serve(Socket socket) {
        // One request per connection: the socket closes when serve() returns, matching the
        // Connection: close header in every answer.
        try (Socket conn = socket) {
            // Each read waits at most 5 seconds; a stalled client ends in a timeout exception,
            // which the catch at the end logs.
            conn.setSoTimeout(5000);
            InputStream in = conn.getInputStream();
            OutputStream out = conn.getOutputStream();

            // Splits the request line on spaces: "GET /status HTTP/1.1" becomes method, target and
            // version, and only the first two are used.
            String[] request = readLine(in).split(" ");
            int contentLength = 0;
            int headerBytes = 0;
            String host = "", origin = "", contentType = "";
            // Headers end at the first empty line; readLine() also returns empty at end of input,
            // so a truncated header block ends the loop too.
            for (String h = readLine(in); !h.isEmpty(); h = readLine(in)) {
                // Counts characters of every header line and stops past 32 KiB, on top of the
                // 8192-byte cap per line in readLine().
                headerBytes += h.length();
                if (headerBytes > 32 * 1024) throw new IOException("headers too large");
                int colon = h.indexOf(':');
                if (colon > 0) {
                    // Header names are compared lower-cased, so Host and host both count; a
                    // repeated header keeps its last value.
                    String name = h.substring(0, colon).trim().toLowerCase(java.util.Locale.ROOT);
                    String value = h.substring(colon + 1).trim();
                    if (name.equals("host")) host = value;
                    if (name.equals("origin")) origin = value;
                    if (name.equals("content-type")) contentType = value;
                    // Any Transfer-Encoding header is refused, since the body is read only by
                    // Content-Length.
                    if (name.equals("transfer-encoding")) {
                        respond(out, 400,
                                "{\"ok\":false,\"error\":\"chunked requests are not supported\"}");
                        return;
                    }
                }
                // A non-numeric length becomes -1, which the check below turns into 400; a literal
                // negative such as -5 is refused the same way.
                if (colon > 0 && h.substring(0, colon).trim()
                        .equalsIgnoreCase("content-length")) {
                    try { contentLength = Integer.parseInt(h.substring(colon + 1).trim()); }
                    catch (NumberFormatException e) { contentLength = -1; }
                }
            }
            if (request.length < 2 || contentLength < 0) {
                respond(out, 400, "{\"ok\":false,\"error\":\"bad request\"}");
                return;
            }
            // Checked before reading, so an oversized body is never buffered.
            if (contentLength > MAX_BODY) {
                respond(out, 413, "{\"ok\":false,\"error\":\"body too large\"}");
                return;
            }
            // readNBytes blocks until the full length arrives or the stream ends, subject to the
            // 5-second timeout; a short body means the client closed early.
            byte[] requestBody = in.readNBytes(contentLength);
            if (requestBody.length != contentLength) {
                respond(out, 400, "{\"ok\":false,\"error\":\"incomplete request body\"}");
                return;
            }
            // The Host value must pass HttpPolicy.localHost, and any Origin header at all is
            // refused with 403; both tests run after the body has been read.
            if (!HttpPolicy.localHost(host) || !origin.isEmpty()) {
                respond(out, 403, "{\"ok\":false,\"error\":\"local native clients only\"}");
                return;
            }
            // Only POSTs under /v1/ must be JSON; the test is a prefix match, so application/json;
            // charset=utf-8 passes.
            if (request[0].equals("POST") && request[1].startsWith("/v1/")
                    && !contentType.toLowerCase(java.util.Locale.ROOT).startsWith("application/json")) {
                respond(out, 415, "{\"ok\":false,\"error\":\"use application/json\"}");
                return;
            }
            // The body is always decoded as UTF-8, whatever charset the content type names.
            String body = new String(requestBody, StandardCharsets.UTF_8);

            // Splits at the first question mark only, so a later ? stays part of the query; the
            // query stays percent-encoded and str() decodes each value.
            String[] pathAndQuery = request[1].split("\\?", 2);
            String path = pathAndQuery[0];

            String query = pathAndQuery.length > 1 ? pathAndQuery[1] : "";

            handle(out, request[0], path, query, body);
        } catch (Exception e) {
            // Any failure here is only logged and gets no response; the socket still closes
            // through try-with-resources.
            Log.w(TAG, "request failed", e);
        }
    }

    /**
     * Synchronized on the service, so only one request runs at a time; fire() and show() share the
     * same monitor, so the player thread's frames wait while a request is being handled.
     */
    private synchronized void handle(OutputStream out, String method, String path,
                                     String query, String body) throws IOException {
        // Versioned paths answer JSON errors by exception message; everything else falls through
        // to the unversioned routing further down.
        if (path.startsWith("/v1/")) {
            try {
                // GET and POST both answer with the full state description; POST is accepted only
                // on /v1/preferences, and any other method gets 405.
                if (path.equals("/v1/states") || path.equals("/v1/preferences")) {
                    if (method.equals("POST") && path.equals("/v1/preferences")) {
                        // The visualizer style is read before the update so its listener is told
                        // only when the style actually changed.
                        String previousVisualizer = store.visualizerStyle();
                        // Changing preferences can affect the resting face and gesture handling,
                        // so both compositor hooks run after every update.
                        StateSettings.update(store, new JSONObject(body));
                        compositor.primaryChanged();
                        compositor.gesturesChanged();
                        if (!previousVisualizer.equals(store.visualizerStyle()))
                            compositor.visualizerChanged();
                    } else if (!method.equals("GET")) {
                        respond(out, 405, "{\"ok\":false,\"error\":\"use GET, or POST /v1/preferences\"}");
                        return;
                    }
                    respond(out, 200, StateSettings.describe(store).toString());
                    return;
                }
                // Both paths share one shape: an optional JSON POST, then the current state for
                // either method; query parameters are refused with a 400 through the catch.
                if (path.equals("/v1/arcade") || path.equals("/v1/stopwatch")) {
                    boolean isArcade = path.equals("/v1/arcade");
                    if (!query.isEmpty()) throw new IllegalArgumentException(
                            "use a JSON body, without query parameters");
                    if (method.equals("POST")) {
                        // Only a change that touches the shown face notifies primaryChanged;
                        // gesturesChanged runs after every POST.
                        boolean changedFace = isArcade
                                ? ManualToolsApi.arcade(store, new JSONObject(body))
                                : ManualToolsApi.stopwatch(store, new JSONObject(body));
                        if (changedFace) compositor.primaryChanged();
                        compositor.gesturesChanged();
                    } else if (!method.equals("GET")) {
                        respond(out, 405, "{\"ok\":false,\"error\":\"use GET or POST\"}");
                        return;
                    }
                    JSONObject answer = isArcade ? ManualToolsApi.arcade() : ManualToolsApi.stopwatch();
                    respond(out, 200, answer.toString());
                    return;
                }
                if (path.equals("/v1/tools")) {
                    if (method.equals("POST")) {
                        JSONObject request = new JSONObject(body);
                        String tool = request.getString("tool");
                        // configure is the default action; ask and roll both draw a new outcome
                        // using the current wall-clock millis, and any other action is refused
                        // with 400.
                        switch (request.optString("action", "configure")) {
                            case "configure":
                                Games.configureTool(tool, request.getJSONObject("config")); break;
                            case "ask":
                            case "roll":
                                Games.roll(tool, System.currentTimeMillis()); break;
                            case "cycle":
                                Games.cycle(tool); break;
                            case "reset":
                                Games.resetResult(tool); break;
                            default:
                                throw new IllegalArgumentException("unknown tool action");
                        }
                        compositor.primaryChanged(); compositor.gesturesChanged();
                    } else if (!method.equals("GET")) {
                        respond(out, 405, "{\"ok\":false,\"error\":\"use GET or POST\"}");
                        return;
                    }
                    // GET and POST both end with the catalog and tool descriptors, so a client
                    // sees the committed result straight after an action.
                    respond(out, 200, new JSONObject().put("ok", true)
                            .put("tools", Games.catalog())
                            .put("toolCatalog", RandomToolCatalog.describe()).toString());
                    return;
                }
                // Other /v1/ paths receive the query as a decoded map; a key without = maps to
                // empty text, empty keys are skipped, and a repeated key keeps its last value.
                Map<String, String> params = new HashMap<>();
                for (String pair : query.split("&")) {
                    String[] keyValue = pair.split("=", 2);
                    if (keyValue[0].isEmpty()) continue;
                    params.put(URLDecoder.decode(keyValue[0], StandardCharsets.UTF_8),
                            keyValue.length == 2
                                    ? URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8) : "");
                }
                // Authoring answers null for paths it does not know, which becomes 404.
                Authoring.Result result = authoring.handle(method, path, params, body);
                if (result == null) respond(out, 404, "{\"ok\":false,\"error\":\"unknown endpoint\"}");
                else respond(out, result.status, result.body.toString());
            } catch (Exception e) {
                // The status comes from the message prefix: REVISION_CONFLICT gives 409,
                // PRO_REQUIRED gives 403, and anything else, including a null message, gives 400
                // with the escaped message as the error.
                int status = e.getMessage() != null && e.getMessage().startsWith("REVISION_CONFLICT") ? 409
                        : e.getMessage() != null && e.getMessage().startsWith("PRO_REQUIRED") ? 403 : 400;
                respond(out, status, "{\"ok\":false,\"error\":\"" + json(e.getMessage()) + "\"}");
            }
            return;
        }

        // The root and /status answer the same snapshot for any method.
        if (path.equals("/") || path.equals("/status")) {
            respond(out, 200, status());
            return;
        }
        // && binds tighter than ||, so this blocks POST /gestures outright, and POST /settings
        // only when tapCycle or musicShake is present, unless gestures are unlocked.
        if (method.equals("POST") && !Entitlements.gesturesAllowed()
                && (path.equals("/gestures") || path.equals("/settings")
                    && (!str(query, "tapCycle", "").isEmpty() || !str(query, "musicShake", "").isEmpty()))) {
            respond(out, 403, "{\"ok\":false,\"error\":\"PRO_REQUIRED: unlock Advanced for shake, double tap and tilt controls. Manual face selection and tool buttons remain free.\"}");
            return;
        }
        // Runs after the gesture check, so a locked /settings call with musicShake is refused with
        // the gesture message before this one.
        if (method.equals("POST") && !store.pro() && premiumCommand(path, query)) {
            respond(out, 403, "{\"ok\":false,\"error\":\"PRO_REQUIRED: automatic switching and Advanced require the one-time upgrade\"}");
            return;
        }
        // Records what is about to play before routing, so status and the compositor label
        // describe the request even if the command fails later.
        if (method.equals("POST") && java.util.Set.of(
                "/frame", "/pixels", "/text", "/play", "/animate",
                "/announce", "/showreel").contains(path)) {
            playingDetails = ""; announcementOwner = "";
            // Prefers spec, then name, then the trimmed body; anything longer than 40 characters
            // keeps its first 40 plus an ellipsis, so a 50-character body shows as 40 characters
            // and a trailing ellipsis.
            String what = str(query, "spec", str(query, "name", body.trim()));
            playingWhat = path.substring(1) + (what.isEmpty() ? "" : ":"
                    + (what.length() > 40 ? what.substring(0, 40) + "…" : what));
            // /text also keeps the whole text as details, unlike the truncated label.
            if (path.equals("/text")) playingDetails = body.trim();
        }
        // Help is static text apart from the lists read from Store, Visualizer and Animations; it
        // answers for any method.
        if (path.equals("/help")) {
            try {
                respond(out, 200, new JSONObject().put("ok", true)
                        .put("endpoints", "GET /status /catalog /people /faces /layers /rules /designs /design /export /frame /help /journal /gestures /meeting /motion/raw; POST /text /pixels /frame /animate /play /announce /event /face /primary /layers /settings /smart /design /import /assign /people /rule /alert /ring /clear /glyph /tap /reveal /focus /countdown /world /place /url /meeting /showreel /gestures; GET /v1/capabilities for additional versioned tools")
                        .put("ring", "POST /ring?name=NAME previews a caller for 8 seconds. Requires notification access and automatic call presentation enabled.")
                        .put("journal", "GET /journal?n=50 reports calls, gestures, selections and rule changes.")
                        .put("smart", "POST /smart?resting=FACE|SPEC chooses the free resting face. Advanced automatic options: "
                                + String.join(", ", Store.SMART_OPTIONS) + "; set OPTION=0|1.")
                        .put("visualizer", "POST /settings?visualizer=" + String.join("|", Visualizer.STYLES)
                                + "&live=0|1&musicShake=0|1. Live audio requires the microphone permission granted in the app.")
                        .put("import", "POST /import?name=NAME with the original design file as body; format is detected.")
                        .put("export", "GET /export?name=NAME&format=editor|glyphdesign|toyph|agent; editor is the default.")
                        .put("animations", String.join(", ", Animations.CURATED))
                        .put("transitions", "none, fade, wipe, iris, dissolve, slide")
                        .put("access", "All faces, manual tools and glyph creation are free. Shake, double tap, tilt controls, automatic switching and Advanced require the one-time Google Play upgrade.")
                        .put("discovery", "GET /catalog, /faces, /layers, /v1/capabilities, /v1/states, /v1/tools, /v1/glyphs")
                        .put("gestures", "Shake reveals full details; random tools produce a result. Discover tool IDs and actions through GET /v1/tools toolCatalog. Double tap advances the saved face rotation when no automatic state is active. During an automatic state it cycles that state's alternatives and remembers the last choice. POST /tap applies this same context rule; POST /reveal requests information. Tool actions use POST /v1/tools. Changing presentation never rerolls a result.")
                        .put("primary", "POST /primary?name=FACE or spec=design:NAME|anim:NAME|text:WORDS|state:STATE. Smart is the default; free mode shows its manually selected resting face. POST /smart?resting=FACE|SPEC.")
                        .put("preferences", "GET /v1/preferences; POST /v1/preferences JSON with expectedRevision and state/variant, schedule, order or lowBatteryLevel. Discover valid choices in /v1/states. Scheduling and priority are Advanced. Charging dims 22:00-06:00 by default; other states do not.")
                        .put("tools", "POST /v1/tools JSON with action configure|roll|ask|cycle|reset and a tool ID discovered in GET /v1/tools toolCatalog. Ask is a compatibility alias for an explicit new random outcome. Dice supports multiple dice, custom outcomes and custom presentations. GET /v1/tools supplies descriptors, configuration and last committed results. Reading or changing appearance never generates an outcome.")
                        .put("authoring", "POST /v1/drafts, /v1/drafts/update, /v1/render, /v1/validate, /v1/reviews, /v1/save. Writes use revisions/content hashes; saving preserves old revisions and assignments. POST /v1/preview renders request-local synthetic native fixtures; POST /v1/drafts/delete reclaims an active draft. Discover schemas through tools/glyph-mcp.py.")
                        .put("people", "A personal glyph is a visual ringtone. GET /people; POST /people?name=NAME&spec=SPEC&when=calls|messages|both|any; delete=1 removes by name. Animations can be assigned. Caller shake details are available with the ordinary call face too.")
                        .put("rules", "GET /rules; POST /rule?from=WORD&spec=SPEC&app=PACKAGE. Prefer deletion by exact name; never delete another person's rule by index.")
                        .put("events", "POST /event?name=EVENT&details=WORDS. POST /assign?event=EVENT&spec=SPEC. POST /announce?spec=SPEC&event=EVENT&details=WORDS. Advanced controls whether events interrupt; details scroll on shake.")
                        .put("faces", "POST /focus?minutes=25, ?pause=1, ?resume=1 or ?stop=1; /countdown?date=YYYY-MM-DDTHH:MM&label=; /world?zone=Asia/Tokyo&label=; /place?city=NAME or lat=&lon=; /url?url=U&every=MINUTES&path=a.b&unit=; /meeting?calendars=1,2&titles=0|1.")
                        .put("weather", "GET /weather returns one coherent snapshot, current details, US AQI, separate freshness and forecast rain status. Weather faces: weather, forecast, rain, airquality, wind. Set shared place with POST /place. Optional paid POST /smart?rain=1 enables estimated rain warnings within an hour; it starts off. Native synthetic previews never fetch weather.")
                        .put("layers", "GET /layers shows detector state; preview=NAME previews a layer. Advanced /v1/preferences order sets priority across all automatic states including emergency. /layers?name=NAME&on=0|1 disables a detector presentation.")
                        .put("alerts", "Only allowlisted system cell-broadcast notifications qualify. Severity switches and saved priority apply. POST /alert?type=TYPE&text=WORDS is a marked demo; manual state:emergency:SEVERITY previews are free. This does not replace Android's own alert.")
                        .put("settings", "POST /settings controls free manual brightness, onscreen display, visualizer/live and tapFaces rotation. Gesture settings (musicShake, tapCycle and POST /gestures sensors/feedback) require Advanced. Advanced includes lowBatteryLevel=1-99, schedules, event interruption, call privacy and automatic states. POST /smart?night=1 enables the optional 23:00-06:00 Night Clock; it is off by default.")
                        .put("formats", "POST /import?name=NAME with the original design file; GET /export?name=NAME&format=editor|glyphdesign|toyph|agent. GET /designs and /design?name=NAME inspect the local library.")
                        .put("playback", "POST /play?spec=SPEC, /animate?name=NAME, /text with text body, /pixels with ASCII body, /clear. Playback requires a connected Glyph service; synthetic preview does not.")
                        .put("diagnostics", "GET /status, /journal, /motion/raw?seconds=30. The bridge binds loopback only; keep ADB forwarding local. Generic emulator results do not validate Nothing LEDs or physical gestures.")
                        .toString());
            } catch (Exception e) {
                // JSONException can only come from building the help object; the client then gets
                // a bare failure.
                respond(out, 500, "{\"ok\":false}");
            }
            return;
        }
        // Returns the last remembered frame, which draw() updates only when a frame actually
        // reached the panel.
        if (path.equals("/frame") && method.equals("GET")) {
            int[] frame = Frames.last();
            JSONArray values = new JSONArray();
            for (int value : frame) values.put(value);
            try {
                respond(out, 200, new JSONObject().put("ok", true)
                        .put("art", Frames.toAscii(frame))
                        .put("values", values).toString());
            } catch (Exception e) {
                respond(out, 500, "{\"ok\":false,\"error\":\"" + json(e.toString()) + "\"}");
            }
            return;
        }
        // Answers for any method; a bad preview name or at value ends in 400 through the catch.
        if (path.equals("/faces")) {
            try {
                JSONObject answer = new JSONObject().put("ok", true)
                        .put("faces", new JSONArray(Arrays.asList(Faces.NAMES)))
                        .put("about", facesAbout())
                        .put("faceGroups", FaceCatalog.describe(Arrays.asList(Faces.NAMES)))
                        .put("designs", new JSONArray(store.designNames()))
                        .put("animations", new JSONArray(Arrays.asList(Animations.CURATED)))
                        .put("face", store.face())
                        .put("primary", store.face())
                        .put("primaryOnScreen", store.primaryOnScreen())
                        .put("brightness", store.faceBrightness())
                        .put("smart", smartJson())
                        .put("stateSettings", StateSettings.describe(store))
                        .put("gesturesUnlocked", Entitlements.gesturesAllowed())
                        .put("tools", Games.catalog())
                        .put("toolCatalog", RandomToolCatalog.describe())
                        .put("arcade", ManualToolsApi.arcade().getJSONObject("arcade"))
                        .put("stopwatch", Stopwatch.status())
                        .put("visualizer", visualizerJson());
                // With preview=, draws that face without touching the panel; at= fixes the moment
                // in epoch milliseconds and demo=1 asks for demo content.
                String preview = str(query, "preview", "");
                if (!preview.isEmpty()) {
                    String atText = str(query, "at", "");
                    long at = atText.isEmpty() ? System.currentTimeMillis() : Long.parseLong(atText);
                    int[] drawn = compositor.previewFace(preview, param(query, "demo", 0) == 1, at);
                    answer.put("art", Frames.toAscii(drawn)).put("values", new JSONArray(drawn));
                    // Only real faces get reveal text; specs and other previews return just the
                    // drawing.
                    if (Faces.isFace(preview))
                        answer.put("reveal", Faces.reveal(this, store, Faces.canonical(preview), at));
                }
                respond(out, 200, answer.toString());
            } catch (Exception e) {
                respond(out, 400, "{\"ok\":false,\"error\":\"" + json(e.toString()) + "\"}");
            }
            return;
        }
        // Any failure collapses to a fixed message rather than the exception text.
        if (path.equals("/weather") && method.equals("GET")) {
            try {
                respond(out, 200, WeatherReport.describe(store, System.currentTimeMillis()).toString());
            } catch (Exception e) {
                respond(out, 400, "{\"ok\":false,\"error\":\"weather unavailable\"}");
            }
            return;
        }
        if (path.equals("/meeting") && method.equals("GET")) {
            try {
                JSONObject answer = Meetings.describe(this, store, System.currentTimeMillis()).put("ok", true);
                // calendars=1 adds the list of calendars the device offers on top of the meeting
                // description.
                if (param(query, "calendars", 0) == 1) answer.put("available", Meetings.calendars(this));
                respond(out, 200, answer.toString());
            } catch (Exception e) {
                respond(out, 400, "{\"ok\":false,\"error\":\"" + json(e.toString()) + "\"}");
            }
            return;
        }
        if (path.equals("/layers") && method.equals("GET")) {
            try {
                JSONObject answer = compositor.describe();
                String preview = str(query, "preview", "");
                // preview= adds an ASCII drawing of that layer to the compositor's description.
                if (!preview.isEmpty()) answer.put("art", Frames.toAscii(compositor.preview(preview)));
                respond(out, 200, answer.toString());
            } catch (Exception e) {
                respond(out, 400, "{\"ok\":false,\"error\":\"" + json(e.toString()) + "\"}");
            }
            return;
        }
        // Read-only listings below answer for any method except where a method test is shown; POST
        // /people falls through to the command switch.
        if (path.equals("/rules")) {
            respond(out, 200, "{\"ok\":true,\"rules\":" + Rules.toJson(store.rules()) + "}");
            return;
        }
        if (path.equals("/people") && method.equals("GET")) {
            respond(out, 200, "{\"ok\":true,\"people\":" + store.people() + "}");
            return;
        }
        if (path.equals("/gestures") && method.equals("GET")) {
            respond(out, 200, gesturesJson());
            return;
        }
        if (path.equals("/motion/raw")) {
            // The window is clamped to 1 through 90 seconds, so seconds=200 gives 90 and seconds=0
            // gives 1; a non-numeric value throws out of handle() and the client gets no answer.
            String csv = compositor.motion.raw(Math.max(1, Math.min(90, param(query, "seconds", 30))));
            byte[] bytes = csv.getBytes(StandardCharsets.UTF_8);
            // Written by hand instead of through respond() because the body is CSV, not JSON, and
            // carries no trailing newline.
            out.write(("HTTP/1.1 200 \r\nContent-Type: text/csv\r\nContent-Length: " + bytes.length
                    + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            out.write(bytes);
            out.flush();
            return;
        }
        if (path.equals("/journal")) {
            // n defaults to 0, which is passed straight to Journal.lines.
            List<String> lines = Journal.lines(param(query, "n", 0));
            respond(out, 200, "{\"ok\":true,\"lines\":" + new JSONArray(lines) + "}");
            return;
        }
        if (path.equals("/designs")) {
            respond(out, 200, designList());
            return;
        }
        // The default format depends on the path: /export gives editor, /design gives agent.
        if ((path.equals("/design") || path.equals("/export")) && method.equals("GET")) {
            String format = str(query, "format", path.equals("/export") ? "editor" : "agent");
            try {
                // The agent format is answered by designJson(), which catches its own errors, so
                // that path always replies with status 200.
                if (Designs.normalise(format).equals("agent")) {
                    respond(out, 200, designJson(str(query, "name", "")));
                    return;
                }
                String name = str(query, "name", "");
                if (name.isEmpty()) throw new IllegalArgumentException("name is required");
                respond(out, 200, Designs.write(format, name, store.design(name), store.durations(name),
                        param(query, "frame", 0)));
            } catch (Exception e) {
                respond(out, 400, "{\"ok\":false,\"error\":\"" + json(e.toString()) + "\"}");
            }
            return;
        }
        if (path.equals("/catalog")) {
            respond(out, 200, catalog());
            return;
        }
        // Renders from text= or, without it, the raw body; nothing is drawn on the panel.
        if (path.equals("/render")) {
            respond(out, 200, rendered(str(query, "text", body)));
            return;
        }
        // From here on only the fixed command set is accepted, and only by POST.
        if (!COMMANDS.contains(path)) {
            respond(out, 404, "{\"ok\":false,\"error\":\"unknown path " + json(path) + "\"}");
            return;
        }
        if (!method.equals("POST")) {
            respond(out, 405, "{\"ok\":false,\"error\":\"use POST for " + json(path) + "\"}");
            return;
        }
        try {
            switch (path) {
            case "/frame": {
                // transition=none draws the frame at once after stopping any clip; any other
                // effect plays it as a still with that transition, and then=clear adds a fade out.
                int[] frame = Frames.fromNumbers(body);
                String effect = str(query, "transition", "none");
                if (effect.equals("none")) {
                    stopAnimation();
                    show(frame);
                } else {
                    play(Animations.still(frame), 0, false, effect, outro(query));
                }
                break;
            }
            case "/pixels": {
                // The ASCII body becomes a one-frame clip with a fade in unless transition= says
                // otherwise.
                Animations.Clip clip = Animations.still(Frames.fromAscii(body));
                play(clip, 0, false, str(query, "transition", "fade"), outro(query));
                break;
            }
            case "/text":
                playText(body.trim(), query);
                break;
            case "/showreel":
                // The showreel plays once, with no intro transition and no outro.
                play(showreel(str(query, "only", "")), SHOWREEL_TICK_MS, false, "none", null);
                break;
            case "/play":
                // spec= wins over the body; playSpec() takes the remaining options from the same
                // query.
                playSpec(str(query, "spec", body.trim()), query);
                break;
            case "/announce": {
                Animations.Clip clip = Specs.clip(store, str(query, "spec", body.trim()));
                // The channel choice stays set after this clip ends: app turns the toy channel off
                // for later screen-off frames, and any other value, or none, turns it on.
                viaToyChannel = !str(query, "channel", "toy").equals("app");
                String event = str(query, "event", "");
                if (!event.isEmpty()) playingWhat = "event:" + event;
                // detailsBody=1 takes the details from the raw body, so long text need not be
                // encoded into the query.
                playingDetails = param(query, "detailsBody", 0) == 1 ? body : str(query, "details", "");
                // The limit is checked after playingDetails is assigned, so refused details still
                // replace the labels, though nothing plays.
                if (playingDetails.length() > 4096)
                    throw new IllegalArgumentException("details exceed 4096 characters");
                announcementOwner = str(query, "owner", "");
                // hold= is in seconds: hold=5 bounds the loop at 5000 ms; without it the stored
                // hold applies.
                long hold = str(query, "hold", "").isEmpty() ? store.holdMs() : param(query, "hold", 0) * 1000L;
                // An announcement without an event always interrupts.
                play(clip, param(query, "speed", 100), true, "none", "fade",
                        event.isEmpty() || store.interrupts(event), hold);
                break;
            }
            case "/rule": {
                // delete= takes priority over edit= and over the fields of a new rule.
                String delete = str(query, "delete", "");
                String edit = str(query, "edit", "");
                if (!delete.isEmpty()) {
                    // delete= by number; delete=NAME removes that person.
                    if (delete.matches("\\d+")) store.removeRule(Integer.parseInt(delete));
                    else store.removePerson(delete);
                    break;
                } else {
                    String from = str(query, "from", "");
                    String app = str(query, "app", "");
                    // The spec is resolved against the store before the rule is built, so the rule
                    // keeps the resolved form.
                    String spec = Specs.resolve(store, str(query, "spec", ""));
                    String when = str(query, "when", "");
                    Rules.Rule rule = new Rules.Rule(from, app, spec, when);
                    // edit= is a rule index; a non-numeric index throws and becomes a 400.
                    if (!edit.isEmpty()) store.setRule(Integer.parseInt(edit), rule);
                    else store.addRule(rule);
                }
                break;
            }
            case "/people": {
                // The name comes from name= or the trimmed body; a blank name is refused before
                // any store change.
                String name = str(query, "name", body.trim());
                if (name.trim().isEmpty()) throw new IllegalArgumentException("who? name= is required");
                if (param(query, "delete", 0) == 1) store.removePerson(name);
                else {
                    String when = str(query, "when", "both");
                    // putPerson returns the index of the rule it wrote, which the answer uses to
                    // echo the stored spec and when.
                    int at = store.putPerson(
                            name, Specs.resolve(store, str(query, "spec", "")), when);
                    // Answers with the saved person instead of the general status, hence the early
                    // return.
                    respond(out, 200, new JSONObject().put("ok", true).put("name", name.trim())
                            .put("spec", store.rules().get(at).spec)
                            .put("when", store.rules().get(at).when)
                            .put("rule", at)
                            .toString());
                    return;
                }
                break;
            }
            case "/ring":
                tryCall(str(query, "name", body.trim()));
                break;
            case "/event": {
                String event = str(query, "name", body.trim());
                // details is null when absent, which is passed on as is to setEventDetails.
                String details = str(query, "details", null);
                store.setEventDetails(event, details);
                // A failed fire() becomes an exception carrying the error it recorded, so the
                // catch below answers 400.
                if (!fire(event))
                    throw new IllegalStateException("could not play " + event + ": " + lastError);
                break;
            }
            case "/face":
            case "/primary": {
                // Either a face name or a spec: anim: design:NAME text:WORDS, or clear
                String face = str(query, "name", str(query, "spec", body.trim()));
                if (face.isEmpty()) throw new IllegalArgumentException("which primary?");
                // Anything with a colon, or clear, is checked as a spec; a bare word must be a
                // known face.
                if (face.contains(":") || face.equals("clear"))
                    Specs.check(store, face);
                else Faces.check(face);
                store.setFace(face);
                // The compositor learns of the new face first; then any clip stops and the panel
                // is handed back so the compositor can draw the face.
                compositor.primaryChanged(); stopAnimation(); release();
                break;
            }
            case "/layers": {
                String name = str(query, "name", "");
                String order = str(query, "order", "");
                // order= replaces the whole order from a comma-separated list and skips every
                // name-based action below.
                if (!order.isEmpty()) store.setLayerOrder(Arrays.asList(order.split(",")));
                else {
                    if (name.isEmpty())
                        throw new IllegalArgumentException(
                                "name=LAYER&on=0|1, name=LAYER&move=up|down, or order=a,b,c");
                    if (name.equals("emergency"))
                        throw new IllegalArgumentException(
                                "the emergency layer is always first and cannot be moved or switched off; "
                                + "its switches are per severity: POST /settings?"
                                + "alertExtreme=0|1&alertAmber=&alertPublic=&alertTest=");
                    compositor.layers.byName(name);
                    String on = str(query, "on", "");
                    // Here only 1 or on switch a layer on; any other value, including true,
                    // switches it off.
                    if (!on.isEmpty())
                        store.setLayerOn(name, on.equals("1") || on.equals("on"));
                    String move = str(query, "move", "");
                    // move=up moves up; any other non-empty value moves down.
                    if (!move.isEmpty()) store.moveLayer(name, move.equals("up"));
                }
                compositor.poke();
                break;
            }
            case "/settings": {
                // Each parameter is applied on its own as it is read, so a bad number later in the
                // list fails the request after earlier settings were already saved.
                String low = str(query, "lowBatteryLevel", "");
                if (!low.isEmpty()) store.setLowBatteryLevel(Integer.parseInt(low));
                String level = str(query, "brightness", "");
                if (!level.isEmpty()) store.setFaceBrightness(Integer.parseInt(level));
                String holdSeconds = str(query, "hold", "");
                // hold= is in seconds and stored in milliseconds: hold=8 stores 8000.
                if (!holdSeconds.isEmpty()) store.setHoldMs(Integer.parseInt(holdSeconds) * 1000);
                String interrupt = str(query, "over", "");
                // over= needs event=, since interruption is set per event.
                if (!interrupt.isEmpty()) {
                    String event = str(query, "event", "");
                    if (event.isEmpty()) throw new IllegalArgumentException("which event?");
                    store.setInterrupts(event, interrupt.equals("1"));
                }
                String onScreen = str(query, "onscreen", "");
                if (!onScreen.isEmpty())
                    store.setPrimaryOnScreen(onScreen.equals("1") || onScreen.equals("on"));
                String visualizerStyle = str(query, "visualizer", "");
                if (!visualizerStyle.isEmpty()) {
                    store.setVisualizerStyle(visualizerStyle);
                    compositor.visualizerChanged();
                }
                String onAir = str(query, "live", "");
                if (!onAir.isEmpty()) store.setVisualizerLive(on(onAir));
                String musicShake = str(query, "musicShake", "");
                if (!musicShake.isEmpty()) {
                    store.setMusicShake(on(musicShake));
                    Journal.note("music: shake for the name " + (on(musicShake) ? "on" : "off"));
                }
                // The music layer reloads if any of its three settings changed.
                if (!visualizerStyle.isEmpty() || !onAir.isEmpty() || !musicShake.isEmpty())
                    compositor.layers.music.settingsChanged();
                String tapCycle = str(query, "tapCycle", "");
                if (!tapCycle.isEmpty()) {
                    store.setTapCycle(on(tapCycle));
                    Journal.note("gestures: double tap " + (on(tapCycle) ? "on" : "off"));
                }
                String favourites = str(query, "tapFaces", "");
                if (!favourites.isEmpty()) {
                    store.setTapFaces(Store.parseTapFaces(favourites));
                    Journal.note("gestures: double tap cycles " + String.join(", ", store.tapFaces()));
                }
                // Gesture handling is told only about tapCycle changes; tapFaces only updates the
                // store.
                if (!tapCycle.isEmpty()) compositor.gesturesChanged();
                String dim = str(query, "offBrightness", "");
                if (!dim.isEmpty()) store.setOffBrightness(Integer.parseInt(dim));
                String nightLevel = str(query, "nightLevel", "");
                if (!nightLevel.isEmpty()) store.setNightLevel(Double.parseDouble(nightLevel));
                String nightWire = str(query, "nightWire", "");
                if (!nightWire.isEmpty()) store.setNightWire(Integer.parseInt(nightWire));
                // The call layer's own settings.
                String callShow = str(query, "callShow", "");
                if (!callShow.isEmpty()) store.setCallShow(callShow);
                String callShake = str(query, "callShake", "");
                if (!callShake.isEmpty()) store.setCallShake(on(callShake));
                String callWhole = str(query, "callWhole", "");
                if (!callWhole.isEmpty()) store.setCallWhole(on(callWhole));
                String callTimer = str(query, "callTimer", "");
                if (!callTimer.isEmpty()) store.setCallTimer(on(callTimer));
                String hideUnknown = str(query, "callHideUnknown", "");
                if (!hideUnknown.isEmpty()) store.setCallHideUnknown(on(hideUnknown));
                // Each severity has its own key built by alertKey(), such as alertExtreme.
                for (String severity : Alerts.SEVERITIES) {
                    String setting = str(query, alertKey(severity), "");
                    if (!setting.isEmpty()) {
                        store.setAlertOn(severity, on(setting));
                        Journal.note("alerts: " + severity + " " + (on(setting) ? "on" : "off"));
                    }
                }
                // The call layer and the compositor are notified after every /settings call,
                // whatever changed.
                compositor.layers.call.settingsChanged();
                compositor.poke();
                break;
            }
            case "/gestures": {
                String onSwitch = str(query, "on", "");
                if (!onSwitch.isEmpty()) store.setGesturesOn(on(onSwitch));
                String shake = str(query, "shake", "");
                if (!shake.isEmpty()) store.setShakeReveal(on(shake));
                String tap = str(query, "tap", "");
                if (!tap.isEmpty()) store.setTapCycle(on(tap));
                String haptic = str(query, "haptic", "");
                if (!haptic.isEmpty()) store.setGestureHaptic(on(haptic));
                String sensitivity = str(query, "sensitivity", "");
                if (!sensitivity.isEmpty()) store.setTapSensitivity(sensitivity);
                String pool = str(query, "faces", "");
                if (!pool.isEmpty()) store.setTapFaces(Store.parseTapFaces(pool));
                // The journal line records the full gesture state after the change, not only the
                // parameters sent.
                Journal.note("gestures: " + (store.gesturesOn() ? "on" : "off")
                        + ", shake " + store.shakeReveal() + ", double tap " + store.tapCycle()
                        + " (" + store.tapSensitivity() + "), haptic " + store.gestureHaptic()
                        + ", favourites " + String.join(",", store.tapFaces()));
                compositor.gesturesChanged();
                // Answers with the gesture view instead of the general status.
                respond(out, 200, gesturesJson());
                return;
            }
            case "/alert":
                // The demo type comes from type= or the trimmed body.
                compositor.layers.emergency.playDemo(
                        str(query, "type", body.trim()), str(query, "text", ""));
                break;
            case "/reveal":
                compositor.reveal("api");
                break;

            case "/tap":
                compositor.tap("api");
                break;
            case "/design": {
                // ?delete=1 removes, ?play=1 shows it, otherwise the body is stored.
                String name = str(query, "name", "");
                if (name.isEmpty()) throw new IllegalArgumentException("name is required");
                // delete=1 wins over play=1; with neither, the body is saved as the design's
                // frames.
                if (param(query, "delete", 0) == 1) {
                    store.deleteDesign(name);
                } else if (param(query, "play", 0) == 1) {
                    playSpec("design:" + name, query);
                } else {
                    List<int[]> saved = Frames.parseAll(body);
                    // ?duration=ms holds every frame equally; without it no durations are saved.
                    int[] frameMs = null;
                    if (!str(query, "duration", "").isEmpty()) {
                        frameMs = new int[saved.size()];
                        Arrays.fill(frameMs, param(query, "duration", 100));
                    }
                    store.saveDesign(name, saved, frameMs);
                }
                break;
            }
            case "/import": {
                // Designs.read detects the format from the body itself.
                Designs.Design imported = Designs.read(body);
                String importedName = str(query, "name", "");
                // The name falls back from name= to the name inside the file, then to imported.
                if (importedName.isEmpty()) importedName = imported.name.trim();
                if (importedName.isEmpty()) importedName = "imported";
                store.saveDesign(importedName, imported.frames, imported.durations);
                if (param(query, "play", 0) == 1)
                    playSpec("design:" + importedName, query);
                // Cleared here because this case answers itself and returns before the general
                // reset at the end of the switch.
                lastError = "";
                respond(out, 200, new JSONObject().put("ok", true).put("name", importedName)
                        .put("format", imported.format).put("frames", imported.frames.size())
                        .toString());
                return;
            }
            case "/assign": {
                String event = str(query, "event", "");
                if (event.isEmpty()) throw new IllegalArgumentException("event is required");
                // A missing spec defaults to clear, which unassigns the event, since fire() treats
                // clear as nothing to play.
                String spec = str(query, "spec", "clear");
                Specs.check(store, spec);
                store.assign(event, spec);
                break;
            }
            case "/animate": {
                // value= defaults to 50 and is handed to the animation; speed defaults to 60 ms,
                // and loop defaults to the clip's own looping.
                Animations.Clip clip = Animations.byName(str(query, "name", body.trim()),
                        param(query, "value", 50));
                long speed = param(query, "speed", 60);
                play(clip, speed, param(query, "loop", clip.loops() ? 1 : 0) == 1,
                        str(query, "transition", "fade"), outro(query));
                break;
            }
            case "/clear":
                // owner= clears only the announcement that owner started.
                if (!str(query, "owner", "").isEmpty()
                        && !str(query, "owner", "").equals(announcementOwner)) break;
                announcementOwner = ""; playingDetails = "";
                // A still of the last frame with no intro and a fade outro fades the panel to
                // black and hands it back.
                play(Animations.still(Frames.last()), 0, false, "none",
                        str(query, "transition", "fade"));
                break;
            case "/glyph":
                // on defaults to 1. Writing the global setting needs WRITE_SECURE_SETTINGS, and
                // its SecurityException is mapped to 403 below.
                setGlyphEnabled(param(query, "on", 1) == 1);
                break;
            case "/smart": {
                // resting= may be a plain face or a spec.
                String resting = str(query, "resting", "");
                if (!resting.isEmpty()) {
                    // A resting value with a colon is checked as a spec; a bare face is checked,
                    // and smart itself is refused because it would rest on itself.
                    if (resting.contains(":")) Specs.check(store, resting);
                    else {
                        Faces.check(resting);
                        if (resting.equals("smart"))
                            throw new IllegalArgumentException(
                                    "the smart face cannot rest on itself");
                    }
                    store.setRestingFace(resting);
                }
                // Every smart option present in the query is set with on(); absent options keep
                // their values.
                for (String option : Store.SMART_OPTIONS) {
                    String value = str(query, option, "");
                    if (!value.isEmpty()) store.setSmart(option, on(value));
                }
                compositor.primaryChanged();
                break;
            }
            case "/url": {
                String feed = str(query, "url", body.trim());
                // Either url= (or the body) or clear= must be given; any non-empty clear= stores
                // an empty url.
                if (feed.isEmpty() && str(query, "clear", "").isEmpty())
                    throw new IllegalArgumentException("url= is required (or clear=1)");
                // every=, path= and unit= default to the stored values, so a call can change one
                // without repeating the others.
                int minutes = param(query, "every", store.urlMinutes());
                store.setUrl(str(query, "clear", "").isEmpty() ? feed : "", minutes,
                        str(query, "path", store.urlPath()), str(query, "unit", store.urlUnit()));
                // The feed refreshes at once so the next poke can show fresh data.
                Feed.shared().refresh();
                compositor.poke();
                break;
            }
            case "/place": {
                // city= is turned into coordinates here.
                String city = str(query, "city", "");
                if (!city.isEmpty()) {
                    // A city is looked up over the network first; this runs inside the
                    // synchronized handle(), so other requests and frames wait for it.
                    double[] found = geocode(city);
                    store.setPlace(found[0], found[1], city);
                } else store.setPlace(Double.parseDouble(str(query, "lat", "x")),
                        Double.parseDouble(str(query, "lon", "x")), str(query, "name", ""));
                WeatherFeed.shared().refresh();
                compositor.poke();
                break;
            }
            case "/countdown": {
                // mode= must be empty, duration or date.
                String mode = str(query, "mode", "");
                if (!mode.isEmpty() && !mode.equals("duration") && !mode.equals("date"))
                    throw new IllegalArgumentException("mode must be duration or date");
                // Three cases in order: clear= wipes the countdown; mode= alone switches the timer
                // mode; otherwise date= or at= sets a target in date mode.
                if (!str(query, "clear", "").isEmpty()) {
                    store.setCountdown(0, "");
                    store.setCountdownTimer(false);
                } else if (str(query, "date", "").isEmpty() && str(query, "at", "").isEmpty()
                        && !mode.isEmpty()) {
                    store.setCountdownTimer(mode.equals("duration"));
                } else {
                    String date = str(query, "date", "");
                    // date= wins over at=; with neither, at defaults to 0, which the check below
                    // refuses.
                    long when = date.isEmpty() ? Long.parseLong(str(query, "at", "0"))
                            : parseDate(date);
                    if (when <= 0) throw new IllegalArgumentException(
                            "at=EPOCH_MS or date=YYYY-MM-DD[THH:MM] is required");
                    store.setCountdown(when, str(query, "label", ""));
                    store.setCountdownTimer(false);
                }
                compositor.primaryChanged();
                break;
            }
            case "/world":
                store.setWorld(str(query, "zone", ""), str(query, "label", ""));
                compositor.poke();
                break;
            case "/meeting": {
                // calendars= present but empty still stores an empty selection, since only an
                // absent key gives null.
                String chosen = str(query, "calendars", null);
                if (chosen != null) store.setMeetingCalendars(chosen);
                String includeTitles = str(query, "titles", "");
                if (!includeTitles.isEmpty()) store.setMeetingTitles(on(includeTitles));
                // The cached meeting data is dropped so the next draw reads with the new settings.
                Meetings.forget();
                compositor.poke();
                break;
            }
            case "/focus":
                // pause and resume use on(); stop accepts any non-empty value; with none of them a
                // session starts, 25 minutes by default.
                if (on(str(query, "pause", "0"))) {
                    store.pauseFocus(System.currentTimeMillis());
                } else if (on(str(query, "resume", "0"))) {
                    store.resumeFocus(System.currentTimeMillis());
                } else if (!str(query, "stop", "").isEmpty()) {
                    store.stopFocus();
                    Journal.note("focus: stopped");
                } else {
                    int minutes = param(query, "minutes", 25);
                    store.startFocus(minutes, System.currentTimeMillis());
                    Journal.note("focus: " + minutes + " min");
                }
                compositor.poke();
                break;
            default:
                // Reached only for a path in COMMANDS without a case here.
                throw new IllegalStateException("no handler for " + path);
            }

            // Every command that breaks out of the switch answers with the general status and
            // clears the last error.
            lastError = "";
            respond(out, 200, status());
        } catch (SecurityException e) {
            // Pro refusals raised as SecurityException keep their own message; any other
            // SecurityException is reported as the missing secure-settings permission.
            if (e.getMessage() != null && e.getMessage().startsWith("PRO_REQUIRED"))
                respond(out, 403, "{\"ok\":false,\"error\":\"" + json(e.getMessage()) + "\"}");
            else
                respond(out, 403, "{\"ok\":false,\"error\":\"switching the Glyph needs "
                        + "WRITE_SECURE_SETTINGS; use Settings > Glyph Interface, or grant "
                        + "it with adb for the API\"}");
        } catch (Exception e) {
            // Any other failure is kept for /status and answered as 400 with the escaped exception
            // text.
            lastError = e.toString();
            Log.w(TAG, "command failed: " + path, e);
            respond(out, 400, "{\"ok\":false,\"error\":\"" + json(e.toString()) + "\"}");
        }
    }

    private void playText(String text, String query) throws Exception {
        // Brightness is capped at 255 but has no lower bound.
        int brightness = Math.min(255, param(query, "brightness", 255));
        int[][] strip = Frames.textStrip(text, brightness);
        int width = strip[0].length;

        // Text no wider than the 13-column panel is shown as a centred still unless scroll=1; the
        // offset is (width - 13) / 2, so a 7-column strip gives -3.
        if (width <= 13 && param(query, "scroll", 0) == 0) {
            // Short enough to centre as a still.
            play(Animations.still(Frames.window(strip, (width - 13) / 2)),
                    0, false, str(query, "transition", "fade"), outro(query));
        } else {
            // Wider text scrolls at 80 ms per step by default, looping unless loop=0, with no
            // intro unless transition= is given.
            play(Animations.scroll(strip),
                    param(query, "speed", 80),
                    param(query, "loop", 1) == 1, str(query, "transition", "none"),
                    outro(query));
        }
    }

    /** Everything the panel can show, in order: curated animations, then saved designs. */
    private Animations.Clip showreel(String only) {
        List<Animations.Clip> reel = new ArrayList<>();
        // only=designs skips the curated animations and only=animations skips saved designs; any
        // other value includes both.
        for (String name : only.equals("designs") ? new String[0] : Animations.CURATED) {
            reel.add(announce(name));
            // Each animation is built with value 70, slowed by 3, padded to at least 200 frames,
            // and followed by its name before and a 10-frame pause after.
            reel.add(atLeast(Animations.slow(Animations.byName(name, 70), 3)));
            reel.add(Animations.pause(10));
        }
        for (String name : only.equals("animations") ? new ArrayList<String>()
                : store.designNames()) {
            List<int[]> frames = store.design(name);
            reel.add(announce(name));
            // A one-frame design plays as a still; longer designs play their frames in order,
            // slowed by 5.
            reel.add(atLeast(Animations.slow(frames.size() == 1
                    ? Animations.still(frames.get(0))
                    : Animations.sequence(frames), 5)));
            reel.add(Animations.pause(10));
        }
        return Animations.chain(reel);
    }

    /** Scrolls the name of what follows. */
    private Animations.Clip announce(String name) {
        // Scrolls the name at full brightness, slowed by 2 so it can be read.
        return Animations.slow(Animations.scroll(Frames.textStrip(name, 255)), 2);
    }

    /** Repeats a short clip until it runs at least 200 frames. */
    private static Animations.Clip atLeast(Animations.Clip clip) {
        // Clips shorter than 200 frames are repeated 200 / length + 1 times, so a 30-frame clip
        // repeats 7 times to 210 frames.
        return clip.length() >= 200 ? clip : Animations.repeat(clip, 200 / clip.length() + 1);
    }

    /**
     * Plays an anim:, design: or text: spec; an empty spec or clear fades out
     * the last frame.
     */
    private void playSpec(String spec, String query) throws Exception {
        // An empty, null or clear spec fades the last frame to black.
        if (spec == null || spec.isEmpty() || spec.equals("clear")) {
            play(Animations.still(Frames.last()), 0, false, "none",
                    str(query, "transition", "fade"));
        } else if (spec.startsWith("anim:")) {
            // anim:NAME takes value, speed (60 ms), loop and transition from the query.
            Animations.Clip clip = Animations.byName(spec.substring(5),
                    param(query, "value", 50));
            play(clip, param(query, "speed", 60),
                    param(query, "loop", clip.loops() ? 1 : 0) == 1,
                    str(query, "transition", "fade"), outro(query));
        } else if (spec.startsWith("design:")) {
            String designName = spec.substring(7);
            List<int[]> frames = store.design(designName);
            // A one-frame design plays as a still with no looping.
            if (frames.size() == 1) {
                play(Animations.still(frames.get(0)), 0, false,
                        str(query, "transition", "fade"), outro(query));
            } else {
                // The design's own durations apply unless ?speed= asks for a uniform pace.
                boolean uniform = !str(query, "speed", "").isEmpty();
                Animations.Clip book = uniform ? Animations.sequence(frames)
                        : Animations.sequence(frames, store.durations(designName));
                // Multi-frame designs loop unless loop=0.
                play(book, param(query, "speed", 100),
                        param(query, "loop", 1) == 1,
                        str(query, "transition", "fade"), outro(query));
            }
        } else if (spec.startsWith("text:")) {
            // The text after text: is played exactly as playText() plays a /text body, with the
            // same query options.
            playText(spec.substring(5), query);
        } else {
            throw new IllegalArgumentException("spec must be anim:, design:, text: or clear");
        }
    }

    private String designJson(String name) {
        try {
            // Any failure, including an unknown name, is folded into an ok:false body.
            return Designs.writeAgent(name, store.design(name), store.durations(name));
        } catch (Exception e) {
            return "{\"ok\":false,\"error\":\"" + json(e.toString()) + "\"}";
        }
    }

    private String designList() {
        try {
            JSONArray entries = new JSONArray();
            // Lists each saved design with its frame count; loading a design to count it can
            // throw, which folds the whole answer into ok:false.
            for (String name : store.designNames())
                entries.put(new JSONObject()
                        .put("name", name)
                        .put("frames", store.design(name).size()));
            return new JSONObject().put("ok", true).put("designs", entries).toString();
        } catch (Exception e) {
            return "{\"ok\":false,\"error\":\"" + json(e.toString()) + "\"}";
        }
    }

    /**
     * The interrupt switch for notifications, then every system event and every ordinary event.
     */
    private JSONObject interrupts() throws Exception {
        JSONObject map = new JSONObject();

        map.put("notification", store.interrupts("notification"));
        for (String event : Store.SYSTEM_EVENTS) map.put(event, store.interrupts(event));
        for (String event : Store.EVENTS) map.put(event, store.interrupts(event));
        return map;
    }

    private JSONObject facesAbout() throws Exception {
        JSONObject map = new JSONObject();
        // For every face, its description and what it needs from this store.
        for (String face : Faces.NAMES)
            map.put(face, new JSONObject()
                    .put("about", Faces.about(face))
                    .put("needs", Faces.needs(store, face)));
        return map;
    }

    private JSONObject smartJson() throws Exception {
        // Snapshot of the smart face, its options and the data every automatic face uses; the
        // current wall clock decides what it would show now and how much focus time remains.
        JSONObject options = new JSONObject();
        for (String name : Store.SMART_OPTIONS) options.put(name, store.smart(name));
        return new JSONObject()
                .put("resting", store.restingFace())
                .put("options", options)
                .put("lowBatteryLevel", store.lowBatteryLevel())
                .put("showing", Faces.smartChoice(this, store,
                        System.currentTimeMillis()))
                .put("focusUntil", store.focusUntil())
                .put("focusPaused", store.focusPaused())
                .put("focusRemaining", store.focusRemaining(System.currentTimeMillis()))
                .put("url", new JSONObject()
                        .put("url", store.url()).put("every", store.urlMinutes())
                        .put("path", store.urlPath()).put("unit", store.urlUnit())
                        .put("stale", Feed.shared().stale())
                        .put("error", Feed.shared().error())
                        .put("fetchedAt", Feed.shared().fetchedAt()))
                .put("place", store.place() == null ? JSONObject.NULL
                        : new JSONObject().put("lat", store.place()[0])
                            .put("lon", store.place()[1]).put("name", store.placeName()))
                .put("countdown", new JSONObject().put("at", store.countdownAt())
                        .put("label", store.countdownLabel())
                        .put("mode", store.countdownTimer() ? "duration" : "date"))
                .put("world", new JSONObject().put("zone", store.worldZone())
                        .put("label", store.worldLabel()))
                .put("meeting", new JSONObject()
                        .put("allowed", Meetings.allowed(this))
                        .put("calendars", store.meetingCalendars())
                        .put("titles", store.meetingTitles()));
    }

    /** The /settings parameter for a severity switch, such as alertExtreme. */
    static String alertKey(String severity) {
        // Capitalises the first letter and prefixes alert, so extreme becomes alertExtreme.
        return "alert" + Character.toUpperCase(severity.charAt(0)) + severity.substring(1);
    }

    /** Alert switches, descriptions and the emergency layer's current detail. */
    private JSONObject alertsJson() throws Exception {
        JSONObject on = new JSONObject();
        JSONObject about = new JSONObject();
        for (String severity : Alerts.SEVERITIES) {
            on.put(severity, store.alertOn(severity));
            about.put(severity, Alerts.about(severity));
        }
        return new JSONObject()
                .put("severities", new JSONArray(Arrays.asList(Alerts.SEVERITIES)))
                .put("on", on)
                .put("about", about)
                .put("packages", new JSONArray(new java.util.TreeSet<>(Alerts.PACKAGES)))
                .put("types", new JSONArray(Alerts.DEMO_TYPES))
                .put("seconds", 60L)
                .put("detail", compositor.layers.emergency.detail());
    }

    private JSONObject visualizerJson() throws Exception {
        // Mixes stored choices with the music layer's live state, such as whether it is hearing
        // audio and its frame rate.
        Layers.Music music = compositor.layers.music;
        return new JSONObject()
                .put("style", store.visualizerStyle())
                .put("styles", new JSONArray(Arrays.asList(Visualizer.STYLES)))
                .put("live", store.visualizerLive())
                .put("microphone", Visualizer.allowed(this))
                .put("hearing", music.live())
                .put("problem", music.liveProblem())
                .put("fps", compositor.fps())
                .put("musicFps", music.fps())
                .put("shake", store.musicShake())
                .put("heard", music.heard())
                .put("tapCycle", store.tapCycle())
                .put("tapFaces", new JSONArray(store.tapFaces()));
    }

    private static double[] geocode(String city) throws Exception {
        // Asks the public geocoding search for one result; the city is URL-encoded into the query.
        HttpURLConnection c = (HttpURLConnection) new URL(
                "https://geocoding-api.open-meteo.com/v1/search?count=1&name="
                + URLEncoder.encode(city, StandardCharsets.UTF_8)).openConnection();
        try {
            // Connect and read each wait at most 8 seconds, and at most 64 KiB of the answer is
            // read.
            c.setConnectTimeout(8000);

            c.setReadTimeout(8000);
            JSONArray results = new JSONObject(new String(
                    c.getInputStream().readNBytes(64 * 1024), StandardCharsets.UTF_8))
                    .optJSONArray("results");
            // No results is an argument error, so /place answers 400 naming the city.
            if (results == null || results.length() == 0)
                throw new IllegalArgumentException("no place called '" + city + "' was found");
            JSONObject top = results.getJSONObject(0);
            // Only the first match's coordinates are used; the city text itself becomes the stored
            // name.
            return new double[] {top.getDouble("latitude"), top.getDouble("longitude")};
        } finally { c.disconnect(); }
    }

    /**
     * Accepts YYYY-MM-DD or YYYY-MM-DDTHH:MM, meaning that wall time in the
     * device's own zone; anything else throws.
     */
    static long parseDate(String text) {
        // A space may stand in for T and the hour may have one digit; anything else fails to match
        // and throws.
        java.util.regex.Matcher m = java.util.regex.Pattern
                .compile("(\\d{4})-(\\d{2})-(\\d{2})(?:[T ](\\d{1,2}):(\\d{2}))?")
                .matcher(text.trim());
        if (!m.matches()) throw new IllegalArgumentException(
                "date should be YYYY-MM-DD or YYYY-MM-DDTHH:MM");
        java.util.Calendar c = java.util.Calendar.getInstance();
        // Clearing the calendar zeroes seconds and milliseconds, so the result is exactly the
        // given minute in the default zone.
        c.clear();
        // Months are zero-based in Calendar, hence the minus one; the default calendar is lenient,
        // so month 13 rolls into the next year instead of failing.
        c.set(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)) - 1,
                Integer.parseInt(m.group(3)),
                m.group(4) == null ? 0 : Integer.parseInt(m.group(4)),
                m.group(5) == null ? 0 : Integer.parseInt(m.group(5)));
        return c.getTimeInMillis();
    }

    private static JSONArray animationChoices() {
        return new JSONArray(Arrays.asList(Animations.CURATED));
    }

    private String catalog() {
        // One snapshot of everything a client may need; any failure while building it folds the
        // whole answer into ok:false, still sent with 200.
        try {
            JSONObject eventBindings = new JSONObject();
            // Ordinary events come first, then system events; a key present in both would keep the
            // system event's binding.
            for (String event : Store.EVENTS) eventBindings.put(event, store.assignment(event));
            for (String event : Store.SYSTEM_EVENTS) eventBindings.put(event, store.assignment(event));
            return new JSONObject()
                    .put("ok", true)
                    .put("pro", store.pro())
                    .put("entitlement", Entitlements.statusMessage())
                    .put("gesturesUnlocked", Entitlements.gesturesAllowed())
                    .put("connected", connected)
                    .put("recordingHold", panel != null && panel.recordingBlocked())
                    .put("recording", recordingStatus())
                    .put("glyphEnabled", glyphEnabled())
                    .put("canSwitchGlyph", canSwitchGlyph())
                    .put("toySeenSeconds", compositor.toySeenSeconds())
                    .put("toyName", activeToyName() == null ? JSONObject.NULL : activeToyName())
                    .put("animations", animationChoices())
                    .put("callerAnimations", new JSONArray(Arrays.asList(Animations.CALLER_CHOICES)))
                    .put("designs", new JSONArray(store.designNames()))
                    .put("events", new JSONArray(Arrays.asList(Store.EVENTS)))
                    .put("systemEvents", new JSONArray(Arrays.asList(Store.SYSTEM_EVENTS)))
                    .put("interrupts", interrupts())
                    .put("holdSeconds", store.holdMs() / 1000)
                    .put("faces", new JSONArray(Arrays.asList(Faces.NAMES)))
                    .put("facesAbout", facesAbout())
                    .put("faceGroups", FaceCatalog.describe(Arrays.asList(Faces.NAMES)))
                    .put("smart", smartJson())
                    .put("stateSettings", StateSettings.describe(store))
                    .put("tools", Games.catalog())
                    .put("toolCatalog", RandomToolCatalog.describe())
                    .put("arcade", ManualToolsApi.arcade().getJSONObject("arcade"))
                    .put("stopwatch", Stopwatch.status())
                    .put("visualizer", visualizerJson())
                    .put("icons", new JSONArray(Arrays.asList(Faces.icons())))
                    .put("face", store.face())
                    .put("primary", store.face())
                    .put("primaryOnScreen", store.primaryOnScreen())
                    .put("alerts", alertsJson())
                    .put("layers", compositor.describe().getJSONArray("layers"))
                    .put("showing", compositor.showing())
                    .put("call", new JSONObject()
                            .put("show", store.callShow())
                            .put("shake", store.callShake())
                            .put("whole", store.callWhole())
                            .put("timer", store.callTimer())
                            .put("hideUnknown", store.callHideUnknown()))
                    .put("faceBrightness", store.faceBrightness())
                    .put("offBrightness", store.offBrightness())
                    .put("nightLevel", store.nightLevel())
                    .put("nightWire", store.nightWire())
                    .put("assignments", eventBindings)
                    .put("people", store.people())
                    .put("rules", Rules.toJson(store.rules()))
                    .put("whens", new JSONArray(Arrays.asList(Rules.WHENS)))
                    .put("smsApp", store.defaultSmsApp())
                    .toString();
        } catch (Exception e) {
            return "{\"ok\":false,\"error\":\"" + json(e.toString()) + "\"}";
        }
    }

    /** A text's centred frame, without drawing it on the panel. */
    private String rendered(String text) {
        try {
            // Same centring as playText(), but only the frame is computed and returned, at full
            // brightness.
            int[][] strip = Frames.textStrip(text.trim(), 255);
            int offset = (strip[0].length - 13) / 2;
            JSONArray frame = new JSONArray();
            for (int v : Frames.window(strip, offset)) frame.put(v);
            return new JSONObject().put("ok", true).put("frame", frame).toString();
        } catch (Exception e) {
            return "{\"ok\":false,\"error\":\"" + json(e.toString()) + "\"}";
        }
    }

    /** then=clear fades out to black at the end; otherwise there is no outro. */
    private static String outro(String query) {
        // then=clear gives a fade outro; any other value gives none.
        return str(query, "then", "").equals("clear") ? "fade" : null;
    }

    private void play(Animations.Clip clip, long speedMs, boolean loops,
                      String transition, String outro) throws Exception {
        // Plain playback neither draws over toys nor bounds the loop.
        play(clip, speedMs, loops, transition, outro, false, 0);
    }

    /**
     * Streams a clip on its own thread. speedMs is the default hold of a
     * frame in milliseconds, used where the clip defines none.
     *
     * overController lets the clip keep drawing over toys and through
     * screen-off; holdMs bounds how long a looping clip repeats.
     */
    private void play(Animations.Clip clip, long speedMs, boolean loops,
                      String transition, String outro, boolean overController, long holdMs)
            throws Exception {
        // Refused before the current clip is stopped, so a request while disconnected leaves
        // playback as it was.
        if (!connected) throw new IllegalStateException("Glyph service not connected");
        // The intro fades from whatever was last sent to this clip's first frame, and is computed
        // before the old player stops.
        Animations.Clip intro = Animations.transition(transition, Frames.last(), clip.frame(0));
        if (outro != null) Animations.transition(outro, intro.frame(0), intro.frame(0));
        // Looping clips step at least 20 ms: speed 0 becomes 20 and speed 90 stays 90; a
        // non-looping clip at speed 0 waits only where the clip sets its own holds.
        long step = Math.max(loops ? SHOWREEL_TICK_MS : 0, speedMs);
        // The old player is told to stop before the new one is registered, so at most one thread
        // passes the identity check in run().
        stopAnimation();

        // holdMs of 0 means no limit; otherwise the loop may end once this wall-clock moment
        // passes.
        long deadline = holdMs > 0 ? System.currentTimeMillis() + holdMs : Long.MAX_VALUE;
        // The compositor learns of the clip and its labels before the thread starts, so its gate
        // is ready for the first frame.
        compositor.transientStarted(overController, playingWhat, playingDetails);
        Thread t = new Thread(() -> {
            // Records whether this thread handed the panel back itself, which decides how the
            // compositor is told at the end.
            boolean held = false;
            try {
                // Applies the pacing setup from the player thread itself, before any frame is
                // drawn.
                Pacing.forDrawing();
                // Set inside the thread, not before it starts, and cleared in finally only by the
                // thread that is still current.
                overToys = overController;
                run(intro, TRANSITION_STEP_MS);
                // The clip always runs once; the deadline is checked only after a full pass, so
                // with a 5000 ms hold and 2-second passes the loop ends after the third pass, at
                // about 6 seconds.
                do {
                    run(clip, step);
                    if (!loops || System.currentTimeMillis() >= deadline) break;
                } while (true);
                // Fade to black and hand the panel back, unless a reveal is standing.
                if ((outro != null || overController) && !compositor.transientHasReveal()) {
                    // Without an explicit outro, a clip drawing over toys fades out.
                    run(Animations.transition(outro != null ? outro : "fade",
                            Frames.last(), new int[169]), TRANSITION_STEP_MS);
                    panel.release(); held = true;
                }
            } catch (InterruptedException ignored) {
            } catch (Exception e) {
                lastError = e.toString();
                Log.w(TAG, "playback failed", e);
            } finally {
                // Only the thread that is still current cleans up; a replaced player leaves the
                // new one's state alone, and stopAnimation() has already told the compositor.
                if (animation == Thread.currentThread()) {
                    animation = null;
                    overToys = false;
                    // A released panel is reported as released; otherwise the compositor only
                    // learns the clip ended and takes over drawing.
                    if (held) compositor.released();
                    else compositor.transientEnded();
                }
            }
        }, "glyph-player");
        // Assigned before start(), so the thread's first identity check in run() already sees
        // itself.
        animation = t;
        t.start();
    }

    private void run(Animations.Clip clip, long stepMs) throws Exception {
        // A negative hold leaves the pace to stepMs.
        long deadline = SystemClock.elapsedRealtime();
        for (int i = 0; i < clip.length(); i++) {
            // The identity check turns a replaced or stopped player into an InterruptedException
            // at the next frame.
            if (animation != Thread.currentThread()) throw new InterruptedException();
            show(clip.frame(i));

            long hold = clip.holdMs(i);
            // A negative hold means the clip leaves pacing to stepMs; a hold of 0 moves on with no
            // wait.
            if (hold < 0) hold = stepMs;
            if (hold > 0) {
                deadline += hold;
                Pacing.sleepUntil(deadline);
            }
        }
    }

    private void stopAnimation() {
        // The field is cleared before interrupting, so the old thread fails its next identity
        // check even if the interrupt lands outside a sleep.
        Thread t = animation;
        animation = null;
        if (t != null) {
            t.interrupt();
            // The compositor is told here because the stopped thread's finally block skips cleanup
            // once it is no longer current.
            compositor.transientEnded();
        }
    }

    /**
     * Synchronized with handle(), so a frame is never sent in the middle of a request; it refuses
     * while disconnected.
     */
    private synchronized void show(int[] frame) throws Exception {
        if (!connected) throw new IllegalStateException("Glyph service not connected");
        long start = System.nanoTime();
        try {
            draw(frame);
        } finally {
            double took = (System.nanoTime() - start) / 1_000_000.0;
            // The first sample is taken as is; after that each new sample counts 10 percent, so 10
            // ms averaged with a 20 ms frame gives 11 ms.
            frameMs = frameMs == 0 ? took : 0.9 * frameMs + 0.1 * took;
        }
    }

    private void draw(int[] frame) throws Exception {
        // Asks the compositor whether the screen is on and whether the transient clip may draw at
        // all.
        boolean awake = compositor.interactive();
        boolean mayDraw = compositor.transientMayDraw();
        // With the screen off, only a clip drawing over toys reaches the panel.
        boolean reached = mayDraw && (awake || overToys);
        if (reached) {
            // With the screen off and the toy channel allowed, the frame goes out through the toy
            // channel, and the brightness for this owner is chosen with that in mind.
            boolean toy = !awake && viaToyChannel;
            reached = panel.showWire(Panel.toWire(frame,
                    NightPolicy.perUnit(store, compositor.transientOwner(), 255,
                            toy, System.currentTimeMillis())), toy);
            // Only remember what actually went out.
            if (reached) Frames.remember(frame);
        }
        // The compositor is told every time, including whether the frame reached the panel.
        compositor.transientDrew(reached, frame, !awake && viaToyChannel);
    }

    private String activeToyName() {
        // Queries a content provider for the name of the active always-on-display toy.
        try (Cursor c = getContentResolver().query(Uri.parse(
                "content://com.nothing.glyphtoyprovider/active_aod_toy_name"),
                null, null, null, null)) {
            // null means unknown, either no provider or an error; an empty cursor gives an empty
            // name.
            if (c == null) return null;
            return c.moveToFirst() ? String.valueOf(c.getString(0)) : "";
        } catch (Exception e) { return null; }
    }

    private boolean glyphEnabled() {
        // An unset value counts as enabled.
        return Settings.Global.getInt(getContentResolver(), GLYPH_ENABLED, 1) == 1;
    }

    private boolean canSwitchGlyph() {
        // True only when WRITE_SECURE_SETTINGS has been granted, which /glyph needs to change the
        // setting.
        return checkSelfPermission(
                android.Manifest.permission.WRITE_SECURE_SETTINGS)
                == PackageManager.PERMISSION_GRANTED;
    }

    private void setGlyphEnabled(boolean on) {
        // Throws SecurityException without the permission; handle() maps that to 403.
        Settings.Global.putInt(getContentResolver(), GLYPH_ENABLED, on ? 1 : 0);
    }

    /**
     * Built by hand as a string; free text goes through json(), and the compositor and panel are
     * null-checked because status can be asked for while they are still missing.
     */
    private String status() {
        return "{\"ok\":true,\"connected\":" + connected
                + ",\"gesturesUnlocked\":" + Entitlements.gesturesAllowed()
                + ",\"recordingHold\":" + (panel != null && panel.recordingBlocked())
                + ",\"glyphEnabled\":" + glyphEnabled()
                + ",\"animating\":" + (animation != null)
                + ",\"showing\":\"" + json(compositor == null ? "" : compositor.showing()) + "\""
                + ",\"fps\":" + (compositor == null ? 0 : compositor.fps())
                + ",\"sent\":" + (panel != null ? panel.sendsPerSecond() : 0)
                + ",\"sendMs\":" + (panel == null ? 0
                    : Math.round(panel.sendMs() * 10.0) / 10.0)
                + ",\"slackMs\":" + Math.round(Pacing.slackMs() * 10.0) / 10.0
                + ",\"frameMs\":" + Math.round(frameMs * 10.0) / 10.0
                + ",\"size\":" + 13
                + ",\"lastError\":\"" + json(lastError) + "\"}";
    }

    private JSONObject recordingStatus() throws JSONException {
        // Without a panel, a fixed unavailable answer stands in for the panel's own status.
        return panel == null
                ? new JSONObject().put("available", false).put("held", false)
                        .put("problem", "display connection not initialized")
                : panel.recordingStatus();
    }

    private static String str(String query, String key, String fallback) {
        // The first matching key wins, so a=1&a=2 reads as 1; keys are compared still encoded, and
        // a key without = is treated as absent.
        for (String pair : query.split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2 && kv[0].equals(key)) {
                // URLDecoder also turns + into a space.
                return URLDecoder.decode(kv[1], StandardCharsets.UTF_8);
            }
        }
        return fallback;
    }

    private static boolean on(String value) {
        // Accepts 1, on, true and yes in any case; anything else is off.
        String v = value.trim().toLowerCase();
        return v.equals("1") || v.equals("on") || v.equals("true") || v.equals("yes");
    }

    private static int param(String query, String key, int fallback) {
        // Absent keys give the fallback, but a present key with an empty or non-numeric value
        // throws, which most handlers report as 400.
        String value = str(query, key, null);
        return value == null ? fallback : Integer.parseInt(value);
    }

    /** Reads one LF-terminated line, dropping CRs, or "" at end of input. */
    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        // Reads byte by byte up to LF and drops every CR, not only the trailing one; more than
        // 8192 bytes throws.
        for (int b = in.read(); b != -1 && b != '\n'; b = in.read()) {
            if (buf.size() >= 8192) throw new IOException("request line too long");
            if (b != '\r') buf.write(b);
        }
        return buf.toString(StandardCharsets.UTF_8);
    }

    private boolean premiumCommand(String path, String query) {
        // These paths are premium for any query.
        if (java.util.Set.of("/layers", "/people", "/rule", "/assign", "/alert").contains(path)) return true;
        if (path.equals("/smart"))
            for (String option : Store.SMART_OPTIONS) if (!str(query, option, "").isEmpty()) return true;
        // Any /settings key outside the free list makes the whole request premium:
        // brightness=80&hold=5 needs Pro because of hold.
        if (path.equals("/settings")) for (String part : query.split("&")) {
            if (part.isEmpty()) continue;
            String key = part.split("=", 2)[0];
            if (!java.util.Set.of("brightness", "offBrightness", "nightLevel", "nightWire", "tapCycle", "tapFaces",
                    "visualizer", "live", "musicShake", "onscreen").contains(key)) return true;
        }
        return false;
    }
    private String gesturesJson() {
        try {
            List<String> recent = new ArrayList<>();
            // Keeps journal lines about motion, taps, reveals and gesture changes, then returns
            // only the last 12.
            for (String line : Journal.lines(0)) {
                if (line.contains("motion:") || line.contains("tap (") || line.contains("reveal (")
                        || line.contains("gestures:")) recent.add(line);
            }
            JSONArray lines = new JSONArray();
            for (String l : recent.subList(Math.max(0, recent.size() - 12), recent.size())) lines.put(l);
            return new JSONObject().put("ok", true)
                    .put("on", store.gesturesOn())
                    .put("shake", store.shakeReveal())
                    .put("unlocked", Entitlements.gesturesAllowed())
                    .put("effectiveOn", Entitlements.gesturesAllowed() && store.gesturesOn())
                    .put("accessMessage", Entitlements.gesturesAllowed()
                            ? "Gesture controls unlocked"
                            : "Unlock Advanced for shake, double tap and tilt controls; manual tool buttons remain free")
                    .put("tap", store.tapCycle())
                    .put("haptic", store.gestureHaptic())
                    .put("sensitivity", store.tapSensitivity())
                    .put("tapFaces", new JSONArray(store.tapFaces()))
                    .put("motion", compositor.motion.state())
                    .put("reveal", compositor.revealWords())
                    .put("recent", lines).toString();
        } catch (Exception e) {
            return "{\"ok\":false,\"error\":\"" + json(e.toString()) + "\"}";
        }
    }

    private static void respond(OutputStream out, int status, String body) throws IOException {
        // A newline is added to every body, and Content-Length counts the encoded UTF-8 bytes, not
        // the characters.
        byte[] bytes = (body + "\n").getBytes(StandardCharsets.UTF_8);
        // The status line carries the code with an empty reason phrase.
        String head = "HTTP/1.1 " + status + " \r\n"
                + "Content-Type: application/json\r\n"
                + "Content-Length: " + bytes.length + "\r\n"
                + "Connection: close\r\n\r\n";
        out.write(head.getBytes(StandardCharsets.US_ASCII));
        out.write(bytes);
        out.flush();
    }

    private static String json(String s) {
        // Backslashes are escaped first so the backslashes added for quotes and newlines are not
        // doubled; null becomes empty text.
        return s == null ? "" : s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n");
    }
}
