/*
 * Runs the circle features end to end. Each test gets a fresh app, a relay on a free port with the
 * create key and a temporary update feed file, and a Host pointed at that relay. Peers are further
 * members talking to the same relay, so a test can act through the plugin and check the result
 * from the peer's side, or the other way round. joined() founds the circle on first use and
 * refreshes after each join, so the app always knows the new member.
 */
package com.solrenor.findmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Intent;

import com.solrenor.findmobile.core.Api;
import com.solrenor.findmobile.core.J;
import com.solrenor.findmobile.core.Wire;

import java.nio.file.Files;
import java.nio.file.Path;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import relay.Relay;

/** The circle jobs through the plugin, against the relay, with a peer: create, invite, join, refresh, leave, removal, retention, commands and their answers, the server siren test, history, tags and updates. */
@RunWith(RobolectricTestRunner.class)
public class CircleTest {
    /**
     * The key matches the one the relay is started with in up(); any other key is refused as
     * "forbidden".
     */
    private static final String CREATE = "{\"name\":\"Casa\",\"createKey\":\"chave-certa\"}";
    private Path feed;
    private Relay relay;
    private Host host;

    @Before public void up() throws Exception {
        Fresh.app();
        // An empty temporary file that the relay serves as its update feed; publish() rewrites it
        // and down() deletes it.
        feed = Files.createTempFile("version", ".json");
        relay = Relay.start(0, "chave-certa", feed);
        host = new Host(new Intent(Intent.ACTION_MAIN), null);
        // Every later call goes to this test's relay rather than the default server.
        host.call("setSettings", "{\"server\":\"" + relay.url() + "\"}");
    }

    @After public void down() throws Exception {
        if (host.service != null) host.service.destroy();
        relay.stop();
        Files.deleteIfExists(feed);
    }

    private JSONObject state() throws Exception { return host.call("getState", null); }

    private String me() { return Core.get(host.app).me(); }

    private JSONObject member(String id) throws Exception { return J.find(state().getJSONArray("members"), "id", id); }

    /** A peer joins this device's circle (founded first if need be) with an invite; the app reads it. */
    private Peer joined(String name) throws Exception {
        // Founds the circle only on the first call, so later calls add further peers to the same
        // circle.
        if (!Core.get(host.app).hasCircle()) host.call("createCircle", CREATE);
        Peer p = new Peer(relay.url()).join(host.call("createInvite", null).getString("code"), name);
        // The refresh makes the new member appear in getState for the assertions that follow.
        host.call("refresh", null);
        return p;
    }

    private void refused(String method, String json, String why) {
        // The refusal reason is the failure's message, and a call that succeeds fails the test.
        try { host.call(method, json); fail(method + " passed"); } catch (Host.Failed e) { assertEquals(why, e.getMessage()); }
    }

    @Test public void createCircleWithTheServersKeyMakesThisDeviceAdminAndStartsTheService() throws Exception {
        refused("createCircle", "{\"createKey\":\"errada\"}", "forbidden");
        assertTrue(state().isNull("circle"));
        host.call("createCircle", CREATE);
        JSONObject circle = state().getJSONObject("circle");
        assertEquals("admin", circle.getString("role"));
        assertEquals("Casa", circle.getString("name"));
        // The service starts asynchronously, so the looper runs before it is checked.
        host.run(200);
        assertNotNull(host.service);
    }

    @Test public void anInviteHasAGroupedCodeALinkAndAnExpiry() throws Exception {
        host.call("createCircle", CREATE);
        JSONObject invite = host.call("createInvite", null);
        String code = invite.getString("code");
        // Four groups of five uppercase letters or digits, joined by dashes.
        assertTrue(code, code.matches("[0-9A-Z]{5}(-[0-9A-Z]{5}){3}"));
        // The link carries both the code and the server address in its fragment.
        assertTrue(invite.getString("link").endsWith("#convite=" + code + "&servidor=" + relay.url()));
        assertTrue(invite.getLong("expiresAt") > System.currentTimeMillis());
    }

    @Test public void joinsACircleByCodeAndLeavesOneWhoseCodeOpensNoInvite() throws Exception {
        Peer ana = new Peer(relay.url());
        String code = ana.create("chave-certa");
        // A malformed code is refused as "invalid".
        refused("joinCircle", "{\"code\":\"ABCD-1234\"}", "invalid");
        String wrong = Wire.newCode();
        // This invite is stored under the id derived from one code but sealed with a different
        // code. The id is therefore found but cannot be opened, and the join is again "invalid".
        ana.api.post("invite", J.obj("invite", Wire.inviteId(wrong), "blob", Wire.sealInvite(Wire.newCode(), J.obj())));
        refused("joinCircle", "{\"code\":\"" + wrong + "\"}", "invalid");
        // Neither refusal joined anyone: the circle still has only its creator.
        assertEquals(1, ana.api.get("state").getJSONArray("members").length());
        assertTrue(state().isNull("circle"));

        // The real code, grouped and lowercased, is still accepted.
        host.call("joinCircle", "{\"code\":\"" + Wire.groupCode(code).toLowerCase() + "\"}");
        JSONObject circle = state().getJSONObject("circle");
        assertEquals("member", circle.getString("role"));
        assertEquals("Casa da Ana", circle.getString("name"));
        assertEquals("Ana", member(ana.id).getString("name"));
    }

