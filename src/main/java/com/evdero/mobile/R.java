package com.evdero.mobile;

/** Minimal resource constants used by this fixed-resource app. */
public final class R {
    private R() {}

    public static final class drawable {
        public static int app_logo = 0x7f040000;

        private drawable() {}
    }

    public static final class style {
        public static int AppTheme = 0x7f090000;

        private style() {}
    }

    public static final class string {
        public static int app_name = 0x7f080001;

        private string() {}
    }

    public static final class xml {
        public static int network_security_config = 0x7f0b0000;

        private xml() {}
    }
}
