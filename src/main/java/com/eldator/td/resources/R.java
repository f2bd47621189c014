package com.eldator.td.resources;

public final class R {
    private R() {}

    public static final class xml {
        public static final int network_security_config = 0x7f0e0000;

        private xml() {}
    }

    public static final class drawable {
        public static final int icon_large = 0x7f060081;
        public static final int icon_small = 0x7f060082;

        private drawable() {}
    }
}
