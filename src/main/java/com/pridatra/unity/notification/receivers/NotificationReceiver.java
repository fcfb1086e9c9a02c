/*
 * Receives three broadcasts and routes each by its action. After boot it re-arms every cached
 * alarm. When an alarm fires it may re-arm a looping alarm and then shows that alarm's
 * notification. When a notification is clicked it logs an analytics event, stores the alarm's
 * action and may open the app. Both the fire and click paths look alarms up by id in
 * UnityNotificationCache. Intents that lack the expected request code, or that name an unknown
 * alarm, are ignored.
 */
package com.pridatra.unity.notification.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.pridatra.unity.notification.Alarm;
import com.pridatra.unity.notification.Constants;
import com.pridatra.unity.notification.FirebaseEvent;
import com.pridatra.unity.notification.UnityNotificationCache;
import com.pridatra.unity.notification.UnityNotificationManager;
import com.pridatra.unity.notification.model.AlarmInfo;
import com.pridatra.unity.notification.utils.SharedPreferencesUtils;

import java.util.HashMap;

public class NotificationReceiver extends BroadcastReceiver {
    public static final String ACTION_ALARM_RECEIVER = "com.pridatra.unity.notification.ACTION_ALARM_RECEIVER";
    public static final String ACTION_CLICK_NOTIFICATION = "com.pridatra.unity.notification.ACTION_CLICK_NOTIFICATION";

    public static final String EXTRA_ALARM_ID = "EXTRA_ALARM_ID";
    public static final String EXTRA_ALARM_UUID = "EXTRA_ALARM_UUID";
    public static final String EXTRA_ALARM_FROM = "EXTRA_ALARM_FROM";
    public static final String EXTRA_MESSAGE_ID = "EXTRA_MESSAGE_ID";
    public static final String EXTRA_ALARM_FROM_NOTIFICATION = "EXTRA_ALARM_FROM_NOTIFICATION";
    public static final String EXTRA_REQUEST_CODE = "EXTRA_REQUEST_CODE";

    public static final int REQUEST_CODE_NOTIFICATION = 0x1001;

    @Override
    public void onReceive(Context context, Intent intent) {
        // Actions other than these three fall through every branch and are ignored.
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            initDailyPushAlarm(context);
        } else if (ACTION_ALARM_RECEIVER.equals(intent.getAction())) {
            HandlerPush(context, intent);
        } else if (ACTION_CLICK_NOTIFICATION.equals(intent.getAction())) {
            handleClickNotify(context, intent);
        }
    }


    /**
     * Hands each AlarmInfo the cache returns to Alarm.setAlarm; an empty cache arms nothing.
     */
    private void initDailyPushAlarm(Context context) {
        for (AlarmInfo alarmInfo : UnityNotificationCache.getInstance().GetAllAlarmInfo(context)) {
            Alarm.setAlarm(context, alarmInfo);
        }
    }

    private void HandlerPush(Context context, Intent intent) {
        // The extra defaults to 0, which never equals REQUEST_CODE_NOTIFICATION (0x1001 = 4097),
        // so an intent without it is dropped.
        int requestCode = intent.getIntExtra(EXTRA_REQUEST_CODE, 0);
        if (requestCode != REQUEST_CODE_NOTIFICATION) {
            return;
        }
        String alarmId = intent.getStringExtra(EXTRA_ALARM_ID);
        // Source defaults to PUSH_FROM_NATIVE when the extra is absent.
        int alarm_from = intent.getIntExtra(EXTRA_ALARM_FROM, Constants.PUSH_FROM_NATIVE);
        // An id missing from the cache yields null and the fire is dropped before the loop check,
        // so such an alarm is not re-armed here.
        AlarmInfo alarmInfo = UnityNotificationCache.getInstance().getAlarmInfo(context, alarmId);
        if (alarmInfo == null) {
            return;
        }
        if (alarmInfo.loop) {
            // 是否需要重启循环
            Alarm.setAlarm(context, alarmInfo);
        }
        // Closed notifications are not shown; a looping alarm is re-armed above, so it shows
        // again once openNotification clears this switch.
        if(SharedPreferencesUtils.getInstance(context).get(Constants.KEY_SDK_NOTIFICATION_CLOSE, false)) {
            return;
        }

        // Final gate from the cache; when it refuses, nothing is shown and no skip is recorded.
        if (!UnityNotificationCache.getInstance().checkCanPushAlarm(context, alarmInfo)) {
            return;
        }
        // alarm_from is passed along unchanged; only a true result records the alarm id through
        // addSkipAlarm.
        boolean result = UnityNotificationManager.getInstance().sendNotification(context, alarmInfo, alarm_from);
        if(result){
            UnityNotificationCache.getInstance().addSkipAlarm(context, alarmInfo.id);
        }
    }

    /**
     * Uses the same request-code and cache checks as the fire path, then logs the alarm's
     * clickEvent and stores its action before deciding whether to launch the app.
     */
    private void handleClickNotify(Context context, Intent intent) {
        int requestCode = intent.getIntExtra(EXTRA_REQUEST_CODE, 0);
        if (requestCode != REQUEST_CODE_NOTIFICATION) {
            return;
        }
        String alarm_id = intent.getStringExtra(EXTRA_ALARM_ID);
        String message_id = intent.getStringExtra(EXTRA_MESSAGE_ID);
        int alarm_from = intent.getIntExtra(EXTRA_ALARM_FROM, Constants.PUSH_FROM_NATIVE);
        AlarmInfo info = UnityNotificationCache.getInstance().getAlarmInfo(context, alarm_id);
        if (info == null) {
            return;
        }
        // The message id goes under both msg_id and alarm_msg_id; from carries the int source,
        // which is PUSH_FROM_NATIVE when the extra is absent.
        HashMap<String, Object> param = new HashMap<>();
        param.put("alarm_id", info.id);
        param.put("msg_id", message_id);
        param.put("alarm_msg_id", message_id);
        param.put("from", alarm_from);
        FirebaseEvent.getInstance(context).logEvent(info.clickEvent, param);
        UnityNotificationCache.getInstance().setNotificationClickAction(context, info.action);

        // When the intent is flagged as coming from the notification, handling stops after logging
        // and storing the action, and the launcher activity is not started.
        boolean fromNotification = intent.getBooleanExtra(EXTRA_ALARM_FROM_NOTIFICATION, false);
        if (fromNotification) {
            return;
        }
        Intent launcherIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        context.startActivity(launcherIntent);
    }
}
