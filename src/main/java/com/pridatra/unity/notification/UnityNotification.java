/*
 * Singleton facade for the notification features. Call initNotification first, because most
 * methods pass the stored mContext on to UnityNotificationCache, Alarm or SharedPreferencesUtils.
 * The two add methods fill an AlarmInfo, schedule it through Alarm, then save it in the cache. The
 * remaining methods forward message text and layout settings to the cache, or write boolean and
 * string settings through SharedPreferencesUtils.
 */
package com.pridatra.unity.notification;

import android.app.Activity;
import android.content.Context;
import android.os.Build;

import com.pridatra.unity.notification.enums.CancelType;
import com.pridatra.unity.notification.enums.ContentType;
import com.pridatra.unity.notification.extension.QuizNotification;
import com.pridatra.unity.notification.model.AlarmInfo;
import com.pridatra.unity.notification.receivers.NotificationReceiver;
import com.pridatra.unity.notification.utils.SharedPreferencesUtils;

public class UnityNotification {
    /**
     * Holder idiom: the JVM creates the instance on the first getInstance call and makes that step
     * thread-safe without locking.
     */
    private static class UnityNotificationFactory {
        private static UnityNotification notification = new UnityNotification();
    }

    public static UnityNotification getInstance() {
        return UnityNotificationFactory.notification;
    }

    /**
     * Stays null until initNotification runs, so calls made before it pass a null Context onward.
     */
    private Context mContext;

    public void initNotification(Context context) {
        this.mContext = context;
        // Every init call also wipes cached message contents, so messages must be added again
        // after initNotification.
        cleanAllMessages();
    }

    public void logAppLaunch(Context context)
    {
        UnityNotificationManager.getInstance().handlerAppLaunch(context);
    }

    public void initNotificationLayoutConfig(String smallIcon, String largeIconS, String largeIcon, String layout, String title, String content) {
        UnityNotificationCache.getInstance().setNotificationLayoutConfig(mContext, smallIcon, largeIconS, largeIcon, layout, title, content);
    }

    public void initNotificationLayoutConfigToMap(String smallIcon, String largeIconS, String largeIcon, String layout, String title, String content) {
        UnityNotificationCache.getInstance().setNotificationLayoutConfigToMap(mContext, smallIcon, largeIconS, largeIcon, layout, title, content);
    }

    /**
     * notificationType must be a ContentType constant name; otherwise valueOf throws before
     * anything is scheduled or saved. messageKey is stored as key and params as action.
     */
    public void addNotification(String notificationId,
                                int hour, int minute,
                                String messageKey, boolean loop,
                                String pushEvent, String clickEvent,
                                String params, String layoutName,
                                String notificationType, boolean fcm) {
        AlarmInfo alarmInfo = new AlarmInfo();
        alarmInfo.id = notificationId;
        alarmInfo.hour = hour;
        alarmInfo.minute = minute;
        alarmInfo.key = messageKey;
        alarmInfo.loop = loop;
        alarmInfo.pushEvent = pushEvent;
        alarmInfo.clickEvent = clickEvent;
        alarmInfo.action = params;
        alarmInfo.type = ContentType.valueOf(notificationType);
        alarmInfo.layoutName = layoutName;
        alarmInfo.fcm = fcm;
        // Scheduling comes before saving, so if setAlarm throws, nothing is saved for this id.
        Alarm.setAlarm(mContext, alarmInfo);
        UnityNotificationCache.getInstance().saveAlarmInfo(mContext, alarmInfo);
    }
    /**
     * Uses the context argument instead of mContext. It leaves type and layoutName at their
     * AlarmInfo defaults and marks the entry as a quiz.
     */
    public void addQuizNotification(Context context,
                                    String notificationId,
                                    int hour, int minute,
                                    String messageKey, boolean loop,
                                    String pushEvent, String clickEvent,
                                    String params, boolean fcm,String quizConfig) {
        AlarmInfo alarmInfo = new AlarmInfo();
        alarmInfo.id = notificationId;
        alarmInfo.hour = hour;
        alarmInfo.minute = minute;
        alarmInfo.key = messageKey;
        alarmInfo.loop = loop;
        alarmInfo.pushEvent = pushEvent;
        alarmInfo.clickEvent = clickEvent;
        alarmInfo.action = params;
        alarmInfo.fcm = fcm;
        alarmInfo.quiz=true;
        Alarm.setAlarm(context, alarmInfo);
        UnityNotificationCache.getInstance().saveAlarmInfo(context, alarmInfo);
        // The quiz content is stored only after the alarm is scheduled and saved.
        QuizNotification.getInstance().addQuizContent(context, quizConfig);
    }

    public void cancelNotification(String notificationId, String cancelType) {
        Alarm.cancelAlarm(mContext, notificationId, cancelType);
    }

    /**
     * Unlike cancelAllNotifications, this makes no Alarm.cancelAlarm call.
     */
    public void cleanAllAlarms() {
        UnityNotificationCache.getInstance().cleanAllAlarmInfo(mContext);
    }

    public void cleanAllMessages() {
        UnityNotificationCache.getInstance().cleanMessageContents(mContext);
    }

    public void cancelAllNotifications() {
        // Each stored alarm is cancelled with Always, which removes it from the cache as well as
        // from AlarmManager.
        for (AlarmInfo item : UnityNotificationCache.getInstance().GetAllAlarmInfo(mContext)) {
            cancelNotification(item.id, CancelType.Always.name());
        }
    }

    public void closeNotification(){
        // Stores true under the close key; openNotification stores false under the same key.
        SharedPreferencesUtils.getInstance(mContext).save(Constants.KEY_SDK_NOTIFICATION_CLOSE,true);
    }

    public void openNotification(){
        SharedPreferencesUtils.getInstance(mContext).save(Constants.KEY_SDK_NOTIFICATION_CLOSE,false);
    }

    public void setSupportFCM(boolean supportFCM){
        SharedPreferencesUtils.getInstance(mContext).save(Constants.KEY_SDK_SUPPORT_FCM,supportFCM);
    }

    public void initDefaultLanguageCode(String languageCode){
        SharedPreferencesUtils.getInstance(mContext).save(Constants.KEY_SDK_NOTIFICATION_LANGUAGE_CODE,languageCode);
    }

    public void setNotificationActiveOnce(boolean isActive) {
        UnityNotificationCache.getInstance().setNotificationActiveOnce(mContext,isActive);
    }


    /**
     * Passes null as the title, so only the message text is supplied for this key, id and
     * language.
     */
    public void addMessageContent(String key, String id, String language, String message) {
        UnityNotificationCache.getInstance().addMessageContent(mContext, key, id, language, null, message);
    }

    public void addMessageTitle(String key, String id, String language, String messageTitle) {
        // Mirror of addMessageContent: only the title is supplied and the message argument is
        // null.
        UnityNotificationCache.getInstance().addMessageContent(mContext, key, id, language, messageTitle, null);
    }

    public void addMessages(String key, String id, String language, String messageTitle, String message) {
        UnityNotificationCache.getInstance().addMessageContent(mContext, key, id, language, messageTitle, message);
    }

    public boolean CheckIsOpenWithNotification(Context context)
    {
        // Only on Android 12 or later with an Activity does it compare the launch Intent's action
        // with ACTION_CLICK_NOTIFICATION. For example, an older device or a non-Activity Context
        // returns false, even after a notification click.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && context instanceof Activity) {
            return NotificationReceiver.ACTION_CLICK_NOTIFICATION.equals(((Activity) context).getIntent().getAction());
        }
        return false;
    }


}
