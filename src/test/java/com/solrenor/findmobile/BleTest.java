/*
 * Exercises the Bluetooth features under Robolectric by calling the plugin through Host and
 * feeding fake results to the shadow adapter, scanner and device. circle() turns Bluetooth on with
 * its permissions, starts a relay and creates a circle, so the service registers its background
 * scans: one for tags, whose filter names a device address, and one for commands, whose filter
 * does not. Results reach those scans through their pending intents in deliver(). Outcomes are
 * read back through getState, the shadow GATT connections and the shadow advertiser.
 */
package com.solrenor.findmobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import com.solrenor.findmobile.core.Crypto;
import com.solrenor.findmobile.core.Wire;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothLeAdvertiser;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import relay.Relay;

/** The Bluetooth jobs: the nearby scan, ringing a tag, commands and answers by Bluetooth, and tag sightings. */
@RunWith(RobolectricTestRunner.class)
public class BleTest {
    /**
     * The tag's MAC is used in every test, and shadow devices are fetched by it, so ringing and
     * sighting checks see the same device object.
     */
    private static final String TAG = "AA:BB:CC:00:00:02";
    private Relay relay;
    private Host host;
    private BluetoothAdapter adapter;

    @Before public void start() throws Exception {
        Fresh.app();
        host = new Host(new Intent(Intent.ACTION_MAIN), null);
        adapter = host.app.getSystemService(BluetoothManager.class).getAdapter();
    }

    @After public void stop() {
        // The service is destroyed only when a test started it, so its scans do not outlive the
        // test.
        if (host.service != null) host.service.destroy();
        if (relay != null) relay.stop();
    }

