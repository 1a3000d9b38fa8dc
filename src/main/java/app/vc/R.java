package app.vc;

/** Resource ids. */
public final class R {
    private R() {}

    public static final class string {
        private string() {}

        public static int app_name = 0x7f090000;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 0x7f080000;
    }

    public static final class drawable {
        private drawable() {}

        public static int ic_fg = 0x7f040000;
    }

    public static final class color {
        private color() {}

        public static int ic_bg = 0x7f020002;
    }
}
