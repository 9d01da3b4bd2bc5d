package dev.cyvelio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Decides what the rear panel shows and gets it there.
 *
 * <p>Candidates are a recording hold, a transient, an active layer or state, and the primary
 * face. One owner thread runs {@link #step()} under {@link #lock}; everything else only pokes it
 * so that it decides again. A reveal is an overlay of scrolling words over whatever is showing.
 */
final class Compositor {

    private static final String TAG = "CyveLio";
    /** How long the accepted-tap mark stays on the rim. */
    static final long FLASH_MS = 220L;
    /** The wire level of the night cue, so it stays visible on a night-dimmed panel. */
    static final int NIGHT_CUE_WIRE = 400;
    static final long NIGHT_CUE_MS = 1500L;
    /** How long the bottom mark stays on after a heard tap. */
    static final long TICK_MS = 140L;
    /** Column time for reveal overlays. */
    static final long OVERLAY_SCROLL_MS = 80L;
    /** Column time for style and rotation labels, which scroll faster than reveals. */
    static final long STYLE_SCROLL_MS = 55L;
    private static final long FADE_MS = 280L;

    private static Compositor instance;

    /**
     * The singleton keeps the application context, never the caller's.
     */
    static synchronized Compositor get(Context context) {
        if (instance == null) instance = new Compositor(context.getApplicationContext());
        return instance;
    }

    /** The entitlements changed, so the gestures and the panel have to follow. */
    static void entitlementChanged() {
        Compositor current;
        // The instance is read under the class lock but used outside it, so callbacks do not run
        // while the lock is held.
        synchronized (Compositor.class) {
            current = instance;
        }
        if (current != null) {
            current.gesturesChanged();   // a subscription just widened or narrowed the gestures
            current.poke();
        }
    }

    private final Context context;
    private final Store store;
    private final PowerManager power;
    private volatile boolean interactive;
    private final ArcadeControls arcadeControls;
    private final Panel panel;
    private String arcadeFace = "";
    private final TimerControls timerControls;
    private boolean arcadeFollowing;
    private volatile boolean connected;

    final Layers layers;
    /** The hardware gestures: shake, double tap and a heard tap. */
    final Motion motion;
    /** The primary face's source, owned by the compositor thread. */
    private Source primary;
    private String primarySpec = "";
    /** The active state drawn through the primary path, or empty. */
    private volatile String automaticFace = "";
    /** The source for the resting face that "smart" falls back to. */
    private Source resting;
    private String restingSpec = "";
    /** Bumped whenever the primary changes, so an old arcade exit cannot act on a new face. */
    private volatile long primaryGeneration;
    /** What "smart" chose on its last frame. */
    private volatile String smartFace = "";
    private String fadeKey = "";
    /** What is on screen, so the log says so once instead of every frame. */
    private String showing = "nothing";
    private long fadeUntil;
    private int[] fadeFrom;
    private int[] shown;
    private boolean shownAsToy;
    private double shownPerUnit;
    private boolean owned;
    private volatile int fps;
    private int sent;
    private long sentSecond;
    private volatile String why = "";

    private final Object lock = new Object();
    private volatile long transientAt;
    private volatile long overlayUntil;
    private volatile String overlayText = "";

    /** What the current overlay rides on; it ends once that changes. */
    private volatile String overlayOwner = "";
    private volatile long overlaySince;
    /** The state the current output belongs to. */
    private volatile String outputOwner = "";
    /** Whether the current output was chosen automatically rather than by the user. */
    private boolean outputAutomatic;
    /** The state last actually drawn on the panel. */
    private volatile String displayedState = "";
    private volatile boolean displayedAutomatic;
    private volatile long overlayScrollMs = OVERLAY_SCROLL_MS;

    /** An acknowledgement drawn over the face: the rim, a bottom mark, or a night cue. */
    private volatile long markUntil;
    private volatile boolean markFull;
    private volatile boolean markCue;
    private volatile boolean dimOnPurpose;
    /** The perimeter cells ordered clockwise from the top. */
    private static final int[] RIM = rim();
    /** Whether a transient is playing right now. */
    private volatile boolean transientRunning;
    private volatile boolean transientOver;
    private volatile String transientWhat = "";
    private volatile String transientDetails = "";
    private volatile int[] transientFrame;
    private volatile long transientGeneration;
    private volatile boolean transientToy;
    private volatile boolean transientVisible = true;

    /** The cached answer of the toy provider, asked at most every 30 s. */
    private volatile long toyAskedAt;
    private volatile boolean toyChosenLast;

    private volatile boolean toyBound;
    private volatile long screenOffAt;
    private volatile boolean recordingHeld;

    private Compositor(Context context) {
        this.context = context;
        store = new Store(context);
        Stopwatch.configure(context, store.preferences());
        Games.configure(store);
        Arcade.configure(store.preferences());
        arcadeControls = new ArcadeControls(context);
        timerControls = new TimerControls(context);
        final Context appContext = context;
        Arcade.onExit(() -> {
            long generation = primaryGeneration;
            String owner = arcadeFace;
            String selected = store.face();
            Handler main = new Handler(Looper.getMainLooper());
            main.post(() -> {
                // The generation, face and arcade owner are captured when the exit is requested
                // and checked again on the main thread. An exit that was posted before the user
                // picked something else is then dropped.
                if (generation != primaryGeneration || !selected.equals(store.face())
                        || !owner.equals(arcadeFace) || !Arcade.exitRequested(owner)) return;
                MainActivity.returnFromQuickTool(appContext);
            });
        });
        power = context.getSystemService(PowerManager.class);
        layers = new Layers(context, store, this::poke);
        motion = new Motion(context, new Motion.Listener() {
            @Override public void shaken(String detail) {
                if (!Entitlements.gesturesAllowed() || displayUnavailable()) return;
                String showing = currentState();
                if (durationTimer(showing)) {
                    if (connected) {
                        // On a duration timer a shake drops any overlay and drives the timer, but
                        // only with a live socket.
                        overlayUntil = 0;
                        TiltTimer.shake();
                        poke();
                    }
                } else if (Arcade.isGame(showing)) {
                    // Shake is fire. It only reaches here at all on an entitled surface, so a lapsed
                    // subscription is a dead back rather than an arcade.
                    if (connected && SystemClock.elapsedRealtime() >= overlayUntil) {
                        Arcade.action(showing);
                        poke();
                    }
                } else if (Games.isGame(showing)) {
                    if (!Games.enabled(showing)) return;
                    // The eightball ignores a shake while it is still tumbling.
                    if (showing.equals("eightball") && Games.tumbling(showing, System.currentTimeMillis()))
                        return;
                    Games.roll(showing, System.currentTimeMillis());
                    overlayUntil = 0;
                    poke();
                } else if (store.shakeReveal()) reveal("shake");
            }
            @Override public void tapped(String detail) {
                if (!Entitlements.gesturesAllowed() || displayUnavailable()) return;
                tap("double tap");
            }
            @Override public void tapHeard() {
                if (!Entitlements.gesturesAllowed() || displayUnavailable()) return;
                mark(TICK_MS, false);
            }
        });
        gesturesChanged();

        panel = Panel.shared(context);
        panel.connect(new Panel.Listener() {
            @Override public void onRecordingChanged(boolean active) {
                recordingChanged(active);
            }

            @Override
            public void onConnected(boolean recovered) {
                // A later callback must not revoke a registration the panel already reports.
                connected = recovered || panel.isRegistered();
                forget();
                poke();
            }

            @Override
            public void onLost() {
                connected = false;
                followArcade("", false);
            }
        });

        // The screen state decides whether the face is drawn directly or through the toy.
        IntentFilter screen = new IntentFilter(Intent.ACTION_SCREEN_ON);
        screen.addAction(Intent.ACTION_SCREEN_OFF);
        // Start from the real screen state rather than waiting for the first broadcast.
        interactive = power == null || power.isInteractive();
        context.registerReceiver(new BroadcastReceiver() {
            @Override public void onReceive(Context c, Intent intent) {
                interactive = Intent.ACTION_SCREEN_ON.equals(intent.getAction());
                panel.refreshRecordings();
                if (!interactive) {
                    // If the always-on toy is still not bound 15 s after the screen went off,
                    // the back is dark; note it for the diagnostics.
                    long off = SystemClock.elapsedRealtime();
                    screenOffAt = off;
                    new Handler(Looper.getMainLooper()).postDelayed(() -> {
                        // Only the latest screen-off checks the binding. A screen-on, a bind or a
                        // newer screen-off in the meantime makes this check do nothing.
                        if (interactive || toyBound || screenOffAt != off) return;
                        long seen = toySeenSeconds();
                        Journal.note("screen off 15 s and the always-on toy is not bound"
                                + " - the back is dark"
                                + (seen < 0
                                    ? " (Agent Glyph has never been bound: is it the always-on toy?)"
                                    : " (last bound " + seen + " s ago; after an install Nothing binds"
                                        + " it again about 3 s after the screen next comes on, and the"
                                        + " next lock shows it)"));
                    }, 15_000);
                }
                forget();
                sensorsFollow();
                poke();
            }
        }, screen, Context.RECEIVER_NOT_EXPORTED);

        Thread t = new Thread(this::loop, "glyph-compositor");
        t.setDaemon(true);
        t.start();
    }

    boolean interactive() {
        return interactive;
    }

    /** What the user asked to be shown when nothing else is. */
    private String faceSpec() {
        return store.face();
    }

    /** The toy binding changed; a newly selected toy face becomes the primary. */
    void toyBound(boolean bound, String face, String component) {
        boolean changed = bound && store.toySelected(component, face);
        if (changed) primaryChanged();
        toyBound(bound);
    }

    void toyBound(boolean bound) {
        if (panel != null) panel.refreshRecordings();
        // Remember when the toy was last bound, for the diagnostics.
        if (bound || toyBound) store.setToySeen(System.currentTimeMillis());
        toyBound = bound;
        if (!bound) discardDisplay();
        forget();                       // a new socket repaints whatever we send next
        sensorsFollow();
        poke();
    }

    /** Seconds since the always-on toy was last bound, 0 while bound, -1 if never. */
    long toySeenSeconds() {
        if (toyBound) return 0;
        long seen = store.toySeen();
        // With the last binding stamped 90 500 ms ago this gives 90. A zero stamp means never
        // bound and gives -1.
        return seen == 0 ? -1 : Math.max(0, (System.currentTimeMillis() - seen) / 1000);
    }

    /** A transient started playing; it is shown over ambient output or only on an awake screen. */
    void transientStarted(boolean over, String what, String details) {
        transientGeneration++;
        // A reveal earned by the previous owner settles for that owner alone.
        overlayUntil = 0;
        // New status always supersedes an older held frame.
        transientFrame = null;
        transientRunning = true;
        transientOver = over;
        transientWhat = what == null ? "" : what;
        transientDetails = details != null ? details : "";
        transientAt = SystemClock.elapsedRealtime();
        String winner = activeState();
        // This is the same rule step() uses for transientCounts, with an unavailable display
        // added. Transients read it through transientMayDraw() before the next step recomputes it.
        transientVisible = !displayUnavailable()
                && !"emergency".equals(winner)
                && (over || (interactive && (winner == null || !Layers.isUrgent(winner))));
        poke();
    }

    /** Record what a transient drew, so it can be held after it ends. */
    void transientDrew(boolean reached, int[] frame, boolean toy) {
        synchronized (lock) {
            if (!reached || displayUnavailable()) return;
            // The frame is cloned so a later change to the caller's array cannot alter the held
            // frame.
            transientFrame = frame.clone();
            transientToy = toy;
            displayedState = transientWhat;
            displayedAutomatic = true;
            transientAt = SystemClock.elapsedRealtime();
            // The transient now owns the panel, so the next own frame must be sent again.
            shown = null;
            owned = false;
        }
    }

    /** The transient reached its end; its last frame is held unless it was dark. */
    void transientEnded() {
        transientRunning = false;
        boolean dark = true;
        // A fully dark last frame clears transientAt, so step() does not hold darkness for holdMs.
        for (int value : Frames.last()) if (value != 0) {
            dark = false;
            break;
        }
        if (dark) transientAt = 0;
        poke();
    }

    /** The transient gave up on the rear entirely. */
    void released() {
        transientRunning = false;
        transientAt = 0;
        synchronized (lock) {
            shown = null;
            owned = false;
        }
        poke();
    }

    /** Wake the compositor: something changed that could change what should be on screen. */
    void poke() {
        synchronized (lock) {
            lock.notifyAll();
        }
    }

    private void forget() {
        synchronized (lock) {
            shown = null;
        }
    }

    // the loop

    private void loop() {
        Pacing.forDrawing();
        // The cadence is scheduled from the previous deadline rather than slept after each step.
        long due = SystemClock.elapsedRealtime();
        while (true) {
            long wait;
            synchronized (lock) {
                try {
                    // Any failure in a step is logged and retried after a second, so one bad
                    // source cannot kill the only thread that draws.
                    wait = step();
                } catch (Throwable t) {
                    Log.w(TAG, "compositor step failed", t);
                    wait = 1000;
                }
                long now = SystemClock.elapsedRealtime();
                // The next deadline is scheduled from the previous one so the cadence does not
                // drift by the time each step takes, but it is never later than now + wait and
                // never earlier than now + 1. With due 1000, wait 40 and now 1015 the next
                // deadline is 1040. If a poke woke the loop early at 1010, it becomes min(1080,
                // 1050) = 1050. A loop that has fallen behind restarts at now + 1 instead of
                // bursting to catch up.
                due = wait >= Long.MAX_VALUE / 2 ? Long.MAX_VALUE
                        : Math.max(now + 1,
                                Math.min(due + wait, now + wait));
                try {
                    // Waiting releases the lock, so poke() can take it and wake this thread before
                    // the deadline.
                    if (due == Long.MAX_VALUE) lock.wait();
                    else Pacing.waitUntil(lock, due);
                } catch (InterruptedException stop) {
                    return;
                }
            }
        }
    }

    // the step

    /**
     * Decides what should be on the panel and draws it.
     *
     * @return how many milliseconds to wait before deciding again
     */
    private long step() {
        // The order of the branches is the priority. Recording comes first, then a screen-off
        // panel without a ready toy, then a playing transient, then a held transient, then a
        // layer, then an active state through the primary path, then the primary face, and finally
        // nothing.
        if (recordingProtected()) {
            // Recording owns the rear display.
            transientVisible = false;
            followArcade("", false);
            show("system:recording");
            return Long.MAX_VALUE;
        }
        // A screen-off panel without the toy drops every held frame and mark. The step then waits
        // only for a poke, such as the toy binding or the screen coming on.
        if (!this.interactive && !panel.toyReady()) {
            // With the screen off only the bound toy may draw.
            discardDisplay();
            followArcade("", false);
            show("nothing");
            why = "screen off; awaiting the system toy binding";
            return Long.MAX_VALUE;
        }
        long now = SystemClock.elapsedRealtime();
        boolean interactive = this.interactive;
        boolean alert = "emergency".equals(activeState());

        String winner = activeState();
        String urgent = winner != null && Layers.isUrgent(winner) ? winner : null;
        String inputs = "interactive=" + interactive
                + " toy=" + toyBound
                + " transient=" + (transientRunning
                    ? (transientOver ? "over" : "ambient") : "none")
                + " urgent=" + urgent + " connected=" + connected;
        // The inputs are logged only when they change. The screen-off branch writes a different
        // text into why, so the next full step logs again.
        if (!inputs.equals(why)) {
            why = inputs;
            Log.i(TAG, "compositor: " + inputs);
        }
        // An emergency hides transients; otherwise an "over" transient always shows, and an
        // ambient one only on an awake screen without an urgent layer.
        boolean transientCounts = !alert && (transientOver || (interactive && urgent == null));
        transientVisible = transientCounts;
        if (transientCounts && transientRunning) {
            followArcade("", false);
            show("transient");
            drawTransientOverlay(now);
            // A playing transient is redrawn every 40 ms so its reveal overlay scrolls smoothly.
            return 40;
        }
        long sinceTransient = now - transientAt;
        // The last transient frame is held for holdMs unless one of our own frames has been sent
        // since. owned is cleared by transientDrew and by drawTransientOverlay. A reveal that
        // rides on the transient keeps the hold alive.
        if (transientCounts && !owned && ((transientAt > 0 && sinceTransient < store.holdMs())
                || transientHasReveal())) {
            followArcade("", false);
            show("transient");
            drawTransientOverlay(now);
            if (transientHasReveal()) return 40;
            // The hold wakes again when it expires, capped at a second. With holdMs 3000 and 2500
            // ms gone it waits 500 ms.
            return Math.max(1, Math.min(1000, store.holdMs() - sinceTransient));
        }

        Source source = null;
        String what = "nothing";

        String name = winner;
        automaticFace = "";
        // Emergency and the named layers draw through their own layer source. Any other active
        // state goes through the primary path below.
        if (name != null && (name.equals("emergency")
                    || Arrays.asList(Layers.NAMES).contains(name))) {
            Layers.Layer layer = layers.byName(name);
            // The face brightness is captured once per decision. A brightness change takes effect
            // when step() builds the source again.
            int brightness = store.faceBrightness();
            source = new Source() {
                public int[] frame(long at) {
                    return layerFrame(layer, at, brightness);
                }
                public long tickMs() {
                    // Layers animate from the clock, so wake at least every 80 ms.
                    return Math.min(80, layer.tickMs());
                }
            };
            what = "layer:" + name;
        }

        // An active state that is not a layer is drawn through the primary path.
        if (source == null && winner != null && (!interactive || store.primaryOnScreen())) {
            automaticFace = winner;
            source = primarySource(winner);
            what = "primary";
        }

        if (source == null && (!interactive || store.primaryOnScreen())) {
            source = primary();
            what = "primary";
        }

        if (source == null) {
            // Nothing to show: hand the panel back.
            followArcade("", false);
            show("nothing");
            // The panel is released only if we drew to it. A blank 169-cell frame is remembered as
            // the last thing shown.
            if (owned) {
                try {
                    panel.release();
                    Frames.remember(new int[169]);
                } catch (Exception e) {
                    Log.w(TAG, "could not hand the panel back", e);
                }
                owned = false;
                shown = null;
            }
            return Long.MAX_VALUE;
        }

        show(what);
        outputOwner = selectedState();
        outputAutomatic = ((FaceRotation.usesAlternatives(what, faceSpec(), outputOwner,
                store.restingFace()) || (what.equals("primary") && winner != null)));
        dimOnPurpose = what.equals("primary") && Faces.nightLook(context, store, System.currentTimeMillis());
        // A night look or an active schedule never crossfades.
        if (dimOnPurpose || (store.pro() && store.schedule(outputOwner)
                .active(System.currentTimeMillis()))) {
            fadeFrom = null;
            fadeUntil = 0;
        }

        // The decision and show() still run without a socket, so the diagnostics stay current. The
        // step then polls once a second until onConnected pokes it.
        if (!connected) {
            // Nothing draws into a dead socket.
            followArcade("", false);
            return 1000;
        }
        // While a reveal for this owner is scrolling, the arcade and timer controls let go, so a
        // shake does not act on a face hidden under words.
        boolean revealing = now < overlayUntil && overlayOwner.equals(ownerToken(outputOwner));
        followArcade(outputOwner, what.equals("primary") && !revealing);

        // The source must be sampled before outputOwner is read for "smart", because the smart
        // source sets smartFace while it draws.
        int[] frame = source.frame(now);
        if (what.equals("primary") && automaticFace.isEmpty() && faceSpec().equals("smart")) {
            outputOwner = smartFace;
        }
        if (outputOwner.startsWith("state:")) outputOwner = outputOwner.substring(6);
        dimOnPurpose |= outputOwner.equals("night");
        // An overlay started for other content ends as soon as the owner token no longer matches.
        if (!overlayOwner.equals(ownerToken(outputOwner))) overlayUntil = 0;

        // Designs and animations carry their own levels; scale them by the face brightness.
        if (what.equals("primary")
                        && (outputOwner.startsWith("design:") || outputOwner.startsWith("anim:"))) {
            // The frame is cloned before scaling, because a source may return its own array, and
            // scaling in place would dim it again on every step. A level of 200 at face brightness
            // 128 becomes round(200 × 128 / 255) = 100.
            frame = frame.clone();
            for (int i = 0; i < frame.length; i++) {
                frame[i] = Math.round(frame[i] * store.faceBrightness() / 255f);
            }
        }

        if (now < overlayUntil) {
            int[][] strip = Frames.textStrip(overlayText,
                    outputOwner.equals("night") ? store.nightLevel() : store.faceBrightness());
            int[] view;
            // Text of width w that fits is windowed at (w − 13) / 2, so width 9 starts at column
            // −2 and sits centred. Longer text starts one panel width before its first column and
            // advances one column per overlayScrollMs.
            if (strip[0].length <= 13) {
                // Text that fits stands still and centred; only longer text scrolls.
                view = Frames.window(strip, (strip[0].length - 13) / 2);
            } else {
                view = Frames.window(strip, (int) ((now - overlaySince) / overlayScrollMs) - 13);
            }
            draw(marked(view, now), !interactive);
            // While a mark is lit the step wakes at least every 40 ms, so the mark disappears on
            // time.
            if (now < markUntil) return Math.min(40, markUntil - now);
            // Still text only needs waking for the source or the end of the overlay.
            if (strip[0].length <= 13) return Math.min(tickOf(source), overlayUntil - now);
            return 40;
        }

        // The key includes the face spec and the resolved owner, so a smart choice that changes
        // under the same spec still counts as a new decision and crossfades.
        String key = what.equals("primary") ? "primary:" + faceSpec() + ":" + outputOwner : what;
        if (!key.equals(fadeKey)) {
            // Crossfade from the last frame when the decision changes on the same surface.
            if (!fadeKey.isEmpty() && shown != null && shownAsToy == !interactive
                    && !dimOnPurpose && !store.schedule(outputOwner).active(System.currentTimeMillis())) {
                fadeFrom = shown;
                fadeUntil = now + FADE_MS;
            }
            fadeKey = key;
        }

        long tick = Math.min(1000, source.tickMs());

        if (fadeFrom != null && now < fadeUntil) {
            // t runs from 0 to 1 over FADE_MS. 70 ms into a 280 ms fade, t is 0.25, so a cell
            // going from 200 to 0 shows 150.
            double t = 1.0 - (fadeUntil - now) / (double) FADE_MS;
            int[] mixed = new int[169];
            for (int i = 0; i < mixed.length; i++) {
                mixed[i] = (int) Math.round(fadeFrom[i] + (frame[i] - fadeFrom[i]) * t);
            }
            // Crossfade frames carry no mark. A mark shows once the fade has finished.
            draw(mixed, !interactive, dimOnPurpose);

            return Math.min(tick, 30);
        }
        fadeFrom = null;
        draw(marked(frame, now), !interactive, dimOnPurpose);
        // Math.max(1, …) keeps the wait positive when the mark is about to expire.
        if (now < markUntil) return Math.max(1, Math.min(tick, markUntil - now));
        return tick;
    }

    /** How long to wait before sampling a source again, never below 20 ms. */
    private static long tickOf(Source source) {
        return Math.max(20, source.tickMs());
    }

    /** The arcade and timer controls follow the panel only while the face is visibly ours. */
    private synchronized void followArcade(String state, boolean visible) {
        boolean showingNow = visible && Entitlements.gesturesAllowed() && !displayUnavailable();
        timerControls.follow(connected && showingNow, durationTimer(state));
        if (connected && showingNow && Arcade.isGame(state)) {
            // The controls stop before another game is selected, so the old game's input never
            // drives the new one.
            if (!state.equals(arcadeFace)) {
                arcadeControls.follow(false);
                Arcade.select(state);
                arcadeFace = state;
            }
            arcadeControls.follow(true);
            arcadeFollowing = true;
            return;
        }
        // Controls are stopped only when they were following, which avoids a repeated stop call on
        // every step.
        if (arcadeFollowing) arcadeControls.follow(false);
        arcadeFollowing = false;
    }

    void recenterArcade() {
        arcadeControls.recenter();
        poke();
    }

    JSONObject arcadeControlsStatus() {
        return arcadeControls.status();
    }

    JSONObject timerControlsStatus() {
        return timerControls.status();
    }

    void recenterTimer() {
        timerControls.recenter();
        poke();
    }

    void stopTimerControls() {
        timerControls.follow(false);
    }

    /** The motion sensors run only while gestures are allowed and something of ours is shown. */
    private void sensorsFollow() {
        boolean ours = Entitlements.gesturesAllowed() && !displayUnavailable() && store.gesturesOn()
                && !showing.equals("nothing");
        boolean ringing = showing.equals("layer:call") && layers.call.active();
        motion.screen(interactive);
        try {
            motion.follow(ours, ringing);
        } catch (Exception e) {
            Log.w(TAG, "sensors could not follow the panel", e);
        }
    }

    /** Whether this app is the chosen always-on toy, asked of the toy provider at most every 30 s. */
    private boolean toyChosen() {
        long now = SystemClock.elapsedRealtime();
        // A toyAskedAt of 0 means never asked. Otherwise the cached answer is reused for 30 s.
        if (toyAskedAt != 0 && now - toyAskedAt < 30_000) return toyChosenLast;
        boolean chosen;
        try (Cursor c = context.getContentResolver().query(
                Uri.parse("content://com.nothing.glyphtoyprovider/active_aod_toy_name"),
                null, null, null, null)) {
            if (c == null) {
                // When the provider gives no cursor or fails, the answer falls back to whether the
                // toy has ever been bound.
                chosen = store.toySeen() > 0;
            } else {
                chosen = c.moveToFirst() && context.getString(R.string.app_name).equals(c.getString(0));
            }
        } catch (Exception e) {
            chosen = store.toySeen() > 0;
        }
        toyAskedAt = now;
        toyChosenLast = chosen;
        return chosen;
    }

    /** The face on the panel, if the primary is showing one, else empty. */
    String showingFace() {
        if (!showing.equals("primary")) return "";
        String spec = currentState();
        if (spec.equals("smart")) spec = store.restingFace();
        return Faces.isFace(spec) ? Faces.canonical(spec) : "";
    }

    /** The words a reveal would show for what is on the panel now. */
    String revealWords() {
        String what = showing;
        if (what.startsWith("layer:")) return layers.byName(what.substring(6)).reveal();
        if (what.equals("primary")) {
            String spec = currentState();
            if (ManualStates.valid(spec)) {
                // The event prefix is tested before the general colon case, so an event shows its
                // stored details rather than its raw name.
                if (spec.startsWith("event:")) return "MANUAL PREVIEW " + store.eventDetails(spec.substring(6));
                if (spec.contains(":")) return "MANUAL PREVIEW " + spec.replace(':', ' ').toUpperCase(Locale.US);
                String detail = layers.byName(spec).reveal();
                // A plain manual state reveals its layer's words, or says that none is active.
                return detail.isEmpty() ? "NO ACTIVE " + spec.toUpperCase(Locale.US) : detail;
            }
            if (spec.startsWith("text:")) return spec.substring(5);
            if (spec.startsWith("design:") || spec.startsWith("anim:")) {
                return spec.substring(spec.indexOf(':') + 1);
            }
            if (spec.equals("smart") || !Faces.isFace(spec)) spec = store.restingFace();
            return Faces.isFace(spec) ? Faces.reveal(context, store, spec, System.currentTimeMillis()) : "";
        }
        if (what.equals("transient")) {
            if (!transientDetails.isEmpty()) return transientDetails;
            String p = transientWhat;
            if (p.startsWith("event:")) return store.eventDetails(p.substring(6));
            if (p.startsWith("text:")) return p.substring(5);
            if (!p.startsWith("person:") && !p.startsWith("rule:")) return "";
            return p.substring(p.indexOf(':') + 1);
        }
        return "";
    }

    /** Scroll the reveal words over whatever is showing. */
    void reveal(String why) {
        if (recordingProtected()) return;
        String words;
        try {
            words = revealWords();
        } catch (Exception e) {
            Log.w(TAG, "reveal failed", e);
            words = "";
        }
        if (words.isEmpty()) {
            Journal.note("reveal (" + why + "): nothing to say for " + showing);
            return;
        }
        long pass = overlayMs(words);
        // The emergency layer is kept alive for the length of the pass, so the words are not cut
        // off when the alert ends mid-scroll.
        if (showing.equals("layer:emergency")) layers.emergency.keepForReveal(pass);
        overlay(words, pass);
        Journal.note("reveal (" + why + "): '" + words + "' over " + showing + " for "
                + (500 + pass) / 1000 + " s");
    }

    /**
     * A tap rotates the chosen face, or, on an automatic state, cycles that state's variant,
     * game or visualizer style.
     */
    void tap(String why) {
        if (recordingProtected()) return;
        if (!store.tapCycle()) return;
        try {
            String state = currentState();
            if (state.isEmpty()) return;
            boolean automatic;
            // Once something has been drawn, whether it was chosen automatically is taken from the
            // panel itself. Before that it is inferred from the current choice.
            if (connected && !displayedState.isEmpty()) {
                automatic = displayedAutomatic;
            } else {
                automatic = FaceRotation.usesAlternatives(showing, faceSpec(), state, store.restingFace())
                        || activeState() != null;
            }
            if (!automatic) {
                String nextFace = FaceRotation.next(faceSpec(), store.tapFaces());
                store.setFace(nextFace);
                overlayUntil = 0;
                primaryChanged();
                accepted();
                String label = nextFace.equals("smart") ? "SMART" : nextFace.toUpperCase(Locale.US);
                // The stopwatch and countdown get no label overlay.
                if (!nextFace.equals("stopwatch") && !nextFace.equals("countdown")) {
                    overlay(label, overlayMs(label, STYLE_SCROLL_MS), STYLE_SCROLL_MS);
                }
                Journal.note("tap (" + why + "): rotation -> " + nextFace);
                return;
            }
            String next;
            if (Games.isGame(state)) {
                next = Games.cycle(state);
            } else if (state.equals("music")) {
                String[] choices = Visualizer.STYLES;
                // An unknown stored style has index −1, so the cycle starts at the first style.
                // The last style wraps back to the first.
                next = choices[(Arrays.asList(choices).indexOf(store.visualizerStyle()) + 1) % choices.length];
                store.setVisualizerStyle(next);
                layers.music.settingsChanged();
            } else {
                next = Variants.next(state, store.variant(state));
                store.variant(state, next);
            }
            overlayUntil = 0;
            primaryChanged();
            accepted();
            if (state.equals("music")) visualizerChanged();
            Journal.note("tap (" + why + "): " + state + " face " + next);
        } catch (Exception e) {
            Log.w(TAG, "tap failed", e);
        }
    }

    /** The state on the panel: what was drawn last, or else what would be drawn. */
    String currentState() {
        // What was last drawn wins over what would be drawn, so a tap acts on the face the user
        // actually sees.
        if (connected && !displayedState.isEmpty()) return displayedState;
        return selectedState();
    }

    private String selectedState() {
        if (showing.startsWith("layer:")) {
            String name = showing.substring(6);
            return name.equals("emergency") ? "emergency:" + layers.emergency.severity() : name;
        }
        if (showing.equals("transient")) return transientWhat;
        if (showing.equals("primary") && !automaticFace.isEmpty()) return automaticFace;
        String spec = faceSpec();
        if (spec.equals("smart")) spec = Faces.smartChoice(context, store, System.currentTimeMillis());
        if (spec.startsWith("state:")) return spec.substring(6);
        return spec;
    }

    private String ownerToken() {
        return ownerToken(currentState());
    }

    /** Identifies the content an overlay rides on, so it ends when that content changes. */
    private String ownerToken(String state) {
        // The token carries the identity of the content as well as the state name. A reveal then
        // ends when, for example, the focus end time, the next meeting or the unread count
        // changes.
        if (showing.startsWith("layer:")) {
            return state + ":" + layers.byName(showing.substring(6)).identity();
        }
        // A transient's token is its state and generation. transientHasReveal() matches on the
        // same form.
        if (showing.equals("transient")) return state + ":" + transientGeneration;
        if (state.equals("focus")) return state + ":" + store.focusUntil() + ":" + store.focusPaused();
        if (state.equals("countdown")) return state + ":" + store.countdownTimer() + ":" + store.countdownAt();
        if (state.equals("meeting")) {
            Meetings.Meeting meeting = Meetings.next(context, store, System.currentTimeMillis());
            return state + ":" + (meeting == null ? "none"
                    : meeting.start + ":" + meeting.end + ":" + meeting.title);
        }
        if (state.equals("glance")) return state + ":" + NotificationRelay.unread(store);
        if (state.equals("url")) return state + ":" + store.url() + ":" + Feed.shared().fetchedAt();
        if (Faces.isWeatherFace(state)) {
            return state + ":" + Arrays.toString(store.place()) + ":" + store.placeName();
        }
        return state + ":" + faceSpec();
    }

    /** The first state in the user's order that is on and active, or null. */
    private String activeState() {
        // Without pro there is no active state. Otherwise the first entry in the user's order that
        // is on and active wins.
        if (!store.pro()) return null;
        String choice = Smart.active(Faces.sight(context, store, System.currentTimeMillis()));
        for (String name : store.stateOrder()) {
            if (name.equals("emergency")) {
                if (store.layerOn(name) && layers.emergency.active()) return name;
                continue;
            }
            if (Arrays.asList(Layers.NAMES).contains(name)) {
                if (store.layerOn(name) && layers.byName(name).active()) return name;
                continue;
            }
            if (name.equals(choice)) return name;
        }
        return null;
    }

    /** The ranked layer among urgent or ambient layers, or null. */
    private String activeLayer(boolean urgent) {
        if (!store.pro()) return null;
        List<String> order = new ArrayList<>();
        Set<String> on = new HashSet<>();
        Set<String> active = new HashSet<>();
        for (String name : store.layerOrder()) {
            if (Layers.isUrgent(name) != urgent) continue;
            order.add(name);
            if (store.layerOn(name)) on.add(name);
            if (layers.byName(name).active()) active.add(name);
        }
        return Smart.layer(order, on, active);
    }

    private int[] layerFrame(Layers.Layer layer, long now, int brightness) {
        String state = layer.name().equals("emergency")
                ? "emergency:" + layers.emergency.severity() : layer.name();
        // An idle call, route or music layer draws its words through the same variant as an active
        // one.
        if (!layer.active() && List.of("call", "navigation", "music").contains(state)) {
            // An idle call, route or music layer says so in words.
            String idle = state.equals("call") ? "NO CALL"
                    : state.equals("navigation") ? "NO ROUTE" : "NO MUSIC";
            return Variants.layer(state, store.variant(state), Variants.words(idle, now, brightness),
                    now, brightness, 0, idle);
        }
        int value = state.equals("charging") ? layers.charging.level()
                : state.equals("notifications") ? layers.notifications.count() : 0;
        return Variants.layer(state, store.variant(state), layer.frame(now, brightness), now, brightness,
                value, layer.reveal());
    }

    /** Draws a reveal over the transient, or re-sends its held frame once it has ended. */
    private void drawTransientOverlay(long now) {
        outputAutomatic = true;
        // While a transient owns the panel, drawTransientOverlay ends an overlay whose owner
        // changed.
        if (!overlayOwner.equals(ownerToken())) overlayUntil = 0;
        if (now < overlayUntil) {
            outputOwner = currentState();
            int[][] strip = Frames.textStrip(overlayText,
                    outputOwner.equals("night") ? store.nightLevel() : store.faceBrightness());
            int[] view;
            if (strip[0].length <= 13) {
                view = Frames.window(strip, (strip[0].length - 13) / 2);
            } else {
                view = Frames.window(strip, (int) ((now - overlaySince) / overlayScrollMs) - 13);
            }
            draw(view, !interactive);
        } else if (!transientRunning && transientFrame != null) {
            boolean toy = !interactive;
            try {
                panel.showWire(Panel.toWire(transientFrame,
                        NightPolicy.perUnit(store, transientWhat, 255, toy, System.currentTimeMillis())), toy);
            } catch (Exception e) {
                Log.w(TAG, "held frame not sent", e);
            }
        }
        // owned stays false while the transient shows, so the hold in step() continues and our
        // next own frame is always sent.
        owned = false;
    }

    /** How long an overlay of these words lasts at the reveal speed. */
    static long overlayMs(String word) {
        return overlayMs(word, OVERLAY_SCROLL_MS);
    }

    /** Words that fit stand for 1.2 s; longer ones get one full pass plus a short margin. */
    static long overlayMs(String word, long scrollMs) {
        int width = Frames.textStrip(word, 1)[0].length;
        // Text that fits stands for 1.2 s. A width of 40 at 80 ms gets (40 + 13) × 80 + 250 = 4490
        // ms, one full pass off the far edge plus a margin.
        if (width <= 13) return 1200;
        return ((long) width + 13) * scrollMs + 250;
    }

    /** The visualizer style changed; name it on the panel if music is showing. */
    void visualizerChanged() {
        layers.music.settingsChanged();
        if (!currentState().equals("music")) return;
        String label = store.visualizerStyle().toUpperCase(Locale.US);
        overlay(label, overlayMs(label, STYLE_SCROLL_MS), STYLE_SCROLL_MS);
    }

    /** Acknowledge an accepted tap on the rim, and with a haptic tick if enabled. */
    private void accepted() {
        mark(FLASH_MS, true);
        if (!store.gestureHaptic()) return;
        try {
            Vibrator v = context.getSystemService(Vibrator.class);
            if (v != null && v.hasVibrator()) v.vibrate(VibrationEffect.createPredefined(VibrationEffect.EFFECT_TICK));
        } catch (Exception e) {
            Log.w(TAG, "no haptic tick", e);
        }
    }

    /** Show a mark for {@code ms}; a small mark never cuts a full one short. */
    private void mark(long ms, boolean full) {
        // A small mark never replaces a full mark that is still lit. A full mark always replaces a
        // small one.
        if (!full && markFull && SystemClock.elapsedRealtime() < markUntil) return;
        markFull = full;
        markCue = false;
        markUntil = SystemClock.elapsedRealtime() + ms;
        synchronized (lock) {
            // Clearing shown forces the marked frame onto the wire even if the step would
            // otherwise skip it as a duplicate.
            shown = null;
        }
        poke();
    }

    /** The edge cells of the round panel, sorted clockwise from the top. */
    private static int[] rim() {
        List<double[]> cells = new ArrayList<>();
        for (int r = 0; r < 13; r++) {
            for (int c = 0; c < 13; c++) {
                if (!Frames.exists(c, r)) continue;
                boolean edge = !(Frames.exists(c - 1, r) && Frames.exists(c + 1, r)
                        && Frames.exists(c, r - 1) && Frames.exists(c, r + 1));
                // The angle is measured from straight up at the centre cell (6, 6), with x to the
                // right and y upward, so it grows clockwise. A cell is on the edge when any of its
                // four neighbours does not exist.
                if (edge) cells.add(new double[]{Math.atan2(c - 6, 6 - r), r * 13 + c});
            }
        }
        double turn = 2 * Math.PI;
        // Adding a full turn and taking the remainder maps atan2's (−π, π] onto [0, 2π), so the
        // rim starts at the top.
        cells.sort((a, b) -> Double.compare((a[0] + turn) % turn, (b[0] + turn) % turn));
        int[] out = new int[cells.size()];
        for (int i = 0; i < out.length; i++) {
            out[i] = (int) cells.get(i)[1];
        }
        return out;
    }

    /** A bright bottom mark that stays visible on a night-dimmed panel. */
    private void nightCue() {
        long now = SystemClock.elapsedRealtime();
        // A night cue never cuts a lit full mark short.
        if (markFull && now < markUntil) return;
        markFull = false;
        markCue = true;
        markUntil = now + NIGHT_CUE_MS;
    }

    private int[] marked(int[] frame, long now) {
        if (now >= markUntil) return frame;
        int[] out = frame.clone();
        if (markFull) {
            for (int i : RIM) {
                out[i] = outputOwner.equals("night") ? store.nightLevel() : store.faceBrightness();
            }
        } else {
            int level;
            if (markCue) {
                // The cue is set in wire units and converted back to a level. With a night wire of
                // 200 at night level 50 a unit is 4, so the cue level is 400 / 4 = 100, clamped to
                // 1–255.
                level = Math.max(1, Math.min(255, (int) Math.round(NIGHT_CUE_WIRE / nightPerUnit())));
            } else if (outputOwner.equals("night")) {
                level = store.nightLevel();
            } else {
                level = store.faceBrightness();
            }
            // the middle of the bottom row and its neighbours
            int bottom = 162;
            out[bottom] = level;
            out[bottom - 1] = level;
            out[bottom + 1] = level;
        }
        return out;
    }

    /** Tell the motion sensors which gestures mean something for the current state. */
    void gesturesChanged() {
        // Shake means something only for a reveal, a duration timer, an arcade game or an enabled
        // game. Double tap follows the tap-cycle setting.
        motion.configure(store.shakeReveal() || durationTimer(currentState()) || Arcade.isGame(currentState())
                || (Games.isGame(currentState()) && Games.enabled(currentState())), store.tapCycle(),
                store.tapSensitivity());
        sensorsFollow();
    }

    private boolean durationTimer(String state) {
        return state.equals("countdown") ? store.countdownTimer()
                : state.equals("stopwatch") && TiltTimer.enabled();
    }

    int fps() {
        return fps;
    }

    String transientOwner() {
        return transientWhat;
    }

    boolean transientHasReveal() {
        // The reveal counts only when it was started while this transient generation was showing.
        return SystemClock.elapsedRealtime() < overlayUntil
                && overlayOwner.equals(transientWhat + ":" + transientGeneration);
    }

    boolean transientMayDraw() {
        // A transient may not draw while any overlay is up, so its frames do not overwrite the
        // scrolling words.
        return !displayUnavailable() && transientVisible && SystemClock.elapsedRealtime() >= overlayUntil;
    }

    /** Camera ownership outranks rear animation and physical-control processing. */
    private boolean recordingProtected() {
        return recordingHeld || (panel != null && panel.recordingBlocked());
    }

    /**
     * The rear is unavailable while recording owns it, or while the screen is off and the toy is
     * not ready.
     */
    private boolean displayUnavailable() {
        return recordingProtected() || (!interactive && (panel == null || !panel.toyReady()));
    }

    /** Drop every held frame, fade, mark and overlay. */
    private void discardDisplay() {
        synchronized (lock) {
            // Clearing shown and owned makes the next frame go out rather than be skipped as a
            // duplicate.
            transientAt = 0; fadeUntil = 0; markUntil = 0; overlayUntil = 0;
            fadeFrom = null; fadeKey = ""; transientFrame = null; shown = null;
            owned = false; displayedState = ""; displayedAutomatic = false;
            transientVisible = false;
        }
    }

    /** Recording started or ended: yield the rear display while it is held. */
    private void recordingChanged(boolean active) {
        boolean changed = recordingHeld != active;
        recordingHeld = active;
        // The music layer is told about the hold first, so it stops while the camera owns the
        // rear.
        layers.music.recordingHold(active);
        synchronized (lock) {
            overlayUntil = 0; markUntil = 0; fadeUntil = 0; fadeFrom = null; fadeKey = "";
            transientAt = 0; transientFrame = null;
            // Force the next frame through instead of trusting a cached "same frame".
            shown = null; owned = false; displayedState = ""; displayedAutomatic = false;
            // Only the start of a recording hides the transient. At the end, the next step decides
            // again.
            if (active) transientVisible = false;
        }
        if (active) followArcade("", false);
        sensorsFollow();
        if (changed) Journal.note(active
                ? "recording: yielding the rear display"
                : "recording: ended; resuming normal display ownership");
        poke();
    }

    private void draw(int[] frame, boolean asToy) {
        draw(frame, asToy, false);
    }

    /** Wire units per night level. */
    private double nightPerUnit() {
        return store.nightWire() / (double) Math.max(1, store.nightLevel());
    }

    /** Put one frame on the wire, skipping it if the same frame is already shown at the same level. */
    private void draw(int[] frame, boolean asToy, boolean night) {
        if (displayUnavailable()) return;
        double perUnit = NightPolicy.perUnit(store, outputOwner, store.faceBrightness(), asToy,
                System.currentTimeMillis());
        // A duplicate is skipped only when the frame, the surface and the wire scale all match.
        // The state it belongs to is still recorded, so taps and gestures follow a state change
        // that draws the same cells.
        if (shown != null && shownAsToy == asToy && shownPerUnit == perUnit
                && Arrays.equals(shown, frame)) {
            // The same frame can still belong to a different state.
            displayedAutomatic = outputAutomatic;
            if (!displayedState.equals(outputOwner)) {
                displayedState = outputOwner;
                gesturesChanged();
            }
            return;
        }
        try {
            // When the panel refuses the frame, nothing is recorded, so the next step tries again.
            if (!panel.showWire(Panel.toWire(frame, perUnit), asToy)) return;
            shownPerUnit = perUnit;
            shown = frame.clone();
            shownAsToy = asToy;
            owned = true;
            boolean changedState = !displayedState.equals(outputOwner);
            displayedState = outputOwner; displayedAutomatic = outputAutomatic;
            if (changedState) gesturesChanged();
            Frames.remember(frame);
            long now = SystemClock.elapsedRealtime();
            // fps is the count of frames sent in the last completed window of at least a second.
            if (now - sentSecond >= 1000) {
                fps = sent;
                sent = 0;
                sentSecond = now;
            }
            sent++;
        } catch (Exception e) {
            Log.w(TAG, "frame not sent", e);
            // After a failed send the next frame is always sent, and the controls let go until the
            // panel draws again.
            shown = null;
            followArcade("", false);
        }
    }

    /** Rescale a frame from the face brightness to the screen-off brightness. */
    private int[] boosted(int[] frame) {
        // The face brightness is floored at 16 so that the ratio stays bounded. Dark cells stay
        // dark, and lit cells never fall to 0. With face 100 and off 200, a level of 50 becomes
        // 100.
        int face = Math.max(16, store.faceBrightness());
        int off = store.offBrightness();
        if (dimOnPurpose || off == face) return frame;
        int[] out = new int[frame.length];
        for (int i = 0; i < frame.length; i++) {
            out[i] = frame[i] == 0 ? 0 : Math.max(1, Math.min(255, frame[i] * off / face));
        }
        return out;
    }

    // the sources

    /**
     * The face the user picked, rebuilt only when that choice changes, so the source keeps its
     * animation state between frames.
     */
    private Source primary() {
        String spec = faceSpec();
        // The source is rebuilt only when the spec changes, so animations keep their place between
        // frames.
        if (primary == null || !spec.equals(primarySpec)) {
            try {
                primary = primarySource(spec);
            } catch (Exception e) {
                // an unknown choice falls back to the clock rather than a dark rear
                Log.w(TAG, "cannot show the primary '" + spec + "'", e);
                primary = primarySource("clock");
            }
            // The spec is stored even after a fallback, so a failing choice is not retried on
            // every frame.
            primarySpec = spec;
        }
        return primary;
    }

    /** The primary changed: drop the cached sources and let go of the arcade. */
    void primaryChanged() {
        // The new generation makes any arcade exit that is already posted do nothing.
        primaryGeneration++;
        followArcade("", false);
        synchronized (lock) {
            primary = null;
            resting = null;
        }
        gesturesChanged();
        poke();
    }

    private Source primarySource(String spec) {
        // Manual states are matched before Faces.check, which only vets face names.
        if (spec.startsWith("state:")
                && ManualStates.valid(spec.substring(6))) {
            String state = spec.substring(6);
            long began = SystemClock.elapsedRealtime();
            return new Source() {
                public int[] frame(long now) {
                    return manualFrame(state, now - began, store.faceBrightness());
                }

                public long tickMs() {
                    return 80;
                }
            };
        }
        if (spec.isEmpty() || spec.equals("clear") || spec.equals("blank")) {
            int[] dark = new int[169];
            return constant(dark, 60_000);
        }
        // Designs step every 100 ms and animations every 60 ms where a frame has no hold of its
        // own.
        if (spec.startsWith("design:")) return new Player(presentationClip(spec), 100);
        if (spec.startsWith("anim:")) return new Player(presentationClip(spec), 60);
        if (spec.startsWith("text:")) {
            int[][] strip = store.variant(spec).equals("small")
                    ? Frames.smallStrip(spec.substring(5), store.faceBrightness())
                    : Frames.textStrip(spec.substring(5), store.faceBrightness());
            if (strip[0].length <= 13) {
                return constant(Frames.window(strip, (strip[0].length - 13) / 2), 60_000);
            }
            return new Player(Animations.scroll(strip), 80);
        }
        // Vet the name before it can reach a repaint.
        Faces.check(spec);
        if (spec.equals("smart")) return smartSource();
        return new Source() {
            public int[] frame(long now) {
                return Faces.frame(context, store, spec, store.faceBrightness(),
                        System.currentTimeMillis(), false);
            }

            public long tickMs() {
                return Faces.tickMs(spec, store);
            }
        };
    }

    private int[] manualFrame(String state, long now, int brightness) {
        if (state.startsWith("emergency:")) {
            String severity = state.substring(10);
            String words = severity.equals("extreme") ? "ALERT" : severity.equals("amber")
                    ? "AMBER" : severity.equals("test") ? "TEST" : "PUBLIC";
            int[] base = Layers.Emergency.draw(severity, words, now, brightness, true);
            int[] frame = Variants.layer(state, store.variant(state), base, now, brightness, 0, words);
            // Cell 6 is the middle of the top row.
            frame[6] = Faces.shade(brightness, .18);
            return frame;
        }
        if (state.startsWith("event:")) {
            String moment = state.substring(6);
            String spec = store.assignment(moment);
            if (store.variant(state).equals("classic") && !Specs.isClear(spec)) {
                Animations.Clip clip = Specs.clip(store, spec);
                long cycle = 0;
                for (int index = 0; index < clip.length(); index++) {
                    // A negative hold means the 90 ms default. Holds of 100, −1 and 200 make a 390
                    // ms cycle, and 150 ms into it shows the second frame.
                    cycle += clip.holdMs(index) < 0 ? 90 : clip.holdMs(index);
                }
                // floorMod keeps the position non-negative, and the last frame absorbs any
                // remainder.
                long clock = Math.floorMod(now, Math.max(1, cycle));
                int current = 0;
                for (; current < clip.length() - 1; current++) {
                    long hold = clip.holdMs(current) < 0 ? 90 : clip.holdMs(current);
                    if (clock < hold) break;
                    clock -= hold;
                }
                int[] frame = clip.frame(current).clone();
                for (int index = 0; index < frame.length; index++) {
                    frame[index] = Math.round(frame[index] * brightness / 255f);
                }
                return frame;
            }
            return Variants.words(moment.replace('_', ' ').toUpperCase(Locale.US),
                    now, brightness);
        }
        return layerFrame(layers.byName(state), SystemClock.elapsedRealtime(), brightness);
    }

    // A design or animation played in its chosen variant: reversed, or reduced to its outline.
    private Animations.Clip presentationClip(String spec) {
        Animations.Clip original = Specs.clip(store, spec);
        String id = store.variant(spec);
        return new Animations.Clip() {
            private int at(int index) {
                return id.equals("reverse") ? original.length() - 1 - index : index;
            }
            public int length() { return original.length(); }
            public boolean loops() { return original.loops(); }
            public long holdMs(int index) { return original.holdMs(at(index)); }
            public int[] frame(int index) {
                int[] frame = original.frame(at(index));
                if (!id.equals("outline")) return frame;
                // The outline is written into a copy, and the tests read the unchanged frame.
                // Clearing one cell therefore never changes a neighbour's test, and the clip's own
                // frames stay intact.
                int[] edge = frame.clone();
                // Only interior cells are tested, so rows and columns 0 and 12 keep their values.
                for (int y = 1; y < 12; y++) {
                    for (int x = 1; x < 12; x++) {
                        int p = y * 13 + x;
                        if (frame[p] > 0 && frame[p - 1] > 0 && frame[p + 1] > 0
                                && frame[p - 13] > 0
                                && frame[p + 13] > 0) edge[p] = 0;
                    }
                }
                return edge;
            }
        };
    }

    /**
     * Smart draws whichever face it chooses; when that is the resting face and the resting face is
     * not a built-in face, it plays the resting source instead.
     */
    private Source smartSource() {
        return new Source() {
            private String drew = "";

            public int[] frame(long now) {
                long wall = System.currentTimeMillis();
                String choice = Faces.smartChoice(context, store, wall);
                // smartFace is written on every frame, and step() reads it to name the owner.
                smartFace = choice;
                drew = choice;
                String rest = store.restingFace();
                // A built-in face is drawn directly. Only a resting face that is not built in
                // plays through its own cached source.
                if (!choice.equals(rest) || Faces.isFace(rest)) {
                    return Faces.frame(context, store, choice, store.faceBrightness(), wall, false);
                }
                if (resting == null || !rest.equals(restingSpec)) {
                    try {
                        resting = primarySource(rest);
                    } catch (Exception e) {
                        Log.w(TAG, "cannot rest on '" + rest + "'", e);
                        resting = primarySource("clock");
                    }
                    restingSpec = rest;
                }
                return resting.frame(now);
            }

            public long tickMs() {
                String rest = store.restingFace();
                if (drew.equals(rest) && !Faces.isFace(rest) && resting != null) return resting.tickMs();
                return Faces.tickMs(Faces.isFace(drew) ? drew : "clock", store);
            }
        };
    }

    private static Source constant(int[] frame, long tickMs) {
        return new Source() {
            public int[] frame(long now) {
                return frame;
            }

            public long tickMs() {
                return tickMs;
            }
        };
    }

    /** What is on screen now, for the settings screen to show and for the log to explain. */
    String showing() {
        return showing;
    }

    /** The transient playing right now, or empty. */
    String playing() {
        return showing.equals("transient") ? transientWhat : "";
    }

    /** Record a change of decision: layers learn whether they are visible and gestures follow. */
    private void show(String what) {
        // Repeating the same decision changes nothing. A new one drops the reveal and tells each
        // layer whether it is visible.
        if (what.equals(showing)) return;
        Log.i(TAG, "compositor shows " + what);
        // A reveal belongs to what was showing, so it goes with it.
        overlayUntil = 0;
        showing = what;
        if (what.equals("nothing")) {
            displayedState = "";
            displayedAutomatic = false;
        }
        layers.emergency.visible(what.equals("layer:emergency"));
        for (String name : Layers.NAMES) {
            try {
                layers.byName(name).visible(what.equals("layer:" + name));
            } catch (Exception e) {
                Log.w(TAG, "layer " + name + " could not follow the panel", e);
            }
        }
        gesturesChanged();
    }

    /** The layer states and the compositor's decision, for the settings screen and the log. */
    JSONObject describe() throws Exception {
        JSONArray layers = new JSONArray();
        for (String name : store.stateOrder()) {
            if (name.equals("emergency")) {
                layers.put(new JSONObject().put("name", name)
                        .put("on", store.alertOn("extreme") || store.alertOn("amber")
                                || store.alertOn("public") || store.alertOn("test"))
                        .put("active", this.layers.emergency.active())
                        .put("detail", this.layers.emergency.detail()));
                continue;
            }
            if (!Arrays.asList(Layers.NAMES).contains(name)) continue;
            Layers.Layer layer = this.layers.byName(name);
            layers.put(new JSONObject().put("name", name)
                    .put("on", store.layerOn(name))
                    .put("active", layer.active())
                    .put("detail", layer.detail()));
        }
        return new JSONObject().put("ok", true).put("layers", layers)
                .put("showing", showing)
                .put("playing", playing()).put("why", why)
                .put("primary", store.face())
                .put("primaryOnScreen", store.primaryOnScreen())
                .put("toyBound", toyBound).put("fps", fps)
                // what "smart" means right now
                .put("smart", Faces.smartChoice(context, store, System.currentTimeMillis()))
                .put("reveal", revealWords()).put("motion", motion.state())
                .put("arcadeControls", arcadeControls.status())
                .put("timerControls", timerControls.status())
                .put("tapCycle", store.tapCycle())
                .put("tapFaces", new JSONArray(store.tapFaces()));
    }

    /** The layer's current face, for the settings preview. */
    int[] preview(String name) {
        // A name with a colon is a manual state and previews through the same path as the panel.
        if (name.contains(":")) return manualFrame(name, SystemClock.elapsedRealtime(),
                store.faceBrightness());
        // Silent music previews a demo of the chosen visualizer style.
        if (name.equals("music") && !layers.music.active()) {
            return Layers.Music.demo(store.visualizerStyle(), System.currentTimeMillis(),
                    store.faceBrightness());
        }
        return layerFrame(layers.byName(name), SystemClock.elapsedRealtime(), store.faceBrightness());
    }

    /** A face as it would be drawn now, for previews. */
    int[] previewFace(String name, boolean toy) {
        return previewFace(name, toy, System.currentTimeMillis());
    }

    /** A face as it would be drawn at {@code at}, so a capture can be rendered reproducibly. */
    int[] previewFace(String name, boolean toy, long at) {
        if (name.startsWith("state:")) return preview(name.substring(6));
        if (Visualizer.isStyle(name)) {
            return Layers.Music.demo(name, at, store.faceBrightness());
        }
        if (name.startsWith("text:")) {
            int[][] strip = store.variant(name).equals("small")
                    ? Frames.smallStrip(name.substring(5), store.faceBrightness())
                    : Frames.textStrip(name.substring(5), store.faceBrightness());
            // A word that fits sits centred; longer text is shown where its scroll would be.
            return Frames.window(strip, strip[0].length <= 13
                    ? (strip[0].length - 13) / 2
                    : Math.floorMod(at / 80, strip[0].length + 13) - 13);
        }
        if (name.startsWith("design:") || name.startsWith("anim:") || name.startsWith("text:")) {
            Animations.Clip clip = presentationClip(name);
            // Walk to the requested time's place in the cycle.
            long duration = 0;
            for (int index = 0; index < clip.length(); index++) {
                // Frames without their own hold use the spec's default step, so the preview walks
                // the same cycle as playback.
                duration += clip.holdMs(index) < 0 ? Specs.stepMs(name) : clip.holdMs(index);
            }
            long within = Math.floorMod(at, Math.max(1, duration));
            for (int index = 0; index < clip.length(); index++) {
                long hold = clip.holdMs(index) < 0 ? Specs.stepMs(name) : clip.holdMs(index);
                if (within < hold) return clip.frame(index);
                within -= hold;
            }
            return clip.frame(0);
        }
        return Faces.frame(context, store, name, store.faceBrightness(), at, toy);
    }

    private void overlay(String text, long ms) {
        overlay(text, ms, OVERLAY_SCROLL_MS);
    }

    private void overlay(String text, long ms, long scrollMs) {
        long now = SystemClock.elapsedRealtime();
        overlayText = text;
        overlayScrollMs = scrollMs;
        // The overlay rides only on what is showing now.
        overlayOwner = ownerToken();
        overlaySince = now;
        overlayUntil = now + ms;
        synchronized (lock) {
            // Clearing shown makes sure the first overlay frame is sent.
            shown = null;
        }
        poke();
    }

    interface Source {
        int[] frame(long now);

        long tickMs();
    }

    /** Plays a clip, holding each frame for its own time or the default step. */
    static final class Player implements Source {
        private long due;
        private int index = -1;
        private final Animations.Clip clip;
        private final long stepMs;

        Player(Animations.Clip clip, long stepMs) {
            this.clip = clip;
            this.stepMs = stepMs;
        }

        @Override
        public int[] frame(long now) {
            // A Player advances at most one frame per call, even when several holds have passed.
            // The modulo wraps to the first frame and treats an empty clip as length 1.
            if (index < 0 || now >= due) {
                index = (index + 1) % Math.max(1, clip.length());
                long hold = clip.holdMs(index);
                due = now + (hold < 0 ? stepMs : hold);
            }
            return clip.frame(index);
        }

        @Override
        public long tickMs() {
            // The wait is never below 20 ms, even when the next frame is already due.
            return Math.max(20, due - SystemClock.elapsedRealtime());
        }
    }
}
