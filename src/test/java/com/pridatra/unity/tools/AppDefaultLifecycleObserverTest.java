/*
 * Checks that AppDefaultLifecycleObserver passes every lifecycle event of a hand-built owner to
 * the given listener. The listener records each event's name and marks any event that arrives from
 * another owner or off the main looper. The registry is then driven from start to end, and the
 * recorded list is compared with the expected order.
 */
package com.pridatra.unity.tools;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.os.Looper;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleRegistry;

import com.pridatra.unity.tools.callbacks.AppDefaultLifecycleObserver;
import com.pridatra.unity.tools.callbacks.AppLifecycleObserver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppDefaultLifecycleObserverTest {
    /** The game's activity as a lifecycle owner. */
    private final LifecycleOwner owner = new LifecycleOwner() {
        // Built with this owner, so the registry starts in INITIALIZED and hands this same owner
        // to the observers it calls.
        private final LifecycleRegistry lifecycle = new LifecycleRegistry(this);

        @Override
        public Lifecycle getLifecycle() {
            return lifecycle;
        }
    };
    private final List<String> seen = new ArrayList<>();

    private void seen(String event, LifecycleOwner from) {
        // The suffix is added when either check fails, so the plain name is recorded only when
        // both the owner and the thread are right.
        seen.add(event + (from == owner && Looper.myLooper() == Looper.getMainLooper() ? "" : " from elsewhere"));
    }

    @Test
    public void everyLifecycleEventReachesTheObserverOnTheUiThread() {
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        LifecycleRegistry lifecycle = (LifecycleRegistry) owner.getLifecycle();
        lifecycle.addObserver(new AppDefaultLifecycleObserver(activity, new AppLifecycleObserver() {
            @Override public void onCreate(LifecycleOwner o) { seen("create", o); }
            @Override public void onDestroy(LifecycleOwner o) { seen("destroy", o); }
            @Override public void onPause(LifecycleOwner o) { seen("pause", o); }
            @Override public void onResume(LifecycleOwner o) { seen("resume", o); }
            @Override public void onStart(LifecycleOwner o) { seen("start", o); }
            @Override public void onStop(LifecycleOwner o) { seen("stop", o); }
        }));
        // Jumping from INITIALIZED to RESUMED makes the registry send ON_CREATE, ON_START and
        // ON_RESUME in that order.
        lifecycle.setCurrentState(Lifecycle.State.RESUMED);
        // Going down to DESTROYED sends ON_PAUSE, ON_STOP and ON_DESTROY.
        lifecycle.setCurrentState(Lifecycle.State.DESTROYED);
        // An event carrying " from elsewhere" or sent twice would change this string and fail the
        // test.
        assertEquals("[create, start, resume, pause, stop, destroy]", seen.toString());
    }
}
