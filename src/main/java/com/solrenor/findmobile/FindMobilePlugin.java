package com.solrenor.findmobile;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import androidx.core.app.NotificationManagerCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;
import com.solrenor.findmobile.core.Api;
import com.solrenor.findmobile.core.J;
import com.solrenor.findmobile.core.Wire;

import org.json.JSONException;
import org.json.JSONObject;

// A thin bridge: Capacitor call -> Core -> JSONObject -> JSObject. It holds
// no state or network of its own — the engine lives in Core.
@CapacitorPlugin(
  name = "FindMobile",
  permissions = {
    @Permission(alias = "notifications",   strings = { Manifest.permission.POST_NOTIFICATIONS }),
    @Permission(alias = "location",        strings = { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION }),
    @Permission(alias = "backgroundLocation", strings = { Manifest.permission.ACCESS_BACKGROUND_LOCATION }),
    @Permission(alias = "bluetooth",       strings = { Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_ADVERTISE }),
    @Permission(alias = "sms",             strings = { Manifest.permission.SEND_SMS }),
    // Sending and receiving SMS at the same time.
    @Permission(alias = "smsBoth",         strings = { Manifest.permission.SEND_SMS, Manifest.permission.RECEIVE_SMS })
  }
)
public class FindMobilePlugin extends Plugin {
  private Core core;

  // Fired when anything observable changed; the UI re-reads the state.
  private final Runnable changed = () -> notifyListeners("change", new JSObject());

  @Override public void load() {
    core = Core.get(getContext());
    core.listen(changed);
    // Attached with false at load. Resume re-attaches with true, and pause detaches with null.
    Updater.get(getContext()).attach(getActivity(), false);
    // An invite/setup link, or a tapped notification target, may have started the app.
    invite(getActivity() == null ? null : getActivity().getIntent());
    show(getActivity() == null ? null : getActivity().getIntent());
  }

  @Override protected void handleOnDestroy() { core.unlisten(changed); }
  @Override protected void handleOnNewIntent(Intent intent) {
    invite(intent);
    show(intent);
  }
  @Override protected void handleOnPause() { Updater.get(getContext()).attach(null, false); }
  @Override protected void handleOnResume() {
    Updater u = Updater.get(getContext());
    u.attach(getActivity(), true);
    Notes.cancelUpdate(getContext());
    u.checkIfDue(Updater.ON_OPEN_MS);
    // Opening again restarts the service.
    CoreService.start(getContext(), "resume");
    core.background(() -> {
      try { core.refresh(); } catch (Api.Failure e) {
        // Only the "unauthorized" failure is acted on. Any other refresh failure is dropped
        // silently.
        if ("unauthorized".equals(e.code)) core.onUnauthorized(); // kicked
      }
    });
  }

  // A deep-linked code → push to the UI as `invite`; the UI accepts with it
  // already typed (never auto-joins).
  private void invite(Intent intent) {
    String link = intent == null ? null : intent.getDataString();
    if (link == null) return;
    String server = Wire.findServer(link);
    // Setup link: hand the server (and create key, if any) to the UI.
    if (Wire.isSetupLink(link)) {
      if (server != null) {
        JSObject o = new JSObject().put("server", server);
        String key = Wire.findCreateKey(link);
        if (key != null) o.put("key", key);
        // With retain set to true, Capacitor holds the event until a listener subscribes, so a
        // link that opened the app is not lost before the UI is ready.
        notifyListeners("server", o, true);
      }
      return;
    }
    String code = Wire.findCode(link);
    if (code != null) {
      JSObject o = new JSObject().put("code", Wire.groupCode(code));
      if (server != null) o.put("server", server);
      notifyListeners("invite", o, true);
    }
  }

  // "show" extra from a tap on a notification: the UI opens that screen.
  private void show(Intent intent) {
    String target = intent == null ? null : intent.getStringExtra("show");
    if (target == null) return;
    // Removing the extra stops the same intent, read again on a later load, from reopening the
    // screen.
    intent.removeExtra("show"); // never fires again by mistake
    notifyListeners("show", new JSObject().put("screen", target), true);
  }

  private static JSObject js(JSONObject o) {
    // A null input or a conversion failure yields an empty object, so the call still resolves
    // instead of failing.
    try { return JSObject.fromJSONObject(o == null ? new JSONObject() : o); }
    catch (JSONException e) { return new JSObject(); }
  }

