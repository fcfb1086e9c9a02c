package com.pridatra.unity.tools.callbacks;

import android.app.Activity;

import androidx.lifecycle.c;
import androidx.lifecycle.d;
import androidx.lifecycle.l;

/**
 * Forwards each lifecycle callback to an AppLifecycleObserver through the activity's UI thread.
 * Nothing is forwarded when the activity is null.
 */
public class AppDefaultLifecycleObserver implements d {

    private Activity mActivity;
    private AppLifecycleObserver mObserver;

    public AppDefaultLifecycleObserver(Activity activity, AppLifecycleObserver observer) {
        this.mActivity = activity;
        mObserver = observer;
    }

    @Override
    public void onCreate(final l owner) {
        c.a(this, owner);
        if(mActivity != null){
            // runOnUiThread runs at once when already on the UI thread, and otherwise queues the
            // task.
            mActivity.runOnUiThread(() -> {
                // mObserver is read when the task runs, not when it is posted.
                if(mObserver != null){
                    mObserver.onCreate(owner);
                }
            });
        }
    }

    @Override
    public void onDestroy(final l owner) {
        c.b(this, owner);
        if(mActivity != null){
            mActivity.runOnUiThread(() -> {
                if(mObserver != null){
                    mObserver.onDestroy(owner);
                }
            });
        }
    }

    @Override
    public void onPause(final l owner) {
        c.c(this, owner);
        if(mActivity != null){
            mActivity.runOnUiThread(() -> {
                if(mObserver != null){
                    mObserver.onPause(owner);
                }
            });
        }
    }

    @Override
    public void onResume(final l owner) {
        c.d(this, owner);
        if(mActivity != null){
            mActivity.runOnUiThread(() -> {
                if(mObserver != null){
                    mObserver.onResume(owner);
                }
            });
        }
    }

    @Override
    public void onStart(final l owner) {
        c.e(this, owner);
        if(mActivity != null){
            mActivity.runOnUiThread(() -> {
                if(mObserver != null){
                    mObserver.onStart(owner);
                }
            });
        }
    }

    @Override
    public void onStop(final l owner) {
        c.f(this, owner);
        if(mActivity != null){
            mActivity.runOnUiThread(() -> {
                if(mObserver != null){
                    mObserver.onStop(owner);
                }
            });
        }
    }

}
