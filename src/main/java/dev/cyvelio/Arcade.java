/*
 * Runs two small games, a catch game and a racer, on a 13×13 display whose rows are masked to the
 * widths in WIDTHS, keeping all state in static fields. A host selects a game, feeds input through
 * tilt, calibration and idle, and calls frame with a timestamp; frame advances the selected run by
 * the elapsed time and returns 169 brightness values, while an unselected game gets a fixed
 * preview. The racer moves through phases ready, play, crash, lives or over, score and exited,
 * with physics delegated to RacerEngine and copied back by sync; the catch game is stepped here in
 * fixed substeps. Best scores, styles and racer tuning persist in SharedPreferences once configure
 * supplies them.
 */
package dev.cyvelio;

import android.content.SharedPreferences;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The static synchronized methods all share the class lock, which guards the two Run objects
 * together with the selection, timing and input fields.
 */
final class Arcade {
    /**
     * Receives each racer event string, such as "crash", from raceStep once it has been logged.
     */
    interface Feedback { void event(String event); }
    /**
     * Row widths of the visible area, centred on each row; row 0 has width 5, so it spans columns
     * 4 to 8 because (13-5)/2 is 4. on and put both use this mask.
     */
    static final int[] WIDTHS = {5, 9, 11, 11, 13, 13, 13, 13, 13, 11, 11, 9, 5};

    /**
     * Per-game state. A restart replaces the whole object rather than resetting its fields, so
     * each field initialiser is the start-of-game value.
     */
    static final class Run {
        final String name;
        final Random rng;
        final ArrayList<double[]> traffic = new ArrayList<>();
        /**
         * Derived by refreshPause as manualPaused OR controlsPaused; it should not be set on its
         * own.
         */
        boolean paused;
        boolean manualPaused;
        boolean controlsPaused;
        boolean started;
        boolean over;
        boolean calibrated;
        boolean newBest;
        double calibration;
        int score, best, lives = 3, caught;
        int style;
        double time, x = 6, distance, scoreF, next = 18, speed = 6, dropY = 1, dropX = 6, phaseAge, grace;
        /**
         * Only the racer moves through phases; the catch game relies on started and over instead.
         */
        String phase = "ready", words = "";
        int crashCol = 6;
        RacerEngine racer;
        Run(String name, long seed) {
            this.name = name;
            this.rng = new Random(seed);
            // Only racer runs get an engine, so status and preview check racer for null.
            if ("racer".equals(name)) racer = new RacerEngine(this.rng);
        }
    }

    /**
     * The two seeds differ by one so the games do not share a random stream even when both are
     * created in the same nanosecond.
     */
    private static Run catchRun = new Run("catch", System.nanoTime()), racerRun = new Run("racer", System.nanoTime()+1);
    private static SharedPreferences prefs;
    private static String selected = "";
    /**
     * Timestamp of the previous frame; -1 makes the next frame count zero elapsed time, so
     * selection changes, pauses and restarts do not cause a jump.
     */
    private static long last = -1;
    private static double throttle, steering;
    static boolean sensorWaiting; static double sensorWaitAge; static boolean sensorTimedOut;
    static Runnable exitHandler;
    static synchronized boolean exitRequested(String name) { return isGame(name)&&name.equals(selected)&&("exited".equals(run(name).phase)||sensorTimedOut); }
    static synchronized void onExit(Runnable handler) { exitHandler=handler; }
    /**
     * Any change of waiting state restarts the 12-second timeout clock and clears an earlier
     * timeout.
     */
    static synchronized void sensorWaiting(boolean waiting) { if(sensorWaiting!=waiting){sensorWaiting=waiting;sensorTimedOut=false;sensorWaitAge=0;last=-1;} }
    static final ArrayDeque<String> eventLog = new ArrayDeque<>();
    static final ArrayDeque<JSONArray> sensorLog = new ArrayDeque<>();
    static void log(String value) { eventLog.addLast(value); while(eventLog.size()>500)eventLog.removeFirst(); }
    /**
     * Each row holds seven values in the order named by sensorColumns in diagnostics; at most
     * 12000 rows are kept, dropping the oldest first.
     */
    static synchronized void sensorSample(double time,double[] gravity,double[] angular) { if(options().optBoolean("recordSensors",false)) { sensorLog.addLast(new JSONArray(List.of(time,gravity[0],gravity[1],gravity[2],angular[0],angular[1],angular[2]))); while(sensorLog.size()>12000)sensorLog.removeFirst(); } }
    static synchronized JSONObject diagnostics() { JSONObject o=new JSONObject(); try { return o.put("events",new JSONArray(eventLog)).put("sensorColumns","seconds,gx,gy,gz,wx,wy,wz").put("sensorSamples",new JSONArray(sensorLog)).put("bounded",true); } catch(Exception e){throw new IllegalStateException(e);} }

