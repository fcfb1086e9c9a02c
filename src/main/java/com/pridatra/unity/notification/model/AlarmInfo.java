/*
 * Mutable record of one alarm: ids, content type, hour and minute, loop, quiz and push flags,
 * action, event names and layout.
 */
package com.pridatra.unity.notification.model;

import com.pridatra.unity.notification.enums.ContentType;

public class AlarmInfo {
    public String id;
    public String key;
    public ContentType type;
    public int hour;
    public int minute;
    public boolean loop;
    public boolean quiz;
    public boolean fcm;
    public String action;
    public String clickEvent;
    public String pushEvent;
    public String layoutName;
}
