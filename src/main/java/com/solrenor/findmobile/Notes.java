/*
 * Builds and posts the app's notifications. Every builder first creates the four channels, so a
 * post works even when nothing else has set them up. Each kind of notification has a fixed id, so
 * a later post replaces the earlier one. Most taps open MainActivity with a "show" extra naming
 * the screen. The siren instead opens SirenActivity, both on tap and as a full-screen intent, and
 * the status action sends pause or resume to CoreService. status() only returns its notification,
 * because the service posts it; the other methods post or cancel directly.
 */
package com.solrenor.findmobile;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

/**
 * Every notification the app posts: the running service's status, events, the
 * siren and updates, each on its own channel.
 */
final class Notes {

    private static final String STATUS = "status";
    private static final String EVENTS = "events";
    private static final String SIREN = "siren";
    private static final String UPDATES = "updates";

    /** Ids; 1 is the service's status, which CoreService passes to startForeground. */
    private static final int ID_EVENT = 2;
    private static final int ID_SIREN = 3;
    private static final int ID_UPDATE = 4;
    private static final int ID_UPDATED = 5;

    private Notes() {}

    private static NotificationManager manager(Context ctx) {
        return ctx.getSystemService(NotificationManager.class);
    }

    /** Creates the channels; creating one that exists only refreshes its name and description. */
    static void channels(Context ctx) {
        // High importance is what lets the siren show over other apps and as a full-screen intent.
        NotificationChannel siren = channel(ctx, SIREN, R.string.channel_siren,
                R.string.channel_siren_desc, NotificationManager.IMPORTANCE_HIGH);
        // The siren plays its own tone, so the channel is silent; it may break through Do Not
        // Disturb.
        siren.setSound(null, null);
        siren.setBypassDnd(true);
        // The full content shows on the lock screen.
        siren.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        manager(ctx).createNotificationChannels(java.util.Arrays.asList(
                channel(ctx, STATUS, R.string.channel_status, R.string.channel_status_desc,
                        NotificationManager.IMPORTANCE_LOW),
                channel(ctx, EVENTS, R.string.channel_events, R.string.channel_events_desc,
                        NotificationManager.IMPORTANCE_DEFAULT),
                siren,
                channel(ctx, UPDATES, R.string.channel_updates, R.string.channel_updates_desc,
                        NotificationManager.IMPORTANCE_DEFAULT)));
    }

    private static NotificationChannel channel(Context ctx, String id, int name, int desc, int importance) {
        // Names and descriptions come from string resources, so they follow the device's language.
        NotificationChannel c = new NotificationChannel(id, ctx.getString(name), importance);
        c.setDescription(ctx.getString(desc));
        return c;
    }

    /** Opens the app on `screen`, the "show" extra FindMobilePlugin hands to the UI. */
    private static PendingIntent open(Context ctx, int code, String screen) {
        // NEW_TASK is needed because the caller may be the service or the application rather than
        // an activity.
        Intent i = new Intent(ctx, MainActivity.class).putExtra("show", screen)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Each screen has its own request code, so one extra never replaces another's.
        return PendingIntent.getActivity(ctx, code, i,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private static Notification.Builder builder(Context ctx, String channel, String title, String text) {
        // Without a circle the service never ran, so the channels are made here too.
        channels(ctx);
        return new Notification.Builder(ctx, channel)
                .setSmallIcon(R.drawable.ic_notify)
                .setContentTitle(title)
                .setContentText(text);
    }

    /** The running service: sharing or paused, with the action that flips it. */
    static Notification status(Context ctx) {
        // The state is read once here, so the text and the action match it only until it changes
        // and a new status is built.
        boolean paused = Core.get(ctx).paused();
        // onStartCommand handles the action and enters the foreground again with a new status.
        PendingIntent flip = PendingIntent.getForegroundService(ctx, 1,
                new Intent(ctx, CoreService.class)
                        .setAction(paused ? CoreService.ACTION_RESUME : CoreService.ACTION_PAUSE),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // Ongoing, so the user cannot swipe it away; the body opens the map screen.
        return builder(ctx, STATUS, ctx.getString(R.string.app_name),
                ctx.getString(paused ? R.string.notes_status_paused : R.string.notes_status_sharing))
                .setOngoing(true)
                .setShowWhen(false)
                .setContentIntent(open(ctx, 1, "map"))
                .addAction(new Notification.Action.Builder(null,
                        ctx.getString(paused ? R.string.notes_resume : R.string.notes_pause), flip).build())
                .build();
    }

    /** A plain event; a later one with the same title replaces it. */
    static void event(Context ctx, String title, String text) {
        // The title is the tag, so only a notification with the same title is replaced, and events
        // with different titles stand side by side on ID_EVENT.
        manager(ctx).notify(title, ID_EVENT, builder(ctx, EVENTS, title, text)
                .setStyle(new Notification.BigTextStyle().bigText(text))
                .setContentIntent(open(ctx, ID_EVENT, "events"))
                .setAutoCancel(true)
                .build());
    }

    /** The siren rings: who set it off, and the siren screen shown over everything. */
    static void siren(Context ctx, String fromName, boolean test) {
        // One PendingIntent serves both the tap and the full-screen launch.
        PendingIntent screen = PendingIntent.getActivity(ctx, ID_SIREN, SirenActivity.intent(ctx),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // Ongoing and not auto-cancelled, so it stays until cancelSiren removes it.
        manager(ctx).notify(ID_SIREN, builder(ctx, SIREN,
                ctx.getString(test ? R.string.notes_siren_test : R.string.notes_siren),
                ctx.getString(R.string.siren_by, fromName))
                .setCategory(Notification.CATEGORY_ALARM)
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .setOngoing(true)
                .setContentIntent(screen)
                .setFullScreenIntent(screen, true)
                .build());
    }

    static void cancelSiren(Context ctx) { manager(ctx).cancel(ID_SIREN); }

    /** A newer version can be installed. */
    static void update(Context ctx, String version) {
        // update and updated use separate ids, so both can show at once, and cancelUpdate removes
        // only this one.
        manager(ctx).notify(ID_UPDATE, builder(ctx, UPDATES,
                ctx.getString(R.string.notes_update_title),
                ctx.getString(R.string.notes_update_text, version))
                .setContentIntent(open(ctx, ID_UPDATE, "update"))
                .setAutoCancel(true)
                .build());
    }

    /** The app was updated to `version`. */
    static void updated(Context ctx, String version) {
        manager(ctx).notify(ID_UPDATED, builder(ctx, UPDATES,
                ctx.getString(R.string.notes_updated_title),
                ctx.getString(R.string.notes_updated_text, version))
                .setContentIntent(open(ctx, ID_UPDATED, "update"))
                .setAutoCancel(true)
                .build());
    }

    static void cancelUpdate(Context ctx) { manager(ctx).cancel(ID_UPDATE); }
}
