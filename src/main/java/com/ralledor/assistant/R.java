package com.ralledor.assistant;

public final class R {
    private R() {}

    public static final class color {
        private color() {}
        public static int bg = 0x7f010000;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_nova = 0x7f020000;
    }

    public static final class string {
        private string() {}
        public static int access_desc = 0x7f030000;
    }

    public static final class style {
        private style() {}
        public static int Nova = 0x7f040000;
    }

    public static final class xml {
        private xml() {}
        public static int nova_access = 0x7f050000;
    }
}
