package com.renvelin.waiter;

public final class R {
    private R() {}

    public static final class string {
        public static int app_name = 2131689500;
        public static int web_app_url = 2131689501;
        private string() {}
    }

    public static final class id {
        public static int webView = 2131231164;
        public static int progressBar = 2131231036;
        public static int swipeRefresh = 2131231105;
        private id() {}
    }

    public static final class layout {
        public static int activity_main = 2131427356;
        private layout() {}
    }

    public static final class drawable {
        public static int ic_launcher_background = 2131165322;
        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_round = 2131558401;
        private mipmap() {}
    }

    public static final class style {
        public static int Theme_RenveLin = 2131755633;
        private style() {}
    }
}
