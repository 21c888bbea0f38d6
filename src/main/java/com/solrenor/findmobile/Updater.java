package com.solrenor.findmobile;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.solrenor.findmobile.core.Api;
import com.solrenor.findmobile.core.Crypto;
import com.solrenor.findmobile.core.J;
import com.solrenor.findmobile.core.Release;

import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Padrão: consulta o version.json no servidor (GET /apps/findmobile/version.json),
 * compara com a versão deste app e avisa quando há uma mais nova. O download abre
 * o endereço do APK num navegador.
 */
final class Updater {
  /**
   * Intervals passed to checkIfDue: ten minutes, and six hours, which the watchdog uses.
   */
  static final long ON_OPEN_MS = 10 * 60_000L;
  static final long CLOSED_MS = 6 * 60 * 60_000L;

  private static final String TAG = "FindMobile";
  private static final long RETRY_MS = 30 * 60_000L;
  /**
   * A version that was already announced is announced again after one week.
   */
  private static final long REMIND_MS = 7 * 24 * 60 * 60_000L;
  private static Updater instance;

  private final Core core;
  private final Object lock = new Object();
  private boolean busy;
  private volatile long triedAt;
  private volatile String phase = "idle";

  private volatile boolean onScreen;
  /** Tela atual, de onde o navegador é aberto. */
  private java.lang.ref.WeakReference<android.app.Activity> screen = new java.lang.ref.WeakReference<>(null);

  /**
   * There is a single instance built on the application context, so it holds no activity.
   */
  static synchronized Updater get(Context base) {
    if (instance == null) instance = new Updater(base.getApplicationContext() != null
        ? base.getApplicationContext() : base);
    return instance;
  }

  private Updater(Context base) {
    core = Core.get(base);
  }

  /** A UI registra a tela; com ela em foco, não há notificação de atualização. */
  void attach(android.app.Activity a, boolean focused) {
    if (a != null) screen = new java.lang.ref.WeakReference<>(a);
    onScreen = focused;
    // A focused screen records the installed version as the one in use.
    if (focused) ran();
  }

  // Estado.

  private Release known() {
    return Release.fromJson(J.parse(core.store.get("update", "")));
  }

  JSONObject info() {
    Release r = known();
    boolean avail = r != null && r.newerThan(BuildConfig.VERSION_NAME);
    JSONArray notes = new JSONArray();
    if (avail) for (String n : r.notes) notes.put(n);
    return J.obj(
        "current", BuildConfig.VERSION_NAME,
        "latest", r == null ? "" : r.version,
        "available", avail,
        "checkedAt", core.store.getLong("updateCheckedAt", 0L),
        "phase", phase,
        "notes", notes,
        "size", avail ? r.size : 0L,
        "url", avail ? Release.url(core.server(), r.apk) : "",
        "build", BuildConfig.FLAVOR);
  }

  // Consulta.

  /** Só consulta se a última consulta venceu e a última tentativa não é recente demais. */
  void checkIfDue(long every) {
    long now = System.currentTimeMillis();
    long done = core.store.getLong("updateCheckedAt", 0);
    // A check made less than every ago is skipped. If the clock moved back (now < done), the check
    // counts as due. For example, with every = 6 h and the last check 2 h ago, this returns.
    if (now >= done && now - done < every) return;
    // Attempts are spaced by min(every, 30 min): 10 min for ON_OPEN_MS and 30 min for CLOSED_MS.
    // triedAt lives only in memory and starts at 0, so the first call after a restart may try.
    // Failures are dropped, and a later due call retries.
    if (now < triedAt || now - triedAt >= Math.min(every, RETRY_MS)) core.background(() -> {
      try { check(); } catch (Api.Failure ignored) {}
    });
  }

  JSONObject check() throws Api.Failure {
    // Only one check runs at a time. Concurrent callers get the stored state without waiting.
    synchronized (lock) { if (busy) return info(); busy = true; }
    phase = "checking";
    core.changed();
    try {
      // This is set before fetching, so failed attempts also hold off retries.
      triedAt = System.currentTimeMillis();
      Release r = Release.fromFeed(fetch(), BuildConfig.FLAVOR);
      // A valid feed with no entry for this build counts as a server failure.
      if (r == null) throw new Api.Failure("server", 200);
      core.store.put("update", r.toJson().toString());
      // This is saved only after success. A failure leaves the old time, so checkIfDue stays due.
      core.store.putLong("updateCheckedAt", System.currentTimeMillis());
      tell(r);
    } finally {
      // This runs on failure too; otherwise busy would block every later check.
      phase = "idle"; synchronized (lock) { busy = false; }
      core.changed();
    }
    return info();
  }

