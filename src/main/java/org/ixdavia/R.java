package org.ixdavia;

public final class R {
    private R() {}

    public static final class color {
        public static int acc = 2131034137;
        public static int icon_bg = 2131034208;
        public static int mut = 2131034863;
        public static int ok = 2131034866;
        public static int okbg = 2131034867;
        public static int warn = 2131034890;
        public static int warnbg = 2131034891;
        private color() {}
    }

    public static final class drawable {
        public static int ic_launcher_fg = 2131165328;
        private drawable() {}
    }

    public static final class id {
        public static int again = 2131230792;
        public static int ask = 2131230804;
        public static int chat = 2131230836;
        public static int chatScroll = 2131230837;
        public static int coordNote = 2131230856;
        public static int coords = 2131230858;
        public static int details = 2131230878;
        public static int historyList = 2131230941;
        public static int host = 2131230947;
        public static int msg = 2131231010;
        public static int nav = 2131231035;
        public static int navAssist = 2131231036;
        public static int navHistory = 2131231037;
        public static int navScan = 2131231038;
        public static int pageAssist = 2131231078;
        public static int pageHistory = 2131231079;
        public static int pageScan = 2131231080;
        public static int pass = 2131231086;
        public static int pendingNote = 2131231091;
        public static int place = 2131231094;
        public static int question = 2131231100;
        public static int save = 2131231112;
        public static int saveMsg = 2131231113;
        public static int scanIntro = 2131231118;
        public static int server = 2131231138;
        public static int shot = 2131231142;
        public static int signIn = 2131231146;
        public static int signOut = 2131231147;
        public static int syncNow = 2131231180;
        public static int takePhoto = 2131231195;
        public static int user = 2131231236;
        public static int variety = 2131231237;
        public static int varietyOther = 2131231238;
        public static int verdict = 2131231239;
        public static int verdictBody = 2131231240;
        public static int verdictScore = 2131231241;
        public static int verdictTitle = 2131231242;
        public static int who = 2131231254;
        private id() {}
    }

    public static final class layout {
        public static int activity_login = 2131427356;
        public static int activity_main = 2131427357;
        public static int page_assist = 2131427433;
        public static int page_history = 2131427434;
        public static int page_scan = 2131427435;
        private layout() {}
    }

    public static final class menu {
        public static int nav = 2131558400;
        private menu() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131623936;
        public static int ic_launcher_round = 2131623937;
        private mipmap() {}
    }

    public static final class string {
        public static int all_uploaded = 2131755035;
        public static int analysing = 2131755036;
        public static int app_name = 2131755038;
        public static int assist_hint = 2131755040;
        public static int assist_intro = 2131755041;
        public static int assist_no_key = 2131755042;
        public static int assist_offline = 2131755043;
        public static int assist_title = 2131755044;
        public static int clear_body = 2131755061;
        public static int coords = 2131755063;
        public static int coords_auto = 2131755064;
        public static int coords_none = 2131755065;
        public static int detection_score = 2131755066;
        public static int err_generic = 2131755067;
        public static int history_empty = 2131755074;
        public static int location = 2131755077;
        public static int location_denied = 2131755078;
        public static int location_hint = 2131755079;
        public static int model_failed = 2131755118;
        public static int no_camera = 2131755181;
        public static int no_server = 2131755182;
        public static int not_diagnosis = 2131755183;
        public static int offline_note = 2131755184;
        public static int password = 2131755185;
        public static int pending_count = 2131755191;
        public static int pending_one = 2131755192;
        public static int regions = 2131755193;
        public static int result_clear = 2131755194;
        public static int result_suspected = 2131755195;
        public static int retake = 2131755196;
        public static int save_scan = 2131755197;
        public static int saved = 2131755198;
        public static int saved_alert = 2131755199;
        public static int scan_again = 2131755200;
        public static int scan_intro = 2131755201;
        public static int send = 2131755206;
        public static int server = 2131755207;
        public static int server_hint = 2131755208;
        public static int sign_in = 2131755211;
        public static int sign_in_failed = 2131755212;
        public static int sign_in_local = 2131755213;
        public static int sign_out = 2131755214;
        public static int sources = 2131755215;
        public static int suspected_body = 2131755217;
        public static int sync_now = 2131755218;
        public static int tab_assist = 2131755219;
        public static int tab_history = 2131755220;
        public static int tab_scan = 2131755221;
        public static int take_photo = 2131755222;
        public static int thinking = 2131755223;
        public static int uploaded = 2131755224;
        public static int username = 2131755225;
        public static int variety = 2131755226;
        public static int variety_hint = 2131755227;
        public static int variety_other = 2131755228;
        private string() {}
    }

    public static final class style {
        public static int Theme_IxdaVia = 2131821172;
        private style() {}
    }

    public static final class xml {
        public static int file_paths = 2131951616;
        private xml() {}
    }
}
