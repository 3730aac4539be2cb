package com.personal.chattranslator;

/**
 * AAPT 根据 res 目录自动生成的资源符号。
 */
@SuppressWarnings("all")
public final class R {
    private R() {
    }

    public static final class drawable {
        private drawable() {
        }

        public static int xiaobotong_logo = 0x7f07007b;
        public static int xiaobotong_mascot = 0x7f07007c;
        public static int xiaobotong_notification = 0x7f07007d;
    }

    public static final class string {
        private string() {
        }

        public static int app_name = 0x7f0d001d;
        public static int accessibility_description = 0x7f0d001b;
    }

    public static final class xml {
        private xml() {
        }
        public static int accessibility_config = 0x7f100000;
        public static int network_security_config = 0x7f100001;
    }
}
