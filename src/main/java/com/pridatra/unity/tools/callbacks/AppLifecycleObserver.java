package com.pridatra.unity.tools.callbacks;

import androidx.lifecycle.l;

/**
 * Gets lifecycle events on the UI thread from AppDefaultLifecycleObserver.
 */
public interface AppLifecycleObserver {
    void onCreate(final l owner);

    void onDestroy(final l owner);

    void onPause(final l owner);

    void onResume(final l owner);

    void onStart(final l owner);

    void onStop(final l owner);
}
