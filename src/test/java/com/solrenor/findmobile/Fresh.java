/*
 * Clears the app's singletons between Robolectric tests so each test starts as a new process
 * would. It nulls the static field named instance on each listed class by reflection, then resets
 * Ble.
 */
package com.solrenor.findmobile;

import java.lang.reflect.Field;

/**
 * Robolectric keeps a class loader, and so the app's singletons, from one test to the next:
 * each test drops them first, as a new process would start without them.
 */
final class Fresh {
    private Fresh() {}

    static void app() throws Exception {
        for (Class<?> c : new Class<?>[]{Core.class, Updater.class, Siren.class, Locator.class}) {
            // getDeclaredField throws NoSuchFieldException if a listed class has no field named
            // instance, failing the test before it starts.
            Field f = c.getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        }
        Ble.reset();
    }
}
