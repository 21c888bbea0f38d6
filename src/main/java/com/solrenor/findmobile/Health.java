/*
 * Gathers a snapshot of the device's permission, power, radio, alarm and service state into one
 * JSON object for the admin panel, and opens settings screens by key. facts reads each value
 * directly from system services and helper classes, treating a missing system service as off,
 * false or zero, and lists only the OEM keys whose screens exist here. intents maps a key to an
 * ordered list of candidate intents, which resolves checks and open launches in that order, ending
 * at the app-details page. Nothing is cached between calls, so the methods can be called in any
 * order.
 */
package com.solrenor.findmobile;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.ApplicationExitInfo;
import android.app.NotificationManager;
import android.app.usage.UsageStatsManager;
import android.bluetooth.BluetoothAdapter;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.os.Vibrator;
import android.provider.Settings;

import com.solrenor.findmobile.core.J;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The "why doesn't it work?" section: turns opaque Android/OEM settings into
 * facts the admin panel can render and buttons that open the exact toggle.
 * The OEM intent maps are best-effort and failure-tolerant: {@link #open}
 * falls back to this app's details page when no specific screen starts.
 */
final class Health {

    /** OEM settings keys; those whose intents resolve on this device are reported. */
    private static final String[] OEM = {
        "xiaomi.autostart", "xiaomi.battery", "xiaomi.permissions",
        "samsung.sleeping", "samsung.battery",
        "huawei.startup", "huawei.protected",
        "oppo.startup", "oppo.battery", "oneplus.autolaunch",
        "vivo.autostart", "vivo.power",
        "asus.autostart", "asus.power",
    };

    /**
     * Only static members are used, so the class is never instantiated.
     */
    private Health() {}

    /**
     * Runtime check against this app's own grants, so a permission declared in the manifest but
     * denied by the user reads as false.
     */
    private static boolean granted(Context c, String p) {
        return c.checkSelfPermission(p) == PackageManager.PERMISSION_GRANTED;
    }

    /** Which OEM skin this is, from manufacturer and brand.
     *  Falls back to "other". */
    static String family() {
        // Manufacturer and brand are joined and lowercased with the root locale so matching does
        // not depend on the user's language. Checks run in a fixed order and the first substring
        // match wins, so a string containing two family words gets the earlier family.
        String m = (Build.MANUFACTURER + " " + Build.BRAND).toLowerCase(Locale.ROOT);
        if (m.contains("xiaomi") || m.contains("redmi") || m.contains("poco")) return "xiaomi";
        if (m.contains("samsung")) return "samsung";
        if (m.contains("huawei") || m.contains("honor")) return "huawei";
        if (m.contains("oneplus")) return "oneplus";
        if (m.contains("oppo") || m.contains("realme")) return "oppo";
        if (m.contains("vivo") || m.contains("iqoo")) return "vivo";
        if (m.contains("motorola") || m.contains("lenovo")) return "motorola";
        if (m.contains("asus")) return "asus";
        if (m.contains("google")) return "google";
        return "other";
    }

    /**
     * Each field is computed on its own, so one unavailable service only zeroes its own fields.
     * Version gates give the value the platform implies on older releases rather than omitting the
     * key, so the panel can read the same keys on every device.
     */
    static JSONObject facts(Context c) {
        Core core = Core.get(c);
        String pkg = c.getPackageName();
        PowerManager pm = c.getSystemService(PowerManager.class);
        NotificationManager nm = c.getSystemService(NotificationManager.class);
        ActivityManager am = c.getSystemService(ActivityManager.class);
        AudioManager audio = c.getSystemService(AudioManager.class);
        AlarmManager alarm = c.getSystemService(AlarmManager.class);
        LocationManager lm = c.getSystemService(LocationManager.class);

        JSONObject o = J.obj(
            "manufacturer", Build.MANUFACTURER, "brand", Build.BRAND,
            "model", Build.MODEL, "sdk", Build.VERSION.SDK_INT,
            "release", Build.VERSION.RELEASE, "oem", family());

        // OEM settings screens actually installed on THIS device.
        JSONArray oem = new JSONArray();
        // Keys keep their array order, and a key is listed if at least one of its candidate
        // intents resolves.
        for (String k : OEM) if (resolves(c, k)) oem.put(k);
        J.put(o, "oemSettings", oem);

        J.put(o, "notifications", nm != null && nm.areNotificationsEnabled());
        boolean fine = granted(c, Manifest.permission.ACCESS_FINE_LOCATION);
        boolean coarse = granted(c, Manifest.permission.ACCESS_COARSE_LOCATION);
        // Precise takes priority, so an app holding both permissions reports "precise", and
        // holding neither reports "none".
        J.put(o, "location", fine ? "precise" : coarse ? "approximate" : "none");
        // Below API 29 there is no separate background permission, so a foreground location grant
        // also covers background use.
        J.put(o, "backgroundLocation", Build.VERSION.SDK_INT >= 29
            ? granted(c, Manifest.permission.ACCESS_BACKGROUND_LOCATION) : (fine || coarse));
        // Before API 28 there is no single location switch, so location counts as enabled if
        // either the GPS or the network provider is on.
        J.put(o, "locationEnabled", lm != null && (Build.VERSION.SDK_INT >= 28
            ? lm.isLocationEnabled()
            : (lm.isProviderEnabled(LocationManager.GPS_PROVIDER)
            || lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER))));
        J.put(o, "batteryExempt", pm != null && pm.isIgnoringBatteryOptimizations(pkg));
        J.put(o, "powerSave", pm != null && pm.isPowerSaveMode());
        J.put(o, "backgroundRestricted",
            Build.VERSION.SDK_INT >= 28 && am != null && am.isBackgroundRestricted());
        // Defaults to the active bucket, which is reported below API 28 or when the usage-stats
        // service is absent.
        int bucket = UsageStatsManager.STANDBY_BUCKET_ACTIVE;
        if (Build.VERSION.SDK_INT >= 28) {
            UsageStatsManager usm = c.getSystemService(UsageStatsManager.class);
            if (usm != null) bucket = usm.getAppStandbyBucket();
        }
        J.put(o, "bucket", bucket);
        // Below API 30 the value is null, so the panel can tell "unknown" apart from "not exempt".
        J.put(o, "hibernationExempt", Build.VERSION.SDK_INT >= 30
            ? c.getPackageManager().isAutoRevokeWhitelisted() : null);
        // The full-screen permission only exists from API 34, so older releases report true. Exact
        // alarms are gated the same way from API 31.
        J.put(o, "fullScreen",
            Build.VERSION.SDK_INT < 34 || (nm != null && nm.canUseFullScreenIntent()));
        J.put(o, "exactAlarm",
            Build.VERSION.SDK_INT < 31 || (alarm != null && alarm.canScheduleExactAlarms()));
        // DND-policy access + the device's current DND mode
        // (1 = all, 2 = priority-only, 3 = total silence, 4 = alarms-only).
        J.put(o, "dndAccess", nm != null && nm.isNotificationPolicyAccessGranted());
        // Without a notification manager this falls back to the "all" filter, meaning DND is
        // reported as off.
        J.put(o, "dndMode", nm == null
            ? NotificationManager.INTERRUPTION_FILTER_ALL : nm.getCurrentInterruptionFilter());
        J.put(o, "overlay", Settings.canDrawOverlays(c));
        J.put(o, "bluetooth", J.obj(
            "supported", Ble.supported(c), "enabled", Ble.enabled(c),
            "permission", Ble.permitted(c), "advertise", Ble.canAdvertise(c)));
        J.put(o, "sms", J.obj(
            "telephony", Sms.hasTelephony(c), "send", Sms.canSend(c),
            "receive", Sms.receiveMode(c)));
        // Both values are 0 when no audio service is available.
        J.put(o, "alarm", J.obj(
            "volume", audio != null ? audio.getStreamVolume(AudioManager.STREAM_ALARM) : 0,
            "max", audio != null ? audio.getStreamMaxVolume(AudioManager.STREAM_ALARM) : 0));
        J.put(o, "torch", Siren.findTorch(c) != null);
        Vibrator vib = c.getSystemService(Vibrator.class);
        J.put(o, "vibrator", vib != null && vib.hasVibrator());

        J.put(o, "service", J.obj("running", CoreService.running, "since", CoreService.since));
        J.put(o, "conn", J.obj(
            "state", core.connState(), "since", core.connSince(), "lastBeat", core.lastBeat()));
        J.put(o, "push", J.obj("configured", Push.configured(c), "registered", Push.registered(c)));

        // Last process deaths (only on API 30+; empty otherwise).
        JSONArray exits = new JSONArray();
        // Passing pid 0 asks for every process of this package, capped at five records. A
        // RuntimeException from the query is swallowed, so facts still returns and "exits" keeps
        // whatever was added before the failure.
        if (Build.VERSION.SDK_INT >= 30 && am != null) {
            try {
                for (ApplicationExitInfo e : am.getHistoricalProcessExitReasons(pkg, 0, 5)) {
                    exits.put(J.obj(
                        "at", e.getTimestamp(),
                        "reason", reason(e.getReason()),
                        "description", e.getDescription() == null ? "" : e.getDescription()));
                }
            } catch (RuntimeException ignored) {}
        }
        J.put(o, "exits", exits);
        // Update status: installed vs latest.
        JSONObject info = Updater.get(c).info();
        // optString yields "" and optBoolean yields false for missing keys, so a partial update
        // record still produces all three fields.
        J.put(o, "update", J.obj("current", info.optString("current"),
            "latest", info.optString("latest"),
            "available", info.optBoolean("available")));

        // Last stored self-test results.
        JSONObject tests = J.parse(core.store.get("tests", ""));
        J.put(o, "tests", tests == null ? new JSONObject() : tests);
        return o;
    }

    /**
     * Maps exit codes to stable lowercase names. Any code not listed, including the unknown reason
     * and any newer reason, becomes "other".
     */
    private static String reason(int r) {
        switch (r) {
            case ApplicationExitInfo.REASON_ANR: return "anr";
            case ApplicationExitInfo.REASON_CRASH: return "crash";
            case ApplicationExitInfo.REASON_CRASH_NATIVE: return "crash_native";
            case ApplicationExitInfo.REASON_EXIT_SELF: return "exit_self";
            case ApplicationExitInfo.REASON_LOW_MEMORY: return "low_memory";
            case ApplicationExitInfo.REASON_DEPENDENCY_DIED: return "dependency_died";
            case ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE: return "excessive_resource_usage";
            case ApplicationExitInfo.REASON_USER_REQUESTED: return "user_requested";
            case ApplicationExitInfo.REASON_USER_STOPPED: return "user_stopped";
            case ApplicationExitInfo.REASON_SIGNALED: return "signaled";
            case ApplicationExitInfo.REASON_INITIALIZATION_FAILURE: return "initialization_failure";
            case ApplicationExitInfo.REASON_PERMISSION_CHANGE: return "permission_change";
            case ApplicationExitInfo.REASON_PACKAGE_UPDATED: return "package_updated";
            case ApplicationExitInfo.REASON_PACKAGE_STATE_CHANGE: return "package_state_change";
            case ApplicationExitInfo.REASON_FREEZER: return "freezer";
            default: return "other";
        }
    }

    // --- OEM deep links ---

    private static Intent component(String pkg, String cls) {
        // An explicit intent with no action. It resolves only if that exact activity class is
        // installed in that package.
        return new Intent().setComponent(new ComponentName(pkg, cls));
    }

    /**
     * Final fallback screen, the system page for this app's package, used by open when no specific
     * screen starts.
     */
    private static Intent details(Context c) {
        return new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
            Uri.parse("package:" + c.getPackageName()));
    }

    /** Specific screen candidates per key; {@link #open} falls back to the
     *  application-details page. */
    private static Intent[] intents(Context c, String key) {
        String pkg = c.getPackageName();
        Uri pkgUri = Uri.parse("package:" + pkg);
        switch (key) {
            case "location": return new Intent[] {
                new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)};
            case "notifications": return new Intent[] {
                new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                    .putExtra(Settings.EXTRA_APP_PACKAGE, pkg)};
            // On API 33 and below this returns an empty array, so "fullScreen" opens app details
            // and open returns false.
            case "fullScreen": return Build.VERSION.SDK_INT >= 34 ? new Intent[] {
                new Intent(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT, pkgUri)} : new Intent[0];
            // The per-app exemption dialog comes first, and the general optimization list is the
            // second choice if the dialog cannot start.
            case "battery": return new Intent[] {
                new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, pkgUri),
                new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)};
            case "overlay": return new Intent[] {
                new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, pkgUri)};
            case "exactAlarm": return Build.VERSION.SDK_INT >= 31 ? new Intent[] {
                new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, pkgUri)} : new Intent[0];
            case "hibernation": return Build.VERSION.SDK_INT >= 30 ? new Intent[] {
                new Intent(Intent.ACTION_AUTO_REVOKE_PERMISSIONS, pkgUri)} : new Intent[0];
            case "dnd": return new Intent[] {
                new Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS)};
            // The enable-Bluetooth request dialog is tried before the full Bluetooth settings
            // screen.
            case "bluetooth": return new Intent[] {
                new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE),
                new Intent(Settings.ACTION_BLUETOOTH_SETTINGS)};
            case "xiaomi.autostart": return new Intent[] {
                component("com.miui.securitycenter",
                    "com.miui.permcenter.autostart.AutoStartManagementActivity")};
            // The screen with this package preselected through extras comes first, and the broader
            // power settings page follows as the next choice.
            case "xiaomi.battery": return new Intent[] {
                component("com.miui.powerkeeper",
                    "com.miui.powerkeeper.ui.HiddenAppsConfigActivity")
                    .putExtra("package_name", pkg).putExtra("package_label", "FindMobile"),
                component("com.miui.securitycenter", "com.miui.powercenter.PowerSettings")};
            case "xiaomi.permissions": return new Intent[] {
                new Intent("miui.intent.action.APP_PERM_EDITOR")
                    .setClassName("com.miui.securitycenter",
                        "com.miui.permcenter.permissions.PermissionsEditorActivity")
                    .putExtra("extra_pkgname", pkg)};
            case "samsung.sleeping": return new Intent[] {
                new Intent("com.samsung.android.sm.ACTION_OPEN_CHECKABLE_LISTACTIVITY")
                    .setPackage("com.samsung.android.lool").putExtra("activity_type", 2)};
            // Four candidates cover different action and class layouts of the same battery screen;
            // the first one that starts is used.
            case "samsung.battery": return new Intent[] {
                new Intent("com.samsung.android.sm.ACTION_BATTERY")
                    .setPackage("com.samsung.android.lool"),
                component("com.samsung.android.lool",
                    "com.samsung.android.sm.battery.ui.BatteryActivity"),
                component("com.samsung.android.lool",
                    "com.samsung.android.sm.ui.battery.BatteryActivity"),
                component("com.samsung.android.sm",
                    "com.samsung.android.sm.ui.battery.BatteryActivity")};
            case "huawei.startup": return new Intent[] {
                component("com.huawei.systemmanager",
                    "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity"),
                component("com.huawei.systemmanager",
                    "com.huawei.systemmanager.appcontrol.activity.StartupAppControlActivity")};
            case "huawei.protected": return new Intent[] {
                component("com.huawei.systemmanager",
                    "com.huawei.systemmanager.optimize.process.ProtectActivity"),
                new Intent("huawei.intent.action.HSM_PROTECTED_APPS")};
            case "oppo.startup": return new Intent[] {
                component("com.coloros.safecenter",
                    "com.coloros.safecenter.permission.startup.StartupAppListActivity"),
                component("com.coloros.safecenter",
                    "com.coloros.safecenter.startupapp.StartupAppListActivity"),
                component("com.oppo.safe",
                    "com.oppo.safe.permission.startup.StartupAppListActivity")};
            case "oppo.battery": return new Intent[] {
                component("com.coloros.oppoguardelf",
                    "com.coloros.powermanager.fuelgaue.PowerUsageModelActivity"),
                component("com.coloros.oppoguardelf",
                    "com.coloros.powermanager.fuelgaue.PowerConsumptionActivity")};
            case "oneplus.autolaunch": return new Intent[] {
                component("com.oneplus.security",
                    "com.oneplus.security.chainlaunch.view.ChainLaunchAppListActivity")};
            case "vivo.autostart": return new Intent[] {
                component("com.vivo.permissionmanager",
                    "com.vivo.permissionmanager.activity.BgStartUpManagerActivity"),
                component("com.iqoo.secure",
                    "com.iqoo.secure.ui.phoneoptimize.BgStartUpManager"),
                component("com.iqoo.secure",
                    "com.iqoo.secure.ui.phoneoptimize.AddWhiteListActivity")};
            case "vivo.power": return new Intent[] {
                component("com.vivo.abe",
                    "com.vivo.applicationbehaviorengine.ui.ExcessivePowerManagerActivity")};
            case "asus.autostart": return new Intent[] {
                component("com.asus.mobilemanager",
                    "com.asus.mobilemanager.autostart.AutoStartActivity"),
                component("com.asus.mobilemanager",
                    "com.asus.mobilemanager.entry.FunctionActivity")};
            case "asus.power": return new Intent[] {
                component("com.asus.mobilemanager",
                    "com.asus.mobilemanager.powersaver.PowerSaverSettings")};
            // Unknown keys, including "appDetails", have no candidates, so resolves returns false
            // and open uses the details page.
            default: return new Intent[0];
        }
    }

    private static boolean resolves(Context c, String key) {
        for (Intent i : intents(c, key)) {
            // Only checks that an activity matches. A screen that resolves can still fail to start
            // in open, for example with a SecurityException from a non-exported activity.
            if (c.getPackageManager().resolveActivity(i, 0) != null) return true;
        }
        return false;
    }

    /** Open the specific screen for {@code key} if one starts on this device
     *  and return true; otherwise open this app's details page and return
     *  whether {@code key} was "appDetails". */
    static boolean open(Activity a, String key) {
        // Returns true on the first candidate that starts without throwing.
        // ActivityNotFoundException and SecurityException move on to the next candidate.
        for (Intent i : intents(a, key)) {
            try {
                a.startActivity(i);
                return true;
            } catch (ActivityNotFoundException | SecurityException ignored) {}
        }
        // A failure here is swallowed as well, so the caller only learns the outcome from the
        // return value.
        try {
            a.startActivity(details(a));
        } catch (ActivityNotFoundException | SecurityException ignored) {}
        // Example: "appDetails" has no candidates, so the details page opens and this returns
        // true. An unrecognized key such as "foo" also opens details but returns false, and so
        // does "exactAlarm" below API 31.
        return "appDetails".equals(key);
    }
}
