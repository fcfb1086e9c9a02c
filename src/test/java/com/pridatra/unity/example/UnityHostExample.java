/*
 * Drives the library end to end on a Robolectric device. It installs the game, schedules a daily
 * and a quiz notification, fires every alarm, taps the daily notification and simulates a reboot.
 * It then exercises sharing, image saving and a lifecycle observer, printing each result. Steps
 * run in order on one activity, and the main looper is idled after each broadcast so receivers run
 * before results are read.
 */
package com.pridatra.unity.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.os.Looper;
import android.provider.MediaStore;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleRegistry;

import com.facebook.FacebookSdk;
import com.pridatra.unity.notification.UnityNotification;
import com.pridatra.unity.notification.UnityNotificationCache;
import com.pridatra.unity.notification.UnityNotificationTest.GameActivity;
import com.pridatra.unity.notification.receivers.NotificationReceiver;
import com.pridatra.unity.notification.utils.SharedPreferencesUtils;
import com.pridatra.unity.tools.ShareUtilsTest.Gallery;
import com.pridatra.unity.tools.callbacks.AppDefaultLifecycleObserver;
import com.pridatra.unity.tools.callbacks.AppLifecycleObserver;
import com.pridatra.unity.tools.share.ShareUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Date;

/**
 * Plays a Unity game that loads the plug-in, and the device under it; prints what comes back.
 * Not a test: run it with mvn -q test -Dtest=UnityHostExample
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UnityHostExample {
    /**
     * The running game activity; printStarted reads the activities it started.
     */
    private Activity game;
    /**
     * Shadow of the system alarm service, used to list, fire and print the scheduled alarms.
     */
    private ShadowAlarmManager alarms;

    @Test
    public void play() throws Exception {
        // The device: the game is installed with its launch activity, Facebook's app and a gallery.
        game = Robolectric.buildActivity(GameActivity.class).setup().get();
        ComponentName launcher = new ComponentName(game, GameActivity.class);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        // A MAIN/LAUNCHER filter lets the package manager resolve a launch intent for the game.
        shadowOf(game.getPackageManager()).addIntentFilterForActivity(launcher, filter);
        PackageInfo facebook = new PackageInfo();
        facebook.packageName = "com.facebook.katana";
        // Registers the package as installed so the later Facebook share has a target.
        shadowOf(game.getPackageManager()).installPackage(facebook);
        // The gallery provider is registered under the MediaStore authority, so inserts made by
        // saveImage land in it.
        Robolectric.setupContentProvider(Gallery.class, MediaStore.AUTHORITY);
        alarms = shadowOf(game.getSystemService(AlarmManager.class));

        // The game: notifications.
        UnityNotification unity = UnityNotification.getInstance();
        // initNotification comes first. The tests show it also clears any texts stored earlier, so
        // messages must be added after it.
        unity.initNotification(game);
        unity.initDefaultLanguageCode("en");
        // The same key and id in two languages; the device runs in English, so the English text is
        // the one expected to post.
        unity.addMessages("daily", "1", "en", "Daily reward", "Your chest is ready");
        unity.addMessages("daily", "1", "fr", "Cadeau du jour", "Votre coffre est prêt");
        unity.initNotificationLayoutConfig("ic_sdk_default_hand", "ic_sdk_default_play", "ic_sdk_default_play", "default", "", "");
        // Schedules id "daily" for 19:00 with text key "daily" and looping on. It passes push and
        // click event names, click action "open_shop", no layout name, Normal content and the FCM
        // switch off, in the argument order the tests use.
        unity.addNotification("daily", 19, 0, "daily", true, "push_daily", "click_daily", "open_shop", "", "Normal", false);
        // The quizzes are passed as JSON text of QuizMsg objects; this alarm is set for 12:30 and
        // does not loop.
        unity.addQuizNotification(game, "quiz", 12, 30, "quiz", false, "push_quiz", "click_quiz", "open_quiz", false,
                "[{\"id\":1,\"content\":\"2 + 2?\",\"answerA\":\"4\",\"answerB\":\"5\"},"
                        + "{\"id\":2,\"content\":\"Capital of France?\",\"answerA\":\"Paris\",\"answerB\":\"Rome\"},"
                        + "{\"id\":3,\"content\":\"Largest ocean?\",\"answerA\":\"Pacific\",\"answerB\":\"Atlantic\"}]");
        printAlarms("scheduled");

        // The device: the alarms go off, the player taps the daily notification, the phone reboots.
        for (ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            // Firing delivers each alarm's broadcast now, whatever its trigger time.
            alarms.fireAlarm(alarm);
        }
        // Broadcasts queued on the main looper only reach the receiver when it is idled.
        shadowOf(Looper.getMainLooper()).idle();
        Notification daily = null;
        for (Notification notification : shadowOf(game.getSystemService(NotificationManager.class)).getAllNotifications()) {
            System.out.println("posted: " + notification.extras.get(Notification.EXTRA_TITLE) + " / " + notification.extras.get(Notification.EXTRA_TEXT));
            // Keeps the notification whose title is the English daily text, while the loop prints
            // every posted title and text.
            daily = "Daily reward".equals(notification.extras.get(Notification.EXTRA_TITLE)) ? notification : daily;
        }
        // Sending the content intent is the tap; it starts an activity whose intent is then taken
        // to build the relaunched game.
        daily.contentIntent.send();
        Activity launched = Robolectric.buildActivity(GameActivity.class, shadowOf(game).getNextStartedActivity()).setup().get();
        System.out.println("opened with a notification: " + unity.CheckIsOpenWithNotification(launched));
        // logAppLaunch on the relaunched activity records the click; idling afterwards lets posted
        // work finish before the saved action is read.
        unity.logAppLaunch(launched);
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("click action saved: " + SharedPreferencesUtils.getInstance(game).get(UnityNotificationCache.SDK_NOTIFICATION_CLICK_ACTION, ""));
        // Cancelling every alarm mimics the device dropping them on reboot, so the printout
        // afterwards shows only what the boot broadcast sets again.
        for (ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            game.getSystemService(AlarmManager.class).cancel(alarm.operation);
        }
        game.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(game.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        printAlarms("after reboot");
        // The logged analytics events appear in the log under this tag, which the tests also read.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FirebaseAnalytics")) {
            System.out.println("event: " + item.msg);
        }

        // The game: shares, a saved image and a lifecycle observer.
        File image = new File(game.getFilesDir(), "screenshot.png");
        try (FileOutputStream out = new FileOutputStream(image)) {
            // A 64 by 64 PNG gives the share and save calls a real image file.
            Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // An empty package name is passed for the text share. printStarted shows the intent
        // started, plus the wrapped intent when one is carried.
        ShareUtils.shareToApp(game, "", "Play with me!");
        printStarted("text");
        ShareUtils.shareImageToApp(game, "", "My score", image.getPath());
        printStarted("image");
        // The executor drops every task, so SDK initialisation queues no background work. The ids
        // and the auto-init switch are set before sdkInitialize reads them.
        FacebookSdk.setExecutor(runnable -> { });
        FacebookSdk.setApplicationId("1234567890");
        FacebookSdk.setClientToken("client-token");
        FacebookSdk.setAutoInitEnabled(false);
        FacebookSdk.sdkInitialize(game.getApplication());
        // The same image share, aimed at the installed Facebook package.
        ShareUtils.shareImageToApp(game, "com.facebook.katana", "My score", image.getPath());
        printStarted("Facebook");
        ShareUtils.saveImage(game, image.getPath());
        // saveImage reports through a toast that may arrive later. This polls for it up to 250
        // times at 20 ms, about 5 seconds, idling the main looper each round so the toast can be
        // shown.
        for (int i = 0; i < 250 && ShadowToast.getTextOfLatestToast() == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        System.out.println("saveImage toast: " + ShadowToast.getTextOfLatestToast());

        // A bare owner whose registry is driven by hand below.
        LifecycleOwner owner = new LifecycleOwner() {
            private final LifecycleRegistry lifecycle = new LifecycleRegistry(this);

            @Override
            public Lifecycle getLifecycle() {
                return lifecycle;
            }
        };
        // Each callback prints its name. Moving the registry to RESUMED and then DESTROYED
        // dispatches onCreate, onStart and onResume, then onPause, onStop and onDestroy, to the
        // added observer in that order.
        owner.getLifecycle().addObserver(new AppDefaultLifecycleObserver(game, new AppLifecycleObserver() {
            @Override public void onCreate(LifecycleOwner o) { System.out.println("lifecycle: onCreate"); }
            @Override public void onStart(LifecycleOwner o) { System.out.println("lifecycle: onStart"); }
            @Override public void onResume(LifecycleOwner o) { System.out.println("lifecycle: onResume"); }
            @Override public void onPause(LifecycleOwner o) { System.out.println("lifecycle: onPause"); }
            @Override public void onStop(LifecycleOwner o) { System.out.println("lifecycle: onStop"); }
            @Override public void onDestroy(LifecycleOwner o) { System.out.println("lifecycle: onDestroy"); }
        }));
        ((LifecycleRegistry) owner.getLifecycle()).setCurrentState(Lifecycle.State.RESUMED);
        ((LifecycleRegistry) owner.getLifecycle()).setCurrentState(Lifecycle.State.DESTROYED);
    }

    private void printAlarms(String when) {
        for (ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            // The alarm id rides as an extra on the intent saved in each alarm's PendingIntent.
            String id = shadowOf(alarm.operation).getSavedIntent().getStringExtra(NotificationReceiver.EXTRA_ALARM_ID);
            System.out.println("alarm " + when + ": " + id + " at " + new Date(alarm.triggerAtTime));
        }
    }

    private void printStarted(String share) {
        Intent intent = shadowOf(game).getNextStartedActivity();
        // A chooser carries its target in EXTRA_INTENT; a direct intent has none and prints alone.
        Intent inner = intent.getParcelableExtra(Intent.EXTRA_INTENT);
        System.out.println("share " + share + ": " + intent + (inner == null ? "" : " of " + inner + " " + inner.getExtras()));
    }
}
