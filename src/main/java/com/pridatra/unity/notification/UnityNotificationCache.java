/*
 * Keeps notification scheduling state in shared preferences behind one process-wide instance. The
 * state covers saved alarms keyed by id, message texts grouped under key plus language, per-day
 * lists of skipped and push-delivered ids, stable request codes per id key, and layout
 * configurations. Each operation reads one stored string, decrypts it through AESEncrypt, parses
 * it with Gson into a fresh collection, changes it, then serializes, encrypts and writes the whole
 * value back, so nothing is held in memory between calls. checkCanPushAlarm consults the day lists
 * filled by addSkipAlarm and addFcmAlarm. getMessageContent reads texts stored by
 * addMessageContent and falls back to a saved default language.
 */
package com.pridatra.unity.notification;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.pridatra.unity.notification.enums.ContentType;
import com.pridatra.unity.notification.model.AlarmInfo;
import com.pridatra.unity.notification.model.MsgInfo;
import com.pridatra.unity.notification.model.NotificationLayoutConfig;
import com.pridatra.unity.notification.utils.AESEncrypt;
import com.pridatra.unity.notification.utils.SharedPreferencesUtils;
import com.pridatra.unity.notification.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * Declares no fields. All state lives under the preference keys below, so every call sees whatever
 * the previous call wrote.
 */
public class UnityNotificationCache {
    /**
     * Seed used when no last request code is stored yet. The first code handed out is one above
     * it, 8193.
     */
    private static final int REQUEST_CODE_START = 8192;
    /**
     * Values under these keys go through saveString and are stored encrypted. The exceptions are
     * SDK_NOTIFICATION_ACTIVE_ONCE, SDK_NOTIFICATION_CLICK_ACTION and
     * SDK_LAST_NOTIFICATION_REQUEST_CODE, which are written directly through
     * SharedPreferencesUtils.
     */
    public static final String SDK_NOTIFICATION_CONTENTS = "sdk_notification_contents";
    public static final String SDK_NOTIFICATION_ACTIVE_ONCE = "sdk_notification_active_once";
    public static final String SDK_NOTIFICATION_CLICK_ACTION = "notification_click_action";
    /**
     * Despite the name, this holds a JSON object mapping alarm id to AlarmInfo, not a list.
     */
    public static final String SDK_LAST_NOTIFICATION_ALARM_INFO_LIST = "sdk_last_notification_alarm_info_list";
    public static final String SDK_LAST_NOTIFICATION_REQUEST_CODE = "sdk_last_notification_request_code";
    /**
     * JSON object mapping each idKey to the integer request code assigned to it.
     */
    public static final String SDK_NOTIFICATION_REQUEST_CODES = "sdk_notification_request_codes";
    /**
     * These ids and the date below form a pair: the stored list counts only while its date equals
     * Utils.getTodayDate(). The skip pair further down works the same way.
     */
    public static final String SDK_TODAY_FCM_PUSH_NOTIFICATION_IDS = "sdk_today_fcm_push_notification_ids";
    public static final String SDK_TODAY_FCM_PUSH_NOTIFICATION_DATE = "sdk_today_fcm_push_notification_date";
    public static final String SDK_SKIP_TODAY_NOTIFICATION_IDS = "sdk_skip_today_notification_ids";
    public static final String SDK_SKIP_TODAY_NOTIFICATION_DATE = "sdk_skip_today_notification_date";
    /**
     * A single default config, used when no config is stored for a requested layout name.
     */
    public static final String SDK_NOTIFICATION_LAYOUT_CONFIG = "sdk_notification_layout_config";
    /**
     * JSON object mapping a layout name to its NotificationLayoutConfig.
     */
    public static final String SDK_NOTIFICATION_LAYOUT_CONFIG_FOR_MAP = "sdk_notification_layout_config_for_map";

    /**
     * The instance comes from a nested holder class whose static field is set when the JVM first
     * initializes that class, so it is created once, on first use.
     */
    public static UnityNotificationCache getInstance() {
        return UnityNotificationCacheFactory.cache;
    }

