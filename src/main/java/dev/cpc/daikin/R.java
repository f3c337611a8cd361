package dev.cpc.daikin;

public final class R {
    private R() {}

    public static final class color {
        private color() {}
        public static int cpc_accent = 0x7f05003a;
        public static int cpc_bg     = 0x7f05003b;
        public static int ic_launcher_background = 0x7f05006c;
    }

    public static final class drawable {
        private drawable() {}
        public static int gear_bg             = 0x7f070099;
        public static int ic_arrow_back       = 0x7f07009c;
        public static int ic_gear             = 0x7f0700a6;
        public static int ic_launcher_foreground = 0x7f0700a8;
        public static int ic_stat_sync        = 0x7f0700b1;
    }

    public static final class id {
        private id() {}
        public static int accountEmail          = 0x7f080030;
        public static int action_open_external  = 0x7f080041;
        public static int action_print          = 0x7f080042;
        public static int action_share          = 0x7f080043;
        public static int checkUpdatesButton    = 0x7f080067;
        public static int emailField            = 0x7f08009f;
        public static int lastSync              = 0x7f0800d7;
        public static int libraryStats          = 0x7f0800dc;
        public static int loadingSpinner        = 0x7f0800e3;
        public static int notifCategoriesBox    = 0x7f08012a;
        public static int pageContainer         = 0x7f080141;
        public static int pageError             = 0x7f080142;
        public static int pageImage             = 0x7f080143;
        public static int pageIndicator         = 0x7f080144;
        public static int pageList              = 0x7f080145;
        public static int pageSpinner           = 0x7f080146;
        public static int passwordField         = 0x7f08014c;
        public static int pushSwitch            = 0x7f080159;
        public static int settingsButton        = 0x7f08017c;
        public static int signInButton          = 0x7f080181;
        public static int signOutButton         = 0x7f080182;
        public static int signedInBox           = 0x7f080183;
        public static int signedOutBox          = 0x7f080184;
        public static int storageStats          = 0x7f08019e;
        public static int syncNowButton         = 0x7f0801a2;
        public static int toolbar               = 0x7f0801c6;
        public static int versionText           = 0x7f0801da;
        public static int webView               = 0x7f0801e2;
        public static int wifiOnlySwitch        = 0x7f0801e4;
    }

    public static final class layout {
        private layout() {}
        public static int activity_main   = 0x7f0b001c;
        public static int activity_pdf_viewer = 0x7f0b001d;
        public static int activity_settings   = 0x7f0b001e;
        public static int item_pdf_page   = 0x7f0b0031;
    }

    public static final class menu {
        private menu() {}
        public static int pdf_viewer      = 0x7f0d0000;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher       = 0x7f0e0000;
        public static int ic_launcher_round = 0x7f0e0001;
    }

    public static final class string {
        private string() {}
        public static int account               = 0x7f11001b;
        public static int app_name              = 0x7f11001d;
        public static int app_section           = 0x7f11001e;
        public static int check_updates         = 0x7f110030;
        public static int email                 = 0x7f110044;
        public static int gcm_defaultSenderId   = 0x7f11004b;
        public static int google_api_key        = 0x7f11004c;
        public static int google_app_id         = 0x7f11004d;
        public static int google_crash_reporting_api_key = 0x7f11004e;
        public static int google_storage_bucket = 0x7f11004f;
        public static int library               = 0x7f110053;
        public static int notif_enable_failed   = 0x7f1100b8;
        public static int notif_permission_denied = 0x7f1100b9;
        public static int notifications         = 0x7f1100ba;
        public static int password              = 0x7f1100bb;
        public static int pdf_open_external     = 0x7f1100c1;
        public static int pdf_open_failed       = 0x7f1100c2;
        public static int pdf_page              = 0x7f1100c3;
        public static int pdf_page_error        = 0x7f1100c4;
        public static int pdf_print             = 0x7f1100c5;
        public static int pdf_share             = 0x7f1100c6;
        public static int project_id            = 0x7f1100c7;
        public static int push_notifications    = 0x7f1100c8;
        public static int settings              = 0x7f1100cd;
        public static int sign_in               = 0x7f1100d0;
        public static int sign_out              = 0x7f1100d1;
        public static int sync_now              = 0x7f1100d3;
        public static int wifi_only             = 0x7f1100d4;
    }

    public static final class style {
        private style() {}
        public static int PdfToolbarTitle = 0x7f120136;
        public static int SectionHeader   = 0x7f120156;
        public static int Theme_CPC       = 0x7f120223;
    }

    public static final class xml {
        private xml() {}
        public static int file_paths = 0x7f140000;
    }
}
