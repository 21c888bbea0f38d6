// Stand-in for the Capacitor host (not the real library): a JSON object whose put chains.
package com.getcapacitor;

import org.json.JSONException;
import org.json.JSONObject;

public class JSObject extends JSONObject {
    public JSObject() {}

    public JSObject(String json) throws JSONException { super(json); }

    public static JSObject fromJSONObject(JSONObject o) throws JSONException { return new JSObject(o.toString()); }

    @Override public JSObject put(String key, Object value) {
        // This stub throws where Capacitor's JSObject swallows the JSONException and still returns
        // itself.
        try { super.put(key, value); } catch (JSONException e) { throw new IllegalArgumentException(e); }
        return this;
    }

    @Override public JSObject put(String key, boolean value) { return put(key, (Object) value); }

    @Override public JSObject put(String key, int value) { return put(key, (Object) value); }

    @Override public JSObject put(String key, long value) { return put(key, (Object) value); }

    @Override public JSObject put(String key, double value) { return put(key, (Object) value); }
}
