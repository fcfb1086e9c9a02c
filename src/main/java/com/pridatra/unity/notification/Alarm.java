/*
 * Schedules and cancels one exact wake-up broadcast per alarm id, aimed at NotificationReceiver.
 * setAlarm builds an Intent with a fixed action and extras and wraps it in a PendingIntent whose
 * request code comes from UnityNotificationCache for that id. cancelAlarm rebuilds the same Intent
 * and request code, because AlarmManager.cancel only matches a PendingIntent with an equal action,
 * component and request code; extras are ignored in that match.
 */
package com.pridatra.unity.notification;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.pridatra.unity.notification.enums.CancelType;
import com.pridatra.unity.notification.model.AlarmInfo;
import com.pridatra.unity.notification.receivers.NotificationReceiver;
import com.pridatra.unity.notification.utils.NotificationUtils;

public class Alarm {
    public static void setAlarm(Context context, AlarmInfo alarmInfo) {
        // The result is passed with RTC_WAKEUP, so it is read as wall-clock epoch milliseconds,
        // and the device wakes to deliver it.
        long triggerTime = NotificationUtils.getNextAlarmPushTime(alarmInfo.hour, alarmInfo.minute);
        
        Intent intent = new Intent(context, NotificationReceiver.class);
        intent.setAction(NotificationReceiver.ACTION_ALARM_RECEIVER);
        intent.putExtra(NotificationReceiver.EXTRA_REQUEST_CODE, NotificationReceiver.REQUEST_CODE_NOTIFICATION);
        intent.putExtra(NotificationReceiver.EXTRA_ALARM_ID, alarmInfo.id);
        // PendingIntents with different request codes are distinct, so each id keeps its own
        // alarm, while rescheduling the same id replaces the earlier one.
        int code = UnityNotificationCache.getInstance().getNotificationRequestCode(context, alarmInfo.id);
        PendingIntent pendingIntent;
        // Android 12 (S) and later require a mutability flag on every PendingIntent; older
        // versions take FLAG_UPDATE_CURRENT so an existing one gets the new extras.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
        {
            pendingIntent = PendingIntent.getBroadcast(context, code, intent, PendingIntent.FLAG_MUTABLE);
        }
        else
        {
            pendingIntent = PendingIntent.getBroadcast(context, code, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        // Uses the most precise call the OS offers: M+ fires exactly even in Doze, KitKat+ fires
        // exactly, and earlier versions treat set as exact.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP ,triggerTime, pendingIntent);
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, triggerTime, pendingIntent);
        else
            alarmManager.set(AlarmManager.RTC_WAKEUP, triggerTime, pendingIntent);
    }

    /**
     * cancelType must be a CancelType constant name such as "Once" or "Always"; anything else
     * makes valueOf throw before any change.
     */
    public static void cancelAlarm(Context context, String id, String cancelType) {
        CancelType type = CancelType.valueOf(cancelType);
        // Once only records the id as skipped; the system alarm and the stored AlarmInfo stay in
        // place.
        if (type == CancelType.Once) {
            UnityNotificationCache.getInstance().addSkipAlarm(context, id);
        } else if (type == CancelType.Always) {
            UnityNotificationCache.getInstance().removeAlarmInfo(context, id);
            AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
            int code = UnityNotificationCache.getInstance().getNotificationRequestCode(context, id);
            // Must match setAlarm's Intent and flags, or cancel finds no PendingIntent and the
            // alarm keeps firing.
            Intent intent = new Intent(context, NotificationReceiver.class);
            intent.setAction(NotificationReceiver.ACTION_ALARM_RECEIVER);
            intent.putExtra(NotificationReceiver.EXTRA_REQUEST_CODE, NotificationReceiver.REQUEST_CODE_NOTIFICATION);
            intent.putExtra(NotificationReceiver.EXTRA_ALARM_ID, id);
            PendingIntent pendingIntent;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            {
                pendingIntent = PendingIntent.getBroadcast(context, code, intent, PendingIntent.FLAG_MUTABLE);
            }
            else
            {
                pendingIntent = PendingIntent.getBroadcast(context, code, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            }
            alarmManager.cancel(pendingIntent);
        }
    }
}
