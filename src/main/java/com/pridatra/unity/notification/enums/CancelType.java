package com.pridatra.unity.notification.enums;

/**
 * How cancelNotification stops an alarm: Once skips today only, Always removes it.
 */
public enum CancelType {
    Once,
    Always
}
