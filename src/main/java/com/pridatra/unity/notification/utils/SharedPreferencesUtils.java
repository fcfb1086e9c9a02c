/*
 * Wraps the private preferences file that the notification code reads and writes. Each getInstance
 * makes a new wrapper over the same named file, so values written through one are seen by all.
 */
package com.pridatra.unity.notification.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The library's one preferences file. get gives back the stored value in the type of its default.
 */
public class SharedPreferencesUtils {
    private static final String PREFERENCES_NAME = "sdk_unity_notification";

    private final SharedPreferences mPreferences;

    private SharedPreferencesUtils(Context context) {
        mPreferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public static SharedPreferencesUtils getInstance(Context context) {
        return new SharedPreferencesUtils(context);
    }

    public void save(String key, String value) {
        // apply updates the in-memory values at once and writes to disk in the background.
        mPreferences.edit().putString(key, value).apply();
    }

    public void save(String key, boolean value) {
        mPreferences.edit().putBoolean(key, value).apply();
    }

    public void save(String key, int value) {
        mPreferences.edit().putInt(key, value).apply();
    }

    @SuppressWarnings("unchecked")
    public <T> T get(String key, T defaultValue) {
        Object value;
        // The default's runtime type picks the getter: Boolean or Integer read those types, and
        // anything else, including a null default, reads a string. A key stored under another type
        // makes the platform getter throw ClassCastException.
        if (defaultValue instanceof Boolean) {
            value = mPreferences.getBoolean(key, (Boolean) defaultValue);
        } else if (defaultValue instanceof Integer) {
            value = mPreferences.getInt(key, (Integer) defaultValue);
        } else {
            value = mPreferences.getString(key, (String) defaultValue);
        }
        return (T) value;
    }
}
