// Stand-in for the Capacitor host (not the real library): makes the plugins, hands them the web UI's
// calls and the activity's life cycle, and their events to the UI's listeners.
package com.getcapacitor;

import android.app.Activity;
import android.content.Intent;

import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.PermissionCallback;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Bridge {
    /** A listener of the web UI for one plugin event. */
    public interface Listener { void on(String event, JSObject data); }

    private static final int PERMISSION_REQUEST = 9301;

    private final Activity activity;
    private final Map<String, Plugin> plugins = new LinkedHashMap<>();
    private final Map<String, List<Listener>> listeners = new HashMap<>();
    private final Map<String, List<JSObject>> retained = new HashMap<>();
    private Plugin asking;
    private PluginCall askingCall;
    private String askingCallback;

    Bridge(Activity activity, List<Class<? extends Plugin>> classes) {
        this.activity = activity;
        for (Class<? extends Plugin> c : classes) {
            try {
                Plugin p = c.getDeclaredConstructor().newInstance();
                p.bridge = this;
                plugins.put(c.getAnnotation(CapacitorPlugin.class).name(), p);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("plugin " + c.getName() + " could not be made", e);
            }
        }
        for (Plugin p : plugins.values()) p.load();
    }

    public Activity getActivity() { return activity; }

    /** A call of the web UI: plugin name, method name and the arguments. */
    public void call(String pluginName, String methodName, JSONObject data, PluginCall.Callback callback) {
        Plugin p = plugins.get(pluginName);
        PluginCall call;
        try {
            call = new PluginCall(JSObject.fromJSONObject(data == null ? new JSONObject() : data), callback);
        } catch (JSONException e) {
            callback.rejected("bad arguments");
            return;
        }
        Method m = p == null ? null : method(p, methodName, PluginMethod.class);
        if (m == null) { call.reject("not implemented: " + pluginName + "." + methodName); return; }
        invoke(p, m, call);
    }

    public void addListener(String pluginName, String event, Listener listener) {
        String key = pluginName + "." + event;
        List<JSObject> waiting;
        synchronized (this) {
            listeners.computeIfAbsent(key, k -> new ArrayList<>()).add(listener);
            waiting = retained.remove(key);
        }
        if (waiting != null) for (JSObject data : waiting) listener.on(event, data);
    }

    void emit(Plugin p, String event, JSObject data, boolean retain) {
        List<Listener> now;
        synchronized (this) {
            String key = p.getClass().getAnnotation(CapacitorPlugin.class).name() + "." + event;
            List<Listener> ls = listeners.get(key);
            if (ls == null || ls.isEmpty()) {
                if (retain) retained.computeIfAbsent(key, k -> new ArrayList<>()).add(data);
                return;
            }
            now = new ArrayList<>(ls);
        }
        for (Listener l : now) l.on(event, data);
    }

    void askPermissions(Plugin p, String[] permissions, PluginCall call, String callbackName) {
        asking = p;
        askingCall = call;
        askingCallback = callbackName;
        // This stub asks through Activity.requestPermissions with a fixed request code, whereas
        // Capacitor asks for a plugin's permissions through an activity-result launcher.
        activity.requestPermissions(permissions, PERMISSION_REQUEST);
    }

    void onRequestPermissionsResult(int requestCode) {
        if (requestCode != PERMISSION_REQUEST || asking == null) return;
        Plugin p = asking;
        PluginCall call = askingCall;
        Method m = method(p, askingCallback, PermissionCallback.class);
        asking = null;
        askingCall = null;
        if (m == null) call.reject("no permission callback " + askingCallback);
        else invoke(p, m, call);
    }

    void onNewIntent(Intent intent) { for (Plugin p : plugins.values()) p.handleOnNewIntent(intent); }

    void onResume() { for (Plugin p : plugins.values()) p.handleOnResume(); }

    void onPause() { for (Plugin p : plugins.values()) p.handleOnPause(); }

    void onDestroy() { for (Plugin p : plugins.values()) p.handleOnDestroy(); }

    private static Method method(Plugin p, String name, Class<? extends java.lang.annotation.Annotation> mark) {
        for (Class<?> c = p.getClass(); c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.isAnnotationPresent(mark)
                        && m.getParameterCount() == 1 && m.getParameterTypes()[0] == PluginCall.class) {
                    m.setAccessible(true);
                    return m;
                }
            }
        }
        return null;
    }

    private static void invoke(Plugin p, Method m, PluginCall call) {
        try {
            m.invoke(p, call);
        } catch (InvocationTargetException e) {
            call.reject(String.valueOf(e.getCause()));
        } catch (IllegalAccessException e) {
            call.reject(String.valueOf(e));
        }
    }
}
