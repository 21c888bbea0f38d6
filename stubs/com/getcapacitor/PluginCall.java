// Stand-in for the Capacitor host (not the real library): one call of the web UI, ended once.
package com.getcapacitor;

public class PluginCall {
    /** Where the call's end goes: the web UI's promise. */
    public interface Callback {
        void resolved(JSObject data);

        void rejected(String message);
    }

    private final JSObject data;
    private final Callback callback;
    private boolean ended;

    public PluginCall(JSObject data, Callback callback) {
        this.data = data;
        this.callback = callback;
    }

    public JSObject getData() { return data; }

    public String getString(String key, String def) {
        return data.has(key) && !data.isNull(key) ? data.optString(key) : def;
    }

    public Integer getInt(String key, Integer def) {
        if (!data.has(key)) return def;
        Object v = data.opt(key);
        // A value of another type gives null here, where Capacitor's PluginCall returns the
        // default.
        return v instanceof Number ? Integer.valueOf(((Number) v).intValue()) : null;
    }

    public Boolean getBoolean(String key, Boolean def) {
        if (!data.has(key)) return def;
        Object v = data.opt(key);
        return v instanceof Boolean ? (Boolean) v : null;
    }

    public void resolve() { resolve(new JSObject()); }

    public void resolve(JSObject result) {
        if (end()) callback.resolved(result);
    }

    public void reject(String message) {
        if (end()) callback.rejected(message);
    }

    private synchronized boolean end() {
        if (ended) return false;
        ended = true;
        return true;
    }
}
