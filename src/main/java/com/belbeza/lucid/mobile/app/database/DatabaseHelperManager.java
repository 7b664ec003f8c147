/*
 * Keeps one open DatabaseHelper for the whole process and swaps it only when a different key name
 * is asked for. Both methods synchronize on the class, so concurrent callers never open two
 * helpers.
 */
package com.belbeza.lucid.mobile.app.database;

import android.content.Context;

/**
 * Hands out one DatabaseHelper, the selected key's. Asking for another key's database closes the
 * one held and opens the new one.
 */
public final class DatabaseHelperManager {

    private static DatabaseHelper helper;

    private DatabaseHelperManager() {}

    public static synchronized DatabaseHelper getHelper(Context context, String name, int version) {
        if (helper != null && !helper.getName().equals(name)) {
            releaseHelper();
        }
        // A new version under the same name still returns the held helper; the version only counts
        // when a helper is created.
        if (helper == null) {
            helper = new DatabaseHelper(context, name, version);
        }
        return helper;
    }

    public static synchronized void releaseHelper() {
        if (helper != null) {
            helper.close();
            helper = null;
        }
    }
}