  // Every call made through here ends exactly once, either resolved with the task's data or
  // rejected with its message.
  private void run(PluginCall call, Core.Task task) {
    core.run(task, new Core.Done() {
      @Override public void ok(JSONObject data) { call.resolve(js(data)); }
      @Override public void fail(String message) { call.reject(message); }
    });
  }

  @PluginMethod public void getState(PluginCall c) { c.resolve(js(core.state())); }
  @PluginMethod public void refresh(PluginCall c) { run(c, () -> { core.refresh(); return null; }); }
  // Snapshot of what stops the service, from the native health layer.
  @PluginMethod public void getHealth(PluginCall c) { c.resolve(js(Health.facts(getContext()))); }
  @PluginMethod public void checkUpdate(PluginCall c) { run(c, () -> Updater.get(getContext()).check()); }
  @PluginMethod public void downloadUpdate(PluginCall c) {
    run(c, () -> { Updater.get(getContext()).download(); return J.obj("opened", true); });
  }

  @PluginMethod public void setProfile(PluginCall c) {
    run(c, () -> core.setProfile(c.getString("name", ""), c.getString("phone", "")));
  }
  @PluginMethod public void createCircle(PluginCall c) {
    run(c, () -> core.createCircle(c.getString("name", ""), c.getString("createKey", "")));
  }
  @PluginMethod public void createInvite(PluginCall c) { run(c, () -> core.createInvite()); }
  @PluginMethod public void joinCircle(PluginCall c) { run(c, () -> core.joinCircle(c.getString("code", ""))); }
  @PluginMethod public void leaveCircle(PluginCall c) { run(c, () -> core.leaveCircle()); }
  @PluginMethod public void removeMember(PluginCall c) { run(c, () -> core.removeMember(c.getString("id", ""))); }
  @PluginMethod public void setRetention(PluginCall c) { run(c, () -> core.setRetention(c.getInt("days", 7))); }

  @PluginMethod public void sendCommand(PluginCall c) {
    run(c, () -> core.sendCommand(c.getString("to", ""), c.getString("kind", ""), false, level(c)));
  }

  @PluginMethod public void sendSms(PluginCall c) { run(c, () -> core.sendSms(c.getString("id", ""))); }

  // Tests the alarm by the chosen path (`via`, default "local") at the given level.
  @PluginMethod public void testSiren(PluginCall c) {
    run(c, () -> core.testSiren(c.getString("via", "local"), level(c)));
  }

  // "Test sound": plays the level on the speaker without warning anyone,
  // or stops the preview with stop=true. Does not go through Core.
  @PluginMethod public void previewSiren(PluginCall c) {
    int level = level(c);
    // getBoolean can return null. Comparing against Boolean.TRUE treats null as false.
    boolean stop = Boolean.TRUE.equals(c.getBoolean("stop", false));
    Handler h = new Handler(Looper.getMainLooper());
    // Siren plays on the main thread; the call is resolved from there
    h.post(() -> {
      Siren s = Siren.get(getContext());
      if (stop) s.stopPreview();
      // When stopping, preview is not called because of the short-circuit, and playing is false.
      c.resolve(new JSObject().put("playing", !stop && s.preview(level)));
    });
  }

  // Absence defaults to full.
  private static int level(PluginCall c) {
    // getInt returns null for a non-numeric value. That case also falls back to full before
    // Wire.level applies.
    Integer v = c.getInt("level", Wire.LEVEL_FULL);
    return Wire.level(v != null ? v : Wire.LEVEL_FULL);
  }

  @PluginMethod public void setSharing(PluginCall c) {
    run(c, () -> core.setSharing(Boolean.TRUE.equals(c.getBoolean("paused", false))));
  }
  @PluginMethod public void setSettings(PluginCall c) {
    run(c, () -> core.setSettings(c.getData()));
  }

  @PluginMethod public void getHistory(PluginCall c) {
    run(c, () -> core.history(c.getString("member", ""), c.getInt("hours", 24)));
  }

  // Discovers nearby tags. Missing hardware rejects with "unsupported";
  // missing permission or Bluetooth off rejects with "permission".
  @PluginMethod public void scanNearby(PluginCall c) {
    Context ctx = getContext();
    if (!Ble.supported(ctx)) { c.reject("unsupported"); return; }
    if (!Ble.permitted(ctx) || !Ble.enabled(ctx)) { c.reject("permission"); return; }
    // Scans for 8 seconds unless the caller says otherwise. A null device list is reported as
    // "unsupported".
    Ble.scanNearby(ctx, c.getInt("seconds", 8), devices -> {
      if (devices == null) { c.reject("unsupported"); return; }
      c.resolve(js(J.obj("devices", devices)));
    });
  }

