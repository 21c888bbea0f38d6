/*
 * Checks that the app registers its push token with the server once per circle. registered creates
 * a circle against a fresh relay and waits until the stream is online and a push token is stored.
 * The relay is then asked which token it holds for this device. Tests overwrite the server's token
 * or leave and rejoin, and check when the app posts it again. getHealth reports whether push is
 * configured and registered.
 */
package com.solrenor.findmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Intent;

import com.solrenor.findmobile.core.Api;
import com.solrenor.findmobile.core.J;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import relay.Relay;

/** Push: the push token registered with the server once per circle when the stream comes up. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private Host host;
    private Relay relay;
    private Core core;

    @Before public void fresh() throws Exception { Fresh.app(); }

    @After public void end() {
        if (host != null && host.service != null) host.service.destroy();
        if (relay != null) relay.stop();
    }

    /**
     * Reads the connection state from Core's state.
     */
    private boolean online() {
        return "online".equals(core.state().optJSONObject("conn").optString("state"));
    }

    /**
     * A stored push token is what marks the registration as done here.
     */
    private boolean stored() { return !core.store.get("pushToken", "").isEmpty(); }

    private JSONObject push() throws Exception { return host.call("getHealth", null).getJSONObject("push"); }

    /** The app in a circle of its own, its stream online and its token with the server. */
    private String registered() throws Exception {
        relay = Relay.start(0, "k1", null);
        host = new Host(new Intent(Intent.ACTION_MAIN), null);
        core = Core.get(host.app);
        host.call("setSettings", "{\"server\":\"" + relay.url() + "\"}");
        host.call("createCircle", "{\"createKey\":\"k1\"}");
        // Both must hold before the relay's token is read, or it may not yet be set.
        host.until(() -> online() && stored());
        return relay.pushToken(core.me());
    }

    @Test public void registeredOncePerCircle() throws Exception {
        String token = registered();
        assertEquals(core.store.get("pushToken", ""), token);
        JSONObject push = push();
        assertTrue(push.getBoolean("configured"));
        assertTrue(push.getBoolean("registered"));

        // The server is made to hold another token; a new connection with the same token posts nothing.
        new Api(relay.url(), core.me(), core.store.get("token", "")).post("push", J.obj("token", "other"));
        // host.service is cleared so the later wait sees the new service instance, not the
        // destroyed one.
        host.service.destroy();
        host.service = null;
        host.until(() -> !online());
        CoreService.start(host.app, "test");
        host.until(() -> host.service != null && online());
        // Gives the new connection 2 s in which a repeated post would have replaced "other".
        host.run(2000);
        assertEquals("other", relay.pushToken(core.me()));
    }

    @Test public void leavingForgetsItAndANewCircleRegistersAgain() throws Exception {
        String token = registered();
        // Leaving clears the registered flag reported by getHealth.
        host.call("leaveCircle", null);
        assertFalse(push().getBoolean("registered"));
        host.call("createCircle", "{\"createKey\":\"k1\"}");
        host.until(this::stored);
        // The new circle gets the same token posted again.
        assertEquals(token, relay.pushToken(core.me()));
        assertTrue(push().getBoolean("registered"));
    }
}
