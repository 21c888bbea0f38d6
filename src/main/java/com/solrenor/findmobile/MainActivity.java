/*
 * Opens the app's Capacitor screen, and registers the FindMobile plugin before super.onCreate
 * builds the bridge that needs it.
 */
package com.solrenor.findmobile;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

/** The app's screen: the Capacitor bridge, with the FindMobile plugin the web UI calls. */
public class MainActivity extends BridgeActivity {
  @Override protected void onCreate(Bundle savedInstanceState) {
    registerPlugin(FindMobilePlugin.class);
    super.onCreate(savedInstanceState);
  }
}
