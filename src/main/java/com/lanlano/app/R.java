package com.lanlano.app;

public final class R {
    private R() {}
    public static final class color {
        public static int brand_bg = 0x7f020002;
        private color() {}
    }
    public static final class drawable {
        public static int ic_launcher_bg = 0x7f040007;
        public static int ic_launcher_fg = 0x7f040008;
        private drawable() {}
    }
    public static final class mipmap {
        public static int ic_launcher = 0x7f080000;
        private mipmap() {}
    }
    public static final class style {
        public static int Theme_Lanlano = 0x7f0a000a;
        private style() {}
    }
}
