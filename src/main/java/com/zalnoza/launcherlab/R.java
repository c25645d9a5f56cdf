package com.zalnoza.launcherlab;

public final class R {
    private R() {}

    public static final class xml {
        public static int phone_device_filter = 2130837504;
        private xml() {}
    }

    public static final class drawable {
        public static int ic_autohu_launcher = 2130771974;

        public static int autohu_donation_qr = 2130771973;
        public static int alsvin_black_studio = 2130771968;
        public static int alsvin_blue_studio = 2130771969;
        public static int alsvin_red_studio = 2130771970;
        public static int alsvin_silver_studio = 2130771971;
        public static int alsvin_white_studio = 2130771972;

        private drawable() {}
    }
}
