/*
 * Receives the six lifecycle events, each with the LifecycleOwner that raised it;
 * AppDefaultLifecycleObserver calls these on the activity's UI thread.
 */
package com.pridatra.unity.tools.callbacks;

import androidx.lifecycle.LifecycleOwner;

public interface AppLifecycleObserver {
    void onCreate(final LifecycleOwner owner);

    void onDestroy(final LifecycleOwner owner);

    void onPause(final LifecycleOwner owner);

    void onResume(final LifecycleOwner owner);

    void onStart(final LifecycleOwner owner);

    void onStop(final LifecycleOwner owner);
}
