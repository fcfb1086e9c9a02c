/*
 * Posts a local notification for an alarm, either as a quiz or as a regular message, and routes a
 * tap on it back to NotificationReceiver. sendNotification picks the content, gets the alarm's
 * request code from UnityNotificationCache, builds the Notification, clears earlier posts, posts
 * it under that code and logs an event named by the alarm. From Android S on, a tap opens the
 * app's launch activity instead of broadcasting, so that activity must call handlerAppLaunch to
 * forward the tap extras to NotificationReceiver. Layout names are looked up as cached
 * NotificationLayoutConfig entries and turned into resource ids, falling back to the app icon or a
 * default layout when a name does not resolve. One shared instance is reached through getInstance.
 */
package com.pridatra.unity.notification;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import com.pridatra.unity.notification.R;
import com.pridatra.unity.notification.extension.QuizMsg;
import com.pridatra.unity.notification.extension.QuizNotification;
import com.pridatra.unity.notification.model.AlarmInfo;
import com.pridatra.unity.notification.model.MsgInfo;
import com.pridatra.unity.notification.model.NotificationLayoutConfig;
import com.pridatra.unity.notification.receivers.NotificationReceiver;

import java.util.HashMap;
import java.util.UUID;

public class UnityNotificationManager {
    public static final String NOTIFICATION_CHANNEL_ID = "Pandas";
    public static final String NOTIFICATION_CHANNEL_NAME = "Pandas";
    /**
     * UUID of the last launch intent that handlerAppLaunch forwarded. It starts empty, so the
     * first tap that carries a non-empty UUID is never taken for a repeat.
     */
    private String mLastAlarmUuid;

    public UnityNotificationManager(){
        mLastAlarmUuid = "";
    }

    /**
     * Builds the notification without posting it, and on Android O and later also makes sure the
     * channel it names exists. The lint suppression covers the pre-S PendingIntent, which sets no
     * mutability flag.
     */
    @SuppressLint("UnspecifiedImmutableFlag")
    private Notification buildNotification(Context context, AlarmInfo alarmConfig, MsgInfo msgInfo, int requestCode, int from){
        Intent intent = null;
        // From S on, the tap opens the app's launch activity. A fresh random UUID for each build
        // lets handlerAppLaunch tell a new tap from the same launch intent handled a second time.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            intent.putExtra(NotificationReceiver.EXTRA_ALARM_FROM_NOTIFICATION, true);
            intent.putExtra(NotificationReceiver.EXTRA_ALARM_UUID, UUID.randomUUID().toString());
        } else {
            // Before S, the tap goes straight to NotificationReceiver as a broadcast, so
            // handlerAppLaunch is not involved.
            intent = new Intent(context, NotificationReceiver.class);
        }

        intent.setAction(NotificationReceiver.ACTION_CLICK_NOTIFICATION);
        // Receivers always get the fixed REQUEST_CODE_NOTIFICATION here. The per-alarm
        // requestCode only reaches the PendingIntent.
        intent.putExtra(NotificationReceiver.EXTRA_REQUEST_CODE, NotificationReceiver.REQUEST_CODE_NOTIFICATION);
        intent.putExtra(NotificationReceiver.EXTRA_ALARM_ID, alarmConfig.id);
        intent.putExtra(NotificationReceiver.EXTRA_MESSAGE_ID, msgInfo.id);
        intent.putExtra(NotificationReceiver.EXTRA_ALARM_FROM, from);

