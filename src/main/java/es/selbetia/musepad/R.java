package es.selbetia.musepad;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int icon=0x7f020000;
    }
    public static final class string {
        public static final int app_name=0x7f030006;
        public static final int rate_later=0x7f030001;
        public static final int rate_link=0x7f030005;
        public static final int rate_no=0x7f030002;
        public static final int rate_text=0x7f030004;
        public static final int rate_title=0x7f030003;
        public static final int rate_yes=0x7f030000;
    }
    public static final class style {
        public static final int AppBaseTheme=0x7f040000;
        public static final int AppTheme=0x7f040001;
    }
}
