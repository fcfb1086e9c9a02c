/*
 * Shared constants: SharedPreferences keys for the close, language and FCM settings that
 * UnityNotification writes, plus integer codes naming where a push came from.
 */
package com.pridatra.unity.notification;

public class Constants {

    public static final String AES_KEY = "YOUR_AES_KEY";

    public static final String SDK_VERSION = "1.0.1";

    public static final String KEY_SDK_NOTIFICATION_CLOSE = "sdk_notification_close";
    public static final String KEY_SDK_NOTIFICATION_LANGUAGE_CODE = "sdk_notification_language_code";
    public static final String KEY_SDK_SUPPORT_FCM = "sdk_support_fcm";


    public static final int PUSH_FROM_NATIVE = 1;
    public static final int PUSH_FROM_FCM = 2;
    public static final int PUSH_FROM_NOTIFICATION = 3;

}
