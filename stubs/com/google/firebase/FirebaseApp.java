// Stand-in for Firebase's app (com.google.firebase.FirebaseApp): holds the context the messaging stand-in keeps its token in.
package com.google.firebase;

import android.content.Context;

public class FirebaseApp {
  private static FirebaseApp app;

  private final Context context;

  private FirebaseApp(Context context) { this.context = context; }

  /** The default app, made on the first call; null would mean no configuration in this build. */
  public static synchronized FirebaseApp initializeApp(Context c) {
    // This stub always builds the app, so it never returns null as Firebase does when its
    // configuration resources are missing.
    if (app == null) app = new FirebaseApp(c.getApplicationContext() != null ? c.getApplicationContext() : c);
    return app;
  }

  public static synchronized FirebaseApp getInstance() {
    if (app == null) throw new IllegalStateException("Default FirebaseApp is not initialized");
    return app;
  }

  public Context getApplicationContext() { return context; }
}
