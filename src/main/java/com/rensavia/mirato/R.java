package com.rensavia.mirato;

public final class R {

    private R() {}

    public static final class color {
        public static int mirato_launcher_background = 2131034188;

        private color() {}
    }

    public static final class drawable {
        public static int ic_mirato_foreground = 2131165298;
        public static int ic_mirato_monochrome = 2131165299;
        public static int launch_background = 2131165300;

        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131492864;

        private mipmap() {}
    }

    public static final class style {
        public static int LaunchTheme = 2131624097;
        public static int NormalTheme = 2131624098;

        private style() {}
    }

    public static final class xml {
        public static int backup_rules = 2131755008;
        public static int feedback_file_paths = 2131755009;

        private xml() {}
    }
}
