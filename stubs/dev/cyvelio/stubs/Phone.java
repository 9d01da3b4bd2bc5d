/*
 * Nothing runs between ticks, unlike a phone whose system works on its own. Started services,
 * notification deliveries, permission answers and the main looper's clock all move forward only
 * inside tick.
 */
package dev.cyvelio.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * The phone the start runs the app on, under Robolectric (used by Start and by StartTest). It
 * installs the Glyph stand-in, launches MainActivity from the launcher intent as the home screen
 * does, creates and starts each service the app starts as the system would, binds NotificationRelay
 * through the notification stand-in and the chosen Glyph Toy through the toy manager stand-in. As a
 * phone does, it reports its battery from boot (the sticky ACTION_BATTERY_CHANGED), has a calendar
 * (CalendarStandIn) and a contacts app (ContactsStandIn), answers each permission request as a user
 * tapping Allow, and locks its screen when asked; the system properties battery, plugged, screen,
 * calendar and contact set them up (README, "Start"). Each tick keeps the main looper and its clock
 * going with real time and writes what the phone shows to a folder: frames.txt (every frame the
 * Glyph stand-in receives: channel, time, 13x13 grid),
 * frame.txt (the latest one) and screen.png (the activity, checked each second, written on change).
 */
public final class Phone {
    /** The screen the activity is laid out on (Robolectric qualifiers). */
    public static final String SCREEN = "w411dp-h891dp-port-xhdpi";
    private static final DateTimeFormatter TIME =
            DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS").withZone(ZoneId.systemDefault());

    public final Application app = RuntimeEnvironment.getApplication();
    public final GlyphStandIn glyph = GlyphStandIn.shared().install(app);
    private final NotificationStandIn notifications = new NotificationStandIn(app);
    private final ToyManagerStandIn toys = new ToyManagerStandIn(app);
    private final ContactsStandIn contacts = ContactsStandIn.install(System.getProperty("contact"));
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private final ConcurrentLinkedQueue<GlyphStandIn.Frame> arrived = new ConcurrentLinkedQueue<>();
    private final long clockBase = SystemClock.uptimeMillis(), realBase = System.nanoTime();
    private final File folder;
    private final Writer frames;
    private ActivityController<? extends Activity> activity;
    private int startId;
    private long shotAt;
    private int[] shown;
    private ShadowActivity.PermissionsRequest answered;

    private Phone(File folder) throws IOException {
        this.folder = folder;
        folder.mkdirs();
        frames = new FileWriter(new File(folder, "frames.txt"));
        // One stand-in serves the whole run (GlyphStandIn.shared); this phone keeps its own frames.
        glyph.clear();
        glyph.listen(arrived::add);
    }

