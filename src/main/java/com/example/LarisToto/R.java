package com.example.LarisToto;

public final class R {

    public static final class color {
        public static int colorAccent = 2131034155;
        public static int colorPrimary = 2131034156;
        public static int colorPrimaryDark = 2131034157;
        public static int ic_launcher_background = 2131034179;

        private color() {
        }
    }

    public static final class drawable {
        public static int ic_launcher_background = 2131165299;
        public static int ic_launcher_foreground = 2131165300;
        public static int ic_notification = 2131165301;
        public static int splash = 2131165314;

        private drawable() {
        }
    }

    public static final class id {
        public static int gifImageView = 2131230809;
        public static int messageTextView = 2131230827;
        public static int titleTextView = 2131230894;
        public static int webview = 2131230907;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_chat_bubble = 2131427356;
        public static int activity_main = 2131427357;
        public static int activity_splash = 2131427358;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131492864;
        public static int ic_launcher_foreground = 2131492865;
        public static int ic_launcher_round = 2131492866;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 2131623964;
        public static int gcm_defaultSenderId = 2131623991;
        public static int google_api_key = 2131623992;
        public static int google_app_id = 2131623993;
        public static int google_crash_reporting_api_key = 2131623994;
        public static int google_storage_bucket = 2131623995;
        public static int project_id = 2131623996;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_LarisToto = 2131689738;

        private style() {
        }
    }

    public static final class xml {
        public static int backup_rules = 2131820544;
        public static int data_extraction_rules = 2131820545;

        private xml() {
        }
    }

    private R() {
    }
}
