package com.pridatra.unity.notification.model;

/**
 * One stored message text; kept as JSON in the bucket of its key and language.
 */
public class MsgInfo {
    public String key;
    public String id;
    public String language;
    public String title;
    public String content;

    public MsgInfo(String key, String id, String language, String title, String content) {
        this.key = key;
        this.id = id;
        this.language = language;
        this.title = title;
        this.content = content;
    }
}
