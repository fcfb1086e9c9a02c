package com.pridatra.unity.notification.enums;

/**
 * How a notification's text is picked from the messages stored for its key.
 */
public enum ContentType {
    Normal,
    Random,
    RandomAll
}