    /**
     * Appends id to today's push list. If the stored date is not today, or nothing is stored, the
     * old list is discarded first. For example, a stored ["a"] dated yesterday plus a call with
     * "b" saves ["b"] with today's date.
     */
    public void addFcmAlarm(Context context, String id) {
        String fcmInfoListStr = getString(context, SDK_TODAY_FCM_PUSH_NOTIFICATION_IDS);
        String nowDateStr = getString(context, SDK_TODAY_FCM_PUSH_NOTIFICATION_DATE);
        String todayDate = Utils.getTodayDate();
        Gson gson = new Gson();
        List<String> fcmInfoList = new ArrayList<String>();
        if (todayDate.equals(nowDateStr)) {
            if (!TextUtils.isEmpty(fcmInfoListStr)) {
                List<String> tmpList = gson.fromJson(fcmInfoListStr, new TypeToken<List<String>>() {
                }.getType());
                if (tmpList != null && tmpList.size() > 0) {
                    fcmInfoList.addAll(tmpList);
                }
            }
        }

        // There is no duplicate check, so adding the same id twice stores it twice; contains() in
        // checkCanPushAlarm is unaffected.
        fcmInfoList.add(id);
        String fcmInfoListStrResult = gson.toJson(fcmInfoList);
        saveString(context, SDK_TODAY_FCM_PUSH_NOTIFICATION_IDS, fcmInfoListStrResult);
        // The date is rewritten on every call, which stamps the list as belonging to today.
        saveString(context, SDK_TODAY_FCM_PUSH_NOTIFICATION_DATE, todayDate);
    }

    /**
     * Appends one text entry to the bucket for its key and language. Earlier entries in the bucket
     * are kept in insertion order, and repeated calls accumulate entries rather than replacing
     * them.
     */
    public void addMessageContent(Context context, String key, String id, String language, String title, String content) {
        String contentsListStr = getString(context, SDK_NOTIFICATION_CONTENTS);
        Map<String, List<MsgInfo>> allContentInfo = new HashMap<>();
        Gson gson = new Gson();
        if (!TextUtils.isEmpty(contentsListStr)) {
            Map<String, List<MsgInfo>> tempMap = gson.fromJson(contentsListStr, new TypeToken<Map<String, List<MsgInfo>>>() {
            }.getType());
            if (tempMap != null && tempMap.size() > 0) {
                allContentInfo.putAll(tempMap);
            }
        }
        MsgInfo msgInfo = new MsgInfo(key, id, language, title, content);

        // The bucket key is msgInfo.key, an underscore and the lower-cased language; for example,
        // key "daily" with language "EN" gives "daily_en". language must be non-null, or
        // toLowerCase throws.
        String fixedKey = msgInfo.key + "_" + language.toLowerCase();
        if (!allContentInfo.containsKey(fixedKey)) {
            allContentInfo.put(fixedKey, new ArrayList<MsgInfo>());
        }
        // Entry 0 of a bucket is what the Normal content type returns, so the first text added for
        // a key wins for that type.
        allContentInfo.get(fixedKey).add(msgInfo);

        String allContentInfoStrResult = gson.toJson(allContentInfo);
        saveString(context, SDK_NOTIFICATION_CONTENTS, allContentInfoStrResult);
    }

    /**
     * Same daily-reset pattern as addFcmAlarm, applied to the skip list: a list stamped with an
     * earlier date is dropped before id is appended.
     */
    public void addSkipAlarm(Context context, String id) {
        String skipInfoListStr = getString(context, SDK_SKIP_TODAY_NOTIFICATION_IDS);
        String nowDateStr = getString(context, SDK_SKIP_TODAY_NOTIFICATION_DATE);
        String todayDate = Utils.getTodayDate();
        Gson gson = new Gson();
        List<String> skipInfoList = new ArrayList<String>();
        if (todayDate.equals(nowDateStr)) {
            if (!TextUtils.isEmpty(skipInfoListStr)) {
                List<String> tmpList = gson.fromJson(skipInfoListStr, new TypeToken<List<String>>() {
                }.getType());
                if (tmpList != null && tmpList.size() > 0) {
                    skipInfoList.addAll(tmpList);
                }
            }
        }

        skipInfoList.add(id);
        String skipInfoListStrResult = gson.toJson(skipInfoList);
        saveString(context, SDK_SKIP_TODAY_NOTIFICATION_IDS, skipInfoListStrResult);
        saveString(context, SDK_SKIP_TODAY_NOTIFICATION_DATE, todayDate);
    }

