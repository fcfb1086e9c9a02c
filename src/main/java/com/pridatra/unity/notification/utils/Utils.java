package com.pridatra.unity.notification.utils;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Utils {
    /**
     * Today's local date, e.g. "2026-12-16"; the day-scoped lists are tagged with it.
     */
    public static String getTodayDate() {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
    }

    /**
     * The device's language code in lower case, e.g. "en".
     */
    public static String getLanguageCode(Context context) {
        return context.getResources().getConfiguration().locale.getLanguage().toLowerCase(Locale.US);
    }
}