    @Test public void theProfileKeepsThePhonesDigitsAndIsPublishedSealed() throws Exception {
        Peer bruno = joined("Bruno");
        host.call("setProfile", "{\"name\":\" Ana \",\"phone\":\"+55 (11) 98765-4321\"}");
        // Spaces, brackets and dashes are dropped, keeping the leading plus and the digits.
        assertEquals("+5511987654321", state().getJSONObject("device").getString("phone"));
        // The peer reads the profile from the server, so it was published in a form the circle's
        // keys open.
        JSONObject profile = bruno.read(me(), "profile");
        assertEquals("Ana", profile.getString("name"));
        assertEquals("+5511987654321", profile.getString("phone"));
    }

    @Test public void refreshOpensProfilesAndPositionsAndAdoptsAKeyHandedOver() throws Exception {
        Peer bruno = joined("Bruno");
        bruno.loc(-23.5, -46.6);
        // The peer hands this device a new key, and the refresh must adopt it, moving the epoch
        // from 1 to 2.
        bruno.rekey(me());
        host.call("refresh", null);
        JSONObject s = state(), b = J.find(s.getJSONArray("members"), "id", bruno.id);
        assertEquals("Bruno", b.getString("name"));
        assertEquals("+5511900000000", b.getString("phone"));
        assertEquals(-23.5, b.getJSONObject("loc").getDouble("lat"), 1e-9);
        assertEquals(2, s.getJSONObject("circle").getInt("epoch"));
        // The profile must be sealed again under the new key for the peer to read it.
        assertNotNull("profile sealed again with the new key", bruno.read(me(), "profile"));
    }

    @Test public void leavingForgetsTheCircleHereAndOnTheServer() throws Exception {
        Peer bruno = joined("Bruno");
        // Lets the service start, so that leaving can be seen to stop it.
        host.run(200);
        assertNotNull(host.service);
        host.call("leaveCircle", null);
        host.run(200);
        assertTrue(state().isNull("circle"));
        assertNull(host.service);
        // The server no longer lists this device among the members the peer sees.
        assertNull(J.find(bruno.api.get("state").getJSONArray("members"), "id", me()));
    }

    @Test public void removingAMemberMovesTheKeyToANewEpochForThoseWhoStay() throws Exception {
        Peer bruno = joined("Bruno"), carla = joined("Carla");
        host.call("removeMember", "{\"id\":\"" + bruno.id + "\"}");
        JSONObject s = state();
        assertNull(J.find(s.getJSONArray("members"), "id", bruno.id));
        assertEquals(2, s.getJSONObject("circle").getInt("epoch"));
        // The remaining peer adopts the new key using this device's stored public key and lands on
        // the same epoch 2.
        assertEquals(2, carla.adopt(Core.get(host.app).store.get("pub", "")));
        assertNotNull(carla.read(me(), "profile"));
        // The removed peer's requests are now refused with status 401.
        try { bruno.api.get("state"); fail("removed member still served"); }
        catch (Api.Failure f) { assertEquals(401, f.status); }
    }

    @Test public void retentionChanges() throws Exception {
        host.call("createCircle", CREATE);
        host.call("setRetention", "{\"days\":30}");
        assertEquals(30, state().getJSONObject("circle").getInt("retentionDays"));
    }

    @Test public void aCommandReachesTheMemberSealedAndGainsEachAnswerOnce() throws Exception {
        Peer bruno = joined("Bruno");
        String id = host.call("sendCommand", "{\"to\":\"" + bruno.id + "\",\"kind\":\"locate\"}").getString("id");
        // The first event the peer receives is the command, of kind locate and from this device.
        JSONObject cmd = bruno.events().getJSONObject(0);
        assertEquals("locate", cmd.getString("k"));
        assertEquals(me(), cmd.getString("from"));
        bruno.ack(id, me(), "received", null);
        // A duplicate receipt; the three stages counted below prove it was recorded once.
        bruno.ack(id, me(), "received", null);
        bruno.ack(id, me(), "located", J.obj("lat", -22.9, "lon", -43.2, "acc", 8.0, "at", System.currentTimeMillis()));
        // Answers arrive asynchronously, so this waits until the located answer has set the
        // member's position.
        host.until(() -> !member(bruno.id).isNull("loc"));
        JSONArray stages = state().getJSONArray("commands").getJSONObject(0).getJSONArray("stages");
        // Three stages: the initial entry, then received once, then located.
        assertEquals(3, stages.length());
        assertEquals("received", stages.getJSONObject(1).getString("stage"));
        assertEquals("located", stages.getJSONObject(2).getString("stage"));
        assertEquals(-22.9, member(bruno.id).getJSONObject("loc").getDouble("lat"), 1e-9);
    }