  private JSONObject fetch() throws Api.Failure {
    HttpURLConnection c = null;
    try {
      c = open(Release.FEED, 20_000);
      c.setRequestProperty("Accept", "application/json");
      int status = c.getResponseCode();
      if (status != 200) throw new Api.Failure("server", status);
      String body;
      try (java.io.InputStream in = c.getInputStream()) {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        // Reading stops once 64 KiB are held, and the last read can add up to 8 KiB more. A cut
        // body fails to parse and ends as "server".
        for (int n; (n = in.read(buf)) > 0 && out.size() < 65536; ) out.write(buf, 0, n);
        body = Crypto.utf8(out.toByteArray());
      }
      JSONObject json = J.parse(body);
      if (json == null) throw new Api.Failure("server", status);
      return json;
    } catch (java.io.IOException | RuntimeException e) {
      throw new Api.Failure("offline", 0);
    } finally {
      if (c != null) c.disconnect();
    }
  }

  private HttpURLConnection open(String path, int readMs) throws java.io.IOException {
    HttpURLConnection c = (HttpURLConnection) new URL(Release.url(core.server(), path)).openConnection();
    c.setConnectTimeout(12_000);
    c.setReadTimeout(readMs);
    c.setUseCaches(false);
    c.setRequestProperty("User-Agent", Api.AGENT);
    return c;
  }

  /** Fora da tela, notifica uma vez por versão e relembra a mesma depois de uma semana. */
  private void tell(Release r) {
    // When nothing is newer, any update notification left from before is removed.
    if (!r.newerThan(BuildConfig.VERSION_NAME)) { Notes.cancelUpdate(core.ctx); return; }
    // The version is not recorded as told, so leaving the screen later still allows the notice.
    if (onScreen) return;
    long now = System.currentTimeMillis();
    long last = core.store.getLong("updateToldAt", 0);
    // If the same version was told under a week ago, stay quiet. A clock moved back (now < last)
    // allows a new notice.
    if (r.version.equals(core.store.get("updateTold", ""))
        && now >= last && now - last < REMIND_MS) return;
    Notes.update(core.ctx, r.version);
    core.store.put("updateTold", r.version);
    core.store.putLong("updateToldAt", now);
  }

  // Instalação.

  /** Abre o endereço do APK num navegador, a partir da tela atual se ela ainda existir. */
  void download() throws Api.Failure {
    Release r = known();
    if (r == null || !r.newerThan(BuildConfig.VERSION_NAME))
      throw new Api.Failure("gone", 0);
    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(Release.url(core.server(), r.apk)))
        .addCategory(Intent.CATEGORY_BROWSABLE);
    android.app.Activity a = screen.get();
    try {
      // Starting from outside an activity needs NEW_TASK.
      if (a == null || a.isFinishing() || a.isDestroyed()) {
        core.ctx.startActivity(i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
      } else {
        a.startActivity(i);
      }
    } catch (RuntimeException e) {
      Log.w(TAG, "update: no browser opened: " + e.getClass().getSimpleName());
      throw new Api.Failure("unsupported", 0);
    }
  }

  /** Depois que o app é substituído: registra a versão em uso e avisa se houve atualização. */
  static void onReplaced(Context base) {
    Updater u = get(base);
    // This is read before ran() overwrites it.
    String last = u.core.store.get("ranVersion", "");
    u.ran();
    Notes.cancelUpdate(base);
    // A primeira vez que o app roda num aparelho não é uma troca.
    if (!last.isEmpty() && Release.compare(BuildConfig.VERSION_NAME, last) > 0)
      Notes.updated(base, BuildConfig.VERSION_NAME);
  }

  private void ran() {
    // The store is written only when the value differs.
    if (!BuildConfig.VERSION_NAME.equals(core.store.get("ranVersion", "")))
      core.store.put("ranVersion", BuildConfig.VERSION_NAME);
  }
}
