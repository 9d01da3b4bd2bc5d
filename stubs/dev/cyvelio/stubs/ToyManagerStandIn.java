/*
 * Unlike a binding made through bindService, no ServiceConnection receives the IBinder that onBind
 * returns. Toys are looked for only in this app's own package.
 */
package dev.cyvelio.stubs;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the phone's Glyph Toy manager, which only the phone has. It finds the app's toys as
 * the phone does, by the toy action and their meta-data in the manifest, binds the one the user
 * chose (the service sees onBind with the toy intent) and unbinds it on stop.
 */
public final class ToyManagerStandIn {
    static final String ACTION = "com.nothing.glyph.TOY";
    static final String NAME = "com.nothing.glyph.toy.name";

    private final Application app;
    private ServiceController<? extends Service> bound;
    private Intent intent;
    private String label = "";

    public ToyManagerStandIn(Application app) { this.app = app; }

    /** Binds the toy {@code wanted}, the name its class has after T_. */
    public ToyManagerStandIn bind(String wanted) throws ClassNotFoundException {
        List<String> known = new ArrayList<>();
        for (ResolveInfo found : app.getPackageManager().queryIntentServices(
                new Intent(ACTION).setPackage(app.getPackageName()), PackageManager.GET_META_DATA)) {
            ServiceInfo toy = found.serviceInfo;
            String shown = toy.metaData == null ? "" : app.getString(toy.metaData.getInt(NAME));
            String id = toy.name.substring(toy.name.lastIndexOf(".T_") + 3);
            known.add(id + " (" + shown + ")");
            if (!id.equals(wanted)) continue;
            intent = new Intent(ACTION).setComponent(new ComponentName(toy.packageName, toy.name));
            bound = Robolectric.buildService(Class.forName(toy.name).asSubclass(Service.class), intent).create();
            bound.get().onBind(intent);
            label = shown;
            return this;
        }
        throw new IllegalArgumentException("no Glyph Toy '" + wanted + "'; the app has " + String.join(", ", known));
    }

    public String label() { return label; }

    public void unbind() {
        if (bound == null) return;
        bound.get().onUnbind(intent);
        bound.destroy();
        bound = null;
    }
}