    /**
     * Returns false when the alarm id is in today's skip list. For alarms with fcm set, it also
     * returns false when the id is in today's push list. An alarm with fcm false is never blocked
     * by the push list, even if its id appears there.
     */
    public boolean checkCanPushAlarm(Context context, AlarmInfo alarmInfo) {
        List<String> skipInfoList = getTodaySkipIds(context);
        if (skipInfoList.size() > 0) {
            if (skipInfoList.contains(alarmInfo.id)) return false;
        }
        if (!alarmInfo.fcm) return true;
        List<String> fcmInfoList = getTodayFCMPushIds(context);
        if (fcmInfoList.size() > 0) {
            if (fcmInfoList.contains(alarmInfo.id)) return false;
        }
        return true;
    }

    /**
     * Lazy holder: referencing the cache field triggers class initialization, which the JVM runs
     * once.
     */
    private static class UnityNotificationCacheFactory {
        private static UnityNotificationCache cache = new UnityNotificationCache();
    }

    /**
     * Writes an empty string through saveString in place of the alarm map. Request codes, day
     * lists and message texts are left untouched.
     */
    public void cleanAllAlarmInfo(Context context) {
        saveString(context, SDK_LAST_NOTIFICATION_ALARM_INFO_LIST, "");
    }

    /**
     * Clears every stored text bucket for all keys and languages in one write.
     */
    public void cleanMessageContents(Context context) {
        saveString(context, SDK_NOTIFICATION_CONTENTS, "");
    }

    /**
     * Returns a new list built from the map's values. Its order follows HashMap iteration and is
     * not defined, and it is empty when nothing is stored.
     */
    public List<AlarmInfo> GetAllAlarmInfo(Context context) {
        String alarmListStr = getString(context, SDK_LAST_NOTIFICATION_ALARM_INFO_LIST);

        Map<String, AlarmInfo> alarmInfoMap = new HashMap<>();
        Gson gson = new Gson();
        if (!TextUtils.isEmpty(alarmListStr)) {
            Map<String, AlarmInfo> tempMap = gson.fromJson(alarmListStr, new TypeToken<Map<String, AlarmInfo>>() {
            }.getType());
            if (tempMap != null && tempMap.size() > 0) {
                alarmInfoMap.putAll(tempMap);
            }
        }
        List<AlarmInfo> alarmInfoList = new ArrayList<>();
        alarmInfoList.addAll(alarmInfoMap.values());
        return alarmInfoList;
    }

    /**
     * Parses the full alarm map on every call. Returns null when nothing is stored or the id is
     * absent.
     */
    public AlarmInfo getAlarmInfo(Context context, String id) {
        String alarmListStr = getString(context, SDK_LAST_NOTIFICATION_ALARM_INFO_LIST);

        Map<String, AlarmInfo> alarmInfoMap = new HashMap<>();
        Gson gson = new Gson();
        if (!TextUtils.isEmpty(alarmListStr)) {
            Map<String, AlarmInfo> tempMap = gson.fromJson(alarmListStr, new TypeToken<Map<String, AlarmInfo>>() {
            }.getType());
            if (tempMap != null && tempMap.size() > 0) {
                alarmInfoMap.putAll(tempMap);
            }
        }
        if (alarmInfoMap.containsKey(id)) {
            return alarmInfoMap.get(id);
        }
        return null;
    }

