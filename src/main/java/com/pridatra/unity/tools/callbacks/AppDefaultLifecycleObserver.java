/*
 * Adapts androidx lifecycle callbacks to the AppLifecycleObserver interface, forwarding each of
 * the six events to the wrapped observer on the activity's UI thread. The activity and the
 * observer are fixed at construction, and forwarding starts once this object is added to a
 * Lifecycle.
 */
package com.pridatra.unity.tools.callbacks;

import android.app.Activity;

import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

public class AppDefaultLifecycleObserver implements DefaultLifecycleObserver {

    /**
     * Used only to reach runOnUiThread; when null, every event is dropped before reaching the
     * observer.
     */
    private Activity mActivity;
    /**
     * Checked for null inside each posted task, so a null observer turns every callback into a
     * no-op.
     */
    private AppLifecycleObserver mObserver;

    public AppDefaultLifecycleObserver(Activity activity, AppLifecycleObserver observer) {
        this.mActivity = activity;
        mObserver = observer;
    }

    @Override
    public void onCreate(final LifecycleOwner owner) {
        // The interface's default bodies are empty, so the super calls add no behavior.
        DefaultLifecycleObserver.super.onCreate(owner);
        if(mActivity != null){
            // runOnUiThread runs the task at once when already on the UI thread and otherwise
            // posts it, so the observer may run after this callback returns.
            mActivity.runOnUiThread(() -> {
                if(mObserver != null){
                    mObserver.onCreate(owner);
                }
            });
        }
    }

    @Override
    public void onDestroy(final LifecycleOwner owner) {
        DefaultLifecycleObserver.super.onDestroy(owner);
        if(mActivity != null){
            mActivity.runOnUiThread(() -> {
                if(mObserver != null){
                    mObserver.onDestroy(owner);
                }
            });
        }
    }

    @Override
    public void onPause(final LifecycleOwner owner) {
        DefaultLifecycleObserver.super.onPause(owner);
        if(mActivity != null){
            mActivity.runOnUiThread(() -> {
                if(mObserver != null){
                    mObserver.onPause(owner);
                }
            });
        }
    }

    @Override
    public void onResume(final LifecycleOwner owner) {
        DefaultLifecycleObserver.super.onResume(owner);
        if(mActivity != null){
            mActivity.runOnUiThread(() -> {
                if(mObserver != null){
                    mObserver.onResume(owner);
                }
            });
        }
    }

    @Override
    public void onStart(final LifecycleOwner owner) {
        DefaultLifecycleObserver.super.onStart(owner);
        if(mActivity != null){
            mActivity.runOnUiThread(() -> {
                if(mObserver != null){
                    mObserver.onStart(owner);
                }
            });
        }
    }

    @Override
    public void onStop(final LifecycleOwner owner) {
        DefaultLifecycleObserver.super.onStop(owner);
        if(mActivity != null){
            mActivity.runOnUiThread(() -> {
                if(mObserver != null){
                    mObserver.onStop(owner);
                }
            });
        }
    }

}
