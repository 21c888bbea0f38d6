/*
 * Checks the device side through Host and the Robolectric shadows: the getHealth report, the
 * running service's reaction to battery and Bluetooth broadcasts, the watchdog alarm, and the boot
 * and update broadcasts. Each test starts from a fresh app. circle() starts a relay, points the
 * settings at it, creates a circle and runs the looper so the service is up. Results are read back
 * from the relay through a joined peer, from the shadow alarm manager and from the queue of
 * started services.
 */
package com.solrenor.findmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.media.AudioManager;
import android.os.Looper;
import android.os.SystemClock;
import android.service.notification.StatusBarNotification;

import com.solrenor.findmobile.core.J;
import com.solrenor.findmobile.core.Wire;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import relay.Relay;

/** Health, the service's power and Bluetooth receiver, the watchdog and boot. */
@RunWith(RobolectricTestRunner.class)
public class DeviceTest {
    private Relay relay;
    private Host host;
    /**
     * Kept so tests can drive and read the app's state directly, without plugin calls.
     */
    private Core core;

    @Before public void start() throws Exception {
        Fresh.app();
        host = new Host(new Intent(Intent.ACTION_MAIN), null);
        core = Core.get(host.app);
    }

    @After public void stop() {
        if (host.service != null) host.service.destroy();
        if (relay != null) relay.stop();
    }

    private void circle() throws Exception {
        relay = Relay.start(0, "key", null);
        host.call("setSettings", "{\"server\":\"" + relay.url() + "\"}");
        host.call("createCircle", "{\"name\":\"Casa\",\"createKey\":\"key\"}");
        host.run(200);
    }

