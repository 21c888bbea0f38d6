/*
 * Keeps this phone's position as one process-wide instance bound to the application context.
 * apply() registers a standing listener on the GPS and network providers, or removes it, depending
 * on Core's state. Each fix that listener gets is kept as the newest and handed to Core for
 * publishing. now() asks the enabled providers for a single fix with a time limit. last() and
 * recent() choose between the kept fix, the system's last known fixes and a fresh request. Every
 * position carries the battery percent read from the sticky broadcast.
 */
package com.solrenor.findmobile;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.solrenor.findmobile.core.J;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * This phone's position: followed while it is shared, asked fresh for a locate
 * command, and the battery that goes with it. A position is a JSONObject with
 * lat, lon, acc, at (ms), batt (percent), prov and fresh.
 */
final class Locator {

    private static final String TAG = "FindMobile";

    /** While following, a new position at most every two minutes and 50 m. */
    private static final long FOLLOW_MS = 2 * 60_000L;
    private static final float FOLLOW_M = 50f;

    interface Got { void got(JSONObject position); }

    private static Locator instance;

    static synchronized Locator get(Context c) {
        // The application context is kept so the singleton never holds an activity; the given
        // context is used only when it has none.
        if (instance == null) instance = new Locator(c.getApplicationContext() != null
                ? c.getApplicationContext() : c);
        return instance;
    }

    private final Context ctx;
    private final LocationManager lm;
    /**
     * Timeouts are posted on the main looper, the same looper that location callbacks arrive on.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /** The newest position this class was handed by the system. */
    private volatile JSONObject last;

    /** Every new followed position is published on the service path. */
    private final Listener follow = new Listener() {
        @Override public void onLocationChanged(Location l) {
            // The fix is marked fresh and kept only if it is not older than the kept one, but it
            // is published either way.
            JSONObject p = keep(position(l, true));
            Core core = Core.get(ctx);
            core.background(() -> core.publishLocation(p, false, true));
        }
    };

    private Locator(Context c) {
        ctx = c;
        lm = c.getSystemService(LocationManager.class);
    }

