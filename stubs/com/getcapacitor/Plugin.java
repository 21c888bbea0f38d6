// Stand-in for the Capacitor host (not the real library): the base of a plugin the bridge loads.
package com.getcapacitor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;

public class Plugin {
    Bridge bridge;

    public Context getContext() { return bridge.getActivity(); }

    public Activity getActivity() { return bridge.getActivity(); }

    public void load() {}

    protected void handleOnNewIntent(Intent intent) {}

    protected void handleOnPause() {}

    protected void handleOnResume() {}

    protected void handleOnDestroy() {}

    protected void notifyListeners(String event, JSObject data) { notifyListeners(event, data, false); }

    /** With `retain`, an event that no one listens to yet waits for the first listener. */
    protected void notifyListeners(String event, JSObject data, boolean retain) {
        bridge.emit(this, event, data, retain);
    }

    /** GRANTED when every permission of the alias is granted. */
    public PermissionState getPermissionState(String alias) {
        String[] strings = strings(alias);
        if (strings == null) return PermissionState.DENIED;
        for (String p : strings)
            if (getContext().checkSelfPermission(p) != PackageManager.PERMISSION_GRANTED) return PermissionState.PROMPT;
        return PermissionState.GRANTED;
    }

    /** Asks the activity for the alias's permissions; the result reaches the named @PermissionCallback. */
    protected void requestPermissionForAlias(String alias, PluginCall call, String callbackName) {
        String[] strings = strings(alias);
        if (strings == null) { call.reject("unknown permission alias " + alias); return; }
        bridge.askPermissions(this, strings, call, callbackName);
    }

    private String[] strings(String alias) {
        for (Permission p : getClass().getAnnotation(CapacitorPlugin.class).permissions())
            if (p.alias().equals(alias)) return p.strings();
        return null;
    }
}
