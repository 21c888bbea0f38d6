/*
 * Wraps the phone's Bluetooth LE stack for the app: checks of support, power and permissions,
 * background scans handed to the system through pending intents, one reusable advertising set, a
 * timed foreground listen, an on-demand scan of nearby devices and a GATT write that makes a tag
 * sound. Results of the background scans and of listen both go through onResults, which sends
 * frames with our company data and exact length to core.onBleFrame and every other device to
 * core.onTagSeen. The static state of advertising and listening is shared by synchronized methods,
 * system callbacks and runnables posted on the main looper, and each of them takes the Ble class
 * lock before touching it.
 */
package com.solrenor.findmobile;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertisingSet;
import android.bluetooth.le.AdvertisingSetCallback;
import android.bluetooth.le.AdvertisingSetParameters;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.solrenor.findmobile.core.Crypto;
import com.solrenor.findmobile.core.J;
import com.solrenor.findmobile.core.Wire;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Everything that speaks Bluetooth: the advertising of the rings, the scans for rings, the scan
 * of tags and the direct ring of a tag. Each call into the phone is guarded.
 */
final class Ble {

    /**
     * Intent actions of the two background scans; pending() also derives its request code from the
     * action, so any string other than ACTION_TAGS gets code 5, the same as ACTION_COMMANDS.
     */
    static final String ACTION_COMMANDS = "com.example.findmobile.BLE_COMMANDS";
    static final String ACTION_TAGS = "com.example.findmobile.BLE_TAGS";

    private static final String TAG = "FindMobile";

    // The standard Immediate Alert service of Bluetooth and its Alert Level characteristic.
    // The level "high alert" (2) makes the tag sound.
    private static final UUID IMMEDIATE_ALERT = UUID.fromString("00001802-0000-1000-8000-00805f9b34fb");
    private static final UUID ALERT_LEVEL = UUID.fromString("00002a06-0000-1000-8000-00805f9b34fb");

    /**
     * Every timed stop and every GATT close runs on the main looper; runnables that touch the
     * static fields take the class lock themselves.
     */
    private static final Handler main = new Handler(Looper.getMainLooper());

    private static boolean granted(Context c, String permission) {
        return c.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Null when the system has no BluetoothManager service; callers treat null as no Bluetooth.
     */
    static BluetoothAdapter adapter(Context c) {
        BluetoothManager m = c.getSystemService(BluetoothManager.class);
        return m == null ? null : m.getAdapter();
    }

    /** Whether there is a chip and whether the user left it on, one question for each thing. */
    static boolean supported(Context c) {
        // Only the LE feature and the presence of an adapter are checked here; whether the adapter
        // is switched on is asked separately by enabled().
        return c.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)
                && adapter(c) != null;
    }

    /**
     * Any RuntimeException from the adapter, such as a SecurityException, counts as off.
     */
    static boolean enabled(Context c) {
        try {
            BluetoothAdapter a = adapter(c);
            return a != null && a.isEnabled();
        } catch (RuntimeException e) {
            return false;
        }
    }

