package com.solrenor.findmobile;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.net.ConnectivityManager;
import android.net.Network;
import android.os.BatteryManager;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.core.content.ContextCompat;

// The single persistent service that keeps sharing, listening on all paths
// and revitalising the rest. It never asks for permissions; it just runs and
// takes each capability only if the OS has already granted it.
public class CoreService extends Service {
  private static final String TAG = "FindMobile";
  static final String ACTION_PAUSE  = "com.example.findmobile.PAUSE";
  static final String ACTION_RESUME = "com.example.findmobile.RESUME";

  // Process-memory state the UI reads (running + "listening since").
  // Set/cleared with the real lifecycle.
  static volatile boolean running;
  static volatile long    since;

  // (Re)start the engine if allowed. On API 31+ starting a FGS from
  // background can be rejected (ForegroundServiceStartNotAllowed) — that
  // failure is caught LOCALLY and cannot break the app.
  static boolean start(Context ctx, String why) {
    // Without a circle nothing is started and the caller gets false.
    if (!Core.get(ctx).hasCircle()) return false;
    try {
      Intent i = new Intent(ctx, CoreService.class).putExtra("why", why);
      ContextCompat.startForegroundService(ctx, i);
      return true;
    } catch (RuntimeException e) {
      Log.w(TAG, "the service could not start (" + why + "): " + e.getClass().getSimpleName());
      return false;
    }
  }

  static void stop(Context ctx) {
    try { ctx.stopService(new Intent(ctx, CoreService.class)); } catch (RuntimeException ignored) {}
  }

  private Core            core;
  private StreamClient    stream;
  private BroadcastReceiver power;
  private ConnectivityManager.NetworkCallback network;
  /**
   * -1 means no battery reading yet, so the first broadcast only records a level and never
   * triggers a send.
   */
  private int lastLevel = -1;

  @Override public IBinder onBind(Intent i) { return null; }

  @Override public void onCreate() {
    super.onCreate();
    core = Core.get(this);
    // Set before anything else so the UI sees the service as up even when there is no circle.
    running = true;
    since = System.currentTimeMillis();
    Notes.channels(this);              // every channel exists from the first moment
    // A service started with startForegroundService must call startForeground soon, or the system
    // stops it with an error. That is why this runs before the circle check.
    enterForeground();                 // ALWAYS, before anything asks why

    // An early return leaves stream, network and power null, so onDestroy checks each one for
    // null.
    if (!core.hasCircle()) { return; } // no circle: stay in foreground, start nothing else
    stream = new StreamClient(core);
    stream.start();
    watchNetwork();
    watchPower();
    Locator.get(this).apply();
    Ble.register(this);
    Watchdog.schedule(this);
    core.changed();                    // the UI reflects the service being up
    Log.i(TAG, "service up");
  }

  @Override public int onStartCommand(Intent i, int f, int id) {
    enterForeground();
    // Pause/resume from the notification actions.
    String a = i == null ? null : i.getAction();
    // PAUSE passes true, meaning paused, to setSharing. RESUME passes false.
    if (ACTION_PAUSE.equals(a))  core.setSharing(true);
    if (ACTION_RESUME.equals(a)) core.setSharing(false);
    // With no circle the service removes its notification and ends. START_NOT_STICKY keeps the
    // system from recreating it.
    if (!core.hasCircle()) { stopForeground(STOP_FOREGROUND_REMOVE); stopSelf(); return START_NOT_STICKY; }
    Locator.get(this).apply();         // retake whatever was granted in the meantime
    if (stream != null) stream.kick(); // an explicit start restarts what is dead
    return START_STICKY;
  }

  @Override public void onTaskRemoved(Intent rootIntent) {
    // swipe = hidden, not closed: the watchdog revives the service
    Watchdog.soon(this);
    super.onTaskRemoved(rootIntent);
  }

  @Override public void onDestroy() {
    running = false;
    if (stream != null) stream.stop();
    if (network != null) {
      try { getSystemService(ConnectivityManager.class).unregisterNetworkCallback(network); }
      catch (RuntimeException ignored) {}
    }
    if (power != null) unregisterReceiver(power);
    Locator.get(this).stop();
    // Revival is scheduled only while a circle exists. Without one the service stays down.
    if (core.hasCircle()) Watchdog.soon(this);
    core.setConn("off");
    Log.i(TAG, "service down");
    super.onDestroy();
  }

  // ---- foreground honestly: activates only what truly enters ----

  private boolean granted(String p) {
    return checkSelfPermission(p) == PackageManager.PERMISSION_GRANTED;
  }

