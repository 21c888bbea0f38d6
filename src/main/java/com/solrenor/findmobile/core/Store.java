/*
 * Wraps one private SharedPreferences file named "findmobile" in device-protected storage behind
 * typed getters and setters. Each write goes through apply(), so the in-memory value changes at
 * once while the disk write happens in the background.
 */
package com.solrenor.findmobile.core;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Preferencias no armazenamento protegido pelo aparelho (device protected), legiveis antes do
 * usuario desbloquear.
 */
public final class Store {

    private final SharedPreferences p;

    public Store(Context context) {
        // Uses the application context when there is one, and otherwise the context passed in.
        final Context base = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        p = base.createDeviceProtectedStorageContext().getSharedPreferences("findmobile", Context.MODE_PRIVATE);
    }

    public String get(String key, String def) { return p.getString(key, def); }
    public void put(String key, String value) { p.edit().putString(key, value).apply(); }

    public long getLong(String key, long def) { return p.getLong(key, def); }
    public void putLong(String key, long value) { p.edit().putLong(key, value).apply(); }

    public int getInt(String key, int def) { return p.getInt(key, def); }
    public void putInt(String key, int value) { p.edit().putInt(key, value).apply(); }

    public boolean getBool(String key, boolean def) { return p.getBoolean(key, def); }
    public void putBool(String key, boolean value) { p.edit().putBoolean(key, value).apply(); }

    /**
     * Every key is cleared in a single editor and one apply(), so the removals land together; with
     * no keys this is an empty commit.
     */
    public void remove(String... keys) {
        final SharedPreferences.Editor e = p.edit();
        for (String key : keys) e.remove(key);
        e.apply();
    }
}
