/*
 * Wraps org.json so callers get null, an empty value or an unchecked exception instead of a
 * checked JSONException.
 */
package com.solrenor.findmobile.core;

import org.json.JSONArray;
import org.json.JSONObject;

/** Pequenos auxiliares JSON sobre org.json. */
public final class J {
  private J() {}

  public static JSONObject put(JSONObject o, String k, Object v) {
    // A null value is stored as JSONObject.NULL, so the key stays present instead of being
    // dropped.
    try { o.put(k, v == null ? JSONObject.NULL : v); }
    catch (org.json.JSONException e) { throw new IllegalStateException(e); }
    return o;
  }

  public static JSONObject obj(Object... pares) {
    JSONObject o = new JSONObject();
    // Arguments alternate key, value; an unpaired last argument is ignored, and a non-String key
    // throws ClassCastException.
    for (int i = 0; i + 1 < pares.length; i += 2) put(o, (String) pares[i], pares[i + 1]);
    return o;
  }

  public static JSONObject parse(String s) {
    if (s == null || s.isEmpty()) return null;
    try { return new JSONObject(s); } catch (org.json.JSONException e) { return null; }
  }

  public static JSONArray array(String s) {
    if (s == null || s.isEmpty()) return new JSONArray();
    try { return new JSONArray(s); } catch (org.json.JSONException e) { return new JSONArray(); }
  }

  public static JSONObject find(JSONArray arr, String key, String value) {
    if (arr == null || value == null) return null;
    for (int i = 0; i < arr.length(); i++) {
      JSONObject o = arr.optJSONObject(i);
      // optString returns "" for a missing key, so a value of "" matches objects lacking that key.
      if (o != null && value.equals(o.optString(key))) return o;
    }
    return null;
  }

  /** Texto do campo; objeto ausente ou valor null vira string vazia. */
  public static String str(JSONObject o, String key) {
    return o == null || o.isNull(key) ? "" : o.optString(key, "");
  }

  public static JSONObject copy(JSONObject o) {
    // Round-trips through text, giving an independent deep copy.
    return o == null ? null : parse(o.toString());
  }
}
