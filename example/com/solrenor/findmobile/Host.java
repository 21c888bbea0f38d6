/*
 * Stands in for the Android system around the app, on Robolectric's paused main looper. The
 * constructor builds MainActivity and prints the plugin's events. Plugin calls go through the
 * Capacitor bridge, and the looper is then run until their callback settles them. Every run step
 * advances the looper by the real time that has passed and then acts on whatever the app asked
 * for. It starts or destroys CoreService, builds or tears down SirenActivity, records other
 * started activities, and prints new notifications and sent SMS. The remaining methods play user
 * or device actions, and every observation goes out through print.
 */
package com.solrenor.findmobile;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import android.telephony.SmsManager;
import android.view.View;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowSmsManager;

/**
 * The example's host under Robolectric: it starts MainActivity, hands the web UI's calls to the
 * Capacitor bridge and plays the system's part for what the app starts and posts (its service,
 * its activities, notifications, SMS), with a few device and user actions.
 */
public final class Host {
    public final Application app = RuntimeEnvironment.getApplication();
    public final ActivityController<MainActivity> main;
    /**
     * Null while no service runs; system() builds it on the first start intent and clears it once
     * the service is stopped.
     */
    public ServiceController<CoreService> service;
    /**
     * Null while no siren screen is shown; set when the app starts SirenActivity, and cleared once
     * that activity finishes.
     */
    public ActivityController<SirenActivity> siren;
    /** Every other screen or page the app opened. */
    public final List<Intent> opened = new ArrayList<>();
    private final PrintStream out;
    /**
     * Notification lines already printed, so each one prints once for as long as it stays posted.
     */
    private final Set<String> shown = new HashSet<>();
    private String lastSms = "";
    /**
     * The request permit() last answered, so the same request is never answered twice, and call()
     * does not take it for a new one.
     */
    private ShadowActivity.PermissionsRequest answered;
    /** The real time up to which the main looper has run. */
    private long stepped = System.currentTimeMillis();

    public Host(Intent start, PrintStream out) {
        this.out = out;
        // Frames follow the looper's clock, so an animation (the siren's hold) takes its real time.
        ShadowChoreographer.setPaused(true);
        // Location is reported as switched on from the start.
        shadowOf(app.getSystemService(LocationManager.class)).setLocationEnabled(true);
        // setup() takes the activity through create, start and resume, so its bridge exists before
        // the listeners below are added.
        main = Robolectric.buildActivity(MainActivity.class, start).setup();
        // Only these four plugin events are printed, each as "event <name> <data>".
        for (String event : new String[]{"change", "invite", "server", "show"})
            main.get().getBridge().addListener("FindMobile", event,
                    (name, data) -> print("event " + name + " " + data));
    }

    /** Calls a method of the plugin as the web UI does, running the looper until it ends. */
    public JSONObject call(String method, String json) throws Failed { return call(method, json, null); }

    /**
     * The same; with `later`, only until the call asks the user for a permission: then it returns
     * null, and `later` gets the call's end (its data or a Failed) once the request is answered.
     */
    public JSONObject call(String method, String json, Consumer<Object> later) throws Failed {
        // One-slot arrays let the bridge callback hand its end to this loop. `end` is also the
        // lock, because the callback may run on another thread.
        Object[] end = new Object[1];
        // Set once call() stops waiting and returns null; from then on the end goes to `later`
        // instead of the slot.
        boolean[] left = new boolean[1];
        // The request on record before the call, so that a request the call itself makes can be
        // told apart.
        ShadowActivity.PermissionsRequest before = shadowOf(main.get()).getLastRequestedPermission();
        Consumer<Object> ended = r -> {
            synchronized (end) {
                // Under the lock, the end goes either to the slot the loop is reading or to
                // `later`, never both and never lost.
                if (left[0]) later.accept(r);
                else end[0] = r;
            }
        };
        try {
            // A null or empty string becomes "{}", so a method without arguments can be called by
            // its name alone.
            main.get().getBridge().call("FindMobile", method, new JSONObject(json == null || json.isEmpty() ? "{}" : json),
                    new PluginCall.Callback() {
                        @Override public void resolved(JSObject data) { ended.accept(data); }
                        @Override public void rejected(String message) { ended.accept(new Failed(message)); }
                    });
        } catch (org.json.JSONException e) {
            // Invalid JSON surfaces as a Failed, the same way a plugin rejection does.
            throw new Failed("bad json");
        }
        // Waits up to 60 s of real time, checking the slot between 20 ms runs of the looper.
        for (long until = System.currentTimeMillis() + 60_000; System.currentTimeMillis() < until; ) {
            ShadowActivity.PermissionsRequest asked = shadowOf(main.get()).getLastRequestedPermission();
            synchronized (end) {
                if (end[0] instanceof Failed) throw (Failed) end[0];
                if (end[0] != null) return (JSONObject) end[0];
                // A request counts only if it is newer than the one on record at the start and is
                // not the one already answered. Without `later`, the call keeps waiting until its
                // end or the timeout.
                if (later != null && asked != before && asked != answered) {
                    left[0] = true;
                    return null;
                }
            }
            run(20);
        }
        throw new Failed("timeout");
    }

