package com.britevo.mobile;

public final class R {
    private R() {}

    public static final class xml {
        private xml() {}

        public static int accessibility_config = 0x7f100000;
        public static int network_security_config = 0x7f100001;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 0x7f0c0000;
    }

    public static final class drawable {
        private drawable() {}

        public static int logo = 0x7f07006c;
    }

    public static final class string {
        private string() {}

        public static int app_name = 0x7f0d001c;
        public static int service_desc = 0x7f0d0030;
        public static int service_name = 0x7f0d0031;
    }
}
