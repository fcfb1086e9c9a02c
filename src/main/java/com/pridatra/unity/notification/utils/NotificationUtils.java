package com.pridatra.unity.notification.utils;

import java.util.Calendar;

public class NotificationUtils {
    /**
     * Epoch millis of the next hour:minute: today while it is still ahead, else tomorrow.
     */
    public static long getNextAlarmPushTime(int hour, int minute) {
        Calendar now = Calendar.getInstance();
        Calendar calendar = (Calendar) now.clone();
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        if (!calendar.after(now)) {
            calendar.add(Calendar.DAY_OF_YEAR, 1);
        }
        return calendar.getTimeInMillis();
    }
}