        PendingIntent pendingIntent = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // FLAG_IMMUTABLE is required for PendingIntents from S on. FLAG_ONE_SHOT lets the
            // intent fire only once. FLAG_UPDATE_CURRENT puts this post's extras into one left
            // untapped from an earlier post of the alarm, which has the same request code.
            pendingIntent = PendingIntent.getActivity(context, requestCode, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        } else {
            pendingIntent = PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID);
        builder.setSmallIcon(getSmallIconResourcesId(context, alarmConfig.layoutName))
                .setContentTitle(msgInfo.title)
                .setContentText(msgInfo.content)
                .setAutoCancel(true)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), getLargeIconResourcesId(context, alarmConfig.layoutName)))
                .setDefaults(Notification.DEFAULT_LIGHTS)
                .setColor(0xff8F4A1B)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setContentIntent(pendingIntent);
        // Custom layouts are set only below S. From S on, the notification shows the builder's
        // standard title, text and icons.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            builder.setCustomContentView(getCustomContentView(context, msgInfo.title, msgInfo.content, alarmConfig.layoutName))
                    .setCustomBigContentView(getCustomBigContentView(context, msgInfo.title, msgInfo.content, alarmConfig.layoutName));
        }

        NotificationManager manager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from O on. Creating the channel on every build means it is present
        // before the first post, and creating it again with the same id does not add a second
        // channel.
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O){
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, NOTIFICATION_CHANNEL_NAME ,
                    NotificationManager.IMPORTANCE_HIGH);
            manager.createNotificationChannel(channel);
        }

        return builder.build();
    }

    /**
     * Fills the configured layout with title and content. Each lookup that fails sends the call to
     * the default layout: a null config, or any name for which getIdentifier returns 0. For
     * example, a config whose title names an id that is not in the app's resources gives 0 at the
     * title lookup, and the default view is returned.
     */
    private RemoteViews getCustomContentView(Context context, String title, String content, String layoutName){
        NotificationLayoutConfig config = UnityNotificationCache.getInstance().getNotificationLayoutConfig(context,layoutName);
        if(config == null){
            return getDefaultContentView(context, title, content);
        } else {
            int layoutResId = getNotificationLayoutResourcesId(context, config);
            if(layoutResId == 0){
                return getDefaultContentView(context, title, content);
            }
            int idTitle = getNotificationTitleResourcesId(context, config);
            if(idTitle == 0){
                return getDefaultContentView(context, title, content);
            }

            int idContent = getNotificationContentResourcesId(context, config);
            if(idContent == 0){
                return getDefaultContentView(context, title, content);
            }

            RemoteViews remoteViews = new RemoteViews(context.getPackageName(), layoutResId);
            remoteViews.setTextViewText(idTitle, title);
            remoteViews.setTextViewText(idContent, content);

            return remoteViews;
        }
    }

    /**
     * Same resolution and fallback as getCustomContentView, from the same config, so the collapsed
     * and expanded views get the same layout.
     */
    private RemoteViews getCustomBigContentView(Context context, String title, String content, String layoutName){
        NotificationLayoutConfig config = UnityNotificationCache.getInstance().getNotificationLayoutConfig(context,layoutName);
        if(config == null){
            return getDefaultContentView(context, title, content);
        } else {
            int layoutResId = getNotificationLayoutResourcesId(context, config);
            if(layoutResId == 0){
                return getDefaultContentView(context, title, content);
            }
            int idTitle = getNotificationTitleResourcesId(context, config);
            if(idTitle == 0){
                return getDefaultContentView(context, title, content);
            }

            int idContent = getNotificationContentResourcesId(context, config);
            if(idContent == 0){
                return getDefaultContentView(context, title, content);
            }

            RemoteViews remoteViews = new RemoteViews(context.getPackageName(), layoutResId);
            remoteViews.setTextViewText(idTitle, title);
            remoteViews.setTextViewText(idContent, content);

            return remoteViews;
        }
    }

    /**
     * Fallback view: the library's own layout, the app icon, and the given title and text.
     */
    private RemoteViews getDefaultContentView(Context context, String title, String content) {
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.sdk_default_notification_layout);
        remoteViews.setTextViewText(R.id.tv_sdk_default_notification_title, title);
        remoteViews.setTextViewText(R.id.tv_sdk_default_notification_content, content);
        remoteViews.setImageViewResource(R.id.iv_sdk_default_icon, context.getApplicationInfo().icon);
        return remoteViews;
    }

    /**
     * Holder idiom: the single instance is created when UnityNotificationManagerFactory is first
     * initialized, on the first call to this method.
     */
    public static UnityNotificationManager getInstance(){
        return UnityNotificationManagerFactory.manager;
    }

    /**
     * Large icon id for the layout. From S on, a non-empty largeIconS is used in place of
     * largeIcon. A missing config, or a name that resolves to 0, falls back to the app's own icon,
     * so the returned id is never 0 from a lookup.
     */
    private int getLargeIconResourcesId(Context context, String layoutName){
        NotificationLayoutConfig config = UnityNotificationCache.getInstance().getNotificationLayoutConfig(context,layoutName);
        if(config == null){
            return context.getApplicationInfo().icon;
        } else {
            String iconName = config.largeIcon;
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
                if (!TextUtils.isEmpty(config.largeIconS)) {
                    iconName = config.largeIconS;
                }
            }
            int id = context.getResources().getIdentifier(iconName, "drawable", context.getPackageName());
            if(id == 0){
                return context.getApplicationInfo().icon;
            }
            return id;
        }
    }

    /**
     * getIdentifier returns 0 when no resource of that name and type exists in the app package.
     * Callers treat 0 as "use the default view".
     */
    private int getNotificationContentResourcesId(Context context, NotificationLayoutConfig config){
        return context.getResources().getIdentifier(config.content, "id", context.getPackageName());
    }

    private int getNotificationLayoutResourcesId(Context context, NotificationLayoutConfig config){
        return context.getResources().getIdentifier(config.layout, "layout", context.getPackageName());
    }

    private int getNotificationTitleResourcesId(Context context, NotificationLayoutConfig config){
        return context.getResources().getIdentifier(config.title, "id", context.getPackageName());
    }

    /**
     * Small icon id for the layout, falling back to the app icon when there is no config or the
     * drawable name resolves to 0.
     */
    private int getSmallIconResourcesId(Context context, String layoutName){
        NotificationLayoutConfig config = UnityNotificationCache.getInstance().getNotificationLayoutConfig(context,layoutName);
        if(config == null){
            return context.getApplicationInfo().icon;
        } else {
            int id = context.getResources().getIdentifier(config.smallIcon, "drawable", context.getPackageName());
            if(id == 0){
                return context.getApplicationInfo().icon;
            }
            return id;
        }
    }

    /**
     * Call from the launch Activity so that taps on notifications posted from S on are forwarded.
     * Nothing happens below S, for a Context that is not an Activity, for an intent without
     * extras, or for an action other than the click action.
     */
    public void handlerAppLaunch(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ) {
            if (context instanceof Activity) {
                Activity activity = (Activity) context;
                Intent intent = activity.getIntent();
                Bundle bundle = intent.getExtras();
                if (null != bundle && bundle.size() > 0) {
                    String action = intent.getAction();
                    if(NotificationReceiver.ACTION_CLICK_NOTIFICATION.equals(action)) {
                        String uuid = bundle.getString(NotificationReceiver.EXTRA_ALARM_UUID);
                        // Skip a launch intent that has already been forwarded
                        if(!TextUtils.isEmpty(uuid) && TextUtils.equals(uuid, mLastAlarmUuid)) {
                            return;
                        }
                        mLastAlarmUuid = uuid;

                        boolean isFromNotification = bundle.getBoolean(NotificationReceiver.EXTRA_ALARM_FROM_NOTIFICATION, false);
                        if(isFromNotification) {
                            // The same intent is redirected to NotificationReceiver, so the alarm
                            // id, message id, from and request code extras put in by the
                            // notification builder travel with the broadcast.
                            intent.setClass(context, NotificationReceiver.class);
                            intent.putExtra(NotificationReceiver.EXTRA_ALARM_FROM_NOTIFICATION, true);
                            intent.setAction(NotificationReceiver.ACTION_CLICK_NOTIFICATION);
                            context.sendBroadcast(intent);
                        }
                    }
                }
            }
        }

    }

    /**
     * Returns false when no quiz or message content is available, and then posts and logs nothing.
     * Returns true after posting. The from value is passed on into both the tap intent and the
     * logged event.
     */
    public boolean sendNotification(Context context, AlarmInfo alarmConfig, int from){
        if(alarmConfig.quiz){
            QuizMsg message = QuizNotification.getInstance().getQuizMessage(context);
            if(message == null){
                return false;
            }

            // The request code serves as both the notification id and the PendingIntent request
            // code, so a new post for the same alarm replaces the earlier one.
            int requestCode = UnityNotificationCache.getInstance().getNotificationRequestCode(context, alarmConfig.id);
            Notification notification = QuizNotification.getInstance().buildQuizNotification(context, alarmConfig, message, requestCode, from);
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // With the active-once setting on, every notification of the app is cleared first, so
            // only this one remains. Otherwise only the earlier post under this alarm's code is
            // removed.
            boolean isActiveOnce = UnityNotificationCache.getInstance().getNotificationActiveOnce(context);
            if (isActiveOnce) {
                manager.cancelAll();
            } else {
                manager.cancel(requestCode);
            }
            manager.notify(requestCode, notification);

            // Event parameters. msg_id and alarm_msg_id both carry the quiz id.
            HashMap<String, Object> hashMap = new HashMap<>();
            hashMap.put("alarm_id", alarmConfig.id);
            hashMap.put("msg_id", message.id);
            hashMap.put("alarm_msg_id", message.id);
            hashMap.put("from", from);
            FirebaseEvent.getInstance(context).logEvent(alarmConfig.pushEvent, hashMap);
        }  else {

            MsgInfo msgInfo = UnityNotificationCache.getInstance().getMessageContent(context, alarmConfig);
            if(msgInfo == null){
                return false;
            }

            int requestCode = UnityNotificationCache.getInstance().getNotificationRequestCode(context, alarmConfig.id);
            Notification notification = buildNotification(context, alarmConfig, msgInfo, requestCode, from);
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            boolean isActiveOnce = UnityNotificationCache.getInstance().getNotificationActiveOnce(context);
            if (isActiveOnce) {
                manager.cancelAll();
            } else {
                manager.cancel(requestCode);
            }
            manager.notify(requestCode, notification);

            // Same parameters as the quiz branch, with the message id in both msg_id and
            // alarm_msg_id.
            HashMap<String, Object> hashMap = new HashMap<>();
            hashMap.put("alarm_id", alarmConfig.id);
            hashMap.put("msg_id", msgInfo.id);
            hashMap.put("alarm_msg_id", msgInfo.id);
            hashMap.put("from", from);
            FirebaseEvent.getInstance(context).logEvent(alarmConfig.pushEvent, hashMap);
        }
        return true;
    }

    /**
     * Lazy holder for the single instance returned by getInstance.
     */
    private static class UnityNotificationManagerFactory {
        private static UnityNotificationManager manager = new UnityNotificationManager();
    }
}