    /** getHealth's facts change with the permissions, the features and the device's settings. */
    @Test public void healthFollowsPermissionsAndSettings() throws Exception {
        JSONObject before = host.call("getHealth", "{}");
        assertEquals("none", before.getString("location"));
        assertTrue(before.getBoolean("locationEnabled"));
        assertFalse(before.getJSONObject("bluetooth").getBoolean("permission"));
        // Compared as one string, so both the set of keys and their order are checked.
        assertEquals("{\"telephony\":false,\"send\":false,\"receive\":\"none\"}", before.getJSONObject("sms").toString());

        host.permit(true, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.SEND_SMS,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        // Telephony together with SEND_SMS turns send to true, while receive stays "none" because
        // no receive permission is granted.
        shadowOf(host.app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        // Location is switched off in the settings even though its permission is granted.
        shadowOf(host.app.getSystemService(LocationManager.class)).setLocationEnabled(false);
        host.app.getSystemService(AudioManager.class).setStreamVolume(AudioManager.STREAM_ALARM, 3, 0);
        host.app.getSystemService(NotificationManager.class)
                .setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_ALARMS);
        JSONObject after = host.call("getHealth", "{}");
        assertEquals("precise", after.getString("location"));
        assertFalse(after.getBoolean("locationEnabled"));
        assertTrue(after.getJSONObject("bluetooth").getBoolean("permission"));
        assertEquals("{\"telephony\":true,\"send\":true,\"receive\":\"none\"}", after.getJSONObject("sms").toString());
        assertEquals(3, after.getJSONObject("alarm").getInt("volume"));
        assertEquals(NotificationManager.INTERRUPTION_FILTER_ALARMS, after.getInt("dndMode"));
    }

    /**
     * The service's receiver sends the last position (sharing paused) when the battery falls to 15 %,
     * not at 16 %, and registers the scans again when Bluetooth comes on.
     */
    @Test public void theServiceSendsTheLastPositionAt15AndRegistersScansWhenBluetoothIsOn() throws Exception {
        circle();
        Peer bruno = new Peer(relay.url()).join(host.call("createInvite", "{}").getString("code"), "Bruno");
        // Sharing is paused, so the only way a position can reach the server here is the
        // low-battery send.
        host.call("setSharing", "{\"paused\":true}");
        host.permit(true, Manifest.permission.ACCESS_FINE_LOCATION);
        host.fix(-23.55, -46.63, 8);
        // At 16 % nothing is sent, as half a second of looper time shows.
        host.battery(16, false);
        host.run(500);
        assertNull(position(bruno));
        host.battery(15, false);
        // Polls for up to ten seconds of wall time for the position, running the looper between
        // checks.
        for (long end = System.currentTimeMillis() + 10_000; position(bruno) == null; host.run(100))
            assertTrue("no position sent", System.currentTimeMillis() < end);
        assertEquals(-23.55, position(bruno).getDouble("lat"), 1e-9);

        BluetoothAdapter adapter = host.app.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(host.app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        host.permit(true, Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(adapter).setEnabled(true);
        // Enabling the adapter alone registers no scan; the state broadcast below is what
        // registers it.
        assertEquals(0, shadowOf(adapter.getBluetoothLeScanner()).getActiveScans().size());
        host.app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        host.run(200);
        assertEquals(1, shadowOf(adapter.getBluetoothLeScanner()).getActiveScans().size());
    }

    /**
     * With the stream down (the circle made here without its service, as after the system killed it), the
     * watchdog's alarm polls: a locate waiting on the server is handled and answered. It books the next
     * alarm, which reaches the watchdog again, and revives the service each time.
     */
    @Test public void theWatchdogPollsWhenTheStreamIsDownAndReschedules() throws Exception {
        relay = Relay.start(0, "key", null);
        // Core is called directly rather than through the plugin, so nothing starts the service.
        core.setSettings(J.obj("server", relay.url()));
        core.createCircle("Casa", "key");
        Peer bruno = new Peer(relay.url()).join(core.createInvite().getString("code"), "Bruno");
        // A locate is left waiting on the server for the watchdog's poll to find.
        String cmd = bruno.command(core.me(), "locate");
        // Drains the queue of started services, so the checks below see only what the watchdog
        // starts.
        while (shadowOf(host.app).getNextStartedService() != null) { }

        host.app.sendBroadcast(new Intent("com.example.findmobile.WATCHDOG").setClass(host.app, Watchdog.class));
        // The answer comes from background work, so each round idles the main looper for 100 ms
        // and sleeps 100 ms of real time, giving up after ten seconds. No location permission is
        // granted, so the stage awaited is "denied".
        for (long end = System.currentTimeMillis() + 10_000; !bruno.stages(cmd).contains("denied"); Thread.sleep(100)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            assertTrue("no answer", System.currentTimeMillis() < end);
        }
        // The log entry shows the command was handled by polling.
        assertEquals("poll", core.state().getJSONArray("log").getJSONObject(0).getString("via"));
        assertEquals("alarm", shadowOf(host.app).getNextStartedService().getStringExtra("why"));

        ShadowAlarmManager alarms = shadowOf(host.app.getSystemService(AlarmManager.class));
        ShadowAlarmManager.ScheduledAlarm next = alarms.peekNextScheduledAlarm();
        // The next alarm is at least 14 minutes (840,000 ms) of elapsed time away.
        assertTrue(next.getTriggerAtMs() >= SystemClock.elapsedRealtime() + 14 * 60_000);
        // Firing that alarm must reach the watchdog again and restart the service once more.
        alarms.fireAlarm(next);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals("alarm", shadowOf(host.app).getNextStartedService().getStringExtra("why"));
    }

    /** Boot drops the SMS token and runs the watchdog, posting nothing; an update from an older version posts "updated". */
    @Test public void bootDropsTheSmsTokenAndAnUpdatePostsUpdated() throws Exception {
        circle();
        core.store.put("smsToken", "old");
        core.store.putLong("smsTokenAt", System.currentTimeMillis());
        // An older recorded version, so a package replacement counts as an update.
        core.store.put("ranVersion", "1.2.0");
        AlarmManager am = host.app.getSystemService(AlarmManager.class);
        // Cancels every pending alarm, so the alarm found after boot must have been booked by the
        // boot handling.
        for (ShadowAlarmManager.ScheduledAlarm a : shadowOf(am).getScheduledAlarms()) am.cancel(a.operation);

        host.app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertNotEquals("old", core.store.get("smsToken", ""));
        assertNotNull(shadowOf(am).peekNextScheduledAlarm());
        assertEquals("boot", shadowOf(host.app).getNextStartedService().getStringExtra("why"));
        // Boot alone posts no update notification.
        assertNull(updated());

        host.app.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(updated());
        // The recorded version moves on to this build's 1.3.0.
        assertEquals("1.3.0", core.store.get("ranVersion", ""));
    }

    private StatusBarNotification updated() {
        // Notifications are matched by their title, taken from the string resource.
        String title = host.app.getString(R.string.notes_updated_title);
        for (StatusBarNotification n : host.app.getSystemService(NotificationManager.class).getActiveNotifications())
            if (title.equals(String.valueOf(n.getNotification().extras.getCharSequence(Notification.EXTRA_TITLE)))) return n;
        return null;
    }

    /** This phone's position as the server keeps it for the circle, opened by Bruno, or null. */
    private JSONObject position(Peer bruno) throws Exception {
        JSONObject me = J.find(bruno.api.get("state").getJSONArray("members"), "id", core.me());
        // An empty value means the server holds no position for this device.
        String blob = J.str(me, "loc");
        // Opened with the peer's keys under the "loc" label.
        return blob.isEmpty() ? null : Wire.open(bruno.keys, "loc", blob);
    }
}
