/*
 * Keeps the server's copy of this device's push token current for the circle. configured checks
 * that the push library can start, and registered tells whether a token is stored. sync fetches
 * the token, posts it to the server only when it differs from the stored one, and then records it
 * under "pushToken".
 */
package com.solrenor.findmobile;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;
import com.solrenor.findmobile.core.Api;
import com.solrenor.findmobile.core.J;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * The push token (Firebase Cloud Messaging) registered with the server, once per
 * circle; it lives in the store under "pushToken".
 */
final class Push {

    private static final String TAG = "FindMobile";

    private Push() {}

    /** The push service is set up in this build: its default app starts. */
    static boolean configured(Context c) {
        // initializeApp gives null when the build carries no default options for the push service.
        return FirebaseApp.initializeApp(c) != null;
    }

    /** A token is stored for the current circle (adopt and forget drop it). */
    static boolean registered(Context c) {
        Core core = Core.get(c);
        return core.hasCircle() && !core.store.get("pushToken", "").isEmpty();
    }

    /**
     * Posts this device's token to the server when it differs from the stored one. Runs on a
     * worker thread; a failure keeps the stored token, so the next connection tries again.
     */
    static synchronized void sync(Context ctx) {
        Core core = Core.get(ctx);
        if (!core.hasCircle() || !configured(ctx)) return;
        try {
            // Blocks this thread for up to 30 seconds waiting for the token; a timeout falls into
            // the warning branch below.
            String token = Tasks.await(FirebaseMessaging.getInstance().getToken(), 30, TimeUnit.SECONDS);
            if (token == null || token.isEmpty() || token.equals(core.store.get("pushToken", ""))) return;
            core.api().post("push", J.obj("token", token));
            // The token is stored only after the post returns, so a failed post leaves the old
            // value and the next sync tries again.
            core.store.put("pushToken", token);
        } catch (Api.Failure f) {
            Log.i(TAG, "the push token was not registered: " + f.code);
        } catch (ExecutionException | TimeoutException | RuntimeException e) {
            Log.w(TAG, "no push token: " + e.getClass().getSimpleName());
        } catch (InterruptedException e) {
            // Restores the interrupt flag that catching InterruptedException cleared.
            Thread.currentThread().interrupt();
        }
    }
}