    /** The permissions of the scan: nearby devices on Android 12 and on, the location before. */
    static boolean permitted(Context c) {
        // SDK 31 is Android 12; CONNECT is asked for alongside SCAN because the same check guards
        // the GATT connection in ringTag.
        if (Build.VERSION.SDK_INT >= 31) {
            return granted(c, Manifest.permission.BLUETOOTH_SCAN)
                    && granted(c, Manifest.permission.BLUETOOTH_CONNECT);
        }
        return granted(c, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /**
     * Needs the adapter on, the ADVERTISE permission on SDK 31 and later, and a non-null
     * advertiser, which the system returns as null when the chip cannot advertise.
     */
    static boolean canAdvertise(Context c) {
        try {
            BluetoothAdapter a = adapter(c);
            if (a == null || !a.isEnabled()) return false;
            if (Build.VERSION.SDK_INT >= 31
                    && !granted(c, Manifest.permission.BLUETOOTH_ADVERTISE)) return false;
            return a.getBluetoothLeAdvertiser() != null;
        } catch (RuntimeException e) {
            return false;
        }
    }

    /**
     * Null whenever a precondition fails; every caller then returns without scanning.
     */
    private static BluetoothLeScanner scanner(Context c) {
        try {
            BluetoothAdapter a = adapter(c);
            if (a == null || !a.isEnabled() || !permitted(c)) return null;
            return a.getBluetoothLeScanner();
        } catch (RuntimeException e) {
            return null;
        }
    }

    /**
     * FLAG_UPDATE_CURRENT reuses the existing pending intent; FLAG_MUTABLE is needed on SDK 31 and
     * later because the system adds the scan results to the intent as extras.
     */
    private static android.app.PendingIntent pending(Context c, String action) {
        int flags = android.app.PendingIntent.FLAG_UPDATE_CURRENT
                | (Build.VERSION.SDK_INT >= 31 ? android.app.PendingIntent.FLAG_MUTABLE : 0);
        // Each scan has its own request code, so that one pending intent does not replace the other.
        int code = ACTION_TAGS.equals(action) ? 6 : 5;
        // The same code, receiver and action yield an equal pending intent, so register and
        // unregister can stop a scan started earlier by rebuilding it.
        return android.app.PendingIntent.getBroadcast(c, code,
                new Intent(c, Receivers.Bluetooth.class).setAction(action), flags);
    }

    /** Only the data of our rings matters: the filter matches the manufacturer data of our ID. */
    private static ScanFilter mine(Core core) {
        // The system compares the manufacturer data under Wire.BLE_COMPANY, masked by
        // Wire.bleFilterMask(), with data built from our own short ID, and only wakes the receiver
        // for frames that match.
        return new ScanFilter.Builder()
                .setManufacturerData(Wire.BLE_COMPANY,
                        Wire.bleFilterData(Wire.shortId(core.me())), Wire.bleFilterMask())
                .build();
    }

    /**
     * Hands the scans to the operating system: one for our rings and another for the tags of the
     * owner, with batches where the chip supports them. Results arrive as broadcasts.
     */
    static synchronized void register(Context c) {
        Core core = Core.get(c);
        BluetoothLeScanner s = scanner(c);
        if (s == null) return;
        try {
            // Both scans are stopped first, so each call replaces the previous registration
            // instead of adding to it, and a phone without a circle returns just below with no
            // scan running.
            s.stopScan(pending(c, ACTION_COMMANDS));
            s.stopScan(pending(c, ACTION_TAGS));
            if (!core.hasCircle()) return;

            ScanSettings normal = new ScanSettings.Builder()
                    .setScanMode(ScanSettings.SCAN_MODE_LOW_POWER).build();
            s.startScan(java.util.Collections.singletonList(mine(core)), normal,
                    pending(c, ACTION_COMMANDS));

            List<ScanFilter> tags = new ArrayList<>();
            // Malformed addresses are skipped because the filter builder rejects them with an
            // IllegalArgumentException, which would abort the whole registration.
            for (String mac : core.tagMacs()) {
                if (BluetoothAdapter.checkBluetoothAddress(mac)) {
                    tags.add(new ScanFilter.Builder().setDeviceAddress(mac).build());
                }
            }
            // An empty filter list would match every device around, so the tag scan only starts
            // when at least one valid address remains.
            if (!tags.isEmpty()) {
                ScanSettings.Builder b = new ScanSettings.Builder()
                        .setScanMode(ScanSettings.SCAN_MODE_LOW_POWER);
                BluetoothAdapter a = adapter(c);
                if (a != null && a.isOffloadedScanBatchingSupported()) {
                    // Results are batched in the chip and delivered at most about once a minute;
                    // without offloaded batching a non-zero delay is not supported, so results
                    // then arrive one by one.
                    b.setReportDelay(60_000);
                }
                s.startScan(tags, b.build(), pending(c, ACTION_TAGS));
            }
        } catch (RuntimeException e) {
            // A SecurityException or a refusal by the stack lands here; a scan started before the
            // failure stays registered.
            Log.w(TAG, "the Bluetooth scans could not be registered: " + e.getMessage());
        }
    }

    /**
     * Rebuilds both pending intents to stop the scans; without a scanner, such as with Bluetooth
     * off or no permission, nothing is stopped.
     */
    static synchronized void unregister(Context c) {
        BluetoothLeScanner s = scanner(c);
        if (s == null) return;
        try {
            s.stopScan(pending(c, ACTION_COMMANDS));
            s.stopScan(pending(c, ACTION_TAGS));
        } catch (RuntimeException ignored) {}
    }

    // ── advertising ──────────────────────────────────────────────────────────────
    //
    // A single advertising set is kept alive and only has its data changed; when its time is up
    // the data is emptied and the set is disabled.

    private static AdvertisingSet set;
    /**
     * Callback that owns the current set; a stop reported by any older callback is ignored.
     */
    private static AdvertisingSetCallback owner;
    /**
     * Callback of a start still in flight; while non-null, advertise does not start a second set.
     */
    private static AdvertisingSetCallback starting;
    /**
     * Data to publish once the set has started or been enabled again; the newest call wins.
     */
    private static AdvertiseData waiting;
    /**
     * Last enabled state reported by the stack, deciding between a data update and a re-enable.
     */
    private static boolean on;
    /**
     * Raised by the timed stop so that the next data-set confirmation disables the set.
     */
    private static boolean closing;
    /**
     * Pending stop of the advertising; advertise and reset cancel it.
     */
    private static Runnable stopAdvertising;
    private static Runnable stopListening;

    static synchronized boolean advertise(Context c, byte[] manufacturerData, int seconds) {
        if (!canAdvertise(c)) return false;
        try {
            AdvertiseData data = new AdvertiseData.Builder()
                    .setIncludeDeviceName(false)
                    .setIncludeTxPowerLevel(false)
                    .addManufacturerData(Wire.BLE_COMPANY, manufacturerData)
                    .build();
            // Cancelling the old timer makes each call restart the countdown from its own seconds.
            if (stopAdvertising != null) {
                main.removeCallbacks(stopAdvertising);
            }
            // Cleared so a confirmation still owed for an earlier emptying does not disable the
            // set right after new data was written.
            closing = false;

            if (set != null) {
                // Enabled: the data is swapped in place without restarting the set.
                if (on) set.setAdvertisingData(data);
                else {
                    // disabled: switched on again, the data is published once it is enabled
                    waiting = data;
                    set.enableAdvertising(true, 0, 0);
                }
            } else if (starting == null) {
                // One callback per start; each of its methods takes the class lock, so it sees the
                // same fields as advertise.
                starting = new AdvertisingSetCallback() {
                    @Override public void onAdvertisingSetStarted(AdvertisingSet s, int tx, int status) {
                        synchronized (Ble.class) {
                            // A callback that reset or forget has replaced is stale and does
                            // nothing.
                            if (starting != this) return;
                            starting = null;
                            // Status 0 is success; on failure starting is already null, so the
                            // next call tries a new set.
                            if (status != 0 || s == null) {
                                Log.w(TAG, "advertising failed: " + status);
                                return;
                            }
                            set = s;
                            owner = this;
                            on = true;
                            // The data passed to startAdvertisingSet is already live; waiting only
                            // holds newer data given while the start was in flight.
                            if (waiting != null) {
                                try { s.setAdvertisingData(waiting); }
                                catch (RuntimeException e) { Log.w(TAG, "advertising refused: " + e.getMessage()); }
                            }
                            waiting = null;
                        }
                    }
                    @Override public void onAdvertisingEnabled(AdvertisingSet s, boolean enabled, int status) {
                        synchronized (Ble.class) {
                            // Also turns false when the timed stop disables the set, so the next
                            // advertise takes the re-enable path.
                            on = enabled;
                            if (enabled && waiting != null) {
                                try { s.setAdvertisingData(waiting); }
                                catch (RuntimeException e) { Log.w(TAG, "advertising refused: " + e.getMessage()); }
                                waiting = null;
                            }
                        }
                    }
                    @Override public void onAdvertisingDataSet(AdvertisingSet s, int status) {
                        synchronized (Ble.class) {
                            // Ordinary data updates return here; only the confirmation of the
                            // emptying done by the timed stop disables the set.
                            if (!closing) return;
                            closing = false;
                            try { s.enableAdvertising(false, 0, 0); } catch (RuntimeException ignored) {}
                        }
                    }
                    @Override public void onAdvertisingSetStopped(AdvertisingSet s) {
                        synchronized (Ble.class) {
                            // Only the owning callback clears the state, so a late stop from an
                            // older set does not wipe a newer one.
                            if (owner == this) forget();
                        }
                    }
                };
                // Cleared so data left from an earlier call is not published over the data of this
                // start.
                waiting = null;
                // Legacy, non-connectable and non-scannable: a plain broadcast of the frame, at
                // the shortest preset interval and the highest preset power.
                AdvertisingSetParameters params = new AdvertisingSetParameters.Builder()
                        .setLegacyMode(true)
                        .setConnectable(false)
                        .setScannable(false)
                        .setInterval(AdvertisingSetParameters.INTERVAL_LOW)
                        .setTxPowerLevel(AdvertisingSetParameters.TX_POWER_HIGH)
                        .build();
                // canAdvertise has just confirmed both the adapter and the advertiser, so neither
                // is null here.
                adapter(c).getBluetoothLeAdvertiser().startAdvertisingSet(params, data, null, null, null, starting);
            } else {
                // still starting: the callback publishes what is here
                waiting = data;
            }

            // The set is not stopped but emptied, so it stays alive for the next call; the disable
            // follows in onAdvertisingDataSet once closing is seen.
            stopAdvertising = () -> {
                synchronized (Ble.class) {
                    try {
                        AdvertisingSet s = set;
                        if (s != null) {
                            closing = true;
                            s.setAdvertisingData(new AdvertiseData.Builder()
                                    .setIncludeDeviceName(false).setIncludeTxPowerLevel(false).build());
                        }
                    } catch (RuntimeException ignored) {}
                }
            };
            // Milliseconds in a long, so large values do not overflow int; 30 seconds becomes
            // 30000 ms, and zero or a negative value stops on the next loop.
            main.postDelayed(stopAdvertising, seconds * 1000L);
            // the ID only, never the rest of the frame
            Log.i(TAG, "advertising " + Crypto.hex(java.util.Arrays.copyOfRange(
                    manufacturerData, 10, 14))
                    + " for " + seconds + " s");
            return true;
        } catch (RuntimeException e) {
            // The adapter refused: forget the state of the set rather than bring the process down.
            Log.w(TAG, "advertising refused: " + e.getMessage());
            // Clears the tracked state so the next call starts a new set rather than using one the
            // stack refused.
            forget();
            return false;
        }
    }

    /**
     * Drops every reference to the set without calling the stack; the pending timer and the listen
     * are left as they are.
     */
    private static void forget() {
        on = false;
        closing = false;
        set = null;
        owner = null;
        starting = null;
        waiting = null;
    }

    /** Cancels the pending stop and forgets the state of the advertising set. */
    static synchronized void reset() {
        // Without this the old timer could later empty whatever set is current.
        if (stopAdvertising != null) {
            main.removeCallbacks(stopAdvertising);
        }
        forget();
    }

    /** Listens for our rings for a time. */
    static synchronized void listen(Context c, int seconds) {
        // Nothing happens when scanning is off or not permitted.
        BluetoothLeScanner s = scanner(c);
        if (s == null) return;
        Context app = c.getApplicationContext();
        try {
            // A previous listen is stopped and its timer cancelled, so at most one foreground
            // callback is active.
            if (listening != null) s.stopScan(listening);
            if (stopListening != null) main.removeCallbacks(stopListening);
            // Each result goes to onResults as a one-element list with the application context.
            ScanCallback callback = new ScanCallback() {
                @Override public void onScanResult(int type, ScanResult r) {
                    onResults(app, java.util.Collections.singletonList(r));
                }
            };
            listening = callback;
            s.startScan(java.util.Collections.singletonList(mine(Core.get(c))),
                    new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build(),
                    listening);
            // The stop captures this exact callback; scanner is asked again because Bluetooth may
            // have changed meanwhile.
            stopListening = () -> {
                synchronized (Ble.class) {
                    BluetoothLeScanner again = scanner(app);
                    if (again != null) try { again.stopScan(callback); } catch (RuntimeException ignored) {}
                    // Cleared only if no later listen has replaced it.
                    if (listening == callback) listening = null;
                }
            };
            // Milliseconds in a long; zero or a negative value stops on the next loop.
            main.postDelayed(stopListening, seconds * 1000L);
        } catch (RuntimeException e) {
            Log.w(TAG, "could not listen for the answer: " + e.getMessage());
        }
    }

    /**
     * Callback of the current listen, or null; shared by listen and its timed stop.
     */
    private static ScanCallback listening;

    // ── receiving ────────────────────────────────────────────────────────────────

    /** It analyses the scan results one by one; returns whether any was a frame of our rings. */
    static boolean onResults(Context c, List<ScanResult> batch) {
        // Null results are skipped; frames and tag sightings are told apart only by the
        // manufacturer data.
        Core core = Core.get(c);
        boolean mine = false;
        for (ScanResult r : batch) {
            if (r == null) continue;
            ScanRecord record = r.getScanRecord();
            byte[] md = record == null ? null : record.getManufacturerSpecificData(Wire.BLE_COMPANY);
            // The frame must have exactly Wire.BLE_LENGTH bytes; shorter or longer data under our
            // company is treated as a tag sighting.
            if (md != null && md.length == Wire.BLE_LENGTH) {
                // Byte 1 is printed unsigned, so 0xFF shows as 255 and not -1.
                Log.d(TAG, "frame heard: type " + (md[1] & 0xFF)
                        + " id " + Crypto.hex(java.util.Arrays.copyOfRange(md, 10, 14))
                        + " from " + (r.getDevice() == null ? "?" : r.getDevice().getAddress())
                        + " rssi " + r.getRssi());
                mine = true;
                core.onBleFrame(md, r.getRssi());
            } else if (r.getDevice() != null) {
                // anything else came from the scan of the tags
                core.onTagSeen(r.getDevice().getAddress(), r.getRssi());
            }
        }
        // True if at least one result was a frame, whatever the number of tag sightings.
        return mine;
    }

    // ── scan of devices around ──────────────────────────────────────────────────
    // It is on demand and short: between 2 and 30 seconds.

    static void scanNearby(Context c, int seconds, Found found) {
        // Null tells the caller the scan could not run, unlike an empty array, which means nothing
        // was found.
        BluetoothLeScanner s = scanner(c);
        if (s == null) { found.done(null); return; }
        // Keyed by the address as reported; locked because results and the final timer can run on
        // different threads.
        Map<String, JSONObject> partial = new HashMap<>();
        ScanCallback callback = new ScanCallback() {
            @Override public void onScanResult(int type, ScanResult r) {
                if (r == null || r.getDevice() == null) return;
                String mac = r.getDevice().getAddress();
                // The advertised name is tried first, then the device name, whose lookup may throw
                // without permission.
                String name = r.getScanRecord() != null ? r.getScanRecord().getDeviceName() : null;
                if (name == null) { try { name = r.getDevice().getName(); } catch (RuntimeException ignored) {} }
                synchronized (partial) {
                    JSONObject have = partial.get(mac);
                    // A name already heard is kept when this result has none; a device never named
                    // gets an empty string.
                    if (name == null) name = have != null ? have.optString("name") : "";
                    int rssi = r.getRssi();
                    // Strongest reading kept: -70 then -60 stores -60, while -60 then -80 keeps
                    // -60.
                    if (have != null) rssi = Math.max(rssi, have.optInt("rssi"));
                    // The stored address is upper case, but the map key stays as reported.
                    partial.put(mac, J.obj("mac", mac.toUpperCase(java.util.Locale.ROOT), "name", name, "rssi", rssi));
                }
            }
        };
        try {
            // A null filter list scans every advertising device.
            s.startScan(null, new ScanSettings.Builder()
                    .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build(), callback);
        } catch (RuntimeException e) {
            found.done(null);
            return;
        }
        main.postDelayed(() -> {
            try { s.stopScan(callback); } catch (RuntimeException ignored) {}
            List<JSONObject> out;
            synchronized (partial) { out = new ArrayList<>(partial.values()); }
            // b minus a sorts in descending order, so -50 comes before -80; RSSI values are small,
            // so the subtraction cannot overflow.
            out.sort((a, b) -> b.optInt("rssi") - a.optInt("rssi")); // the nearest, on top
            JSONArray arr = new JSONArray();
            for (JSONObject o : out) arr.put(o);
            found.done(arr);
        }, Math.max(2, Math.min(30, seconds)) * 1000L);
    }

    /**
     * Receives the devices sorted by signal, or null when the scan could not start.
     */
    interface Found { void done(JSONArray devices); }

    // ── ring of a tag ─────────────────────────────────────────────────────

    /** Rings a tag with the Bluetooth standard Immediate Alert service. */
    interface Rang { void done(boolean ok); }

    static void ringTag(Context c, String mac, Rang rang) {
        BluetoothAdapter a = adapter(c);
        // Each refusal answers false at once, without opening a connection.
        if (a == null || !a.isEnabled() || !permitted(c)
                || !BluetoothAdapter.checkBluetoothAddress(mac)) {
            rang.done(false);
            return;
        }
        // One-element arrays let the lambdas and the GATT callback share the flag and the
        // connection.
        boolean[] done = new boolean[1];
        android.bluetooth.BluetoothGatt[] gattRef = new android.bluetooth.BluetoothGatt[1];
        Runnable close = () -> {
            try {
                if (gattRef[0] != null) {
                    gattRef[0].disconnect();
                    gattRef[0].close();
                }
            } catch (RuntimeException ignored) {}
        };
        // Guarantees a single answer although disconnect, write and timeout can all report.
        Rang once = ok -> {
            if (done[0]) return;
            done[0] = true;
            rang.done(ok);
        };
        try {
            // autoConnect false asks for a direct connection now instead of waiting for the device
            // in the background.
            gattRef[0] = a.getRemoteDevice(mac).connectGatt(c, false, new android.bluetooth.BluetoothGattCallback() {
                @Override public void onConnectionStateChange(android.bluetooth.BluetoothGatt g, int status, int state) {
                    // Services must be discovered before the characteristic can be looked up.
                    if (state == android.bluetooth.BluetoothProfile.STATE_CONNECTED) {
                        g.discoverServices();
                    } else if (state == android.bluetooth.BluetoothProfile.STATE_DISCONNECTED) {
                        // A drop before the write answers false; after an answer, once ignores it.
                        once.done(false);
                        main.post(close);
                    }
                }
                @Override public void onServicesDiscovered(android.bluetooth.BluetoothGatt g, int status) {
                    // A device without the Immediate Alert service or its Alert Level answers
                    // false and is closed.
                    android.bluetooth.BluetoothGattService alert = g.getService(IMMEDIATE_ALERT);
                    android.bluetooth.BluetoothGattCharacteristic level = alert == null ? null
                            : alert.getCharacteristic(ALERT_LEVEL);
                    if (level == null) {
                        once.done(false);
                        main.post(close);
                        return;
                    }
                    boolean ok;
                    // On SDK 33 and later the write returns a status code; success only means the
                    // write was queued.
                    if (Build.VERSION.SDK_INT >= 33) {
                        ok = g.writeCharacteristic(level, new byte[]{0x02},
                                android.bluetooth.BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE)
                                == android.bluetooth.BluetoothStatusCodes.SUCCESS;
                    } else {
                        ok = writeLegacy(g, level);
                    }
                    once.done(ok);
                    // the connection is closed a few seconds after the write
                    main.postDelayed(close, 6000);
                }
            }, android.bluetooth.BluetoothDevice.TRANSPORT_LE);
        } catch (RuntimeException e) {
            once.done(false);
            return;
        }
        // After 12 s without any answer the ring counts as failed and the connection is closed; an
        // answer already given leaves closing to its own path.
        main.postDelayed(() -> {
            if (!done[0]) {
                once.done(false);
                close.run();
            }
        }, 12_000);
    }

    /**
     * Before SDK 33 the value is set on the characteristic object and the boolean result only says
     * the write was queued.
     */
    @SuppressWarnings("deprecation")
    private static boolean writeLegacy(android.bluetooth.BluetoothGatt g,
                                       android.bluetooth.BluetoothGattCharacteristic ch) {
        ch.setWriteType(android.bluetooth.BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
        ch.setValue(new byte[]{0x02});
        return g.writeCharacteristic(ch);
    }

    /**
     * Static members only; no instance is ever made.
     */
    private Ble() {}
}
