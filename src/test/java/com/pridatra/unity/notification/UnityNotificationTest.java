/*
 * Runs UnityNotification against Robolectric's alarm, notification and package managers. Each test
 * calls the public methods as the game would, fires the scheduled alarms, sends taps and boot
 * broadcasts, and checks what is posted, stored and logged. Posted notifications are looked up
 * under the request code of their alarm id, and analytics events are read from the
 * FirebaseAnalytics log tag. Robolectric gives every test a fresh application, so stored
 * preferences start empty, and setUp calls initNotification again.
 */
package com.pridatra.unity.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.pridatra.unity.notification.extension.QuizNotification;
import com.pridatra.unity.notification.receivers.NotificationReceiver;
import com.pridatra.unity.notification.utils.SharedPreferencesUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;

/**
 * The notification jobs as the game (public methods) and Android (alarms, taps, boot) run them.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityNotificationTest {
    /** The game's launch activity. */
    public static class GameActivity extends Activity {
    }

    /**
     * Four quizzes whose answerA is the question with Q turned into A, e.g. Q3 and A3. This lets
     * the quiz test check that the posted text is answerA.
     */
    private static final String QUIZZES = "[{\"id\":1,\"content\":\"Q1\",\"answerA\":\"A1\",\"answerB\":\"B1\"},"
            + "{\"id\":2,\"content\":\"Q2\",\"answerA\":\"A2\",\"answerB\":\"B2\"},"
            + "{\"id\":3,\"content\":\"Q3\",\"answerA\":\"A3\",\"answerB\":\"B3\"},"
            + "{\"id\":4,\"content\":\"Q4\",\"answerA\":\"A4\",\"answerB\":\"B4\"}]";

    private Application app;
    private UnityNotification unity;
    /**
     * Used to find, fire and check the scheduled alarms.
     */
    private ShadowAlarmManager alarms;
    /**
     * getAllNotifications lists every notification still shown, so later reads in a test include
     * earlier posts.
     */
    private ShadowNotificationManager notifications;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        ComponentName launcher = new ComponentName(app, GameActivity.class);
        ShadowPackageManager packageManager = shadowOf(app.getPackageManager());
        // The launcher activity and its MAIN/LAUNCHER filter let the package manager resolve the
        // game's launch intent, which the tap tests expect to start GameActivity.
        packageManager.addActivityIfNotPresent(launcher);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        packageManager.addIntentFilterForActivity(launcher, filter);
        alarms = shadowOf(app.getSystemService(AlarmManager.class));
        notifications = shadowOf(app.getSystemService(NotificationManager.class));
        unity = UnityNotification.getInstance();
        // The tests show initNotification clears stored texts, so it must run before messages are
        // added.
        unity.initNotification(app);
    }

    private void add(String id, String key, String type) {
        // Alarms from this helper trigger at 09:30, do not loop, name no layout and keep the FCM
        // switch off. Their push, click and action names carry the id, e.g. "click_a" for "a".
        unity.addNotification(id, 9, 30, key, false, "push_" + id, "click_" + id, "action_" + id, "", type, false);
    }

    private ScheduledAlarm scheduled(String id) {
        // Matches on the EXTRA_ALARM_ID extra saved in each alarm's PendingIntent; returns null
        // when no alarm has that id.
        for (ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            if (id.equals(shadowOf(alarm.operation).getSavedIntent().getStringExtra(NotificationReceiver.EXTRA_ALARM_ID))) {
                return alarm;
            }
        }
        return null;
    }

    /** AlarmManager delivers the alarm's broadcast; returns what is posted afterwards. */
    private List<Notification> fire(String id) {
        // fireAlarm delivers the broadcast now regardless of trigger time, and idling the main
        // looper lets the receiver run before results are read.
        alarms.fireAlarm(scheduled(id));
        shadowOf(Looper.getMainLooper()).idle();
        // The list is cumulative, which is why later fires in a test index past earlier posts,
        // e.g. get(1) after one earlier post.
        return notifications.getAllNotifications();
    }

    private static String title(Notification notification) {
        return notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString();
    }

    private static String text(Notification notification) {
        return notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    private static List<String> events() {
        List<String> events = new ArrayList<>();
        // Each analytics event appears as one log line under this tag, starting "Logging event: "
        // and then the event name and its parameters.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FirebaseAnalytics")) {
            events.add(item.msg);
        }
        return events;
    }

    private static void assertAt(ScheduledAlarm alarm, int hour, int minute) {
        long now = System.currentTimeMillis();
        // The trigger must be in the future and at most one day ahead, so a time already passed
        // today lands tomorrow. For example, at 09:31 a 09:30 alarm is set for 09:30 the next day,
        // 23 h 59 min ahead.
        assertTrue(alarm.triggerAtTime > now && alarm.triggerAtTime <= now + AlarmManager.INTERVAL_DAY);
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.triggerAtTime);
        // Compares minutes of the day, so 09:30 is 570, and seconds must be 0.
        assertEquals(hour * 60 + minute, at.get(Calendar.HOUR_OF_DAY) * 60 + at.get(Calendar.MINUTE));
        assertEquals(0, at.get(Calendar.SECOND));
    }

    @Test
    public void initNotificationClearsCachedTexts() {
        unity.addMessages("daily", "1", "en", "Hello", "World");
        // A second initNotification drops the texts added before it, so the key has no message and
        // nothing posts.
        unity.initNotification(app);
        add("a", "daily", "Normal");
        assertTrue(fire("a").isEmpty());
    }

    @Test
    public void addNotificationSetsExactAlarmAtNextTimeAndStoresIt() {
        Calendar passed = Calendar.getInstance();
        passed.add(Calendar.MINUTE, -1);
        Calendar ahead = Calendar.getInstance();
        ahead.add(Calendar.MINUTE, 2);
        // One minute ago has passed and must land tomorrow. Two minutes ahead lands today, or
        // tomorrow if that crosses midnight, and assertAt accepts both.
        unity.addNotification("passed", passed.get(Calendar.HOUR_OF_DAY), passed.get(Calendar.MINUTE), "daily", true, "p", "c", "", "", "Normal", false);
        unity.addNotification("ahead", ahead.get(Calendar.HOUR_OF_DAY), ahead.get(Calendar.MINUTE), "daily", true, "p", "c", "", "", "Random", false);

        assertAt(scheduled("passed"), passed.get(Calendar.HOUR_OF_DAY), passed.get(Calendar.MINUTE));
        assertAt(scheduled("ahead"), ahead.get(Calendar.HOUR_OF_DAY), ahead.get(Calendar.MINUTE));
        // The alarm is exact, of type RTC_WAKEUP, and allowed to fire while the device idles.
        assertEquals(AlarmManager.RTC_WAKEUP, scheduled("ahead").type);
        assertTrue(scheduled("ahead").allowWhileIdle);
        assertEquals(2, UnityNotificationCache.getInstance().GetAllAlarmInfo(app).size());

        UnityNotificationCache cache = UnityNotificationCache.getInstance();
        // The request code is the same each time it is asked for an id and differs between ids, so
        // each alarm keeps its own PendingIntent.
        assertEquals(cache.getNotificationRequestCode(app, "ahead"), cache.getNotificationRequestCode(app, "ahead"));
        assertNotEquals(cache.getNotificationRequestCode(app, "ahead"), cache.getNotificationRequestCode(app, "passed"));
        // Adding the same id again replaces its alarm rather than adding one.
        unity.addNotification("ahead", 9, 30, "daily", true, "p", "c", "", "", "Normal", false);
        // Re-adding "ahead" at 09:30 leaves two alarms and only moves its time, so ids act as
        // keys.
        assertEquals(2, alarms.getScheduledAlarms().size());
        assertAt(scheduled("ahead"), 9, 30);
    }

    @Test
    public void deliveredAlarmShowsTextOfItsKeyInDeviceLanguageElseDefault() {
        // The device language is English here, so "fr" only matters for keys lacking English text.
        unity.initDefaultLanguageCode("fr");
        unity.addMessages("daily", "1", "en", "Hello", "World");
        unity.addMessages("daily", "2", "fr", "Bonjour", "Monde");
        unity.addMessages("quest", "3", "fr", "Quete", "Du jour");
        add("a", "daily", "Normal");
        add("b", "quest", "Normal");
        add("c", "none", "Normal");

        List<Notification> posted = fire("a");
        assertEquals(1, posted.size());
        assertEquals("Hello", title(posted.get(0)));
        assertEquals("World", text(posted.get(0)));
        // "quest" has French text only, so the default language supplies it; index 1 because the
        // first post is still listed.
        assertEquals("Quete", title(fire("b").get(1)));
        // A key with no text posts nothing, so the count stays 2, and only the two posts are
        // logged as events.
        assertEquals(2, fire("c").size());
        assertEquals(2, events().size());
    }

    @Test
    public void contentTypesPickTheirText() {
        // RandomAll joins a title entry and a content entry of the key; the logged msg_id joins
        // their ids, here t1_c1.
        unity.addMessageTitle("daily", "t1", "en", "Title");
        unity.addMessageContent("daily", "c1", "en", "Content");
        unity.addMessages("rand", "r1", "en", "R1", "One");
        unity.addMessages("rand", "r2", "en", "R2", "Two");
        add("all", "daily", "RandomAll");
        add("random", "rand", "Random");
        add("normal", "daily", "Normal");

        Notification all = fire("all").get(0);
        assertEquals("Title", title(all));
        assertEquals("Content", text(all));
        assertTrue(events().get(0).contains("msg_id=t1_c1"));
        // Random picks any one entry of the key, so only the set of allowed titles is checked.
        assertTrue(title(fire("random").get(1)).matches("R1|R2"));
        // Normal takes the first entry of the key: a title only.
        assertEquals("Title", title(fire("normal").get(2)));
    }

    @Test
    public void pushIsLoggedShownOnceADayAndLoopingAlarmIsSetAgain() {
        unity.addMessages("daily", "1", "en", "Hello", "World");
        unity.addNotification("loop", 9, 30, "daily", true, "push_loop", "click_loop", "", "", "Normal", false);
        add("once", "daily", "Normal");

        assertEquals(1, fire("loop").size());
        // The push event carries the alarm id, the message id and from=1, in the key order shown.
        assertEquals("Logging event: push_loop alarm_id=loop alarm_msg_id=1 from=1 msg_id=1", events().get(0));
        // A looping alarm is set again after it fires.
        assertNotNull(scheduled("loop"));
        app.getSystemService(NotificationManager.class).cancelAll();
        // After the shown notification is removed, firing again the same day posts nothing and
        // logs no second event.
        assertTrue(fire("loop").isEmpty());
        assertEquals(1, events().size());

        fire("once");
        // A non-looping alarm is not set again once fired.
        assertNull(scheduled("once"));
    }

    @Test
    public void layoutConfigPicksIconsAndViews() {
        unity.addMessages("daily", "1", "en", "Hello", "World");
        // "default" sets the fallback config, "special" is added to the map, and "broken" names a
        // drawable that does not exist.
        unity.initNotificationLayoutConfig("ic_sdk_default_hand", "quiz_notify_bg", "quiz_notify_bg", "default", "", "");
        unity.initNotificationLayoutConfigToMap("ic_sdk_default_play", "quiz_notify_bg", "quiz_notify_bg", "special", "", "");
        unity.initNotificationLayoutConfigToMap("no_such_drawable", "", "", "broken", "", "");
        String[] layouts = {"special", "unknown", "broken"};
        for (String layout : layouts) {
            unity.addNotification(layout, 9, 30, "daily", false, "p", "c", "", layout, "Normal", false);
            fire(layout);
        }
        // A layout found in the map uses its own icon, and an unknown name falls back to the
        // default config. A config whose icon cannot be found uses the app icon.
        assertEquals(R.drawable.ic_sdk_default_play, notifications.getNotification(code("special")).icon);
        assertEquals(R.drawable.ic_sdk_default_hand, notifications.getNotification(code("unknown")).icon);
        assertEquals(app.getApplicationInfo().icon, notifications.getNotification(code("broken")).icon);

        unity.addQuizNotification(app, "quiz", 9, 30, "quiz", false, "p", "c", "", false, QUIZZES);
        // Index 3 because three posts are still listed; with a layout config the quiz uses the
        // quiz layout.
        RemoteViews quiz = fire("quiz").get(3).contentView;
        assertEquals(R.layout.quiz_notiification_layout, quiz.getLayoutId());
        View view = quiz.apply(app, new FrameLayout(app));
        TextView question = view.findViewById(R.id.tv_sdk_quiz_content);
        // The question shown in the layout must match the notification title.
        assertEquals(question.getText().toString(), title(notifications.getNotification(code("quiz"))));
    }

    @Test
    public void quizWithoutConfigUsesDefaultLayout() {
        unity.addQuizNotification(app, "quiz", 9, 30, "quiz", false, "p", "c", "", false, QUIZZES);
        // With no layout config the quiz falls back to the default notification layout.
        assertEquals(R.layout.sdk_default_notification_layout, fire("quiz").get(0).contentView.getLayoutId());
    }

    private int code(String id) {
        // The lookups read each posted notification under this request code of its alarm id.
        return UnityNotificationCache.getInstance().getNotificationRequestCode(app, id);
    }

    @Test
    public void quizAlarmsPostStoredQuizzesNotRepeatingTheLastThree() throws Exception {
        List<String> questions = new ArrayList<>();
        // Eight alarms share four quizzes: each posts one quiz whose text is answerA, and the last
        // four posts or fewer hold no duplicate. For example, at i = 5 posts 2 to 5 must be four
        // different questions, so none of the three before repeats.
        for (int i = 0; i < 8; i++) {
            unity.addQuizNotification(app, "quiz" + i, 9, 30, "quiz", false, "push_quiz", "click_quiz", "", false, QUIZZES);
            fire("quiz" + i);
            Notification notification = notifications.getNotification(code("quiz" + i));
            questions.add(title(notification));
            assertEquals(title(notification).replace('Q', 'A'), text(notification));
            assertEquals(Math.min(i + 1, 4), new HashSet<>(questions.subList(Math.max(0, i - 3), i + 1)).size());
        }
        // Each quiz post counts as received and is logged as one event.
        assertEquals(8, QuizNotification.getInstance().getQuizNotificationReceiveCount(app));
        assertEquals(8, events().size());

        // The next day the same alarm posts another quiz; a tap tells that one, not the untapped first.
        SharedPreferencesUtils.getInstance(app).save(UnityNotificationCache.SDK_SKIP_TODAY_NOTIFICATION_DATE, "");
        unity.addQuizNotification(app, "quiz7", 9, 30, "quiz", false, "push_quiz", "click_quiz", "", false, QUIZZES);
        fire("quiz7");
        notifications.getNotification(code("quiz7")).contentIntent.send();
        unity.logAppLaunch(Robolectric.buildActivity(GameActivity.class, shadowOf(app).getNextStartedActivity()).create().get());
        shadowOf(Looper.getMainLooper()).idle();
        // The click event equals the ninth event, the second quiz7 push, with its name changed. So
        // it names the quiz that was tapped, not the first one quiz7 posted.
        assertEquals(events().get(8).replace("push_quiz", "click_quiz"), events().get(9));
    }

    @Test
    public void cancelOnceSkipsTodayAndAlwaysRemovesTheAlarm() {
        unity.addMessages("daily", "1", "en", "Hello", "World");
        add("once", "daily", "Normal");
        add("always", "daily", "Normal");
        add("other", "daily", "Normal");

        // Once keeps the alarm, but nothing posts today.
        unity.cancelNotification("once", "Once");
        assertNotNull(scheduled("once"));
        assertTrue(fire("once").isEmpty());

        // Always removes both the alarm and its stored info.
        unity.cancelNotification("always", "Always");
        assertNull(scheduled("always"));
        assertNull(UnityNotificationCache.getInstance().getAlarmInfo(app, "always"));

        add("again", "daily", "Normal");
        // cancelAllNotifications clears every alarm and all stored info, including alarms added
        // after earlier cancels.
        unity.cancelAllNotifications();
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        assertTrue(UnityNotificationCache.getInstance().GetAllAlarmInfo(app).isEmpty());
    }

    @Test
    public void switchesAreReadByTheReceiver() {
        unity.addMessages("daily", "1", "en", "Hello", "World");
        // "fcm" has the FCM switch on and, after addFcmAlarm, posts nothing. "plain" has it off
        // and posts even though it is passed to addFcmAlarm.
        unity.addNotification("fcm", 9, 30, "daily", false, "p", "c", "", "", "Normal", true);
        unity.addNotification("plain", 9, 30, "daily", false, "p", "c", "", "", "Normal", false);
        unity.addNotification("a", 9, 30, "daily", true, "p", "c", "", "", "Normal", false);
        add("b", "daily", "Normal");
        UnityNotificationCache.getInstance().addFcmAlarm(app, "fcm");
        UnityNotificationCache.getInstance().addFcmAlarm(app, "plain");
        assertTrue(fire("fcm").isEmpty());
        assertEquals(1, fire("plain").size());

        // While closed, nothing is posted, so the count stays at the one from "plain".
        unity.closeNotification();
        assertEquals(1, fire("a").size());
        // The looping alarm stays set while closed, so it posts again once opened.
        unity.openNotification();
        assertEquals(2, fire("a").size());

        // With this switch on, posting "b" leaves it as the only notification shown.
        unity.setNotificationActiveOnce(true);
        List<Notification> posted = fire("b");
        assertEquals(1, posted.size());
        assertNotNull(notifications.getNotification(code("b")));
    }

    @Test
    public void tapLogsClickOnceSavesActionAndTellsLaunchFromNotification() throws Exception {
        unity.addMessages("daily", "1", "en", "Hello", "World");
        add("a", "daily", "Normal");
        fire("a");
        // The next day, with the first notification not tapped, another text is posted.
        unity.cleanAllMessages();
        unity.addMessages("daily", "2", "en", "Hi", "There");
        SharedPreferencesUtils.getInstance(app).save(UnityNotificationCache.SDK_SKIP_TODAY_NOTIFICATION_DATE, "");
        add("a", "daily", "Normal");
        // Both posts share the request code of "a", so the second replaces the first and is the
        // only one listed.
        Notification notification = fire("a").get(0);

        // Sending the content intent is the tap; it starts GameActivity with an intent that
        // CheckIsOpenWithNotification recognises.
        notification.contentIntent.send();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(GameActivity.class.getName(), started.getComponent().getClassName());
        GameActivity game = Robolectric.buildActivity(GameActivity.class, started).create().get();
        assertTrue(unity.CheckIsOpenWithNotification(game));

        // Two launches log one click event, giving three events in all, and the click names
        // message 2, the one last posted.
        unity.logAppLaunch(game);
        unity.logAppLaunch(game);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, events().size());
        assertEquals("Logging event: click_a alarm_id=a alarm_msg_id=2 from=1 msg_id=2", events().get(2));
        // The click action is saved, and no further activity is started.
        assertEquals("action_a", SharedPreferencesUtils.getInstance(app).get(UnityNotificationCache.SDK_NOTIFICATION_CLICK_ACTION, ""));
        assertNull(shadowOf(app).getNextStartedActivity());

        Intent fromLauncher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // A plain launcher intent does not count as opened from a notification.
        assertFalse(unity.CheckIsOpenWithNotification(Robolectric.buildActivity(GameActivity.class, fromLauncher).create().get()));
    }

    @Test
    public void clickBroadcastBelowSStartsTheGame() {
        add("a", "daily", "Normal");
        // A hand-built click broadcast carrying the notification request code and the alarm id.
        Intent click = new Intent(app, NotificationReceiver.class)
                .setAction(NotificationReceiver.ACTION_CLICK_NOTIFICATION)
                .putExtra(NotificationReceiver.EXTRA_REQUEST_CODE, NotificationReceiver.REQUEST_CODE_NOTIFICATION)
                .putExtra(NotificationReceiver.EXTRA_ALARM_ID, "a");
        app.sendBroadcast(click);
        shadowOf(Looper.getMainLooper()).idle();
        // The receiver starts the game itself and logs the click.
        assertEquals(GameActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertEquals(1, events().size());
    }

    @Test
    public void bootSchedulesEveryStoredAlarmAgain() {
        unity.addNotification("a", 7, 15, "daily", true, "p", "c", "", "", "Normal", false);
        unity.addNotification("b", 21, 45, "daily", false, "p", "c", "", "", "Normal", false);
        AlarmManager alarmManager = app.getSystemService(AlarmManager.class);
        // Cancelling every alarm mimics their loss on reboot.
        for (ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            alarmManager.cancel(alarm.operation);
        }
        assertTrue(alarms.getScheduledAlarms().isEmpty());

        // The boot broadcast sets every stored alarm again at its own time, looping or not.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        assertAt(scheduled("a"), 7, 15);
        assertAt(scheduled("b"), 21, 45);
    }

    @Test
    public void resourcesCarryTheNumbersOfR() {
        // Checks that the generated R numbers match the resource ids at runtime, and that the
        // default layout inflates through RemoteViews with its title view.
        assertEquals(R.layout.sdk_default_notification_layout, app.getResources().getIdentifier("sdk_default_notification_layout", "layout", app.getPackageName()));
        RemoteViews views = new RemoteViews(app.getPackageName(), R.layout.sdk_default_notification_layout);
        views.setTextViewText(R.id.tv_sdk_default_notification_title, "Hello");
        TextView title = views.apply(app, new FrameLayout(app)).findViewById(R.id.tv_sdk_default_notification_title);
        assertEquals("Hello", title.getText().toString());
    }
}