  private void enterForeground() {
    int mask = 0;
    // SPECIAL_USE is always declared from API 34 on.
    if (Build.VERSION.SDK_INT >= 34) mask |= ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE;
    if (Build.VERSION.SDK_INT >= 29) {
      boolean loc = granted(Manifest.permission.ACCESS_FINE_LOCATION)
                 || granted(Manifest.permission.ACCESS_COARSE_LOCATION);
      // This is checked only when entering foreground. If the app leaves the screen later, the
      // location type stays until the next enterForeground.
      boolean bg  = granted(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
                 || onScreen(); // app in use: position goes even without background
      // The location type needs both a foreground location grant and either background location or
      // the app on screen.
      if (loc && bg) mask |= ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION;
      // CONNECTED_DEVICE only on modern API AND granted.
      if (Build.VERSION.SDK_INT >= 31
          && (granted(Manifest.permission.BLUETOOTH_SCAN)
           || granted(Manifest.permission.BLUETOOTH_CONNECT)
           || granted(Manifest.permission.BLUETOOTH_ADVERTISE)))
        mask |= ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE;
    }
    try {
      // On API 29–33 with nothing granted the mask is 0, so the untyped overload is used.
      if (Build.VERSION.SDK_INT >= 29 && mask != 0)
        startForeground(1, Notes.status(this), mask);
      else
        startForeground(1, Notes.status(this));
    } catch (RuntimeException e) {
      // A type can be refused even with the permission granted. Ladder:
      // <34 → foreground without a mask; ≥34 → degrade to SPECIAL_USE only.
      Log.w(TAG, "foreground with every type refused: " + e.getClass().getSimpleName());
      try {
        if (Build.VERSION.SDK_INT >= 34)
          startForeground(1, Notes.status(this),
                          ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
        else startForeground(1, Notes.status(this));
      } catch (RuntimeException e2) {
        Log.w(TAG, "foreground refused", e2);
      }
    }
  }

  // "App in use": without background location we go on *only* if the app
  // is in the foreground. Decided at the moment of entering foreground.
  private boolean onScreen() {
    // getMyMemoryState fills the passed object. IMPORTANCE_FOREGROUND means the app is visible to
    // the user right now.
    ActivityManager.RunningAppProcessInfo i = new ActivityManager.RunningAppProcessInfo();
    ActivityManager.getMyMemoryState(i);
    return i.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
  }

  // ---- ways of life: the network wakes the socket; power warns and sends last ----

  private void watchNetwork() {
    // Auxiliary revitalisation of the stream.
    try {
      network = new ConnectivityManager.NetworkCallback() {
        @Override public void onAvailable(Network n) {
          if (stream != null) stream.kick(); // reached the net: reconnect now
        }
      };
      // Registration failure leaves network null, so onDestroy skips the unregister.
      getSystemService(ConnectivityManager.class).registerDefaultNetworkCallback(network);
    } catch (RuntimeException e) { network = null; }
  }

  private void watchPower() {
    power = new BroadcastReceiver() {
      @Override public void onReceive(Context context, Intent intent) {
        // Shutdown: the last position is sent *before* dying.
        if (Intent.ACTION_SHUTDOWN.equals(intent.getAction())) {
          Locator.get(context).sendLast(true); return;
        }
        if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction())) {
          // A missing extra defaults to 0, which matches neither STATE_OFF nor STATE_ON, so
          // nothing happens.
          int s = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0);
          if (s == BluetoothAdapter.STATE_OFF) Ble.reset();
          if (s == BluetoothAdapter.STATE_ON) Ble.register(context);
          return;
        }
        // A scale of 0 or less gives level -1. That reading is then ignored both for thresholds
        // and for lastLevel.
        int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
        // Multiplying before dividing keeps integer precision. For example, level 7 of scale 10
        // gives 70, where dividing first would give 0. Level 30 of scale 200 gives 15.
        int level = scale > 0 ? intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) * 100 / scale : -1;
        boolean charging = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0;
        // While charging no alert is sent, but lastLevel still updates. Going from 16 to 15 sends
        // once. Dropping from 16 straight to 4 sends twice, once for 15 and once for 5.
        if (level >= 0 && lastLevel >= 0 && !charging)
          // Crossed a threshold now? One message at the cut.
          for (int t : new int[]{ 15, 5 }) if (lastLevel > t && level <= t)
            Locator.get(context).sendLast(true);
        if (level >= 0) lastLevel = level;
      }
    };
    IntentFilter f = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
    f.addAction(Intent.ACTION_SHUTDOWN);
    f.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);  // react the moment the radio changes
    // Not exported, so only system broadcasts reach this receiver.
    ContextCompat.registerReceiver(this, power, f, ContextCompat.RECEIVER_NOT_EXPORTED);
  }
}
