/*
 * Tests this phone's position against a local relay, with a second circle member played by Peer.
 * Setup points the app at the relay, creates a circle and has the peer join it through an invite.
 * Each test then either sends locate commands and reads the acks through the peer, or feeds
 * simulated fixes and checks what the peer can read of this device's position. Host.until and
 * Host.run advance the app between steps. Battery readings and the distance helper are checked
 * directly.
 */
package com.solrenor.findmobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;
import android.service.notification.StatusBarNotification;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import relay.Relay;

/** This phone's position (sharing and its pause, the service's last positions, locate answers, and what the siren and tag sightings rest on), with simulated fixes. */
@RunWith(RobolectricTestRunner.class)
public class LocatorTest {
    private static final String FINE = Manifest.permission.ACCESS_FINE_LOCATION;
    private Relay relay;
    private Host host;
    private Peer bruno;

    /**
     * The order matters: the server must be set before createCircle, and the invite must exist
     * before the peer can join. The final refresh and 200 ms run let the host settle before the
     * test body starts.
     */
    @Before public void up() throws Exception {
        Fresh.app();
        relay = Relay.start(0, null, null);
        host = new Host(new Intent(Intent.ACTION_MAIN), null);
        host.call("setSettings", "{\"server\":\"" + relay.url() + "\"}");
        host.call("createCircle", "{\"name\":\"Casa\"}");
        bruno = new Peer(relay.url()).join(host.call("createInvite", null).getString("code"), "Bruno");
        host.call("refresh", null);
        host.run(200);
    }

    /**
     * The service may never have started, so it is destroyed only when present.
     */
    @After public void down() {
        if (host.service != null) host.service.destroy();
        relay.stop();
    }

    /**
     * This device's member id, used as the target of the peer's commands and of its state reads.
     */
    private String me() { return Core.get(host.app).me(); }

    /** Why this device denied or failed a locate command from the peer. */
    private String why(String cmd, String stage) throws Exception {
        // answer returns null after 15 s with no such ack, so a missing answer fails here with a
        // NullPointerException.
        return bruno.answer(host, cmd, stage).getJSONObject("info").getString("why");
    }

    /** The latitude of this device's position as the peer reads it from the server, or null. */
    private Double shared() throws Exception {
        // Peer.read returns null while this device has published no loc blob.
        JSONObject loc = bruno.read(me(), "loc");
        return loc == null ? null : loc.getDouble("lat");
    }

    @Test public void aLocateIsAnsweredWithAFreshPositionThatReachesTheServer() throws Exception {
        host.permit(true, FINE);
        String cmd = bruno.command(me(), "locate");
        // A fix is fed on every pass, so one is on hand whenever the app starts listening after
        // the command arrives.
        host.until(() -> { host.fix(-23.55, -46.63, 12f); return shared() != null; });
        assertEquals(-23.55, shared(), 1e-9);
        // The located ack echoes the fix: a 12f accuracy is read back as acc 12.
        JSONObject located = bruno.answer(host, cmd, "located").getJSONObject("info");
        assertEquals(-23.55, located.getDouble("lat"), 1e-9);
        assertEquals(12, located.getDouble("acc"), 1e-9);
    }

    @Test public void aLocateIsDeniedWithoutPermissionAndWhilePausedWithTheUserTold() throws Exception {
        // With no location permission the first locate is denied with "permission". Only after
        // permission is granted does pausing make the denial "paused".
        assertEquals("permission", why(bruno.command(me(), "locate"), "denied"));
        host.permit(true, FINE);
        host.call("setSharing", "{\"paused\":true}");
        assertEquals("paused", why(bruno.command(me(), "locate"), "denied"));
        // Passes once an active notification's text equals the locate_paused string, so the user
        // was told of the denied locate.
        host.until(() -> {
            for (StatusBarNotification n : host.app.getSystemService(NotificationManager.class).getActiveNotifications())
                if (host.app.getString(R.string.locate_paused).equals(n.getNotification().extras.getCharSequence(Notification.EXTRA_TEXT)))
                    return true;
            return false;
        });
    }

    @Test public void aLocateWithNoFixInTimeFails() throws Exception {
        host.permit(true, FINE);
        String cmd = bruno.command(me(), "locate");
        // Locator.now waits 30 s on the main looper's clock, which Robolectric moves on at will.
        host.until(() -> { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10)); return bruno.heard(cmd, "failed") != null; });
        // why reads the failed ack again; Peer.heard keeps earlier events, so the ack seen in the
        // loop is still found.
        assertEquals("location", why(cmd, "failed"));
    }

    @Test public void aFollowedPositionIsSharedUntilPaused() throws Exception {
        // Asking for the location permission through the plugin is what starts the followed
        // position here.
        host.permit(true, FINE, Manifest.permission.ACCESS_COARSE_LOCATION);
        host.call("requestPermission", "{\"name\":\"location\"}");
        host.until(() -> { host.fix(-23.5, -46.6, 10f); return shared() != null; });
        host.call("setSharing", "{\"paused\":true}");
        // A fix taken after the pause must not reach the server: after 1500 ms the peer still
        // reads the first latitude.
        host.fix(-22.9, -43.2, 10f);
        host.run(1500);
        assertEquals(-23.5, shared(), 1e-9);
    }

    /**
     * A fix alone is not shared at 16 %; only the drop to 15 % sends the last position.
     */
    @Test public void theLastPositionIsSentWhenTheBatteryCrosses15() throws Exception {
        assertNotNull(host.service);
        host.battery(16, false);
        host.run(100);
        host.permit(true, FINE);
        host.fix(-23.5, -46.6, 10f);
        host.run(500);
        assertNull(shared());
        host.battery(15, false);
        host.until(() -> shared() != null);
        assertEquals(-23.5, shared(), 1e-9);
    }

    @Test public void metersAndBatteryReadings() {
        // One degree of latitude along a meridian: 6,371,000 m × π / 180 ≈ 111,195 m, within 1 m.
        assertEquals(111_195, Locator.meters(0, 0, 1, 0), 1);
        host.battery(12, true);
        // battery returns {level, plugged}; plugged reads as the AC constant, and unplugged as 0.
        assertArrayEquals(new int[]{12, BatteryManager.BATTERY_PLUGGED_AC}, Locator.battery(host.app));
        host.battery(4, false);
        assertArrayEquals(new int[]{4, 0}, Locator.battery(host.app));
    }
}