    /** Runs the main looper in step with real time for `ms`, doing the system's part. */
    public void run(long ms) {
        long until = System.currentTimeMillis() + ms;
        // A do-while, so even run(0) performs one step.
        do {
            // The sleep lets real time pass, and the looper is then idled by exactly the time
            // elapsed since `stepped`. Delayed posts thus fire on the wall clock: a 2-minute delay
            // fires after two real minutes.
            try { Thread.sleep(10); } catch (InterruptedException e) { return; }
            long now = System.currentTimeMillis();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - stepped));
            stepped = now;
            // After each step, the system side acts on whatever the app asked for during it.
            system();
        } while (System.currentTimeMillis() < until);
    }

    /** A condition a caller waits for. */
    public interface Check { boolean holds() throws Exception; }

    /** Runs the looper until `check` holds, for 20 s at most. */
    public void until(Check check) throws Exception {
        // The condition is checked before each 100 ms run, so one that already holds returns at
        // once.
        for (long end = System.currentTimeMillis() + 20_000; !check.holds(); run(100))
            if (System.currentTimeMillis() > end) throw new AssertionError("not within 20 s");
    }

    /** What the system does with what the app asked for since the last look. */
    private void system() {
        // The first start intent creates the service, and every start then reaches that one
        // instance through startCommand, as on a device.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            if (service == null) service = Robolectric.buildService(CoreService.class, i).create();
            service.withIntent(i).startCommand(0, 1);
        }
        boolean stopped = false;
        while (shadowOf(app).getNextStoppedService() != null) stopped = true;
        // A stop from outside and stopSelf both destroy the service, so the next start intent
        // builds a new one.
        if (service != null && (stopped || shadowOf(service.get()).isStoppedBySelf())) {
            service.destroy();
            service = null;
        }
        for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) {
            if (starts(i, SirenActivity.class)) {
                // A live siren screen gets the intent through onNewIntent; an absent or finishing
                // one is built afresh.
                if (siren != null && !siren.get().isFinishing()) siren.newIntent(i);
                else siren = Robolectric.buildActivity(SirenActivity.class, i).setup();
                print("screen siren");
            } else if (starts(i, MainActivity.class)) {
                main.newIntent(i); // singleTask: the running activity gets the start
            } else {
                opened.add(i);
                print("opens " + i.getAction() + " " + i.getDataString());
            }
        }
        // This runs after the starts, so a siren screen that finished during this step is torn
        // down here and the main screen is reported again.
        if (siren != null && siren.get().isFinishing()) {
            siren.pause().stop().destroy();
            siren = null;
            print("screen main");
        }
        Set<String> now = new HashSet<>();
        for (StatusBarNotification n : app.getSystemService(NotificationManager.class).getActiveNotifications()) {
            Notification note = n.getNotification();
            // The line holds id, title and text, so a notification whose text changes prints
            // again.
            String line = "notification " + n.getId() + " " + note.extras.getCharSequence(Notification.EXTRA_TITLE)
                    + ": " + note.extras.getCharSequence(Notification.EXTRA_TEXT);
            now.add(line);
            if (!shown.contains(line)) print(line);
        }
        // These two steps leave `shown` equal to what is posted now, so a notification that is
        // cancelled and later posted again prints again.
        shown.retainAll(now);
        shown.addAll(now);
        ShadowSmsManager.TextSmsParams sms = shadowOf(app.getSystemService(SmsManager.class)).getLastSentTextMessageParams();
        String text = sms == null ? "" : sms.getDestinationAddress() + " " + sms.getText();
        // Only the shadow's last sent message is compared, so a line prints when that message
        // differs from the previous look.
        if (!text.equals(lastSms)) print("sms " + text);
        lastSms = text;
    }

    private static boolean starts(Intent i, Class<?> activity) {
        // Only explicit intents match; an intent with no component goes to `opened`.
        return i.getComponent() != null && i.getComponent().getClassName().equals(activity.getName());
    }

    /**
     * Grants (or denies) permissions and answers a pending request of the app as the system does:
     * through the activity's result path, which also lets the activity take its next request.
     */
    public void permit(boolean grant, String... names) {
        // The shadow's grants change first, so that checkSelfPermission below reports the new
        // state.
        if (grant) shadowOf(app).grantPermissions(names);
        else shadowOf(app).denyPermissions(names);
        ShadowActivity.PermissionsRequest asked = shadowOf(main.get()).getLastRequestedPermission();
        // With nothing pending, or with the latest request already answered, only the grant state
        // changes.
        if (asked == null || asked == answered) return;
        answered = asked;
        // Each requested name gets its own current state, so a request mixing granted and denied
        // names reports each one correctly.
        int[] results = new int[asked.requestedPermissions.length];
        for (int i = 0; i < results.length; i++)
            results[i] = app.checkSelfPermission(asked.requestedPermissions[i]);
        Intent result = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, asked.requestedPermissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
        // The result is delivered through the system's request-permissions intent, so it reaches
        // the activity's permission callback as it would on a device.
        shadowOf(main.get()).receiveResult(app.getPackageManager().buildRequestPermissionsIntent(asked.requestedPermissions),
                Activity.RESULT_OK, result);
    }

    /** Taps a posted notification with the id `id`, or its action `action` (-1: the notification). */
    public void tap(int id, int action) throws PendingIntent.CanceledException {
        StatusBarNotification n = posted(id);
        if (n == null) { print("no notification " + id); return; }
        Notification note = n.getNotification();
        // An action's intent is sent and the notification stays posted; an out-of-range index
        // throws, and Example prints the error.
        if (action >= 0) { note.actions[action].actionIntent.send(); return; }
        // As the system does, a tap on the body cancels an auto-cancel notification before its
        // intent is sent.
        if ((note.flags & Notification.FLAG_AUTO_CANCEL) != 0)
            app.getSystemService(NotificationManager.class).cancel(n.getTag(), id);
        note.contentIntent.send();
    }

    /** The posted notification with the id `id`, or null. */
    public StatusBarNotification posted(int id) {
        for (StatusBarNotification n : app.getSystemService(NotificationManager.class).getActiveNotifications())
            if (n.getId() == id) return n;
        return null;
    }

    /** A location fix from GPS. */
    public void fix(double lat, double lon, float acc) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setAccuracy(acc);
        // The current time goes in "at", which is what Locator compares to decide whether a fix is
        // newer.
        l.setTime(System.currentTimeMillis());
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(l);
    }

    /** The battery's sticky broadcast. */
    public void battery(int percent, boolean plugged) {
        // With scale 100 the level is the percent itself, which Locator.battery reads back as
        // level * 100 / scale.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, percent).putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_PLUGGED, plugged ? BatteryManager.BATTERY_PLUGGED_AC : 0));
    }

    /** A link opened with the app. */
    public void link(String url) {
        main.newIntent(new Intent(Intent.ACTION_VIEW, android.net.Uri.parse(url)));
    }

    /** Holds the siren screen's button for `ms`. */
    public void hold(long ms) {
        if (siren == null) { print("no siren screen"); return; }
        View button = holdButton(siren.get().getWindow().getDecorView());
        // Both touch events use the uptime clock, which is the clock the looper runs on.
        long t = android.os.SystemClock.uptimeMillis();
        button.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 10, 10, 0));
        // The looper runs between down and up, so the button sees a press that lasts `ms` of real
        // time.
        run(ms);
        t = android.os.SystemClock.uptimeMillis();
        button.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_UP, 10, 10, 0));
        run(50);
    }

    private static View holdButton(View v) {
        // Searched depth-first by the class name's ending; the first match is returned, or null
        // when there is none.
        if (v.getClass().getName().endsWith("HoldButton")) return v;
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View found = holdButton(g.getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Writes the screen on top to a PNG file. */
    public void screen(String file) throws IOException {
        Activity top = siren != null ? siren.get() : main.get();
        View root = top.getWindow().getDecorView();
        // A view that has not been laid out has zero size, which createBitmap rejects, so each
        // side is at least 1 pixel.
        Bitmap b = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(b));
        try (FileOutputStream f = new FileOutputStream(file)) { b.compress(Bitmap.CompressFormat.PNG, 100, f); }
        print("screen written to " + file);
    }

    void print(String line) {
        // Locked on the stream, because bridge callbacks and event listeners may print from
        // threads other than the loop's.
        if (out != null) synchronized (out) { out.println(line); }
    }

    /** A call the plugin rejected. */
    public static final class Failed extends Exception {
        public Failed(String message) { super(message); }
    }
}
