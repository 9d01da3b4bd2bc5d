/*
 * Bound service that ties each client binding to a toy session on the shared Panel and reports
 * bound and unbound state to the Compositor. onBind ends any earlier session and opens a new
 * Binding, which takes a session token and is registered as the panel's listener. onUnbind and
 * onDestroy end the session through stopBinding. Client messages arrive on a main-thread Messenger
 * and are only logged.
 */
package dev.cyvelio;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;

public class GlyphToyService extends Service {
    private static final String TAG = "CyveLioToy";
    private static final int MSG_GLYPH_TOY = 1;
    private static final String EVENT_KEY = "data";

    /**
     * Only messages with what == MSG_GLYPH_TOY are handled. The bundle's data string is logged,
     * and a missing bundle logs null.
     */
    private final Messenger messenger = new Messenger(new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message message) {
            if (message.what != MSG_GLYPH_TOY) {
                super.handleMessage(message);
                return;
            }
            Bundle payload = message.getData();
            String event = payload == null ? null : payload.getString(EVENT_KEY);
            Log.i(TAG, "toy event " + event);
        }
    });

    private Binding binding;

    /**
     * Face handed to the Compositor when the toy binds. Subclasses may override it.
     */
    protected String toyFace() {
        return "";
    }

    private String getClassName() {
        return getClass().getName();
    }

    @Override
    public IBinder onBind(Intent intent) {
        stopBinding();
        binding = new Binding(Panel.shared(this));
        binding.panel.connect(binding);
        return messenger.getBinder();
    }

    private void stopBinding() {
        Binding previous = binding;
        // Clearing the field first makes current() false for the old Binding, so its later
        // callbacks do nothing.
        binding = null;
        if (previous == null) return;
        // The Compositor hears of the unbind only when ending the session returns true, but the
        // listener is forgotten either way.
        if (previous.panel.endToySession(previous.token)) {
            Journal.note("toy: unbound " + getClassName() + "; screen-off output yielded");
            Compositor.get(this).toyBound(false, "", getClassName());
        }
        previous.panel.forget(previous);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        stopBinding();
        return false;
    }

    @Override
    public void onDestroy() {
        stopBinding();
        super.onDestroy();
    }

    private final class Binding implements Panel.Listener {
        final Panel panel;
        final long token;

        Binding(Panel panel) {
            this.panel = panel;
            token = panel.beginToySession();
        }

        /**
         * True only while this is the service's binding and the panel still holds its token as the
         * current toy.
         */
        boolean current() {
            return binding == this && panel.currentToy(token);
        }

        @Override
        public void onConnected(boolean availableAtConnect) {
            if (!current()) return;
            boolean ready = availableAtConnect || panel.isRegistered();
            Journal.note("toy: connected " + getClassName() + " ready=" + ready);
            if (!ready) return;
            Compositor compositor = Compositor.get(GlyphToyService.this);
            compositor.toyBound(true, toyFace(), getClassName());
            // current() is checked again before activation, so a binding replaced during toyBound
            // does not activate. The gesture update and poke follow only a successful activation.
            if (current() && panel.activateToy(token)) {
                compositor.gesturesChanged();
                compositor.poke();
            }
        }

        @Override
        public void onLost() {
            if (current()) Compositor.get(GlyphToyService.this).toyBound(false, "", getClassName());
        }
    }
}