    /**
     * Looks up the bucket for the alarm key plus the current language code, and picks an entry
     * according to alarmInfo.type. Whenever the chosen path finds no usable entry, including a
     * missing bucket or an unhandled type, control falls through to getDefaultMessageContent.
     */
    public MsgInfo getMessageContent(Context context, AlarmInfo alarmInfo) {
        String keyFix = "_" + Utils.getLanguageCode(context);
        String key = alarmInfo.key + keyFix;
        Map<String, List<MsgInfo>> allMessages = getAllMessageContents(context);
        if (alarmInfo.type == ContentType.Normal) {
            if (allMessages.containsKey(key)) {
                if (allMessages.get(key).size() > 0) {
                    return allMessages.get(key).get(0);
                }
            }
        } else if (alarmInfo.type == ContentType.Random) {
            if (allMessages.containsKey(key)) {
                if (allMessages.get(key).size() > 0) {
                    //random return
                    return allMessages.get(key).get(new Random().nextInt(allMessages.get(key).size()));
                }
            }
        } else if (alarmInfo.type == ContentType.RandomAll) {
            if (allMessages.containsKey(key)) {
                // RandomAll mixes entries: a title is taken from any entry with a non-empty title,
                // and the content from any entry with non-empty content, possibly a different one.
                List<MsgInfo> allTitles = new ArrayList<>();
                List<MsgInfo> allContents = new ArrayList<>();
                for (MsgInfo msgInfo : allMessages.get(key)) {
                    if (!TextUtils.isEmpty(msgInfo.title)) {
                        allTitles.add(msgInfo);
                    }
                    if (!TextUtils.isEmpty(msgInfo.content)) {
                        allContents.add(msgInfo);
                    }
                }
                // Both pools must be non-empty. A bucket whose entries all lack titles, or all
                // lack content, falls back to the default language.
                if (allTitles.size() > 0 && allContents.size() > 0) {
                    MsgInfo titleMsgInfo = allTitles.get(new Random().nextInt(allTitles.size()));
                    MsgInfo contentMsgInfo = allContents.get(new Random().nextInt(allContents.size()));
                    // The combined id joins both source ids, for example title id "3" and content
                    // id "7" give "3_7". The same entry may supply both halves, giving "3_3".
                    String id = titleMsgInfo.id + "_" + contentMsgInfo.id;
                    return new MsgInfo(alarmInfo.key, id, Utils.getLanguageCode(context), titleMsgInfo.title, contentMsgInfo.content);
                }
            }
        }
        //use default msg info
        return getDefaultMessageContent(context, alarmInfo);
    }

    /**
     * Returns false when the flag has never been saved.
     */
    public boolean getNotificationActiveOnce(Context context) {
        return SharedPreferencesUtils.getInstance(context).get(SDK_NOTIFICATION_ACTIVE_ONCE, Boolean.FALSE).booleanValue();
    }

    /**
     * Prefers the config stored for layoutName in the layout map, then the single default config.
     * The result is null when neither has been saved.
     */
    public NotificationLayoutConfig getNotificationLayoutConfig(Context context, String layoutName) {
        NotificationLayoutConfig layoutConfig = getNotificationLayoutConfigWithLayoutName(context, layoutName);
        if (layoutConfig != null) {
            return layoutConfig;
        }
        //use default layout config
        return getDefaultNotificationLayoutConfig(context);
    }

    /**
     * Gives each idKey a stable integer. A known key returns its stored code without writing
     * anything. An unknown key gets the last issued code plus one, and both the map and the
     * counter are saved. On a fresh install the first key gets 8193, the next new key 8194, and
     * asking again for the first key still returns 8193.
     */
    public int getNotificationRequestCode(Context context, String idKey) {

        String requestCodeMapStr = getString(context, SDK_NOTIFICATION_REQUEST_CODES);
        Map<String, Integer> requestCodeMap = new HashMap<>();
        Gson gson = new Gson();
        if (!TextUtils.isEmpty(requestCodeMapStr)) {
            Map<String, Integer> tempMap = gson.fromJson(requestCodeMapStr, new TypeToken<Map<String, Integer>>() {
            }.getType());
            if (tempMap != null && tempMap.size() > 0) {
                requestCodeMap.putAll(tempMap);
            }
        }

        if (requestCodeMap.size() > 0 && requestCodeMap.containsKey(idKey)) {
            return requestCodeMap.get(idKey);
        } else {
            // The counter is kept as a plain integer preference, separate from the encrypted map,
            // and defaults to REQUEST_CODE_START.
            int id = SharedPreferencesUtils.getInstance(context).get(SDK_LAST_NOTIFICATION_REQUEST_CODE, REQUEST_CODE_START).intValue();
            id++;
            requestCodeMap.put(idKey, id);
            String requestCodeMapStrResult = gson.toJson(requestCodeMap);
            saveString(context, SDK_NOTIFICATION_REQUEST_CODES, requestCodeMapStrResult);
            SharedPreferencesUtils.getInstance(context).save(SDK_LAST_NOTIFICATION_REQUEST_CODE, id);
            return id;
        }
    }

