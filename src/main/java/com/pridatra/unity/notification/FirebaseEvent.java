/*
 * Sends one named analytics event through Firebase Analytics, copying a map of parameters into the
 * Bundle it needs; each getInstance call wraps the given context afresh and keeps no other state.
 */
package com.pridatra.unity.notification;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.HashMap;
import java.util.Map;

/**
 * Logs the library's push and click events through Firebase Analytics.
 */
public class FirebaseEvent {
    private final Context mContext;

    private FirebaseEvent(Context context) {
        mContext = context;
    }

    public static FirebaseEvent getInstance(Context context) {
        return new FirebaseEvent(context);
    }

    public void logEvent(String eventName, HashMap<String, Object> params) {
        Bundle bundle = new Bundle();
        for (Map.Entry<String, Object> entry : params.entrySet()) {
            Object value = entry.getValue();
            // Integers keep their number type. Any other value, e.g. a Long or Boolean, is logged
            // as its toString text, and a null value as a null string. params must not be null.
            if (value instanceof Integer) {
                bundle.putInt(entry.getKey(), (Integer) value);
            } else {
                bundle.putString(entry.getKey(), value == null ? null : value.toString());
            }
        }
        FirebaseAnalytics.getInstance(mContext).logEvent(eventName, bundle);
    }
}
