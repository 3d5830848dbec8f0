package com.sytaza.st;

/**
 * Minimal `R` class: the resource ids this module references.
 */
public final class R {

    private R() {}

    public static final class string {
        private string() {}
        public static int app_name = 0x7f030000;
    }

    public static final class drawable {
        private drawable() {}
        public static int launcher_cover = 0x7f010000;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f020000;
    }
}
