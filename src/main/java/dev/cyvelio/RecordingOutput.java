package dev.cyvelio;

import android.os.RemoteException;

/** Owns the activation barrier shared by ordinary clients and toy sessions. */
final class RecordingOutput {
    /**
     * Output is allowed only while not blocked, and only when interactive or for a ready toy
     * session.
     */
    interface Action { void run() throws RemoteException; }
    private boolean interactive = true;
    private boolean ready;
    private long sequence;
    private long toyToken;
    private boolean blocked;
    private boolean ownsDisplay;
    private boolean ownedAsToy;

    synchronized void setInteractive(boolean value) {
        if (interactive == value) return;
        interactive = value;
        // A mode change drops ownership, so an earlier owner's release no longer runs.
        ownsDisplay = false;
    }

    /** Starts a new, not yet ready toy session and returns its token. */
    synchronized long beginToySession() {
        // Token 0 means no session, so the sequence must never wrap.
        if (sequence == Long.MAX_VALUE) throw new IllegalStateException(
                "toy session sequence exhausted");
        toyToken = ++sequence;
        ready = false;
        ownsDisplay = false;
        return toyToken;
    }

    /** Marks the session ready if the token is the current one. */
    synchronized boolean activateToy(long token) {
        if (!currentToy(token)) return false;
        ready = true;
        return true;
    }

    /** Ends the session if the token is the current one. */
    synchronized boolean endToySession(long token) {
        if (!currentToy(token)) return false;
        toyToken = 0;
        ready = false;
        ownsDisplay = false;
        return true;
    }

    synchronized boolean currentToy(long token) {
        return token != 0 && token == toyToken;
    }

    synchronized boolean toyReady() {
        return toyToken != 0 && ready;
    }

    synchronized boolean interactive() {
        return interactive;
    }

    /** Drops toy readiness and display ownership. */
    synchronized void connectionLost() {
        ready = false;
        ownsDisplay = false;
    }

    private boolean allowed(boolean asToy) {
        // This reads as !blocked && (interactive || (asToy && toyReady())).
        return !blocked && (interactive || asToy && toyReady());
    }

    synchronized boolean send(Action action) throws RemoteException {
        return send(false, action);
    }

    /** Runs the action if output is allowed, without taking display ownership. */
    synchronized boolean control(boolean asToy, Action action) throws RemoteException {
        if (!allowed(asToy)) return false;
        action.run();
        return true;
    }

    /** Runs the action if output is allowed and records display ownership. */
    synchronized boolean send(boolean asToy, Action action) throws RemoteException {
        if (!allowed(asToy)) return false;
        action.run();
        ownsDisplay = true;
        // Remembers the role that took ownership, so release checks the same permission.
        ownedAsToy = asToy;
        return true;
    }

    /** Runs the release action only while this output owns the display and is still allowed. */
    synchronized void release(Action action) throws RemoteException {
        // Ownership is cleared before running, so a throwing release action is not retried.
        if (!ownsDisplay || !allowed(ownedAsToy)) return;
        ownsDisplay = false;
        action.run();
    }

    synchronized void setBlocked(boolean value) {
        if (blocked == value) return;
        blocked = value;
        // Unblocking never restores ownership.
        if (value) ownsDisplay = false;
    }

    synchronized boolean blocked() {
        return blocked;
    }
}