    static Feedback feedback;
    static synchronized void feedback(Feedback value) { feedback = value; }
    static JSONObject optionDefaults() { try { return new JSONObject("{\"steer\":\"wheel\",\"throttle\":true,\"vibrate\":true,\"recordSensors\":false,\"invertX\":false,\"invertPitch\":false,\"dead\":5,\"full\":26,\"curve\":1.5,\"pitchDead\":9,\"pitchFull\":28,\"steadyRate\":0.6,\"stillRate\":0.06,\"stillFlat\":0.96,\"shakeRate\":4.5,\"drift\":30}"); } catch(Exception e){throw new IllegalStateException(e);} }
    /**
     * Only keys present in the defaults are copied from the saved JSON, so stale keys are dropped;
     * if the saved text fails to parse, the exception is swallowed and whatever has been merged so
     * far is returned.
     */
    static synchronized JSONObject options() { JSONObject o=optionDefaults(); if(prefs!=null) try { JSONObject saved=new JSONObject(prefs.getString("arcade.racer.options", "{}")); Iterator<String> keys=o.keys(); while(keys.hasNext()){String key=keys.next(); if(saved.has(key))o.put(key,saved.get(key));} } catch(Exception ignored){} return o; }
    /**
     * The new values are merged over the current options and fully checked before anything is
     * written. Every key must already exist, each value must match the type of its current value,
     * steer must be wheel or direct, and every tuning number must be finite and between 0 and 180.
     * full must exceed dead, pitchFull must exceed pitchDead, curve must be positive and stillFlat
     * at most 1. For example, {"dead":30} against the default full of 26 fails the range check and
     * saves nothing.
     */
    static synchronized void setOptions(JSONObject values) { Entitlements.requireGestures(); JSONObject o=options(); try { Iterator<String> keys=values.keys(); while(keys.hasNext()) { String key=keys.next(); if(!o.has(key))throw new IllegalArgumentException("unknown option "+key); Object value=values.get(key), old=o.get(key); if(((old instanceof Boolean)&&!(value instanceof Boolean))||((old instanceof Number)&&!(value instanceof Number))||((old instanceof String)&&!(value instanceof String)))throw new IllegalArgumentException("invalid option "+key); o.put(key,value); } if(!Arrays.asList("wheel","direct").contains(o.getString("steer")))throw new IllegalArgumentException("steer must be wheel or direct"); String[] numbers={"dead","full","curve","pitchDead","pitchFull","steadyRate","stillRate","stillFlat","shakeRate","drift"}; for(String key:numbers){double value=o.getDouble(key);if(!Double.isFinite(value)||value<0||value>180)throw new IllegalArgumentException("invalid tuning "+key);} if(o.getDouble("full")<=o.getDouble("dead")||o.getDouble("pitchFull")<=o.getDouble("pitchDead")||o.getDouble("curve")<=0||o.getDouble("stillFlat")>1)throw new IllegalArgumentException("invalid tuning range"); if(prefs!=null) prefs.edit().putString("arcade.racer.options", o.toString()).apply(); } catch(JSONException e){throw new IllegalArgumentException(e);} }
    /**
     * Lets a shake dismiss the racer score screen by reusing action, which still applies the
     * 0.8-second minimum.
     */
    static synchronized void scoreShake() { if("racer".equals(selected)&&"score".equals(run(selected).phase))action(selected); }