    /** Starts the app with the Glyph Toy {@code toy} bound ("" binds none), writing to {@code folder}. */
    public static Phone start(String toy, File folder) throws Exception {
        Phone phone = new Phone(folder);
        boolean plugged = "1".equals(System.getProperty("plugged"));
        int level = Integer.parseInt(System.getProperty("battery", "80"));
        // The voltage is made from the level as 3600 + 6 × level millivolts, so a level of 80
        // reports 4080, not a value read from a battery.
        phone.app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_PLUGGED, plugged ? BatteryManager.BATTERY_PLUGGED_AC : 0)
                .putExtra(BatteryManager.EXTRA_STATUS, !plugged ? BatteryManager.BATTERY_STATUS_DISCHARGING
                        : level >= 100 ? BatteryManager.BATTERY_STATUS_FULL : BatteryManager.BATTERY_STATUS_CHARGING)
                .putExtra(BatteryManager.EXTRA_VOLTAGE, 3600 + 6 * level));
        String calendar = System.getProperty("calendar", "");
        CalendarStandIn.install(calendar.isEmpty() ? null : Path.of(calendar));
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(phone.app.getPackageName());
        ActivityInfo home = phone.app.getPackageManager().resolveActivity(launch, 0).activityInfo;
        launch.setComponent(new ComponentName(home.packageName, home.name)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        phone.activity = Robolectric.buildActivity(Class.forName(home.name).asSubclass(Activity.class), launch).setup();
        phone.startServices();
        phone.notifications.bind();
        if ("off".equals(System.getProperty("screen"))) {
            shadowOf(phone.app.getSystemService(PowerManager.class)).setIsInteractive(false);
            phone.app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        }
        if (!toy.isEmpty()) phone.toys.bind(toy);
        phone.tick();
        return phone;
    }

    public String toy() { return toys.label(); }

    /** Runs the phone for a moment: started services, notifications, dialogs and picks, main looper, output. */
    public void tick() throws Exception {
        startServices();
        notifications.tick();
        allow();
        contacts.answer(activity.get());
        // The clock jumps to real time, so tasks that came due while the main thread was busy run
        // once, late, as on a busy phone.
        long behind = clockBase + (System.nanoTime() - realBase) / 1_000_000 - SystemClock.uptimeMillis();
        if (behind > 0) ShadowSystemClock.advanceBy(Duration.ofMillis(behind));
        shadowOf(Looper.getMainLooper()).idle();
        writeFrames();
        if (System.currentTimeMillis() - shotAt >= 1000) screenshot();
        Thread.sleep(10);
    }

    /** Unbinds the toy and the listener, closes the activity and the services. */
    public void stop() throws IOException {
        toys.unbind();
        notifications.unbind();
        if (activity != null) activity.pause().stop().destroy();
        for (ServiceController<? extends Service> service : services.values()) service.destroy();
        shadowOf(Looper.getMainLooper()).idle();
        writeFrames();
        frames.close();
    }

    /**
     * Robolectric only records started services; create and start the app's own as the system
     * would. It records binds too: those of the phone's services reach the stand-ins.
     */
    private void startServices() throws ClassNotFoundException {
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            // An intent naming another app's service is skipped here, whereas the system would
            // start that app's service.
            if (!started.getComponent().getPackageName().equals(app.getPackageName())) continue;
            String name = started.getComponent().getClassName();
            ServiceController<? extends Service> service = services.get(name);
            if (service == null) services.put(name, service = Robolectric.buildService(
                    Class.forName(name).asSubclass(Service.class), started).create());
            // One startId counter serves every service, so the ids a single service sees can skip
            // numbers, while Android numbers start requests per service; the flags are always 0.
            service.withIntent(started).startCommand(0, ++startId);
        }
    }

    /** The permission dialog: a new request is answered as a user tapping Allow. */
    private void allow() {
        ShadowActivity.PermissionsRequest asked = shadowOf(activity.get()).getLastRequestedPermission();
        // No dialog is shown and a request is never refused, so code for a denied permission never
        // runs here.
        if (asked == null || asked == answered) return;
        answered = asked;
        shadowOf(app).grantPermissions(asked.requestedPermissions);
        int[] granted = new int[asked.requestedPermissions.length];
        Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
        activity.get().onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, granted);
    }

    private void writeFrames() throws IOException {
        String last = null;
        for (GlyphStandIn.Frame frame; (frame = arrived.poll()) != null; ) {
            last = frame.channel + " " + TIME.format(Instant.ofEpochMilli(frame.at)) + "\n" + frame.grid() + "\n";
            frames.write(last);
        }
        if (last == null) return;
        frames.flush();
        Files.writeString(new File(folder, "frame.txt").toPath(), last);
    }

    private void screenshot() throws IOException {
        shotAt = System.currentTimeMillis();
        View decor = activity.get().getWindow().getDecorView();
        DisplayMetrics screen = app.getResources().getDisplayMetrics();
        int width = screen.widthPixels, height = screen.heightPixels;
        if (decor.getWidth() != width || decor.getHeight() != height || decor.isLayoutRequested()) {
            decor.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
            decor.layout(0, 0, width, height);
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        if (Arrays.equals(pixels, shown)) return;
        shown = pixels;
        File part = new File(folder, "screen.png.part");
        try (OutputStream out = new FileOutputStream(part)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Files.move(part.toPath(), new File(folder, "screen.png").toPath(), StandardCopyOption.REPLACE_EXISTING);
    }
}
