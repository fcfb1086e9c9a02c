/*
 * Picks a quiz for an alarm and builds it into a notification; posting is left to the caller.
 * addQuizContent stores the whole quiz list as an encrypted JSON string in shared preferences.
 * getQuizMessage decodes that list, draws a random entry that is not among the last three sent,
 * and saves the updated history back, also encrypted. buildQuizNotification makes the tap intent
 * in the same way as UnityNotificationManager, fills a quiz layout with the question and two
 * answers, and adds one to a persistent count of quiz notifications built.
 */
package com.pridatra.unity.notification.extension;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.text.TextUtils;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.pridatra.unity.notification.Constants;
import com.pridatra.unity.notification.R;
import com.pridatra.unity.notification.UnityNotificationCache;
import com.pridatra.unity.notification.model.AlarmInfo;
import com.pridatra.unity.notification.model.NotificationLayoutConfig;
import com.pridatra.unity.notification.receivers.NotificationReceiver;
import com.pridatra.unity.notification.utils.AESEncrypt;
import com.pridatra.unity.notification.utils.SharedPreferencesUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.UUID;

public class QuizNotification {
    private static final String NOTIFICATION_CHANNEL_ID = "Pandas";
    private static final String NOTIFICATION_CHANNEL_NAME = "Pandas";
    /**
     * Preference keys. The values under the contents and ids keys go through saveString and
     * getString and are stored encrypted. The send count is stored as a plain int.
     */
    private static final String KEY_SDK_NOTIFICATION_QUIZ_CONTENTS = "sdk_notification_quiz_contents";
    private static final String KEY_SDK_NOTIFICATION_QUIZ_SEND_COUNT = "sdk_notification_quiz_send_count";
    private static final String KEY_SDK_NOTIFICATION_QUIZ_IDS = "sdk_notification_quiz_ids";

    /**
     * Returns null for a null message. The quiz id is put as a string extra, while the alarm id
     * and from are put as they are.
     */
    public Notification buildQuizNotification(Context context, AlarmInfo alarmConfig, QuizMsg msg, int requestCode, int from){
        if(msg == null){
            return null;
        }
        Intent intent = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            intent.putExtra(NotificationReceiver.EXTRA_ALARM_FROM_NOTIFICATION, true);
            intent.putExtra(NotificationReceiver.EXTRA_ALARM_UUID, UUID.randomUUID().toString());
        } else {
            intent = new Intent(context, NotificationReceiver.class);
        }

        intent.setAction(NotificationReceiver.ACTION_CLICK_NOTIFICATION);
        intent.putExtra(NotificationReceiver.EXTRA_REQUEST_CODE, NotificationReceiver.REQUEST_CODE_NOTIFICATION);
        intent.putExtra(NotificationReceiver.EXTRA_ALARM_ID, alarmConfig.id);
        intent.putExtra(NotificationReceiver.EXTRA_MESSAGE_ID, String.valueOf(msg.id));
        intent.putExtra(NotificationReceiver.EXTRA_ALARM_FROM, from);