    static synchronized void calibration(double fraction, boolean ready) {
        if (!isGame(selected)) return;
        Run run = run(selected);
        // Clamped to 0..1 because progress lights that fraction of the ring.
        run.calibration = Math.max(0, Math.min(1, fraction));
        run.calibrated = ready;
        if (ready && !run.manualPaused && "racer".equals(selected) && (!run.started || "ready".equals(run.phase))) {
            // resume a running race with a short grace period, otherwise begin a new one
            if (run.started && !run.over) { run.racer.safeUntil = run.racer.time + 1; run.phase = "play"; refreshPause(run); last = -1; }
            else restart(selected);
        }
    }

    static synchronized void prepareResume() {
        if (!"racer".equals(selected)) return;
        Run run = run(selected);
        // Sends an active race back to ready and clears calibration, so calibration must report
        // ready again before play resumes.
        if (run.started && !run.over && "play".equals(run.phase)) { run.phase = "ready"; run.calibrated = false; }
    }

    static synchronized boolean wantsRecenter() { return isGame(selected) && "ready".equals(run(selected).phase) && run(selected).started; }

    static synchronized void idle(double lyingSeconds, boolean steady) {
        if (!isGame(selected)) return;
        Run run = run(selected);
        // Exits after more than 300 seconds lying still while paused, or more than 120 seconds
        // before a start or on the score screen; release sets the controls pause before the phase
        // becomes exited.
        if ((run.paused && lyingSeconds > 300) || ((!run.started || "score".equals(run.phase)) && lyingSeconds > 120)) {
            release(); run.phase = "exited"; if (exitHandler != null) exitHandler.run();
        }
        // Leaves the score screen only once the text has had time to scroll through, as computed
        // by scoreSeconds.
        if (!run.manualPaused && "score".equals(run.phase) && steady && run.phaseAge > scoreSeconds(run)) { run.phase = "ready"; run.phaseAge = 0; run.calibrated = false; }
    }

    static boolean isGame(String name) { return "catch".equals(name) || "racer".equals(name); }
    /**
     * Any name other than "catch" maps to the racer run, so callers check isGame first.
     */
    static Run run(String name) { return "catch".equals(name) ? catchRun : racerRun; }

    static synchronized void configure(SharedPreferences value) {
        if (prefs == value) return;
        prefs = value;
        for (Run run : new Run[]{catchRun, racerRun}) {
            // floorMod keeps any stored integer in 0..1; a stored -1 becomes 1.
            run.style = Math.floorMod(value.getInt("arcade." + run.name + ".style", 0), 2);
            run.best = value.getInt("arcade." + run.name + ".best", 0);
        }
    }

    static synchronized void select(String name) {
        if (!isGame(name)) return;
        selected = name; last = -1; throttle = 0; steering = 0;
    }

    static synchronized void start(String name) {
        if (!isGame(name)) throw new IllegalArgumentException("unknown game");
        Run run = run(name);
        // A finished, exited or never-started game restarts; otherwise this only clears the manual
        // pause.
        if (!run.started || run.over || "exited".equals(run.phase)) restart(name); else pause(name,false);
    }

    static synchronized void pause(String name,boolean paused) {
        if (!isGame(name)) throw new IllegalArgumentException("unknown game");
        Run run = run(name);
        run.manualPaused = paused;
        refreshPause(run);
    }

    static void refreshPause(Run run) {
        boolean value = run.manualPaused || run.controlsPaused;
        // Nothing happens unless the combined state changes, so saveBest runs once on entering a
        // pause.
        if(run.paused == value) return;
        run.paused = value;
        if(value) saveBest(run);
        if(run.name.equals(selected)) last = -1;
    }

