package com.pridatra.unity.notification;

public final class R {
    private R() {}

    public static final class drawable {
        public static final int ic_sdk_default_background=2131230993;
        public static final int ic_sdk_default_hand = 2131230994;
        public static final int ic_sdk_default_play = 2131230995;
        public static final int quiz_notify_bg = 2131231012;
        public static final int quiz_notify_button = 2131231013;
        public static final int quiz_notify_close = 2131231014;


        private drawable() {}
    }

    public static final class layout {
        public static final int quiz_notiification_layout = 2131558481;
        public static final int sdk_default_notification_layout = 2131558482;

        private layout() {}
    }

    public static final class id {
        public static final int iv_sdk_default_icon = 2131361998;
        public static final int iv_sdk_quiz_icon = 2131361999;
        public static final int tv_sdk_default_notification_content = 2131362382;
        public static final int tv_sdk_default_notification_title = 2131362383;
        public static final int tv_sdk_quiz_answer_a = 2131362384;
        public static final int tv_sdk_quiz_answer_b = 2131362385;
        public static final int tv_sdk_quiz_content = 2131362386;

        private id() {}
    }

}