    /**
     * Removes the alarm stored under id. The map is rewritten even when id was absent, which
     * leaves the stored content the same.
     */
    public void removeAlarmInfo(Context context, String id) {
        String alarmListStr = getString(context, SDK_LAST_NOTIFICATION_ALARM_INFO_LIST);

        Map<String, AlarmInfo> alarmInfoMap = new HashMap<>();
        Gson gson = new Gson();
        if (!TextUtils.isEmpty(alarmListStr)) {
            Map<String, AlarmInfo> tempMap = gson.fromJson(alarmListStr, new TypeToken<Map<String, AlarmInfo>>() {
            }.getType());
            if (tempMap != null && tempMap.size() > 0) {
                alarmInfoMap.putAll(tempMap);
            }
        }

        if (alarmInfoMap.containsKey(id)) {
            alarmInfoMap.remove(id);
        }
        String alarmListStrResult = gson.toJson(alarmInfoMap);
        saveString(context, SDK_LAST_NOTIFICATION_ALARM_INFO_LIST, alarmListStrResult);
    }


    /**
     * Stores the alarm under its id. An existing entry with the same id is replaced rather than
     * duplicated.
     */
    public void saveAlarmInfo(Context context, AlarmInfo alarmInfo) {
        String alarmListStr = getString(context, SDK_LAST_NOTIFICATION_ALARM_INFO_LIST);

        Map<String, AlarmInfo> alarmInfoMap = new HashMap<>();
        Gson gson = new Gson();
        if (!TextUtils.isEmpty(alarmListStr)) {
            Map<String, AlarmInfo> tempMap = gson.fromJson(alarmListStr, new TypeToken<Map<String, AlarmInfo>>() {
            }.getType());
            if (tempMap != null && tempMap.size() > 0) {
                alarmInfoMap.putAll(tempMap);
            }
        }

        alarmInfoMap.put(alarmInfo.id, alarmInfo);

        String alarmListStrResult = gson.toJson(alarmInfoMap);
        saveString(context, SDK_LAST_NOTIFICATION_ALARM_INFO_LIST, alarmListStrResult);
    }

    public void setNotificationActiveOnce(Context context, boolean active) {
        SharedPreferencesUtils.getInstance(context).save(SDK_NOTIFICATION_ACTIVE_ONCE, active);
    }

    public void setNotificationClickAction(Context context, String clickAction) {
        SharedPreferencesUtils.getInstance(context).save(SDK_NOTIFICATION_CLICK_ACTION, clickAction);
    }


    /**
     * Overwrites the single default config as a whole. The layout map is not touched.
     */
    public void setNotificationLayoutConfig(Context context, String smallIcon,
                                            String largeIconS,
                                            String largeIcon,
                                            String layout,
                                            String title,
                                            String content) {
        NotificationLayoutConfig layoutConfig = new NotificationLayoutConfig(smallIcon,
                largeIconS,
                largeIcon,
                layout,
                title,
                content);
        Gson gson = new Gson();
        String resultStr = gson.toJson(layoutConfig);
        saveString(context, SDK_NOTIFICATION_LAYOUT_CONFIG, resultStr);
    }

