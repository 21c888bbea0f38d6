/*
 * Checks the notifications the app posts, each found by its id: 1 is the service status, 2 the
 * removal notice, 3 the siren and 4 the update. start launches a relay with create key k1 and an
 * optional update feed, points the app at it, and optionally creates a circle, waiting for the
 * service. Tests then drive plugin calls, notification taps or stored timestamps and read back the
 * posted notices.
 */
package com.solrenor.findmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.service.notification.StatusBarNotification;

import com.solrenor.findmobile.core.Api;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import relay.Relay;

/** The notifications the app posts (removal, update, service status, siren), and the status one's pause and resume action. */
@RunWith(RobolectricTestRunner.class)
public class NotesTest {
    private Host host;
    private Relay relay;
    private Core core;

    @Before public void fresh() throws Exception { Fresh.app(); }

    @After public void end() {
        if (host != null && host.service != null) host.service.destroy();
        if (relay != null) relay.stop();
    }

    /** The app, pointed at a relay serving `feed`, with a circle of its own when `circle`. */
    private void start(Path feed, boolean circle) throws Exception {
        // The relay's create key is k1, so createCircle below must send the same key.
        relay = Relay.start(0, "k1", feed);
        host = new Host(new Intent(Intent.ACTION_MAIN), null);
        core = Core.get(host.app);
        host.call("setSettings", "{\"server\":\"" + relay.url() + "\"}");
        if (circle) host.call("createCircle", "{\"createKey\":\"k1\"}");
        // Without a circle no service is expected, so the wait passes at once.
        host.until(() -> !circle || host.service != null);
    }

    private Notification note(int id) {
        // Null when nothing with that id is posted, which lets tests assert a notice is absent.
        StatusBarNotification n = host.posted(id);
        return n == null ? null : n.getNotification();
    }

    /**
     * A refresh against a server that refuses this device must throw Host.Failed with "forbidden".
     */
    private void refused() {
        try { host.call("refresh", null); fail("refresh passed"); }
        catch (Host.Failed e) { assertEquals("forbidden", e.getMessage()); }
    }

    /**
     * String.valueOf turns a missing extra into "null", so a missing text fails the equality
     * instead of throwing.
     */
    private static String text(Notification n, String key) { return String.valueOf(n.extras.getCharSequence(key)); }

    @Test public void statusActionPausesAndOffersResume() throws Exception {
        start(null, true);
        // The status notice is the service's foreground notification; its first action is pause
        // while sharing.
        Notification status = shadowOf(host.service.get()).getLastForegroundNotification();
        assertEquals(host.app.getString(R.string.notes_status_sharing), text(status, Notification.EXTRA_TEXT));
        assertEquals(host.app.getString(R.string.notes_pause), status.actions[0].title.toString());

        // tap(1, 0) presses the status notice's first action, and the short run lets the pause
        // take effect before the state is read.
        host.tap(1, 0);
        host.run(50);
        assertTrue(host.call("getState", null).getJSONObject("sharing").getBoolean("paused"));
        status = shadowOf(host.service.get()).getLastForegroundNotification();
        assertEquals(host.app.getString(R.string.notes_status_paused), text(status, Notification.EXTRA_TEXT));
        assertEquals(host.app.getString(R.string.notes_resume), status.actions[0].title.toString());
    }

    @Test public void sirenNoticeShowsTheScreenUntilStopped() throws Exception {
        start(null, false);
        host.call("testSiren", "{\"via\":\"local\"}");
        host.until(() -> host.siren != null);
        // The siren notice carries a full-screen intent that opens SirenActivity.
        Notification siren = note(3);
        assertEquals(host.app.getString(R.string.notes_siren_test), text(siren, Notification.EXTRA_TITLE));
        assertEquals(SirenActivity.class.getName(),
                shadowOf(siren.fullScreenIntent).getSavedIntent().getComponent().getClassName());
        // Holding the siren screen past 2 s stops the siren, which also removes its notice.
        host.hold(2100);
        assertNull(note(3));
    }

    @Test public void updateNoticeOnlyOffScreen() throws Exception {
        Path feed = Files.createTempFile("version", ".json");
        feed.toFile().deleteOnExit();
        Files.writeString(feed, "{\"version\":\"1.4.0\",\"code\":140,\"apk\":\"/apps/findmobile/download/"
                + "FindMobile-1.4.0.apk\",\"size\":1000,\"sha256\":\"" + "ab".repeat(32) + "\",\"notes\":[\"Novo\"]}");
        // Checked a moment ago: opening the app checks nothing by itself.
        Core.get(RuntimeEnvironment.getApplication()).store.putLong("updateCheckedAt", System.currentTimeMillis());
        start(feed, false);
        // While the main activity is in front, an available update posts no notice.
        assertTrue(host.call("checkUpdate", null).getBoolean("available"));
        host.run(50);
        assertNull(note(4));
        // Once the activity is paused, the same check posts notice 4 with the new version in its
        // text.
        host.main.pause();
        assertEquals("1.4.0", host.call("checkUpdate", null).getString("latest"));
        assertTrue(text(note(4), Notification.EXTRA_TEXT).contains("1.4.0"));
    }

    @Test public void refusedDeviceForgetsTheCircleWithANotice() throws Exception {
        start(null, true);
        // The device leaves the circle with its own id and token, so the server refuses it from
        // then on.
        new Api(relay.url(), core.me(), core.store.get("token", "")).post("leave", null);
        refused();
        // A first refusal keeps the circle and posts no removal notice.
        assertTrue(core.hasCircle());
        assertNull(note(2));
        // The first refusal was 31 s ago.
        core.store.putLong("revokedAt", System.currentTimeMillis() - 31_000);
        refused();
        host.until(() -> host.service == null);
        assertTrue(host.call("getState", null).isNull("circle"));
        assertEquals(host.app.getString(R.string.removed_title), text(note(2), Notification.EXTRA_TITLE));
    }
}
