/*
 * Drives the plugin as the web UI and the system do: plugin calls through Host, view intents and
 * links, notification taps and permission answers. Host prints what reaches the UI into seen, and
 * events parses those lines back into the data of one named event. refused expects a call to fail
 * with a given reason. Each test builds its own Host after Fresh.app, and a relay only where the
 * server has to answer.
 */
package com.solrenor.findmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import com.solrenor.findmobile.core.Wire;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import relay.Relay;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The plugin as the web UI and the system reach it through MainActivity: the state, the settings, permissions, settings screens, links and taps. */
@RunWith(RobolectricTestRunner.class)
public class PluginTest {
    /**
     * Collects every line Host prints, including the UI events parsed by events.
     */
    private final ByteArrayOutputStream seen = new ByteArrayOutputStream();
    private Host host;
    private Relay relay;

    @Before public void fresh() throws Exception { Fresh.app(); }

    @After public void end() {
        if (host != null && host.service != null) host.service.destroy();
        if (relay != null) relay.stop();
    }

    private Host start(Intent i) {
        // Auto-flush puts each printed line into seen at once.
        return host = new Host(i, new PrintStream(seen, true));
    }

    /** The events `name` the UI's listener got, each data as JSON text. */
    private List<String> events(String name) {
        // Each line reads "event <name> <json>". The prefix is 6 characters plus the name plus a
        // space, so for "show" the JSON starts at 7 + 4 = 11.
        List<String> out = new ArrayList<>();
        for (String l : seen.toString().split("\n"))
            if (l.startsWith("event " + name + " ")) out.add(l.substring(7 + name.length()));
        return out;
    }

    private void refused(String method, String json, String why) {
        try { host.call(method, json); fail(method + " passed"); }
        catch (Host.Failed e) { assertEquals(why, e.getMessage()); }
    }

    @Test public void stateAndSettings() throws Exception {
        relay = Relay.start(0, "k1", null);
        start(new Intent(Intent.ACTION_MAIN));
        JSONObject s = host.call("getState", null);
        assertEquals(Core.get(host.app).me(), s.getJSONObject("device").getString("id"));
        assertTrue(s.isNull("circle"));
        // A server not reachable as a relay is refused as "invalid", and the setting stays
        // unchanged.
        refused("setSettings", "{\"server\":\"http://example.com\"}", "invalid");
        host.call("setSettings", "{\"server\":\"" + relay.url() + "\",\"sirenLimitMin\":5}");
        JSONObject set = host.call("getState", null).getJSONObject("settings");
        assertEquals(relay.url(), set.getString("server"));
        assertEquals(5, set.getInt("sirenLimitMin"));

        // The createKey matches the relay's k1; the creator is listed as the first member with me
        // set.
        host.call("createCircle", "{\"name\":\"Casa\",\"createKey\":\"k1\"}");
        s = host.call("getState", null);
        assertEquals("Casa", s.getJSONObject("circle").getString("name"));
        assertTrue(s.getJSONArray("members").getJSONObject(0).getBoolean("me"));
        // Once in a circle, a different server is refused; setting the same relay again is
        // accepted.
        refused("setSettings", "{\"server\":\"https://other.example\"}", "invalid");
        host.call("setSettings", "{\"server\":\"" + relay.url() + "\"}");
        assertEquals(relay.url(), host.call("getState", null).getJSONObject("conn").getString("server"));
    }

    @Test public void linksAndTapsReachTheUi() throws Exception {
        String code = Wire.groupCode(Wire.newCode());
        // The invite link in the launch intent reaches the UI as an "invite" event with the
        // grouped code and the server with https added.
        start(new Intent(Intent.ACTION_VIEW, Uri.parse(Wire.inviteLink(code, "relay.example"))));
        JSONObject e = new JSONObject(events("invite").get(0));
        assertEquals(code, e.getString("code"));
        assertEquals("https://relay.example", e.getString("server"));

        // A server link reaches the UI as a "server" event with its port and key. The count check
        // shows it raises no invite.
        host.link("https://findmobile.example/findmobile#servidor=relay.example:8443&chave=Key-12345");
        e = new JSONObject(events("server").get(0));
        assertEquals("https://relay.example:8443", e.getString("server"));
        assertEquals("Key-12345", e.getString("key"));
        assertEquals(1, events("invite").size());

        // Tapping update notice 4, then delivering the activity's intent, makes the UI show the
        // update screen.
        Notes.update(host.app, "1.4.0");
        host.tap(4, -1);
        host.run(50);
        host.main.newIntent(host.main.get().getIntent());
        assertEquals("[{\"screen\":\"update\"}]", events("show").toString());
    }

    @Test public void permissionAskedOrAnsweredAndSettingOpened() throws Exception {
        start(new Intent(Intent.ACTION_MAIN));
        // A one-element array lets the lambda store the answer.
        Object[] got = new Object[1];
        // While the system dialog is open the call returns null, and the answer comes later
        // through the callback.
        assertNull(host.call("requestPermission", "{\"name\":\"location\"}", r -> got[0] = r));
        assertNull(got[0]);
        host.permit(false, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        assertFalse(((JSONObject) got[0]).getBoolean("granted"));
        got[0] = null;
        assertNull(host.call("requestPermission", "{\"name\":\"location\"}", r -> got[0] = r));
        assertNull(got[0]);
        host.permit(true, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        assertTrue(((JSONObject) got[0]).getBoolean("granted"));
        // With permission already granted, the answer comes back at once.
        assertTrue(host.call("requestPermission", "{\"name\":\"location\"}").getBoolean("granted"));
        refused("requestPermission", "{\"name\":\"camera\"}", "invalid");

        // The opened screen is recorded in host.opened after a short run.
        assertTrue(host.call("openSetting", "{\"name\":\"location\"}").getBoolean("opened"));
        host.run(50);
        assertTrue(host.opened.stream().anyMatch(i -> Settings.ACTION_LOCATION_SOURCE_SETTINGS.equals(i.getAction())));
    }
}
