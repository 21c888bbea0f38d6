/*
 * Hands system broadcasts to the rest of the app: SMS bodies go to the core, batched Bluetooth LE
 * scan results go to Ble, and boot or package-replaced events clear the stored SMS token before
 * the watchdog runs. Each receiver uses the application context when there is one and falls back
 * to the given context. Most receivers call goAsync() and linger, so the broadcast stays pending
 * for six seconds after onReceive returns and the work handed off can proceed.
 */
package com.solrenor.findmobile;

import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.solrenor.findmobile.core.Wire;

import java.util.ArrayList;

/** The app's broadcast receivers. */
public final class Receivers {
    private Receivers() {}

    /** Keeps the broadcast alive for the given milliseconds, then finishes it. */
    private static void linger(BroadcastReceiver.PendingResult result, long ms) {
        // The pending result is finished once, on the main thread, after the delay:
        // linger(goAsync(), 6000) finishes it six seconds later.
        new Handler(Looper.getMainLooper()).postDelayed(result::finish, ms);
    }

    /** An SMS delivered for the app's token: it goes to the core and the listener is rearmed. */
    public static class SmsToken extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Context app = context.getApplicationContext() != null
                    ? context.getApplicationContext() : context;
            String body = Sms.text(intent);
            Core core = Core.get(app);
            if (body != null) core.onSms(body);
            // The listener is rearmed even when no body could be read, so a bad delivery does not
            // leave it unarmed.
            core.background(() -> Sms.rearm(app));
            linger(goAsync(), 6000);
        }
    }

    /** Any received SMS; only those carrying the "FM1." prefix are handed to the core. */
    public static class SmsAny extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!android.provider.Telephony.Sms.Intents.SMS_RECEIVED_ACTION
                    .equals(intent.getAction())) return;
            String body = Sms.text(intent);
            // The prefix may appear anywhere in the body, since contains() is used: "note FM1.x"
            // passes, "note" returns early.
            if (body == null || !body.contains(Wire.SMS_PREFIX)) return;
            Context app = context.getApplicationContext() != null
                    ? context.getApplicationContext() : context;
            Core.get(app).onSms(body);
            linger(goAsync(), 6000);
        }
    }

    public static class Bluetooth extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            ArrayList<ScanResult> found = results(intent);
            if (found == null || found.isEmpty()) return;
            Context app = context.getApplicationContext() != null
                    ? context.getApplicationContext() : context;
            // The broadcast is held only when Ble.onResults returns true; otherwise it finishes as
            // soon as onReceive returns.
            if (Ble.onResults(app, found)) linger(goAsync(), 6000);
        }

        private static ArrayList<ScanResult> results(Intent intent) {
            try {
                // API 33 and later take the typed overload. A RuntimeException while reading the
                // extra gives null, which onReceive treats like an empty batch.
                return Build.VERSION.SDK_INT >= 33
                        ? intent.getParcelableArrayListExtra(
                                BluetoothLeScanner.EXTRA_LIST_SCAN_RESULT, ScanResult.class)
                        : intent.getParcelableArrayListExtra(BluetoothLeScanner.EXTRA_LIST_SCAN_RESULT);
            } catch (RuntimeException e) { return null; }
        }
    }

    public static class Boot extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action == null) return;
            Context app = context.getApplicationContext() != null
                    ? context.getApplicationContext() : context;
            // A token stored before the boot or the update is dropped.
            Core.get(app).store.remove("smsToken", "smsTokenAt");
            if (Intent.ACTION_MY_PACKAGE_REPLACED.equals(action)) Updater.onReplaced(app);
            // This receiver does not linger; its pending result goes to Watchdog.run instead.
            Watchdog.run(app, "boot", goAsync());
        }
    }
}
