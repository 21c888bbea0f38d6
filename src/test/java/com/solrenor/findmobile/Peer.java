/*
 * Plays a second circle member with the app's own Api, Wire and Crypto classes, so tests can check
 * what another device sees. A Peer has a random id, token and key pair. It gets its circle keys
 * either by join, which opens an invite, or by create, which founds a circle at epoch 1. Every
 * later seal and open uses those keys. It sends commands and acks, reads state, and hands keys to
 * new epochs. It polls events with a sequence cursor, so each event is returned by events only
 * once. heard keeps them for repeated lookups.
 */
package com.solrenor.findmobile;

import com.solrenor.findmobile.core.Api;
import com.solrenor.findmobile.core.Crypto;
import com.solrenor.findmobile.core.J;
import com.solrenor.findmobile.core.Wire;

import java.security.KeyPair;

import org.json.JSONArray;
import org.json.JSONObject;

/** Another member of the circle, played by a test with the app's own Api, Wire and Crypto. */
final class Peer {
    /**
     * 16 random bytes, written as 32 hex characters.
     */
    final String id = Crypto.hex(Crypto.random(16));
    final String token = Crypto.b64(Crypto.random(32));
    /**
     * The public half goes into the profile; the private half seals and opens rekey blobs.
     */
    final KeyPair pair = Crypto.newKeyPair();
    final Api api;
    /**
     * Null until join or create; every seal and open before that fails.
     */
    Wire.Keys keys;
    /**
     * The highest event seq seen so far; each poll asks only for events after it.
     */
    private long seq;

    Peer(String server) { api = new Api(server, id, token); }

    /** Joins with an invite code and publishes a profile with its public key. */
    Peer join(String code, String name) throws Exception {
        // The normalised code gives both the invite id sent to the server and the key that opens
        // the returned blob.
        String c = Wire.findCode(code);
        JSONObject r = api.post("join", J.obj("invite", Wire.inviteId(c), "device", id, "token", token));
        JSONObject invite = Wire.openInvite(c, r.optString("blob"));
        // The invite supplies the circle id and the epoch and secret that seal everything from
        // here on.
        keys = new Wire.Keys(invite.optString("circle"))
                .put(invite.optInt("epoch"), Crypto.unb64(invite.optString("secret")));
        api.post("profile", J.obj("blob", Wire.seal(keys, "profile", J.obj("name", name,
                "phone", "+5511900000000", "app", "1.3.0", "pub", Crypto.b64(pair.getPublic().getEncoded()),
                "at", System.currentTimeMillis()))));
        return this;
    }

    /** Publishes its profile again, reachable by SMS through the app token `smsToken`. */
    Peer bySms(String name, String smsToken) throws Exception {
        api.post("profile", J.obj("blob", Wire.seal(keys, "profile", J.obj("name", name,
                "phone", "+5511900000000", "app", "1.3.0", "pub", Crypto.b64(pair.getPublic().getEncoded()),
                "sms", "token", "smsToken", smsToken, "at", System.currentTimeMillis()))));
        return this;
    }

    /** Sends a command sealed with the circle key; returns its id. */
    String command(String to, String kind) throws Exception {
        // The same random id goes both outside the blob, for the server to route, and inside it.
        String cmd = Crypto.hex(Crypto.random(8));
        api.post("cmd", J.obj("id", cmd, "to", to, "blob", Wire.seal(keys, "cmd", J.obj("id", cmd, "k", kind,
                "from", id, "to", to, "at", System.currentTimeMillis(), "n", "Peer"))));
        return cmd;
    }

    /** Answers a command with a stage, as the app does. */
    void ack(String cmd, String to, String stage, JSONObject info) throws Exception {
        api.post("ack", J.obj("cmd", cmd, "to", to, "blob", Wire.seal(keys, "ack", J.obj("cmd", cmd, "s", stage,
                "via", "stream", "at", System.currentTimeMillis(), "info", info))));
    }

    /** The events queued for this member since the last look, opened: {t, ...payload}. */
    JSONArray events() throws Exception {
        // Events at or below seq are not asked for again. For example, after events with seq 3 and
        // 5, the next call polls after=5.
        JSONArray in = api.get("poll?after=" + seq).optJSONArray("events");
        JSONArray out = new JSONArray();
        for (int i = 0; in != null && i < in.length(); i++) {
            JSONObject e = in.getJSONObject(i);
            seq = Math.max(seq, e.optLong("seq"));
            String t = e.optString("t");
            // Each opened payload gets its type under "t" so callers can tell the kinds apart.
            out.put(J.put(Wire.open(keys, t, e.optString("blob")), "t", t));
        }
        return out;
    }