    static boolean allowed(Context c) {
        // Either fine or coarse location is enough.
        return c.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || c.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    /** GPS and network, those that exist, or only those enabled. */
    private List<String> providers(boolean enabled) {
        List<String> out = new ArrayList<>();
        for (String p : lm.getProviders(enabled))
            if (LocationManager.GPS_PROVIDER.equals(p) || LocationManager.NETWORK_PROVIDER.equals(p)) out.add(p);
        return out;
    }

    /** Follows the position while there is a circle, sharing is on and location is allowed. */
    synchronized void apply() {
        Core core = Core.get(ctx);
        // Any missing condition removes the listener, so following stops as soon as one fails.
        if (!core.hasCircle() || core.paused() || !allowed(ctx)) { stop(); return; }
        // Asking again with the same listener replaces the request, so a new grant is taken.
        for (String p : providers(false)) {
            try {
                // Every provider that exists is asked, not only the enabled ones. A
                // SecurityException from one provider is logged, and the rest are still asked.
                lm.requestLocationUpdates(p, FOLLOW_MS, FOLLOW_M, follow, Looper.getMainLooper());
            } catch (SecurityException e) {
                Log.w(TAG, "no location from " + p);
            }
        }
    }

    synchronized void stop() { lm.removeUpdates(follow); }

    /** The newest position known, followed or the system's last known, or null. */
    JSONObject last() {
        JSONObject best = last;
        for (String p : providers(false)) {
            try {
                Location l = lm.getLastKnownLocation(p);
                // The newest time wins: with a kept fix at 1000 and a GPS last-known fix at 1500,
                // the GPS one is returned, marked not fresh, and it is not stored in `last`.
                if (l != null && (best == null || l.getTime() > best.optLong("at"))) best = position(l, false);
            } catch (SecurityException ignored) { }
        }
        return best;
    }

    /** A fresh fix within `seconds`, else null. */
    void now(int seconds, Got done) {
        Request r = new Request(done);
        boolean asked = false;
        for (String p : providers(true)) {
            try {
                // Zero time and zero distance, so the first fix from any enabled provider ends the
                // request.
                lm.requestLocationUpdates(p, 0, 0, r, Looper.getMainLooper());
                asked = true;
            } catch (SecurityException ignored) { }
        }
        // When no provider accepted the request, `done` gets null at once, on the caller's thread.
        if (!asked) { r.end(null); return; }
        // For example, 15 seconds sets a 15000 ms timer; a fix that comes first removes it in
        // end().
        main.postDelayed(r, seconds * 1000L);
    }

    /** last() when it is no older than `maxAgeMs`, else now(seconds). */
    void recent(long maxAgeMs, int seconds, Got done) {
        JSONObject l = last();
        // For example, with maxAgeMs 60000, a position 40 s old is handed over at once; an older
        // one, or none, waits for a fresh fix.
        if (l != null && System.currentTimeMillis() - l.optLong("at") <= maxAgeMs) done.got(l);
        else now(seconds, done);
    }

    /** Publishes the last position at once, on the service path (also while paused). */
    void sendLast(boolean required) {
        JSONObject l = last();
        if (l == null) return;
        Core core = Core.get(ctx);
        core.background(() -> core.publishLocation(l, required, true));
    }

    /** Publishes the last position again, sealed with the circle's current key. */
    void republish() {
        JSONObject l = last();
        // Unlike sendLast, this publishes on the caller's thread, not through core.background.
        if (l != null) Core.get(ctx).publishLocation(l, false, false);
    }

    private JSONObject keep(JSONObject p) {
        JSONObject l = last;
        // A position with an equal time replaces the kept one; an older position is returned but
        // not stored.
        if (l == null || p.optLong("at") >= l.optLong("at")) last = p;
        return p;
    }

    private JSONObject position(Location l, boolean fresh) {
        // batt is the percent from battery(), or -1 when the battery level is unknown.
        return J.obj("lat", l.getLatitude(), "lon", l.getLongitude(), "acc", (double) l.getAccuracy(),
                "at", l.getTime(), "batt", battery(ctx)[0], "prov", l.getProvider(), "fresh", fresh);
    }

    /** Great-circle distance in metres (haversine, mean Earth radius). */
    static double meters(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
                * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        // min(1, ...) keeps rounding from pushing asin past its domain. One degree of latitude
        // gives about 111195 m.
        return 2 * 6_371_000 * Math.asin(Math.min(1, Math.sqrt(a)));
    }

    /** {percent, plugged} from the battery's sticky broadcast; -1 when unknown, 0 when not charging. */
    static int[] battery(Context c) {
        // A null receiver only returns the sticky intent and registers nothing.
        Intent b = c.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (b == null) return new int[]{-1, 0};
        int scale = b.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
        int level = b.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        // Integer division: level 45 at scale 50 gives 90. A missing scale counts as 100, and a
        // scale of 0 or below gives -1.
        return new int[]{scale > 0 && level >= 0 ? level * 100 / scale : -1,
                b.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0)};
    }

    /** Below API 30 every LocationListener method must be written out. */
    private abstract static class Listener implements LocationListener {
        @Override public void onStatusChanged(String p, int status, Bundle extras) { }
        @Override public void onProviderEnabled(String p) { }
        @Override public void onProviderDisabled(String p) { }
    }

    /** One fresh fix: the first from any provider, or null when the time runs out. */
    private final class Request extends Listener implements Runnable {
        private final Got done;
        /**
         * Guarded by this Request's lock, because a fix and the timeout may both try to end it.
         */
        private boolean ended;

        Request(Got done) { this.done = done; }

        @Override public void onLocationChanged(Location l) { end(keep(position(l, true))); }

        @Override public void run() { end(null); }

        void end(JSONObject p) {
            // The flag is tested and set under the lock, so only the first end goes on and `done`
            // is called exactly once, even when several providers report.
            synchronized (this) { if (ended) return; ended = true; }
            lm.removeUpdates(this);
            main.removeCallbacks(this);
            // `done` runs after the listener and the timer are removed, and outside the lock.
            done.got(p);
        }
    }
}
