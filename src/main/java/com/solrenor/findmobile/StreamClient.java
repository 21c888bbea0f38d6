package com.solrenor.findmobile;

import android.content.Context;
import android.os.PowerManager;
import android.util.Log;

import com.solrenor.findmobile.core.J;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;

/**
 * Keeps the member's event stream open, hands each line to Core as an event
 * and reconnects with a growing backoff when it drops.
 */
final class StreamClient implements Runnable {

    private static final String TAG = "FindMobile";
    private static final long WAIT_MIN_MS = 2_000;
    private static final long WAIT_MAX_MS = 60_000;

    private final Core core;
    private final PowerManager.WakeLock awake;
    /**
     * Lock object for the reconnect wait; kick() notifies it.
     */
    private final Object pause = new Object();

    private volatile boolean stopped;
    /** The live connection, so stop() can free the reader without waiting it out. */
    private volatile HttpURLConnection open;
    private Thread thread;

    StreamClient(Core core) {
        this.core = core;
        PowerManager pm = (PowerManager) core.ctx.getSystemService(Context.POWER_SERVICE);
        // A short wake lock is taken for each event, not for the whole connection.
        awake = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "findmobile:event");
        // Not reference-counted: each acquire(15 s) resets one timeout instead of stacking holds,
        // so no release is needed.
        awake.setReferenceCounted(false);
    }

    void start() {
        thread = new Thread(this, "fm-stream");
        thread.start();
    }

    void stop() {
        // Set before disconnecting so the loop treats the resulting read error as a shutdown and
        // logs nothing.
        stopped = true;
        // Disconnect so a blocked read fails and the thread can unwind.
        HttpURLConnection conn = open;
        if (conn != null) {
            // Off the calling thread, so stop() never blocks on the network.
            new Thread(conn::disconnect, "fm-stream-close").start();
        }
        kick();
        if (thread != null) thread.interrupt();
    }

    /** Stop waiting and reconnect now. */
    void kick() {
        synchronized (pause) { pause.notifyAll(); }
    }

    @Override public void run() {
        long wait = WAIT_MIN_MS;
        // The client also ends on its own once there is no circle.
        while (!stopped && core.hasCircle()) {
            boolean connected = false;
            HttpURLConnection conn = null;
            try {
                core.setConn("connecting");
                // Resume from the last stored sequence number.
                conn = core.api().stream(core.store.getLong("seq", 0));
                open = conn;

                int status = conn.getResponseCode();
                // After a 401, the next wait is 31 s plus jitter; after that it doubles, capped at
                // 60 s.
                if (status == 401) { core.onUnauthorized(); wait = 31_000; throw new IOException("unauthorized"); }
                if (status != 200) throw new IOException("status " + status);

                core.setConn("online");
                connected = true;
                wait = WAIT_MIN_MS;
                core.onConnected();

                BufferedReader in = new BufferedReader(
                        new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8));
                String line;
                // stopped is checked between lines so a shutdown ends the loop after the current
                // event.
                while (!stopped && (line = in.readLine()) != null) {
                    if (line.isEmpty()) continue; // skip blank lines

                    // Each event keeps the CPU awake for up to 15 s while Core handles it.
                    awake.acquire(15_000);
                    core.onStreamEvent(J.parse(line), "stream");
                }
            } catch (IOException | RuntimeException e) {
                if (!stopped) Log.i(TAG, "stream closed: " + e.getMessage());
            } finally {
                open = null;
                if (conn != null) conn.disconnect();
            }

            if (stopped) break;
            core.setConn("offline");

            // kick() ends the wait early; an interrupt ends the client.
            synchronized (pause) {
                // Up to one second of random jitter is added; kick() and spurious wakeups simply
                // reconnect sooner.
                try { pause.wait(wait + (long) (Math.random() * 1000)); }
                catch (InterruptedException e) { break; }
            }
            // After a successful connection the backoff starts over.
            wait = connected ? WAIT_MIN_MS : Math.min(wait * 2, WAIT_MAX_MS);
        }
        // Reached whether the client was stopped or the circle went away.
        core.setConn("off");
    }
}
