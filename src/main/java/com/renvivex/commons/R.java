package com.renvivex.commons;

public final class R {
    public static final class style {
        public static final int AppBaseTheme = 0x7f0c000b;
        public static final int AppTheme = 0x7f0c008b;
    }

    public static final class string {
        public static final int app_name = 0x7f090015;
    }
}
