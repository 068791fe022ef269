package com.evnotia.android;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int ic_launcher_background = 0x7f04000f;

        public static int ic_launcher_foreground = 0x7f040010;
    }

    public static final class drawable {
        private drawable() {}

        public static int game_default = 0x7f060014;

        public static int evnotia_logo_texto = 0x7f06002d;
    }

    public static final class font {
        private font() {}

        public static int rajdhani_bold = 0x7f070000;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 0x7f0b0000;
    }

    public static final class string {
        private string() {}

        public static int app_name = 0x7f0c0003;
    }

    public static final class style {
        private style() {}

        public static int Theme_EvnoTia = 0x7f0d000b;
    }

    public static final class xml {
        private xml() {}

        public static int file_paths = 0x7f0f0000;

        public static int network_security_config = 0x7f0f0001;
    }
}