    /** The stages this member received for a command, in order. */
    String stages(String cmd) throws Exception {
        // Calls events, so the events read here are gone for later calls to stages or heard.
        StringBuilder s = new StringBuilder();
        JSONArray got = events();
        for (int i = 0; i < got.length(); i++)
            if (cmd.equals(got.getJSONObject(i).optString("cmd"))) s.append(got.getJSONObject(i).optString("s")).append(' ');
        return s.toString().trim();
    }

    /** Founds a circle as its admin and posts an invite to it; returns the invite's code. */
    String create(String createKey) throws Exception {
        // A new random circle id with a 32-byte secret at epoch 1; the invite below hands that
        // same secret out.
        keys = new Wire.Keys(Crypto.hex(Crypto.random(16))).put(1, Crypto.random(32));
        api.post("circle", J.obj("createKey", createKey, "circle", keys.circle, "device", id, "token", token,
                "profile", Wire.seal(keys, "profile", J.obj("name", "Ana", "pub", Crypto.b64(pair.getPublic().getEncoded())))));
        String code = Wire.newCode();
        api.post("invite", J.obj("invite", Wire.inviteId(code), "blob", Wire.sealInvite(code, J.obj("circle", keys.circle,
                "secret", Crypto.b64(keys.secret(1)), "epoch", 1, "name", "Casa da Ana"))));
        return code;
    }

    /** A member's sealed "profile" or "loc" from GET state, opened; null when it has none. */
    JSONObject read(String member, String field) throws Exception {
        // J.str yields an empty string when the member or field is absent, which becomes null
        // here.
        String blob = J.str(J.find(api.get("state").optJSONArray("members"), "id", member), field);
        return blob.isEmpty() ? null : Wire.open(keys, field, blob);
    }

    /** Publishes a position of this member. */
    void loc(double lat, double lon) throws Exception {
        api.post("loc", J.obj("blob", Wire.seal(keys, "loc", J.obj("lat", lat, "lon", lon, "acc", 5.0,
                "at", System.currentTimeMillis()))));
    }

    /** Hands a new key (next epoch) to `member`, sealed for the public key of its profile. */
    void rekey(String member) throws Exception {
        // The new key is sealed from this peer's private key to the member's profile public key.
        // If the current epoch is 1, epoch 2 is handed out and kept locally after the post.
        byte[] pub = Crypto.unb64(read(member, "profile").optString("pub"));
        int epoch = keys.epoch() + 1;
        byte[] secret = Crypto.random(32);
        api.post("rekey", J.obj("epoch", epoch, "keys", J.obj(member,
                Wire.sealRekey(keys.circle, pair.getPrivate().getEncoded(), pub, epoch, secret))));
        keys.put(epoch, secret);
    }

    /** Opens the key handed to this member in GET state by the holder of `pub`; returns its epoch. */
    int adopt(String pub) throws Exception {
        // Opens with this peer's private key and the sender's public key, the reverse of rekey.
        Wire.Rekey got = Wire.openRekey(keys.circle, pair.getPrivate().getEncoded(), Crypto.unb64(pub),
                api.get("state").getJSONObject("rekey").optString("blob"));
        keys.put(got.epoch, got.secret);
        return got.epoch;
    }

    /**
     * Every event read through heard is kept here, because events returns each one only once.
     */
    private final JSONArray heard = new JSONArray();

    /** This member's answer `stage` to `cmd` if it came by now, else null. */
    JSONObject heard(String cmd, String stage) throws Exception {
        // New events are appended before the search, so an ack seen on an earlier call is still
        // found.
        JSONArray got = events();
        for (int i = 0; i < got.length(); i++) heard.put(got.get(i));
        for (int i = 0; i < heard.length(); i++) {
            JSONObject e = heard.getJSONObject(i);
            if (cmd.equals(e.optString("cmd")) && stage.equals(e.optString("s"))) return e;
        }
        return null;
    }

    /** Waits, running the host, for this member's answer `stage` to `cmd`; null after 15 s. */
    JSONObject answer(Host host, String cmd, String stage) throws Exception {
        // The timeout is wall-clock time. Between looks the host runs 100 ms, and null is returned
        // after 15 s.
        JSONObject e;
        for (long end = System.currentTimeMillis() + 15_000; (e = heard(cmd, stage)) == null
                && System.currentTimeMillis() < end; ) host.run(100);
        return e;
    }
}
