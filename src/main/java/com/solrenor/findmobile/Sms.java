package com.solrenor.findmobile;

import android.Manifest;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Telephony;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;
import android.util.Log;

import com.solrenor.findmobile.core.Api;

/**
 * Everything that touches the SMS channel: sending, handing a message to the
 * Messages app, the app-specific SMS token and reading received texts.
 */
final class Sms {

    private static final String TAG = "FindMobile";

    /** A token older than a day is replaced on the next arm(). */
    private static final long TOKEN_LIFE_MS = 24 * 60 * 60 * 1000L;

    static final String ACTION_TOKEN = "com.solrenor.findmobile.SMS_TOKEN";

    private Sms() {}

    static boolean hasTelephony(Context ctx) {
        return ctx.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
    }

    static boolean canSend(Context ctx) {
        return hasTelephony(ctx)
                && ctx.checkSelfPermission(Manifest.permission.SEND_SMS) == PackageManager.PERMISSION_GRANTED;
    }

    private static boolean listens(Context ctx) {
        // The build flavour decides whether incoming SMS are read directly.
        return "completo".equals(BuildConfig.FLAVOR)
                && ctx.checkSelfPermission(Manifest.permission.RECEIVE_SMS) == PackageManager.PERMISSION_GRANTED;
    }

    /** Which receive path this build will use, in words the UI can show plainly. */
    static String receiveMode(Context ctx) {
        if (!hasTelephony(ctx)) return "none";
        if (listens(ctx))       return "receiver";
        // A token is only real if it was actually registered.
        if (Core.get(ctx).store.get("smsToken", "").isEmpty()) return "none";
        return "token";
    }

    // ---- sending -------------------------------------------------------

    @SuppressWarnings("deprecation")
    private static SmsManager manager(Context ctx) {
        SmsManager m = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) m = ctx.getSystemService(SmsManager.class);
        // Falls back to the default manager below API 31 or when the system service is null.
        return m != null ? m : SmsManager.getDefault();
    }

    /** Send directly, with no screen. */
    static boolean send(Context ctx, String number, String body) {
        try {
            SmsManager m = manager(ctx);
            // A body longer than one SMS goes in parts, which text() joins again on arrival.
            if (SmsMessage.calculateLength(body, false)[0] > 1)
                m.sendMultipartTextMessage(number, null, m.divideMessage(body), null, null);
            else m.sendTextMessage(number, null, body, null, null);
            return true;
        } catch (RuntimeException e) {
            // Any runtime failure from the manager is reported as false instead of thrown.
            Log.w(TAG, "the SMS was not sent: " + e.getMessage());
            return false;
        }
    }

    /** Hand the message to the Messages app, text already filled, and let the user press send. */
    static boolean compose(Context ctx, String number, String body) {
        try {
            Intent i = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + Uri.encode(number)));
            i.putExtra("sms_body", body);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx.startActivity(i);
            return true;
        } catch (RuntimeException e) {
            return false;
        }
    }

    // ---- receiving -----------------------------------------------------

    /**
     * Register an app SMS token and publish it. Safe to call on every start:
     * an existing token younger than a day is kept.
     */
    static synchronized void arm(Context ctx) {
        Core core = Core.get(ctx);
        // Nothing to register without a circle or telephony, or when incoming texts are read
        // directly.
        if (!core.hasCircle() || !hasTelephony(ctx) || listens(ctx)) return;

        long gotAt = core.store.getLong("smsTokenAt", 0L);
        // A missing timestamp reads as 0, so it always counts as stale.
        boolean stale = System.currentTimeMillis() - gotAt > TOKEN_LIFE_MS;
        if (!core.store.get("smsToken", "").isEmpty() && !stale) return;

        try {
            // From API 31 a PendingIntent must declare mutability; mutable lets the system add the
            // matched message to the broadcast.
            int mutable = Build.VERSION.SDK_INT >= 31 ? PendingIntent.FLAG_MUTABLE : 0;
            PendingIntent onMatch = PendingIntent.getBroadcast(
                    ctx, 7,
                    new Intent(ctx, Receivers.SmsToken.class).setAction(ACTION_TOKEN),
                    PendingIntent.FLAG_UPDATE_CURRENT | mutable);

            String token = manager(ctx).createAppSpecificSmsToken(onMatch);
            // Nothing is stored in this case, so the next arm() tries again.
            if (token == null || token.isEmpty()) return;

            core.store.put("smsToken", token);
            core.store.putLong("smsTokenAt", System.currentTimeMillis());
            // The token is saved before publishing, so a failed publish keeps it until it goes
            // stale.
            core.publishProfile();
        } catch (Api.Failure ignore) {
            // Publishing failed; the token stays stored.
        } catch (RuntimeException e) {
            Log.w(TAG, "no SMS token: " + e.getMessage());
        }
    }

    /** Throw the current token away and go again. */
    static void rearm(Context ctx) {
        // Both keys are removed so arm() cannot return early on a fresh token.
        Core.get(ctx).store.remove("smsToken", "smsTokenAt");
        arm(ctx);
    }

    /**
     * Pull the text out of whatever messages are in the intent. Returns null when
     * there is nothing readable.
     */
    static String text(Intent intent) {
        try {
            // Multipart messages come as several parts; they are joined in order.
            SmsMessage[] parts = Telephony.Sms.Intents.getMessagesFromIntent(intent);
            if (parts == null) return null;
            StringBuilder sb = new StringBuilder();
            for (SmsMessage m : parts) {
                if (m != null && m.getMessageBody() != null) sb.append(m.getMessageBody());
            }
            // Empty, not null, when parts exist but none has a body.
            return sb.toString();
        } catch (RuntimeException e) {
            return null;
        }
    }
}
