/*
 * Robolectric tests of the SMS path. Each test starts from Fresh.app(), a local relay on a free
 * port, and a host pointed at that relay. The host creates the circle Casa and invites Bruno, who
 * then passes through bySms with the token "tok123". The first test stops the relay so commands
 * get no answer, then checks each command's sms state and stages, the composer intent sendSms
 * opens while SEND_SMS is missing, and the real send once SEND_SMS is granted. The second test
 * feeds a sealed locate as a delivered PDU twice and expects one log entry and an SMS reply. The
 * helpers read commands and the log through getState, and sent texts through Robolectric's shadow
 * SmsManager.
 */
package com.solrenor.findmobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.telephony.SmsManager;

import com.solrenor.findmobile.core.Crypto;
import com.solrenor.findmobile.core.Wire;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSmsManager;

import relay.Relay;

/** The SMS jobs: the command's SMS fallback, sending a command's SMS, and commands and answers received by SMS. */
@RunWith(RobolectricTestRunner.class)
public class SmsTest {
    /**
     * Bruno's number: the sender address of the PDU built in sms() and the destination both tests
     * expect for texts sent to Bruno.
     */
    private static final String PHONE = "+5511900000000";
    private Relay relay;
    private Host host;
    private Peer bruno;

    @Before public void circle() throws Exception {
        Fresh.app();
        // Port 0 takes a free port, and the create key "key" is the one createCircle passes below;
        // no feed file is served.
        relay = Relay.start(0, "key", null);
        host = new Host(new Intent(Intent.ACTION_MAIN), null);
        host.call("setSettings", "{\"server\":\"" + relay.url() + "\"}");
        host.call("createCircle", "{\"name\":\"Casa\",\"createKey\":\"key\"}");
        // Bruno joins with a fresh invite code and goes through bySms with "tok123", the token the
        // tests expect at the end of each text sent to him.
        bruno = new Peer(relay.url()).join(host.call("createInvite", "{}").getString("code"), "Bruno")
                .bySms("Bruno", "tok123");
        // From here on, Robolectric's package manager reports the telephony feature as present.
        shadowOf(host.app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
    }

    @After public void stop() {
        // The service may still be null when nothing started it.
        if (host.service != null) host.service.destroy();
        // The first test stops and nulls the relay itself, so it is not stopped twice.
        if (relay != null) relay.stop();
    }

    /**
     * Offline, nothing answers in 12 s: without SEND_SMS the command is "available" and sendSms opens
     * the messaging app; a member out of SMS reach gets "failed"; with SEND_SMS it goes by SMS.
     */
    @Test public void aCommandWithNoAnswerGoesBySmsWhenItMay() throws Exception {
        // Carla joins without bySms, so she is the member out of SMS reach.
        Peer carla = new Peer(relay.url()).join(host.call("createInvite", "{}").getString("code"), "Carla");
        // Refreshes while the relay still answers; after the stop below, every command meets a
        // relay that is gone.
        host.call("refresh", "{}");
        relay.stop();
        relay = null;
        // Both commands go out before SEND_SMS is granted: available to Bruno, failed to Carla.
        String available = send(bruno.id), failed = send(carla.id);
        host.run(6000);
        // This command is made only after host.run(6000), later than the other two, and it is the
        // one expected to go by SMS once SEND_SMS is granted below.
        String sent = send(bruno.id);
        host.until(() -> "available".equals(command(available).optString("sms"))
                && command(failed).getJSONArray("stages").toString().contains("\"failed\""));
        // No SMS was tried for a command that only became available.
        assertEquals(0, command(available).getJSONArray("tried").length());
        assertEquals("none", command(failed).getString("sms"));

        // Without SEND_SMS, sendSms is expected to report sent false and composer true, and to
        // open an intent the host records in opened.
        JSONObject r = host.call("sendSms", "{\"id\":\"" + available + "\"}");
        assertFalse(r.getBoolean("sent"));
        assertTrue(r.getBoolean("composer"));
        Intent composer = host.opened.get(host.opened.size() - 1);
        assertEquals(Intent.ACTION_SENDTO, composer.getAction());
        // Uri.decode is needed because the '+' of the number may appear percent-encoded in the
        // intent's data string.
        assertEquals("smsto:" + PHONE, Uri.decode(composer.getDataString()));
        // The prefilled body must parse with Bruno's keys back to the same command id.
        assertEquals(available, Wire.parseSms(bruno.keys, composer.getStringExtra("sms_body")).cmdHex());

        // Granting the permission is all the test does; the pending command is expected to go by
        // SMS with no further call.
        host.permit(true, Manifest.permission.SEND_SMS);
        host.until(() -> "sent".equals(command(sent).optString("sms")));
        ShadowSmsManager.TextSmsParams sms = lastSms();
        assertEquals(PHONE, sms.getDestinationAddress());
        // The recipient's token follows the sealed text after one space, and parseSms still reads
        // the whole text.
        assertTrue(sms.getText().endsWith(" tok123"));
        Wire.Packet p = Wire.parseSms(bruno.keys, sms.getText());
        assertEquals(sent, p.cmdHex());
        assertEquals("locate", Wire.kindOf(p.type));
        assertArrayEquals(Wire.shortId(bruno.id), p.to);
    }

    /** A sealed locate, delivered twice to the SMS token receiver, is handled once and answered by SMS. */
    @Test public void aCommandBySmsIsHandledOnceAndAnsweredBySms() throws Exception {
        host.call("refresh", "{}");
        // SEND_SMS is for the reply, and fine location lets the locate be answered.
        host.permit(true, Manifest.permission.SEND_SMS, Manifest.permission.ACCESS_FINE_LOCATION);
        Wire.Packet p = new Wire.Packet();
        p.type = Wire.LOCATE;
        // Eight random bytes make the command id; the time is in seconds since the epoch.
        p.cmd = Crypto.random(8);
        p.from = Wire.shortId(bruno.id);
        // The packet goes from Bruno to this device's own id, read from Core.
        p.to = Wire.shortId(Core.get(host.app).me());
        p.time = System.currentTimeMillis() / 1000;
        Intent delivered = sms(Wire.smsText(bruno.keys, p, "apptoken"));
        // The same intent is broadcast twice, so the single log entry checked below shows the
        // duplicate was handled once.
        host.app.sendBroadcast(delivered);
        host.app.sendBroadcast(delivered);
        // Waits until the command is logged before giving a location fix.
        host.until(() -> log().length() > 0);
        // The fix's latitude, -23.55, is what the reply is expected to carry.
        host.fix(-23.55, -46.63, 8);
        host.until(() -> lastSms() != null);

        Wire.Packet back = Wire.parseSms(bruno.keys, lastSms().getText());
        assertEquals("located", Wire.stageOf(back.type));
        assertEquals(p.cmdHex(), back.cmdHex());
        assertEquals(-23.55, back.lat, 1e-6);
        assertTrue(lastSms().getText().endsWith(" tok123"));
        // One entry, via sms and from Bruno, despite two deliveries.
        assertEquals(1, log().length());
        assertEquals("sms", log().getJSONObject(0).getString("via"));
        assertEquals(bruno.id, log().getJSONObject(0).getString("from"));
    }

    /** The intent the system delivers for the app's SMS token: a 3GPP deliver PDU from Bruno's phone. */
    private Intent sms(String text) {
        // With a null service centre, this builds a deliver TPDU whose originating address is
        // PHONE.
        byte[] tpdu = com.android.internal.telephony.gsm.SmsMessage
                .getDeliverPdu(null, PHONE, text, System.currentTimeMillis()).encodedMessage;
        byte[] pdu = new byte[tpdu.length + 1]; // an empty service centre address first
        // The new array's first byte stays 0, the length of that address, and the TPDU is copied
        // in from index 1.
        System.arraycopy(tpdu, 0, pdu, 1, tpdu.length);
        // An explicit component sends the intent straight to Receivers.SmsToken; "pdus" and
        // "format" are the extras an SMS delivery intent carries.
        return new Intent(host.app, Receivers.SmsToken.class).setAction(Sms.ACTION_TOKEN)
                .putExtra("pdus", new Object[]{pdu}).putExtra("format", "3gpp");
    }

    private String send(String to) throws Exception {
        // Returns the id the host gave the new locate command.
        return host.call("sendCommand", "{\"to\":\"" + to + "\",\"kind\":\"locate\"}").getString("id");
    }

    private JSONObject command(String id) throws Exception {
        JSONArray all = host.call("getState", "{}").getJSONArray("commands");
        for (int i = 0; i < all.length(); i++)
            if (id.equals(all.getJSONObject(i).getString("id"))) return all.getJSONObject(i);
        // An unknown id fails the test instead of giving null.
        throw new AssertionError("no command " + id);
    }

    private JSONArray log() throws Exception { return host.call("getState", "{}").getJSONArray("log"); }

    private ShadowSmsManager.TextSmsParams lastSms() {
        // This stays null until the shadow records a sent text, which the second test waits on.
        return shadowOf(host.app.getSystemService(SmsManager.class)).getLastSentTextMessageParams();
    }

}
