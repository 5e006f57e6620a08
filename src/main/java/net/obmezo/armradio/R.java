package net.obmezo.armradio;

public final class R {
    private R() {}
    public static final class color {
        private color() {}
        public static int colorOnBackground=0x7f06002f;
        public static int colorOnPrimary=0x7f060030;
        public static int colorOnSecondary=0x7f060031;
        public static int colorPrimary=0x7f060032;
        public static int colorPrimaryVariant=0x7f060033;
        public static int colorSecondary=0x7f060034;
        public static int windowBackground=0x7f0603c0;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_launcher_background=0x7f0800e4;
        public static int ic_launcher_foreground=0x7f0800e5;
        public static int ic_next_arrow=0x7f0800ee;
        public static int ic_play_arrow=0x7f0800ef;
        public static int ic_previous_arrow=0x7f0800f0;
        public static int ic_stop_arrow=0x7f0800f2;
        public static int icon=0x7f0800f3;
        public static int icon_monochrome=0x7f0800f4;
        public static int wave=0x7f080141;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher=0x7f0f0000;
        public static int ic_launcher_background=0x7f0f0001;
        public static int ic_launcher_foreground=0x7f0f0002;
        public static int ic_launcher_monochrome=0x7f0f0003;
    }

    public static final class string {
        private string() {}
        public static int add_button_text=0x7f11001b;
        public static int add_station_name_label=0x7f11001c;
        public static int add_station_title=0x7f11001d;
        public static int add_station_url_label=0x7f11001e;
        public static int app_name=0x7f110020;
        public static int cancel_button_text=0x7f11002f;
        public static int confirm_delete_message=0x7f110036;
        public static int confirm_delete_title=0x7f110037;
        public static int delete_button_text=0x7f11003a;
        public static int edit_button_text=0x7f11003c;
        public static int edit_station_title=0x7f11003d;
        public static int error_fix_errors=0x7f11003f;
        public static int error_name_duplicate=0x7f110041;
        public static int error_url_invalid=0x7f110042;
        public static int fill_all_fields=0x7f11009a;
        public static int loading_stations=0x7f1100a0;
        public static int menu_author=0x7f11010a;
        public static int menu_change_language=0x7f11010b;
        public static int menu_change_theme_dark=0x7f11010c;
        public static int menu_change_theme_light=0x7f11010d;
        public static int menu_exit=0x7f11010e;
        public static int menu_project_website=0x7f11010f;
        public static int menu_rate_app=0x7f110110;
        public static int notification_channel_description=0x7f110157;
        public static int notification_channel_name=0x7f110158;
        public static int tab_all=0x7f11016e;
        public static int tab_favorites=0x7f11016f;
    }

    public static final class style {
        private style() {}
        public static int Theme_ArmRadio=0x7f12028e;
    }

    public static final class xml {
        private xml() {}
        public static int automotive_app_desc=0x7f140000;
        public static int backup_rules=0x7f140001;
        public static int data_extraction_rules=0x7f140002;
        public static int locales_config=0x7f140003;
        public static int network_security_config=0x7f140008;
    }
}
