/*
 * Thin static wrappers over Android SharedPreferences, where every call names both the context and
 * the file. Each read opens the file and returns the stored value or the caller's default. Each
 * write opens an editor, changes one key and applies the change.
 */
package com.pritalia.helper;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Static accessors over a named preference file.
 */
public class BaseSharedPreferencesHelper {

    private static SharedPreferences preferences(Context context, String file) {
        // MODE_PRIVATE keeps the file readable only by this app, and the platform caches each
        // named file, so repeated lookups are cheap.
        return context.getSharedPreferences(file, Context.MODE_PRIVATE);
    }

    public static String getString(Context context, String file, String key, String defaultValue) {
        return preferences(context, file).getString(key, defaultValue);
    }

    public static void putString(Context context, String file, String key, String value) {
        // apply() updates memory at once and writes to disk in the background, so a read right
        // afterwards already sees the new value.
        preferences(context, file).edit().putString(key, value).apply();
    }

    public static Boolean getBoolean(Context context, String file, String key, Boolean defaultValue) {
        return preferences(context, file).getBoolean(key, defaultValue);
    }

    public static void putBoolean(Context context, String file, String key, Boolean value) {
        preferences(context, file).edit().putBoolean(key, value).apply();
    }

    public static int getInt(Context context, String file, String key, int defaultValue) {
        return preferences(context, file).getInt(key, defaultValue);
    }

    public static void putInt(Context context, String file, String key, int value) {
        preferences(context, file).edit().putInt(key, value).apply();
    }

    public static void remove(Context context, String file, String key) {
        preferences(context, file).edit().remove(key).apply();
    }
}