    /**
     * Adds or replaces the config stored under its own layout value, leaving configs for other
     * layouts in place.
     */
    public void setNotificationLayoutConfigToMap(Context context, String smallIcon,
                                                 String largeIconS,
                                                 String largeIcon,
                                                 String layout,
                                                 String title,
                                                 String content) {
        NotificationLayoutConfig layoutConfig = new NotificationLayoutConfig(smallIcon,
                largeIconS,
                largeIcon,
                layout,
                title,
                content);

        String configStr = getString(context, SDK_NOTIFICATION_LAYOUT_CONFIG_FOR_MAP);
        Map<String, NotificationLayoutConfig> configMap = new HashMap<>();
        Gson gson = new Gson();
        // Unlike the other readers, there is no emptiness check here. A parse exception is printed
        // and the map starts empty, so the write below then stores a map holding only the new
        // config.
        try {
            Map<String, NotificationLayoutConfig> tempMap = gson.fromJson(configStr, new TypeToken<Map<String, NotificationLayoutConfig>>() {
            }.getType());
            if (tempMap != null && tempMap.size() > 0) {
                configMap.putAll(tempMap);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        if (configMap.containsKey(layoutConfig.layout)) {
            // Both branches leave the same single mapping for the layout. Map.replace is only
            // available from API level 24, so older devices use remove and put.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                configMap.replace(layoutConfig.layout, layoutConfig);
            }else{
                configMap.remove(layoutConfig.layout);
                configMap.put(layoutConfig.layout, layoutConfig);
            }
        } else {
            configMap.put(layoutConfig.layout, layoutConfig);
        }

        String configMapStr = gson.toJson(configMap);
        saveString(context, SDK_NOTIFICATION_LAYOUT_CONFIG_FOR_MAP, configMapStr);
    }

    /**
     * Returns null when no default config has been set. Otherwise Gson rebuilds it from the
     * decrypted JSON.
     */
    private NotificationLayoutConfig getDefaultNotificationLayoutConfig(Context context) {
        String layoutConfigStr = getString(context, SDK_NOTIFICATION_LAYOUT_CONFIG);
        if (TextUtils.isEmpty(layoutConfigStr)) {
            return null;
        }
        Gson gson = new Gson();
        return gson.fromJson(layoutConfigStr, NotificationLayoutConfig.class);
    }

    /**
     * Returns null when the layout is absent or when parsing failed and was logged by the catch
     * below.
     */
    private NotificationLayoutConfig getNotificationLayoutConfigWithLayoutName(Context context, String layout) {
        String configStr = getString(context, SDK_NOTIFICATION_LAYOUT_CONFIG_FOR_MAP);
        Map<String, NotificationLayoutConfig> configMap = new HashMap<>();
        Gson gson = new Gson();
        try {
            Map<String, NotificationLayoutConfig> tempMap = gson.fromJson(configStr, new TypeToken<Map<String, NotificationLayoutConfig>>() {
            }.getType());
            if (tempMap != null && tempMap.size() > 0) {
                configMap.putAll(tempMap);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        if (configMap.containsKey(layout)) {
            return configMap.get(layout);
        }
        return null;
    }

    /**
     * Returns a fresh map on each call, empty when nothing is stored. Callers may read it freely
     * without affecting storage.
     */
    private Map<String, List<MsgInfo>> getAllMessageContents(Context context) {
        String contentsListStr = getString(context, SDK_NOTIFICATION_CONTENTS);
        Map<String, List<MsgInfo>> allContentInfo = new HashMap<>();
        Gson gson = new Gson();

        if (!TextUtils.isEmpty(contentsListStr)) {
            Map<String, List<MsgInfo>> tempMap = gson.fromJson(contentsListStr, new TypeToken<Map<String, List<MsgInfo>>>() {
            }.getType());
            if (tempMap != null && tempMap.size() > 0) {
                allContentInfo.putAll(tempMap);
            }
        }
        return allContentInfo;
    }

    /**
     * Repeats the selection rules of getMessageContent, but uses the language code saved under
     * KEY_SDK_NOTIFICATION_LANGUAGE_CODE, lower-cased. Returns null at once when no default
     * language is saved.
     */
    private MsgInfo getDefaultMessageContent(Context context, AlarmInfo alarmInfo) {
        String defaultlanguage = SharedPreferencesUtils.getInstance(context).get(Constants.KEY_SDK_NOTIFICATION_LANGUAGE_CODE, "");
        if (TextUtils.isEmpty(defaultlanguage)) return null;
        String keyFix = "_" + defaultlanguage.toLowerCase();
        String key = alarmInfo.key + keyFix;
        Map<String, List<MsgInfo>> allMsgInfo = getAllMessageContents(context);
        if (alarmInfo.type == ContentType.Normal) {
            if (allMsgInfo.containsKey(key)) {
                if (allMsgInfo.get(key).size() > 0) {
                    //return first
                    return allMsgInfo.get(key).get(0);
                }
            }
        } else if (alarmInfo.type == ContentType.Random) {
            if (allMsgInfo.containsKey(key)) {
                if (allMsgInfo.get(key).size() > 0) {
                    //random return
                    return allMsgInfo.get(key).get(new Random().nextInt(allMsgInfo.get(key).size()));
                }
            }
        } else if (alarmInfo.type == ContentType.RandomAll) {
            if (allMsgInfo.containsKey(key)) {
                List<MsgInfo> allTitles = new ArrayList<>();
                List<MsgInfo> allContents = new ArrayList<>();
                for (MsgInfo msgInfo : allMsgInfo.get(key)) {
                    if (!TextUtils.isEmpty(msgInfo.title)) {
                        allTitles.add(msgInfo);
                    }
                    if (!TextUtils.isEmpty(msgInfo.content)) {
                        allContents.add(msgInfo);
                    }
                }
                if (allTitles.size() > 0 && allContents.size() > 0) {
                    MsgInfo titleMsgInfo = allTitles.get(new Random().nextInt(allTitles.size()));
                    MsgInfo contentMsgInfo = allContents.get(new Random().nextInt(allContents.size()));
                    String id = titleMsgInfo.id + "_" + contentMsgInfo.id;
                    // The combined entry records the device language code from Utils, not the
                    // default language used for the lookup.
                    return new MsgInfo(alarmInfo.key, id, Utils.getLanguageCode(context), titleMsgInfo.title, contentMsgInfo.content);
                }
            }
        }
        // Reached when no bucket or entry matches, so getMessageContent can also return null and
        // callers must handle that.
        return null;
    }

    /**
     * Decrypts only non-empty stored values. A missing preference returns the empty default
     * unchanged.
     */
    private static String getString(Context context, String key) {
        String str = SharedPreferencesUtils.getInstance(context).get(key, "");
        if (!TextUtils.isEmpty(str)) {
            str = AESEncrypt.decrypt(str, Constants.AES_KEY);
        }
        return str;
    }

    /**
     * Every value is encrypted before saving, including empty ones written by the clean methods.
     */
    private static void saveString(Context context, String key, String value) {
        value = AESEncrypt.encrypt(value, Constants.AES_KEY);
        SharedPreferencesUtils.getInstance(context).save(key, value);
    }

    /**
     * Read-only counterpart of addFcmAlarm. A list stamped with an earlier date yields an empty
     * result but stays in storage until the next add replaces it.
     */
    private List<String> getTodayFCMPushIds(Context context) {
        String fcmInfoListStr = getString(context, SDK_TODAY_FCM_PUSH_NOTIFICATION_IDS);
        String nowDateStr = getString(context, SDK_TODAY_FCM_PUSH_NOTIFICATION_DATE);
        String todayDate = Utils.getTodayDate();

        Gson gson = new Gson();
        List<String> fcmInfoList = new ArrayList<>();
        if (todayDate.equals(nowDateStr)) {
            if (!TextUtils.isEmpty(fcmInfoListStr)) {
                List<String> tmpList = gson.fromJson(fcmInfoListStr, new TypeToken<List<String>>() {
                }.getType());
                if (tmpList != null && tmpList.size() > 0) {
                    fcmInfoList.addAll(tmpList);
                }
            }
        }
        return fcmInfoList;
    }

    /**
     * Read-only counterpart of addSkipAlarm, with the same date rule: ids saved on an earlier day
     * are ignored here without being removed.
     */
    private List<String> getTodaySkipIds(Context context) {
        String skipInfoListStr = getString(context, SDK_SKIP_TODAY_NOTIFICATION_IDS);
        String nowDateStr = getString(context, SDK_SKIP_TODAY_NOTIFICATION_DATE);
        String todayDate = Utils.getTodayDate();

        Gson gson = new Gson();
        List<String> skipInfoList = new ArrayList<String>();
        if (todayDate.equals(nowDateStr)) {
            if (!TextUtils.isEmpty(skipInfoListStr)) {
                List<String> tmpList = gson.fromJson(skipInfoListStr, new TypeToken<List<String>>() {
                }.getType());
                if (tmpList != null && tmpList.size() > 0) {
                    skipInfoList.addAll(tmpList);
                }
            }
        }
        return skipInfoList;
    }
}
