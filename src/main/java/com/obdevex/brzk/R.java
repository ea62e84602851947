package com.obdevex.brzk;

public final class R {
    private R() {}

    public static final class drawable {
        public static int ic_launcher = 2131034193;
        public static int ruben_pointing = 2131034206;
        public static int splash = 2131034207;
        public static int tv_banner = 2131034208;

        private drawable() {}
    }
}