    static synchronized void action(String name) {
        if (!isGame(name)) return;
        Run run = run(name);
        // A manual pause takes priority, so the first action only unpauses.
        if (run.manualPaused) { pause(name,false); return; }
        // The score screen ignores actions during its first 0.8 seconds.
        if ("racer".equals(name) && "score".equals(run.phase)) { if(run.phaseAge>.8) { run.phase="ready"; run.phaseAge=0; run.calibrated=false; } return; }
        if (!run.started || run.over) restart(name);
        else if (run.paused && "racer".equals(name)) { run.phase="ready"; run.calibrated=false; last=-1; }
    }

    static synchronized void restart(String name) {
        // The new seed comes from the old run's generator, so runs form a repeatable chain from
        // the first seed. best, style, calibration and the controls pause carry over, while the
        // manual pause resets to false with the new object.
        if (!isGame(name)) return; Run old = run(name); saveBest(old); log(name+" restart"); Run run=new Run(name,old.rng.nextLong()); run.best=old.best; run.style=old.style; run.started=true; run.phase="play"; run.calibrated=old.calibrated; run.controlsPaused=old.controlsPaused; run.paused=run.controlsPaused;
        if("catch".equals(name))catchRun=run;else racerRun=run; if(name.equals(selected)) { last=-1;throttle=0;steering=0;sensorTimedOut=false;sensorWaitAge=0; }
    }

    static synchronized void reloadStyles() {
        if (prefs == null) return;
        for (Run r : new Run[]{catchRun, racerRun}) r.style = Math.floorMod(prefs.getInt("arcade." + r.name + ".style", 0), 2);
    }

    static String[] styleIds() { return new String[]{"classic","outline"}; }
    static synchronized String selectedStyle(String name) { return run(name).style==0?"classic":"outline"; }
    static synchronized void setStyle(String name,String style) { if(!isGame(name) || (!"classic".equals(style)&&!"outline".equals(style))) throw new IllegalArgumentException("unknown arcade presentation"); Run run=run(name); run.style="outline".equals(style)?1:0; if(prefs!=null) prefs.edit().putInt("arcade."+name+".style",run.style).apply(); }
    static synchronized void cycle(String name) { if(isGame(name)) setStyle(name, run(name).style==0?"outline":"classic"); }

    static synchronized int[] preview(String name, int brightness) {
        // A fresh run with seed 42 makes every preview identical; the catch drop sits at row 5,
        // and the racer gets a single car in play.
        Run r = new Run(name, 42); r.started=true; r.style=run(name).style; r.dropY=5; if(r.racer!=null){r.racer.cars.add(new RacerEngine.Car(7,5,2));r.phase="play";}
        int[] f = draw(r);
        // Scales each value by brightness/255 after clamping; at brightness 128 a full 255 becomes
        // 128.
        for (int i = 0; i < 169; i++) f[i] = f[i] * Math.max(0, Math.min(255, brightness)) / 255;
        return f;
    }

    static void saveBest(Run run) {
        if (prefs != null) prefs.edit().putInt("arcade." + run.name + ".best", run.best).apply();
    }

    static synchronized double playerPosition() { return isGame(selected) ? run(selected).x : 6.0; }

    static synchronized void tilt(double x, double y) { steering = finite(x); throttle = finite(y); }

    /**
     * NaN and infinities become 0; other values are clamped, so 1.7 becomes 1.
     */
    static double finite(double value) { return Double.isFinite(value) ? Math.max(-1, Math.min(1, value)) : 0; }

    static synchronized void pause(boolean value) {if(isGame(selected)){Run run=run(selected);run.controlsPaused=value;refreshPause(run);}}

    static synchronized void release() { pause(true); throttle=0; steering=0; }

    static synchronized String detail(String name) {
        Run r = run(name);
        return (("catch".equals(name) ? "GLYPH CATCH" : "GLYPH RACER") + " SCORE " + r.score + " BEST " + r.best + " LIVES " + r.lives);
    }