  @PluginMethod public void addTag(PluginCall c) {
    run(c, () -> core.addTag(c.getString("name", ""), c.getString("mac", "")));
  }
  @PluginMethod public void removeTag(PluginCall c) { run(c, () -> core.removeTag(c.getString("id", ""))); }

  // Rings the tag by its MAC; resolves with whether it worked.
  @PluginMethod public void ringTag(PluginCall c) {
    Ble.ringTag(getContext(), core.tagMac(c.getString("id", "")),
      ok -> c.resolve(js(J.obj("ok", ok))));
  }

  // ---- permissions consulted on demand (they never gate anything) ----

  private boolean has(String p) { return getContext().checkSelfPermission(p) == PackageManager.PERMISSION_GRANTED; }

  private boolean isGranted(String name) {
    Context ctx = getContext();
    switch (name) {
      case "location":           return Locator.allowed(ctx);
      case "sms":                return Sms.canSend(ctx);
      case "notifications":      return NotificationManagerCompat.from(ctx).areNotificationsEnabled();
      case "backgroundLocation":
        if (Build.VERSION.SDK_INT >= 29) return has(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        return Locator.allowed(ctx); // below API 29 background == foreground
      case "bluetooth":
        // On API 31+ this also requires BLUETOOTH_ADVERTISE on top of Ble.permitted.
        return Ble.permitted(ctx) && (Build.VERSION.SDK_INT < 31 || has(Manifest.permission.BLUETOOTH_ADVERTISE));
      default: return false;
    }
  }

  // After granting: (re)start the service and re-arm what depends on permissions.
  private void afterGrant() {
    Context ctx = getContext();
    CoreService.start(ctx, "permission");
    Locator.get(ctx).apply();
    core.background(() -> { Ble.register(ctx); Sms.arm(ctx); try { core.refresh(); } catch (Api.Failure ignored) {} });
  }

  // The disclosure belongs to the caller (UI pre-screen); here we only ask.
  @PluginMethod public void requestPermission(PluginCall c) {
    String n = c.getString("name", "");
    String alias;
    switch (n) {
      // Below API 33 the alias is null, so no dialog is shown and the answer comes from the
      // current notification setting.
      case "notifications":      alias = Build.VERSION.SDK_INT >= 33 ? n : null; break; // <33: no permission
      case "location":           alias = n; break;
      // Without foreground location, that is asked first.
      case "backgroundLocation": alias = Build.VERSION.SDK_INT >= 29 && Locator.allowed(getContext()) ? n : "location"; break;
      // Below API 31 Bluetooth scanning depends on location.
      case "bluetooth":          alias = Build.VERSION.SDK_INT >= 31 ? n : "location"; break;
      case "sms":
        if (!Sms.hasTelephony(getContext())) { c.reject("unsupported"); return; }
        // The SMS level is fixed at build time; only "completo" asks both.
        alias = "completo".equals(BuildConfig.FLAVOR) ? "smsBoth" : n;
        break;
      default: c.reject("invalid"); return;
    }
    // The answer is isGranted for the requested name, not the alias state. For example,
    // "backgroundLocation" below API 29 asks for location but reports through Locator.allowed.
    if (alias == null || getPermissionState(alias) == PermissionState.GRANTED) {
      boolean granted = isGranted(n);
      if (granted) afterGrant();
      c.resolve(js(J.obj("granted", granted)));
    } else {
      requestPermissionForAlias(alias, c, "permissionDone");
    }
  }

  @PermissionCallback private void permissionDone(PluginCall c) {
    // The name is read from the original call, so the result matches what was asked, even when a
    // different alias was requested.
    String n = c.getString("name", "");
    boolean granted = isGranted(n);
    afterGrant();
    c.resolve(js(J.obj("granted", granted)));
  }

  @PluginMethod public void openSetting(PluginCall c) {
    // Defaults to "appDetails". Without an activity, opened is false.
    c.resolve(js(J.obj("opened", getActivity() != null && Health.open(getActivity(), c.getString("name", "appDetails")))));
  }
}
