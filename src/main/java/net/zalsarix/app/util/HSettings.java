/*
 * Reads and writes strings in the private "settings" SharedPreferences through App's static
 * context, so App.onCreate must have run first; putString saves asynchronously with apply.
 */
package net.zalsarix.app.util;

import android.content.Context;
import android.content.SharedPreferences;

import net.zalsarix.app.App;

/**
 * The app's settings, kept in its SharedPreferences.
 */
public class HSettings {
    private static final String PREFERENCES = "settings";

    private static SharedPreferences preferences() {
        return App.getAppContext().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    public static String getString(String key, String defaultValue) {
        return preferences().getString(key, defaultValue);
    }

    public static void putString(String key, String value) {
        preferences().edit().putString(key, value).apply();
    }
}
