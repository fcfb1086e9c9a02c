/*
 * Stand-in for Firebase Analytics, which no registry here serves: only the two members that the
 * library calls. logEvent writes the event and its parameters to the Android log (tag
 * "FirebaseAnalytics") instead of sending them to Firebase.
 */
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.util.TreeSet;

public final class FirebaseAnalytics {
    private static final String TAG = "FirebaseAnalytics";

    private FirebaseAnalytics() {
    }

    public static FirebaseAnalytics getInstance(Context context) {
        return new FirebaseAnalytics();
    }

    public void logEvent(String name, Bundle params) {
        StringBuilder sb = new StringBuilder("Logging event: ").append(name);
        for (String key : new TreeSet<>(params.keySet())) {
            sb.append(' ').append(key).append('=').append(params.get(key));
        }
        Log.i(TAG, sb.toString());
    }
}