    static synchronized JSONObject status(String name) {
        Run r=run(name); JSONObject o=new JSONObject(); try {
            o.put("mode",r.paused?"paused":r.phase).put("manualPaused",r.manualPaused).put("pauseReason",r.manualPaused?"manual":r.controlsPaused?"controls":"none").put("calibration",r.calibration).put("sensorWaiting",sensorWaiting).put("sensorTimeout",sensorWaiting&&sensorWaitAge>12).put("passed",r.racer==null?0:r.racer.passed).put("distance",r.racer==null?0:r.racer.distance).put("score",r.score).put("best",r.best).put("lives",r.lives).put("style",r.style).put("presentation",r.style==0?"classic":"outline");
        } catch(Exception e){throw new IllegalStateException(e);} return o; }

    static synchronized int[] frame(String name, long now, int brightness) {
        if (!isGame(name)) return new int[169];
        if (!name.equals(selected)) return preview(name, brightness);
        // now and last are taken as milliseconds. dt is capped at 0.05 s for physics, so a 200 ms
        // gap gives an elapsed of 0.2 but a dt of 0.05.
        Run run = run(name); double elapsed = last >= 0 ? Math.max(0, (now - last) / 1000.0) : 0; double dt = Math.min(.05, elapsed); last = now;
        // While sensors are awaited, one dot circles clockwise from the top centre at radius 6 and
        // four radians per second. After 12 seconds the timeout is logged and the exit handler
        // called once, then "NO SENSORS" scrolls one column every 0.07 s.
        if(sensorWaiting){sensorWaitAge+=elapsed; int[] f=new int[169]; if(sensorWaitAge>12){if(!sensorTimedOut){sensorTimedOut=true;log("sensor startup timeout");if(exitHandler!=null)exitHandler.run();}f=Frames.window(Frames.textStrip("NO SENSORS",255),(int)((sensorWaitAge-12)/.07)-13,4);} else { double a=sensorWaitAge*4; put(f,(int)Math.round(6-Math.cos(a)*6),(int)Math.round(6+Math.sin(a)*6),200); } int b=Math.max(0,Math.min(255,brightness)); for(int i=0;i<169;i++) f[i]=f[i]*b/255; return f; }
        // Racer phases other than play use the full elapsed time so their animations keep real
        // time; the catch game updates best on every frame and saves it when the game ends.
        if (!run.paused) { if("racer".equals(name)) tickRacer(run, "play".equals(run.phase) ? dt : elapsed); else if (run.started && !run.over) { step(run, dt, steering, throttle); if (run.score > run.best) run.best = run.score; if (run.over) saveBest(run); } }
        int[] frame = draw(run); int b = Math.max(0, Math.min(255, brightness)); for (int i=0;i<frame.length;i++) frame[i]=frame[i]*b/255; return frame;
    }

    /**
     * The racer hands its whole dt to the engine; the catch game caps dt at one second and splits
     * it into substeps of at most 1/120 s, so 0.05 s gives six steps. The 1e-9 threshold stops a
     * near-zero trailing step left by rounding.
     */
    static void step(Run r, double dt, double steer, double gas) {
        if (!Double.isFinite(dt) || dt < 0) throw new IllegalArgumentException("finite nonnegative dt required");
        if("racer".equals(r.name)){raceStep(r, dt, finite(steer), finite(gas));return;}
        double remaining = Math.min(dt, 1);
        while (remaining > 1e-9 && !r.over) {
            double h = Math.min(remaining, 1.0 / 120.0); remaining -= h; r.time += h;
            if ("catch".equals(r.name)) catchStep(r, h, finite(steer));
            else raceStep(r, h, finite(steer), finite(gas));
        }
        r.score = (int)r.scoreF;
    }

