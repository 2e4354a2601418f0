package com.torlera.strategy.battle.galaxy;

public final class R {
    private R() {}

    public static final class array {
        private array() {}

        public static int com_google_firebase_crashlytics_build_ids_arch = 2130903042;
        public static int com_google_firebase_crashlytics_build_ids_build_id = 2130903043;
        public static int com_google_firebase_crashlytics_build_ids_lib = 2130903044;
    }

    public static final class color {
        private color() {}

        public static int black = 2131099711;
    }

    public static final class drawable {
        private drawable() {}

        public static int close = 2131231026;
        public static int notif_army = 2131231598;
        public static int notif_calendar = 2131231599;
        public static int notif_clan = 2131231600;
        public static int notif_clan_wars = 2131231601;
        public static int notif_clan_wars_call = 2131231602;
        public static int notif_construction = 2131231603;
        public static int notif_default_small = 2131231604;
        public static int notif_drons = 2131231605;
        public static int notif_news = 2131231606;
        public static int notif_pvp = 2131231607;
        public static int notif_resourses = 2131231608;
        public static int notif_system = 2131231609;
        public static int notif_tournaments = 2131231610;
        public static int splash_screen = 2131231628;
    }

    public static final class id {
        private id() {}

        public static int EmptyLayout = 2131361796;
        public static int approveCellular = 2131361966;
        public static int buttonRow = 2131362024;
        public static int cancelButton = 2131362072;
        public static int downloadUI = 2131362212;
        public static int downloaderDashboard = 2131362213;
        public static int downloaderDashboard2 = 2131362214;
        public static int finishButton = 2131362322;
        public static int loadingBar = 2131362577;
        public static int loadingText = 2131362578;
        public static int mainLayout = 2131362586;
        public static int pauseButton = 2131362915;
        public static int progressAsFraction = 2131362945;
        public static int progressAsPercentage = 2131362946;
        public static int progressAverageSpeed = 2131362947;
        public static int progressBar = 2131362948;
        public static int progressTimeRemaining = 2131362949;
        public static int resultText = 2131362966;
        public static int resultUI = 2131362967;
        public static int resumeOverCellular = 2131362968;
        public static int splashview = 2131363083;
        public static int statusText = 2131363102;
        public static int textPausedParagraph1 = 2131363161;
        public static int textPausedParagraph2 = 2131363162;
        public static int versionText = 2131363351;
        public static int waitUI = 2131363387;
        public static int wifiSettingsButton = 2131363398;
    }

    public static final class layout {
        private layout() {}

        public static int empty = 2131558617;
        public static int main_exp = 2131558672;
        public static int main_view = 2131558673;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131755009;
        public static int ic_launcher_foreground = 2131755010;
        public static int status_icon = 2131755012;
    }

    public static final class string {
        private string() {}

        public static int admob_app_id = 2132017180;
        public static int app_name = 2132017236;
        public static int applovin_app_id = 2132017240;
        public static int billing_not_supported_message = 2132017527;
        public static int billing_not_supported_title = 2132017528;
        public static int cannot_connect_message = 2132017545;
        public static int cannot_connect_title = 2132017546;
        public static int clear_state = 2132017550;
        public static int close = 2132017552;
        public static int com_google_firebase_crashlytics_mapping_file_id = 2132017555;
        public static int crash_preamble = 2132017601;
        public static int crash_subject = 2132017602;
        public static int crashed = 2132017603;
        public static int crashtitle = 2132017604;
        public static int default_web_client_id = 2132017607;
        public static int facebook_app_id = 2132017859;
        public static int facebook_client_token = 2132017860;
        public static int fb_login_protocol_scheme = 2132017864;
        public static int firebase_database_url = 2132017866;
        public static int gcm_defaultSenderId = 2132017867;
        public static int get_log_failed = 2132017868;
        public static int getting_log = 2132017869;
        public static int gms_app_id = 2132017870;
        public static int google_api_key = 2132017871;
        public static int google_app_id = 2132017872;
        public static int google_crash_reporting_api_key = 2132017873;
        public static int google_storage_bucket = 2132017874;
        public static int hello = 2132017875;
        public static int loading_text = 2132017912;
        public static int project_id = 2132018075;
        public static int report = 2132018078;
        public static int restoring_transactions = 2132018079;
        public static int starting_email = 2132018096;
        public static int text_button_cancel = 2132018102;
        public static int text_button_cancel_verify = 2132018103;
        public static int text_button_pause = 2132018104;
        public static int text_button_quit = 2132018105;
        public static int text_button_resume = 2132018106;
        public static int text_button_resume_cellular = 2132018107;
        public static int text_button_wifi_settings = 2132018108;
        public static int text_paused_cellular = 2132018110;
        public static int text_paused_cellular_2 = 2132018111;
        public static int text_validation_complete = 2132018112;
        public static int text_validation_failed = 2132018113;
        public static int text_verifying_download = 2132018114;
        public static int ym_app_scheme = 2132018274;
    }

    public static final class style {
        private style() {}

        public static int NoActionBar = 2132083248;
    }

    public static final class xml {
        private xml() {}

        public static int network_security_config = 2132213767;
    }
}
