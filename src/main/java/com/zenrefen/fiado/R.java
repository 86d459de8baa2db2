package com.zenrefen.fiado;

public final class R {
    private R() {}

    public static final class array {
        public static int com_google_android_gms_fonts_certs = 0x7f010000;
        public static int com_google_android_gms_fonts_certs_dev = 0x7f010001;
        public static int com_google_android_gms_fonts_certs_prod = 0x7f010002;

        private array() {}
    }

    public static final class color {
        public static int ic_launcher_background = 0x7f040004;

        private color() {}
    }

    public static final class drawable {
        public static int logo = 0x7f060006;

        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0a0000;
        public static int ic_launcher_foreground = 0x7f0a0001;
        public static int ic_launcher_round = 0x7f0a0002;

        private mipmap() {}
    }

    public static final class style {
        public static int Theme_ZenrefenFiado = 0x7f0c000a;

        private style() {}
    }

    public static final class xml {
        public static int file_paths = 0x7f0e0000;
        public static int network_security_config = 0x7f0e0001;

        private xml() {}
    }
}