    static void catchStep(Run r, double dt, double steer) {
        // Full tilt moves the paddle 9 columns per second, clamped to columns 2..10.
        r.x = Math.max(2, Math.min(10, r.x + steer * 9 * dt));
        // The fall speed starts at 2.4 rows per second and gains 0.12 per catch, with the bonus
        // capped at 2.6 from 22 catches on, giving at most 5 rows per second.
        r.dropY += (2.4 + Math.min(2.6, r.caught * .12)) * dt;
        if (r.dropY >= 9) {
            // A catch needs the drop within one column of the rounded paddle; x 6.4 rounds to 6,
            // so a drop in column 7 is caught.
            boolean hit = Math.abs(r.dropX - Math.round(r.x)) <= 1;
            if (hit) { r.caught++; r.scoreF += 10; } else if(--r.lives==0){r.over=true;return;}
            // The next drop restarts at row 1 in a random column from 2 to 10.
            r.dropY = 1; r.dropX = 2 + r.rng.nextInt(9);
        }
    }

    /**
     * With the throttle option off, gas is forced to zero. Engine state is copied before the
     * events are handled, so a crash records the engine's current column for the ripple drawn by
     * racerScene.
     */
    static void raceStep(Run r,double dt,double steer,double gas) { if(!options().optBoolean("throttle",true))gas=0; List<String> events=r.racer.step(dt,steer,gas); sync(r); for(String event:events){log("racer "+r.time+" "+event+" x="+r.x); if(feedback!=null)feedback.event(event); if("crash".equals(event)){r.phase="crash";r.phaseAge=0;r.crashCol=r.racer.playerCol();}} }
    static void sync(Run r){RacerEngine e=r.racer;r.x=e.x;r.time=e.time;r.distance=e.distance;r.score=e.score;r.scoreF=e.scoreF;r.lives=e.lives;r.over=e.over;r.speed=e.speed;r.grace=e.safeUntil;}
    /**
     * Phase timings: crash lasts 0.7 s and moves to over or lives, lives lasts 1.1 s before play,
     * and over lasts 1 s before score. The racer's best is updated only at that last step, where
     * words is built for the scrolling score text.
     */
    static void tickRacer(Run r,double dt){r.phaseAge+=dt;if("play".equals(r.phase)&&r.started){raceStep(r,dt,steering,throttle);return;} if("crash".equals(r.phase)&&r.phaseAge>.7){r.phase=r.over?"over":"lives";r.phaseAge=0;}else if("lives".equals(r.phase)&&r.phaseAge>1.1){r.phase="play";r.phaseAge=0;}else if("over".equals(r.phase)&&r.phaseAge>1){r.newBest=r.score>r.best;if(r.newBest){r.best=r.score;saveBest(r);}r.words=r.newBest?"NEW BEST "+r.score:"SCORE "+r.score+"  BEST "+r.best;r.phase="score";r.phaseAge=0;}}

    /**
     * Counts six columns per character plus the 13-column display, at 0.07 s per column; "SCORE 40
     * BEST 90" has 17 characters, giving 115 columns, or 8.05 s.
     */
    static double scoreSeconds(Run r) { int columns=13+r.words.length()*6; return columns*.07; }

