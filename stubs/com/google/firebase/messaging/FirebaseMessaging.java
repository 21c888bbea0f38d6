// Stand-in for Firebase Cloud Messaging: this install's push token, an opaque random value kept in the app's preferences.
package com.google.firebase.messaging;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;
import com.solrenor.findmobile.core.Crypto;

public class FirebaseMessaging {
  private static FirebaseMessaging instance;

  private final SharedPreferences prefs;

  private FirebaseMessaging(Context c) { prefs = c.getSharedPreferences("fcm", Context.MODE_PRIVATE); }

  public static synchronized FirebaseMessaging getInstance() {
    if (instance == null) instance = new FirebaseMessaging(FirebaseApp.getInstance().getApplicationContext());
    return instance;
  }

  /** The token is made once per install and kept until the app's data is cleared. */
  public synchronized Task<String> getToken() {
    String token = prefs.getString("token", null);
    if (token == null) {
      // Firebase fetches the token from its servers and that task can fail, whereas here the token
      // is made locally and never fails.
      token = Crypto.hex(Crypto.random(32));
      prefs.edit().putString("token", token).apply();
    }
    return Tasks.forResult(token);
  }
}
