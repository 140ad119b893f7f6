package br.com.mitatra.entregador;

public final class R {
    public static final class color {
        public static final int launcher_background = 0x7f010000;
    }

    public static final class drawable {
        public static final int ic_notification = 0x7f020000;
        public static final int ic_whatsapp = 0x7f020001;
        public static final int launcher_foreground = 0x7f020002;
        public static final int login_eye = 0x7f020003;
        public static final int login_lock = 0x7f020004;
        public static final int login_route = 0x7f020005;
        public static final int login_user = 0x7f020006;
    }

    public static final class font {
        public static final int dm_sans = 0x7f030000;
        public static final int letsgo_font = 0x7f030001;
        public static final int manrope = 0x7f030002;
        public static final int roboto_italic = 0x7f030003;
        public static final int roboto_regular = 0x7f030004;
    }

    public static final class mipmap {
        public static final int ic_launcher = 0x7f040000;
    }

    public static final class raw {
        public static final int letsgo_alert = 0x7f050000;
    }

    public static final class style {
        public static final int LetsGoTheme = 0x7f060000;
    }

    public static final class xml {
        public static final int network_security_config = 0x7f070000;
    }
}