    /**
     * The order of checks matters: a manual pause dims every phase and draws two bars first. A
     * crash dims the scene to 40% and draws a ring growing 14 cells per second from row 9.5 at the
     * crash column, filling dark cells with 120 for the first 0.08 s. Lives shows three plus
     * signs, bright for each remaining life. Over fills from the bottom in 0.6 s, then fades out
     * over 0.4 s.
     */
    static int[] racerScene(Run r){int[] f=r.racer.draw(r.style);double age=r.phaseAge;if(r.manualPaused){for(int i=0;i<169;i++)f[i]*=.25;for(int y=4;y<=8;y++)for(int x:new int[]{4,5,7,8})put(f,y,x,r.style==0?90:128);return f;}if(!r.started||"ready".equals(r.phase))return progress(r.calibration);if("crash".equals(r.phase)){double radius=age*14;for(int y=0;y<13;y++)for(int x=0;x<13;x++){int i=y*13+x,v=(int)(f[i]*.4);if(Math.abs(Math.hypot(y-9.5,x-r.crashCol)-radius)<.9)v=255;if(age<.08&&v==0)v=120;put(f,y,x,v);}return f;}if("lives".equals(r.phase)){f=new int[169];for(int i=0;i<3;i++)for(int y=5;y<=7;y++)for(int x=i*3+2;x<=i*3+4;x++)if(y==6||x==i*3+3)put(f,y,x,i<r.lives?220:18);return f;}if("over".equals(r.phase)){int level=(int)(age/.6*13);for(int y=0;y<13;y++)for(int x=0;x<13;x++){int v=f[y*13+x];if(12-y<level)v=180;if(age>.6)v=(int)(v*Math.max(0,1-(age-.6)/.4));put(f,y,x,v);}return f;}if("score".equals(r.phase)){int[][]strip=Frames.textStrip(r.words,255);return Frames.window(strip,(int)(age/.07)-13,4);}if("exited".equals(r.phase))return new int[169];if(r.paused){for(int i=0;i<169;i++)f[i]*=.25;for(int y=4;y<=8;y++)for(int x:new int[]{4,5,7,8})put(f,y,x,r.style==0?90:128);}return f;}

    /**
     * Collects the edge cells of the mask, meaning lit cells with at least one unlit neighbour,
     * and sorts them clockwise by angle from the top centre around cell (6,6). It then lights the
     * first rint(count × fraction) of them at 160 and leaves the rest at 10.
     */
    static int[] progress(double fraction){int[] f=new int[169];List<int[]>e=new ArrayList<>();for(int y=0;y<13;y++)for(int x=0;x<13;x++)if(on(y,x)&&(!on(y-1,x)||!on(y+1,x)||!on(y,x-1)||!on(y,x+1)))e.add(new int[]{y,x});e.sort(Comparator.comparingDouble(p->(Math.atan2(p[1]-6,-(p[0]-6))+6.283185307179586)%6.283185307179586));int lit=(int)Math.rint(e.size()*fraction);for(int i=0;i<e.size();i++)put(f,e.get(i)[0],e.get(i)[1],i<lit?160:10);return f;}
    static boolean on(int y,int x){return y>=0&&y<13&&x>=(13-WIDTHS[y])/2&&x<13-(13-WIDTHS[y])/2;}

    /**
     * Writes outside the mask are ignored, so drawing code can run past the edges without index
     * errors.
     */
    static void put(int[] f,int y,int x,int v){if(y>=0&&y<13&&x>=(13-WIDTHS[y])/2&&x<WIDTHS[y]+(13-WIDTHS[y])/2)f[y*13+x]=v;}

    /**
     * Before a start the catch game shows a play triangle and three dots, and after game over a
     * diagonal cross. While playing it draws a cup-shaped paddle on rows 9–10, the drop, a dim
     * trail in outline style and one dot per life on row 12; a pause replaces everything with two
     * bars.
     */
    static int[] draw(Run r) { if("racer".equals(r.name)) return racerScene(r); int[] f=new int[169]; if(!r.started){for(int y=3;y<=7;y++)for(int x=5;x<=Math.min(y-3,7-y)+5;x++)put(f,y,x,255);for(int x=4;x<=8;x+=2)put(f,10,x,128);return f;} if(r.over){for(int i=3;i<=9;i++){put(f,i,i,255);put(f,i,12-i,255);}return f;} if("catch".equals(r.name)){int x=(int)Math.round(r.x);for(int k=-1;k<=1;k++)put(f,10,x+k,255);put(f,9,x-1,255);put(f,9,x+1,255);int y=(int)Math.round(r.dropY);put(f,y,(int)r.dropX,255);if(r.style==1)put(f,y-1,(int)r.dropX,64);} for(int i=0;i<r.lives;i++)put(f,12,4+i*2,128); if(r.paused){f=new int[169]; for(int y=4;y<=8;y++){put(f,y,4,128);put(f,y,8,128);}} return f; }
}
