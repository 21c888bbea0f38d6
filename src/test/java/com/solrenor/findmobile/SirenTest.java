/*
 * Checks the siren on this device: the local test siren, the volume preview and the siren screen.
 * Tests start sirens through plugin calls. They follow each one through the stages recorded for
 * its command id in getState, and read the siren's active flag. They stop it by holding the
 * screen, by the time limit or by a low battery. stagesOf and stage find a command and its stages
 * and fail with an AssertionError when one is missing.
 */
package com.solrenor.findmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.media.AudioManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The siren here: the local siren test, the preview and the siren screen. */
@RunWith(RobolectricTestRunner.class)
public class SirenTest {
    private Host host;

    @Before public void start() throws Exception {
        Fresh.app();
        host = new Host(new Intent(Intent.ACTION_MAIN), null);
    }

    @After public void stop() {
        if (host.service != null) host.service.destroy();
    }

    /** testSiren rings here, the screen shows who rings, back and a short hold do nothing, 2 s stop it. */
    @Test public void testSirenRingsHereUntilTheScreenIsHeld() throws Exception {
        // The screen's "rung by" text uses this profile name.
        host.call("setProfile", "{\"name\":\"Ana\"}");
        String id = host.call("testSiren", "{\"via\":\"local\"}").getString("id");
        host.until(() -> stages(id).equals("sent received ringing"));
        assertTrue(siren().getBoolean("active"));
        assertNotNull(host.siren);
        String by = host.app.getString(R.string.siren_by, "Ana");
        assertTrue(views().stream().anyMatch(v -> v instanceof TextView && by.equals(((TextView) v).getText().toString())));
        assertTrue(host.call("getHealth", "{}").getJSONObject("tests").getJSONObject("local").getBoolean("ok"));

        // A back press is ignored, and a 1 s hold is too short, so the siren keeps ringing.
        host.siren.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        host.siren.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        host.hold(1000);
        assertTrue(siren().getBoolean("active"));
        assertNotNull(host.siren);

        // A 2.1 s hold passes the 2 s needed, stopping the siren with why "user".
        host.hold(2100);
        assertFalse(siren().getBoolean("active"));
        assertNull(host.siren);
        assertEquals("sent received ringing stopped", stages(id));
        assertEquals("user", stage(id, "stopped").getJSONObject("info").getString("why"));
    }

    /** previewSiren raises the alarm volume while it plays, puts it back when stopped or done, and is refused while ringing. */
    @Test public void previewPlaysAndStopsButNotWhileTheSirenRings() throws Exception {
        AudioManager audio = host.app.getSystemService(AudioManager.class);
        // The preview sets the alarm stream to its maximum from a level of 2; stopping puts the 2
        // back.
        int max = audio.getStreamMaxVolume(AudioManager.STREAM_ALARM);
        audio.setStreamVolume(AudioManager.STREAM_ALARM, 2, 0);
        assertTrue(host.call("previewSiren", "{\"level\":2}").getBoolean("playing"));
        assertEquals(max, audio.getStreamVolume(AudioManager.STREAM_ALARM));
        assertFalse(host.call("previewSiren", "{\"stop\":true}").getBoolean("playing"));
        assertEquals(2, audio.getStreamVolume(AudioManager.STREAM_ALARM));

        // Left alone, the preview ends within 3.3 s and restores the volume too.
        assertTrue(host.call("previewSiren", "{\"level\":3}").getBoolean("playing"));
        host.run(3300);
        assertEquals(2, audio.getStreamVolume(AudioManager.STREAM_ALARM));

        // With a siren ringing, previewSiren refuses and reports playing false.
        host.call("testSiren", "{}");
        assertFalse(host.call("previewSiren", "{\"level\":2}").getBoolean("playing"));
    }

    /** With a limit of a minute the siren stops at it (its start moved a minute back), and on a battery at 4 %. */
    @Test public void theSirenStopsAtItsLimitAndOnAnEmptyBattery() throws Exception {
        host.call("setSettings", "{\"sirenLimitMin\":1}");
        String id = host.call("testSiren", "{}").getString("id");
        host.until(() -> stages(id).endsWith("ringing"));
        // since is read from the live siren and set 60 s earlier. With a 1-minute limit the siren
        // has then run its limit and stops with why "limit".
        java.lang.reflect.Field since = Siren.class.getDeclaredField("since");
        since.setAccessible(true);
        since.setLong(Siren.peek(), Siren.peek().since() - 60_000);
        host.until(() -> stages(id).endsWith("stopped"));
        assertEquals("limit", stage(id, "stopped").getJSONObject("info").getString("why"));
        assertNull(host.siren);

        // At 4 % the test siren stops on its own with why "battery".
        host.battery(4, false);
        String low = host.call("testSiren", "{}").getString("id");
        host.until(() -> stages(low).endsWith("stopped"));
        assertEquals("battery", stage(low, "stopped").getJSONObject("info").getString("why"));
    }

    private JSONObject siren() throws Exception { return host.call("getState", "{}").getJSONObject("siren"); }

    private JSONArray stagesOf(String id) throws Exception {
        JSONArray all = host.call("getState", "{}").getJSONArray("commands");
        for (int i = 0; i < all.length(); i++)
            if (id.equals(all.getJSONObject(i).getString("id"))) return all.getJSONObject(i).getJSONArray("stages");
        throw new AssertionError("no command " + id);
    }

    /**
     * Stage names in order, space-separated, for example "sent received ringing".
     */
    private String stages(String id) throws Exception {
        StringBuilder s = new StringBuilder();
        JSONArray all = stagesOf(id);
        for (int i = 0; i < all.length(); i++) s.append(' ').append(all.getJSONObject(i).getString("stage"));
        return s.toString().trim();
    }

    private JSONObject stage(String id, String name) throws Exception {
        JSONArray all = stagesOf(id);
        for (int i = 0; i < all.length(); i++) if (name.equals(all.getJSONObject(i).getString("stage"))) return all.getJSONObject(i);
        throw new AssertionError("no stage " + name);
    }

    /** The siren screen's views. */
    private List<View> views() {
        // The list grows while it is walked: each group's children are appended, so the index
        // reaches every view under the decor view.
        List<View> all = new ArrayList<>(List.of(host.siren.get().getWindow().getDecorView()));
        for (int i = 0; i < all.size(); i++)
            for (int c = 0; all.get(i) instanceof ViewGroup && c < ((ViewGroup) all.get(i)).getChildCount(); c++)
                all.add(((ViewGroup) all.get(i)).getChildAt(c));
        return all;
    }

}