    /** Bluetooth on, with its permissions, and a circle (its service registers the scans). */
    private void circle() throws Exception {
        shadowOf(host.app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(adapter).setEnabled(true);
        host.permit(true, Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_ADVERTISE);
        // Port 0 takes a free port, and relay.url() reports the one bound. "key" must match the
        // createKey sent below, or creation is refused.
        relay = Relay.start(0, "key", null);
        host.call("setSettings", "{\"server\":\"" + relay.url() + "\"}");
        host.call("createCircle", "{\"name\":\"Casa\",\"createKey\":\"key\"}");
        // Lets the service start and register its scans before a test looks for them.
        host.run(200);
    }

    /** Refused without the chip, without permission and with Bluetooth off; else the devices, strongest first. */
    @Test public void scanNearbyListsDevicesStrongestFirst() throws Exception {
        // The BLE feature is not set yet, so the first refusal expected is "unsupported".
        refused("unsupported");
        shadowOf(host.app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        refused("permission");
        host.permit(true, Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        // The permissions are now granted but the adapter is still off, and the refusal expected
        // is still "permission".
        refused("permission");
        shadowOf(adapter).setEnabled(true);
        ShadowBluetoothLeScanner scanner = shadowOf(adapter.getBluetoothLeScanner());
        scanner.addScanResult(result("AA:BB:CC:00:00:01", -80, record(0x09, "Chaves".getBytes())));
        // The same MAC arrives again, stronger and with no name. The list must keep a single entry
        // at -60 that still carries the name from the first record.
        scanner.addScanResult(result("AA:BB:CC:00:00:01", -60, null));
        scanner.addScanResult(result("AA:BB:CC:00:00:03", -50, null));
        scanner.addScanResult(result("AA:BB:CC:00:00:04", -90, null));

        JSONArray devices = host.call("scanNearby", "{\"seconds\":2}").getJSONArray("devices");
        // Four results from three MACs, ordered by signal: -50, then -60, then -90.
        assertEquals(3, devices.length());
        assertEquals("AA:BB:CC:00:00:03 -50", line(devices.getJSONObject(0)));
        assertEquals("AA:BB:CC:00:00:01 -60", line(devices.getJSONObject(1)));
        assertEquals("Chaves", devices.getJSONObject(1).getString("name"));
        assertEquals("AA:BB:CC:00:00:04 -90", line(devices.getJSONObject(2)));
    }

    /**
     * A tag without the Immediate Alert service reports false; one with it gets the level 2 written;
     * one that drops the connection reports false and its connection is closed.
     */
    @Test public void ringTagWritesTheAlertLevel() throws Exception {
        circle();
        String id = host.call("addTag", "{\"name\":\"Chaves\",\"mac\":\"" + TAG + "\"}").getString("id");
        BluetoothDevice tag = adapter.getRemoteDevice(TAG);
        // A one-element array lets the connection lambda read whichever service UUID is current at
        // connection time; the second ring swaps it.
        UUID[] offered = {UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb")}; // battery only
        BluetoothGattCharacteristic level = new BluetoothGattCharacteristic(
                UUID.fromString("00002a06-0000-1000-8000-00805f9b34fb"),
                BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        // Each connection builds a fresh service from the current UUID with the same alert-level
        // characteristic. It then posts the connected state to the main looper, so the state
        // arrives after the connect call has returned.
        shadowOf(tag).setGattConnectionInterceptor(gatt -> {
            BluetoothGattService service = new BluetoothGattService(offered[0], BluetoothGattService.SERVICE_TYPE_PRIMARY);
            service.addCharacteristic(level);
            shadowOf(gatt).addDiscoverableService(service);
            new Handler(Looper.getMainLooper()).post(
                    () -> shadowOf(tag).simulateGattConnectionChange(0, BluetoothProfile.STATE_CONNECTED));
        });
        assertFalse(host.call("ringTag", "{\"id\":\"" + id + "\"}").getBoolean("ok"));

        offered[0] = UUID.fromString("00001802-0000-1000-8000-00805f9b34fb");
        assertTrue(host.call("ringTag", "{\"id\":\"" + id + "\"}").getBoolean("ok"));
        // Gatt index 1 is the second connection, the one that found the Immediate Alert service;
        // the single byte 2 is the level written to it.
        assertArrayEquals(new byte[]{2}, shadowOf(shadowOf(tag).getBluetoothGatts().get(1)).getLatestWrittenBytes());

        // The third connection only reports a disconnect and offers no services.
        shadowOf(tag).setGattConnectionInterceptor(gatt -> new Handler(Looper.getMainLooper()).post(
                () -> shadowOf(tag).simulateGattConnectionChange(0, BluetoothProfile.STATE_DISCONNECTED)));
        assertFalse(host.call("ringTag", "{\"id\":\"" + id + "\"}").getBoolean("ok"));
        // Gives the app time to close the dropped connection before index 2 is checked.
        host.run(100);
        assertTrue(shadowOf(shadowOf(tag).getBluetoothGatts().get(2)).isClosed());
    }

    /**
     * A circle locate in the command scan's results, delivered twice, is handled once and answered by
     * Bluetooth (to the sender).
     */
    @Test public void aCommandHeardByBluetoothIsHandledOnceAndAnswered() throws Exception {
        circle();
        // A peer joins by invite, and the refresh lets the app learn its id and keys, which the
        // frame below is sealed with and sent from.
        Peer bruno = new Peer(relay.url()).join(host.call("createInvite", "{}").getString("code"), "Bruno");
        host.call("refresh", "{}");
        byte[] cmd = Crypto.random(4);
        // Sealed with the peer's keys as a locate, addressed to this phone's short id from the
        // peer's. It carries 4 random command bytes and the current time in seconds.
        byte[] frame = Wire.bleFrame(bruno.keys, Wire.LOCATE, Wire.shortId(Core.get(host.app).me()),
                Wire.shortId(bruno.id), cmd, System.currentTimeMillis() / 1000);
        ScanResult heard = result("AA:BB:CC:00:00:09", -55,
                record(0xFF, ByteBuffer.allocate(26).putShort((short) 0xFFFF).put(frame).array()));
        ShadowBluetoothLeScanner.ScanParams scan = scan(false);
        // The frame must pass the command scan's own filter, or the system would never hand it
        // over.
        assertTrue(scan.scanFilters().get(0).matches(heard));
        deliver(scan, heard);
        // The same result is delivered twice; the single log entry checked below shows that the
        // second copy is dropped.
        deliver(scan, heard);
        ShadowBluetoothLeAdvertiser advertiser = shadowOf(adapter.getBluetoothLeAdvertiser());
        host.until(() -> advertiser.getLastAdvertisingData() != null);

        assertEquals(1, log().length());
        assertEquals("ble", log().getJSONObject(0).getString("via"));
        // The answer is opened with the peer's keys, so it must be sealed for the circle. It must
        // also echo the command bytes and be addressed to the sender's short id.
        Wire.Packet answer = Wire.parseBle(bruno.keys,
                advertiser.getLastAdvertisingData().getManufacturerSpecificData().get(0xFFFF));
        // Without location permission the phone answers received, then denied; the two answers are
        // sent from parallel work, so the one advertised last may be either.
        assertTrue(Arrays.asList("received", "denied").contains(Wire.stageOf(answer.type)));
        assertArrayEquals(cmd, answer.cmd);
        assertArrayEquals(Wire.shortId(bruno.id), answer.to);
    }

    /** A circle tag heard by the tag scan sends this phone's position as a sighting, once. */
    @Test public void aTagHeardSendsOneSighting() throws Exception {
        circle();
        host.permit(true, Manifest.permission.ACCESS_FINE_LOCATION);
        // A known position, whose latitude the first sighting must carry.
        host.fix(-23.55, -46.63, 8);
        host.call("addTag", "{\"name\":\"Chaves\",\"mac\":\"" + TAG + "\"}");
        ShadowBluetoothLeScanner.ScanParams scan = scan(true);
        // The result has no scan record, so the tag scan matches on the address alone.
        ScanResult heard = result(TAG, -70, null);
        assertTrue(scan.scanFilters().get(0).matches(heard));
        deliver(scan, heard);
        host.until(() -> sight() != null);
        JSONObject first = sight();
        assertEquals(-23.55, first.getDouble("lat"), 1e-9);
        assertEquals(Core.get(host.app).me(), first.getString("by"));

        // A new position and a second hearing of the tag. After a second has passed, the
        // sighting's time must be unchanged, so no second sighting was sent.
        host.fix(-22.90, -43.17, 8);
        deliver(scan, heard);
        host.run(1000);
        assertEquals(first.getLong("at"), sight().getLong("at"));
    }

    private JSONObject sight() throws Exception {
        // Refreshes first, so getState shows what the server holds.
        host.call("refresh", "{}");
        // optJSONObject gives null while the tag has no sighting, which the until() loops poll on.
        return host.call("getState", "{}").getJSONArray("tags").getJSONObject(0).optJSONObject("sight");
    }

    /** The system hands a batch of results to the scan's pending intent. */
    private void deliver(ShadowBluetoothLeScanner.ScanParams scan, ScanResult r) throws Exception {
        ArrayList<ScanResult> batch = new ArrayList<>(List.of(r));
        // Sends the batch through the scan's own pending intent, under the extra the system uses
        // for scan results.
        scan.pendingIntent().send(host.app, 0,
                new Intent().putParcelableArrayListExtra(BluetoothLeScanner.EXTRA_LIST_SCAN_RESULT, batch));
    }

    /** The registered scan of the tags, or of the commands. */
    private ShadowBluetoothLeScanner.ScanParams scan(boolean tags) {
        for (ShadowBluetoothLeScanner.ScanParams p : shadowOf(adapter.getBluetoothLeScanner()).getActiveScans())
            if ((p.scanFilters().get(0).getDeviceAddress() != null) == tags) return p;
        throw new AssertionError("no scan registered");
    }

    private static ScanRecord record(int type, byte[] data) {
        // Builds a single advertising structure: a length byte that counts the type byte plus the
        // data, then the type, then the data. For "Chaves" this gives 8 bytes with a length byte
        // of 7.
        byte[] raw = new byte[data.length + 2];
        raw[0] = (byte) (data.length + 1);
        raw[1] = (byte) type;
        System.arraycopy(data, 0, raw, 2, data.length);
        return ScanRecord.parseFromBytes(raw);
    }

    @SuppressWarnings("deprecation")
    private ScanResult result(String mac, int rssi, ScanRecord record) {
        // The device comes from the adapter by MAC, so every result for one address refers to the
        // same device.
        return new ScanResult(adapter.getRemoteDevice(mac), record, rssi, System.nanoTime());
    }

    private static String line(JSONObject d) throws Exception { return d.getString("mac") + " " + d.getInt("rssi"); }

    private void refused(String why) throws Exception {
        try {
            host.call("scanNearby", "{\"seconds\":2}");
            fail("scanNearby was not refused");
        } catch (Host.Failed e) {
            // The failure's message is the refusal reason.
            assertEquals(why, e.getMessage());
        }
    }

    private JSONArray log() throws Exception { return host.call("getState", "{}").getJSONArray("log"); }

}