        PendingIntent pendingIntent = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            pendingIntent = PendingIntent.getActivity(context, requestCode, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        } else {
            pendingIntent = PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID);
        // The standard title is the question and the text is answer A. Unlike regular
        // notifications, the custom quiz view is set for both collapsed and expanded states on
        // every version.
        builder.setSmallIcon(getSmallIconResourcesId(context, alarmConfig.layoutName))
                .setContentTitle(msg.content)
                .setContentText(msg.answerA)
                .setAutoCancel(true)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), getLargeIconResourcesId(context, alarmConfig.layoutName)))
                .setDefaults(Notification.DEFAULT_LIGHTS)
                .setColor(0xff8F4A1B)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setContentIntent(pendingIntent)
                .setCustomContentView(getCustomBigContentView(context, msg, alarmConfig.layoutName))
                .setCustomBigContentView(getCustomBigContentView(context, msg, alarmConfig.layoutName));
        NotificationManager manager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O){
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, NOTIFICATION_CHANNEL_NAME ,
                    NotificationManager.IMPORTANCE_HIGH);
            manager.createNotificationChannel(channel);
        }

        // The count goes up on each build, before the caller posts, so it counts built
        // notifications.
        addQuizNotificationReceiveCount(context);
        return builder.build();
    }

    /**
     * With no config for the layout, the default two-line view shows the question and answer A.
     * Otherwise the fixed quiz layout is used, and only its icon comes from the config.
     */
    private RemoteViews getCustomBigContentView(Context context, QuizMsg msg, String layoutName){
        NotificationLayoutConfig config = UnityNotificationCache.getInstance().getNotificationLayoutConfig(context,layoutName);
        if(config == null){
            return getDefaultContentView(context, msg.content, msg.answerA);
        } else {
            RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.quiz_notiification_layout);
            remoteViews.setImageViewBitmap(R.id.iv_sdk_quiz_icon, BitmapFactory.decodeResource(context.getResources(), getLargeIconResourcesId(context, layoutName)));
            remoteViews.setTextViewText(R.id.tv_sdk_quiz_content, msg.content);
            remoteViews.setTextViewText(R.id.tv_sdk_quiz_answer_a, msg.answerA);
            remoteViews.setTextViewText(R.id.tv_sdk_quiz_answer_b, msg.answerB);
            return remoteViews;
        }
    }

    private RemoteViews getDefaultContentView(Context context, String title, String content) {
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.sdk_default_notification_layout);
        remoteViews.setTextViewText(R.id.tv_sdk_default_notification_title, title);
        remoteViews.setTextViewText(R.id.tv_sdk_default_notification_content, content);
        remoteViews.setImageViewResource(R.id.iv_sdk_default_icon, context.getApplicationInfo().icon);
        return remoteViews;
    }

    public static QuizNotification getInstance(){
        return QuizNotificationFactory.quiz;
    }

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
     * Returns null when the stored list is missing or empty. The recent-id history is updated
     * here, so each call counts as a send even if the caller never posts.
     */
    public QuizMsg getQuizMessage(Context context){
        String quizString = getString(context, KEY_SDK_NOTIFICATION_QUIZ_CONTENTS);
        String quizIdsString = getString(context, KEY_SDK_NOTIFICATION_QUIZ_IDS);

        // Ids of the recently sent quizzes, stored as "id-id-id"
        List<Integer> ids = new ArrayList<>();
        if(TextUtils.isEmpty(quizIdsString) == false && quizIdsString.length() > 0){
            String[] idArray = quizIdsString.split("-");
            for(String idString : idArray){
                ids.add(Integer.parseInt(idString));
            }
        }
        Gson gson = new Gson();
        List<QuizMsg> quizList = gson.fromJson(quizString, new TypeToken<List<QuizMsg>>() {
        }.getType());
        if(quizList == null || quizList.size() == 0){
            return null;
        }
        // Forget the recent ids once every quiz has been sent recently, so one can still be picked
        boolean hasUnsent = false;
        for (QuizMsg item : quizList) {
            if (item != null && !ids.contains(item.id)) {
                hasUnsent = true;
                break;
            }
        }
        if (!hasUnsent) {
            ids.clear();
        }
        // The reset above leaves at least one entry outside ids, so the random draws end. For
        // example, with quiz ids 1, 2, 3 and 4 and history 1-2-3, draws repeat until the entry
        // with id 4 comes up.
        Random random = new Random();
        QuizMsg quizMsg;
        while (true) {
            quizMsg = quizList.get(random.nextInt(quizList.size()));
            if(ids.contains(quizMsg.id)){
                continue;
            } else {
                break;
            }
        }

        if(quizMsg != null){
            // The history keeps the three newest ids: the pick is appended and the oldest is
            // dropped. For example, history 5-7-9 and a pick of 2 gives [5,7,9,2], then 7-9-2 is
            // saved.
            ids.add(quizMsg.id);
            if(ids.size() > 3){
                ids.remove(0);
            }
            StringBuffer sb = new StringBuffer();
            for(int i = 0; i < ids.size(); i++){
                sb.append(ids.get(i));
                if((i+1) < ids.size()){
                    sb.append("-");
                }
            }
            saveString(context, KEY_SDK_NOTIFICATION_QUIZ_IDS, sb.toString());
        }
        return quizMsg;
    }

    /**
     * Replaces the stored list as a whole. getQuizMessage expects a JSON array of QuizMsg.
     */
    public void addQuizContent(Context context, String content){
        saveString(context, KEY_SDK_NOTIFICATION_QUIZ_CONTENTS, content);
    }

    /**
     * Read, add one and save back, for the count returned by getQuizNotificationReceiveCount.
     */
    public void addQuizNotificationReceiveCount(Context context) {
        int count = SharedPreferencesUtils.getInstance(context).get(KEY_SDK_NOTIFICATION_QUIZ_SEND_COUNT, 0);
        count++;
        SharedPreferencesUtils.getInstance(context).save(KEY_SDK_NOTIFICATION_QUIZ_SEND_COUNT, count);
    }

    public int getQuizNotificationReceiveCount(Context context) {
        return SharedPreferencesUtils.getInstance(context).get(KEY_SDK_NOTIFICATION_QUIZ_SEND_COUNT, 0);
    }

    /**
     * Returns the decrypted stored value, or an empty string when nothing is stored, in which case
     * decryption is skipped.
     */
    private static String getString(Context context, String key) {
        String content = SharedPreferencesUtils.getInstance(context).get(key, "");
        if (!TextUtils.isEmpty(content)) {
            content = AESEncrypt.decrypt(content, Constants.AES_KEY);
        }
        return content;
    }

    /**
     * Encrypts with the shared key before storing, matching the decryption in getString.
     */
    private static void saveString(Context context, String key, String message) {
        String content = AESEncrypt.encrypt(message, Constants.AES_KEY);
        SharedPreferencesUtils.getInstance(context).save(key, content);
    }

    /**
     * Lazy holder for the single instance returned by getInstance.
     */
    private static class QuizNotificationFactory {
        private static QuizNotification quiz = new QuizNotification();
    }
}
