// Stand-in for the Capacitor host (not the real library): the activity that builds the bridge and
// forwards its life cycle to the plugins.
package com.getcapacitor;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public class BridgeActivity extends Activity {
    private final List<Class<? extends Plugin>> initialPlugins = new ArrayList<>();
    protected Bridge bridge;

    /** Registers a plugin; called before super.onCreate. */
    public void registerPlugin(Class<? extends Plugin> plugin) { initialPlugins.add(plugin); }

    public Bridge getBridge() { return bridge; }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // No WebView is made in this stub, whereas Capacitor's BridgeActivity loads the web UI
        // into one when it is created.
        bridge = new Bridge(this, initialPlugins);
    }

    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        bridge.onNewIntent(intent);
    }

    @Override protected void onResume() {
        super.onResume();
        bridge.onResume();
    }

    @Override protected void onPause() {
        bridge.onPause();
        super.onPause();
    }

    @Override protected void onDestroy() {
        bridge.onDestroy();
        super.onDestroy();
    }

    @Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        bridge.onRequestPermissionsResult(requestCode);
    }
}