    @Test public void aSirenFromAMemberRingsHereAndIsAnswered() throws Exception {
        Peer bruno = joined("Bruno");
        String cmd = bruno.command(me(), "siren");
        // Each answer is awaited in turn, received first and then ringing.
        assertNotNull(bruno.answer(host, cmd, "received"));
        assertNotNull(bruno.answer(host, cmd, "ringing"));
        assertTrue(Siren.peek().active());
        assertEquals("Bruno", Siren.peek().fromName());
    }

    @Test public void aSirenTestThroughTheServerRingsHereAndKeepsItsTime() throws Exception {
        host.call("createCircle", CREATE);
        host.call("testSiren", "{\"via\":\"server\"}");
        // The siren command travels through the server, so this waits until the test result has
        // been recorded.
        host.until(() -> host.call("getHealth", null).getJSONObject("tests").has("server"));
        assertTrue(Siren.peek().active());
        JSONObject test = host.call("getHealth", null).getJSONObject("tests").getJSONObject("server");
        assertTrue(test.getBoolean("ok"));
        // ms is the measured round trip and can be zero on a fast local connection.
        assertTrue(test.getLong("ms") >= 0);
    }

    @Test public void historyOpensAMembersPoints() throws Exception {
        Peer bruno = joined("Bruno");
        bruno.loc(-23.5, -46.6);
        // Two positions; points come back oldest first, so index 1 is the later one.
        bruno.loc(-23.6, -46.7);
        JSONArray points = host.call("getHistory", "{\"member\":\"" + bruno.id + "\",\"hours\":1}").getJSONArray("points");
        assertEquals(2, points.length());
        assertEquals(-23.6, points.getJSONObject(1).getDouble("lat"), 1e-9);
    }

    @Test public void aTagIsAddedByMacSealedAndRemoved() throws Exception {
        Peer bruno = joined("Bruno");
        // A MAC written with dashes is refused; a lowercase one with colons is accepted and shown
        // in upper case.
        refused("addTag", "{\"name\":\"Chaves\",\"mac\":\"AA-BB-CC-DD-EE-FF\"}", "invalid");
        String id = host.call("addTag", "{\"name\":\"Chaves\",\"mac\":\"aa:bb:cc:dd:ee:ff\"}").getString("id");
        assertEquals("AA:BB:CC:DD:EE:FF", state().getJSONArray("tags").getJSONObject(0).getString("mac"));
        String blob = bruno.api.get("state").getJSONArray("tags").getJSONObject(0).getString("blob");
        // The tag is kept sealed on the server, and the peer opens its blob with the circle's keys
        // under the "tag" label.
        assertEquals("Chaves", Wire.open(bruno.keys, "tag", blob).getString("name"));
        host.call("removeTag", "{\"id\":\"" + id + "\"}");
        assertEquals(0, state().getJSONArray("tags").length());
    }

    private void publish(String version) throws Exception {
        // A feed entry with a relative apk path and a 64-character hash; the app must join the
        // path to the server address.
        Files.writeString(feed, J.obj("version", version, "code", 140, "size", 4_000_000,
                "apk", "/apps/findmobile/download/FindMobile-" + version + ".apk", "sha256", "ab".repeat(32)).toString());
    }

    @Test public void aNewerVersionIsFoundAndItsAddressOpenedElseGone() throws Exception {
        publish("1.4.0");
        // The check made on opening, against the default server, must be over: a busy check answers as it stands.
        host.until(() -> "idle".equals(state().getJSONObject("update").getString("phase")));
        JSONObject info = host.call("checkUpdate", null);
        assertTrue(info.getBoolean("available"));
        assertEquals("1.4.0", info.getString("latest"));
        // Downloading opens the apk address as an intent, and the looper runs so that the intent
        // is recorded.
        host.call("downloadUpdate", null);
        host.run(50);
        assertEquals(relay.url() + "/apps/findmobile/download/FindMobile-1.4.0.apk",
                host.opened.get(host.opened.size() - 1).getDataString());
        publish("1.3.0");
        // An older version in the feed is not offered, and downloading afterwards is refused as
        // "gone".
        assertFalse(host.call("checkUpdate", null).getBoolean("available"));
        refused("downloadUpdate", null, "gone");
    }
}
