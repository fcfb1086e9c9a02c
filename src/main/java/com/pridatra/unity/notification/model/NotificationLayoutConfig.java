/*
 * Holds icon names, layout name, title and body text for one notification layout, as public fields
 * set by the constructor.
 */
package com.pridatra.unity.notification.model;

public class NotificationLayoutConfig {
    public String smallIcon;
    public String largeIcon;
    public String largeIconS;
    public String layout;
    public String title;
    public String content;

    /**
     * Arguments take largeIconS before largeIcon, the reverse of the field order.
     */
    public NotificationLayoutConfig(String smallIcon, String largeIconS, String largeIcon, String layout, String title, String content) {
        this.smallIcon = smallIcon;
        this.largeIcon = largeIcon;
        this.largeIconS = largeIconS;
        this.layout = layout;
        this.title = title;
        this.content = content;
    }
}
