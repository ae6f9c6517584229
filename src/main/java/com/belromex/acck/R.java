package com.belromex.acck;

public final class R {
    private R() {}

    @SuppressWarnings({"ALL", "JavadocDeclaration"})
    public static final class attr {
        private attr() {}

        public static int boxBkColor = 2130772096;
        public static int markerColor = 2130772695;
    }

    @SuppressWarnings({"ALL", "JavadocDeclaration"})
    public static final class color {
        private color() {}

        public static int black = 2131034145;
        public static int icon_color = 2131034219;
        public static int main_10 = 2131034652;
        public static int main_10_dark = 2131034653;
        public static int main_20 = 2131034654;
        public static int main_20_dark = 2131034655;
        public static int main_90 = 2131034656;
        public static int main_90_dark = 2131034657;
        public static int move_marker = 2131034822;
        public static int move_marker_dark = 2131034823;
        public static int white = 2131034903;
    }

    @SuppressWarnings({"ALL", "JavadocDeclaration"})
    public static final class drawable {
        private drawable() {}

        public static int acck_small_icon = 2131165303;
        public static int ic_launcher_back = 2131165350;
        public static int ic_launcher_fore = 2131165351;
    }

    @SuppressWarnings({"ALL", "JavadocDeclaration"})
    public static final class id {
        private id() {}

        public static int cfmBtn = 2131230830;
        public static int cfmEb = 2131230831;
        public static int cfmRmk = 2131230832;
        public static int cfmTitle = 2131230833;
        public static int cmdEb = 2131230846;
        public static int cmdTb = 2131230847;
        public static int cmd_okBtn = 2131230848;
        public static int dstAddBtn = 2131230896;
        public static int dstArea = 2131230897;
        public static int dstTitle = 2131230898;
        public static int dst_cancelBtn = 2131230899;
        public static int dst_cfmArea = 2131230900;
        public static int dst_delBtn = 2131230901;
        public static int dst_dstArea = 2131230902;
        public static int dst_okBtn = 2131230903;
        public static int dstsList = 2131230904;
        public static int emailEb = 2131230913;
        public static int emailTitle = 2131230914;
        public static int endBtn = 2131230917;
        public static int excArea = 2131230921;
        public static int excFmEb = 2131230922;
        public static int excRmk = 2131230923;
        public static int excTitle = 2131230924;
        public static int excToEb = 2131230925;
        public static int fromToText = 2131230944;
        public static int helpBtn = 2131230956;
        public static int htmlWebView = 2131230963;
        public static int html_okBtn = 2131230964;
        public static int main_topLayout = 2131230994;
        public static int motMark = 2131231029;
        public static int periArea = 2131231104;
        public static int periEb = 2131231105;
        public static int periNext = 2131231106;
        public static int periRmk = 2131231107;
        public static int periTitle = 2131231108;
        public static int periUnit = 2131231109;
        public static int startBtn = 2131231178;
        public static int tagArea = 2131231190;
        public static int tagEb = 2131231191;
        public static int tagTitle = 2131231192;
        public static int testBtn = 2131231206;
        public static int textTb = 2131231213;
        public static int text_okBtn = 2131231218;
        public static int thdArea = 2131231225;
        public static int thdEb = 2131231226;
        public static int thdRmk = 2131231227;
        public static int thdTitle = 2131231228;
        public static int thdUnit = 2131231229;
        public static int timeUnit = 2131231231;
    }

    @SuppressWarnings({"ALL", "JavadocDeclaration"})
    public static final class layout {
        private layout() {}

        public static int activity_main = 2131427356;
        public static int cmd_activity = 2131427357;
        public static int dst_dlg = 2131427374;
        public static int html_activity = 2131427375;
        public static int text_activity = 2131427439;
    }

    @SuppressWarnings({"ALL", "JavadocDeclaration"})
    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131558400;
        public static int ic_launcher_round = 2131558401;
    }

    @SuppressWarnings({"ALL", "JavadocDeclaration"})
    public static final class raw {
        private raw() {}

        public static int help_text = 2131689472;
    }

    @SuppressWarnings({"ALL", "JavadocDeclaration"})
    public static final class string {
        private string() {}

        public static int app_name = 2131755036;
        public static int dst_title = 2131755073;
        public static int exc_title = 2131755076;
        public static int peri_title = 2131755188;
        public static int thd_title = 2131755196;
    }

    @SuppressWarnings({"ALL", "JavadocDeclaration"})
    public static final class style {
        private style() {}

        public static int Base_Theme_ACCK = 2131820619;
        public static int Theme_ACCK = 2131821068;
    }

    @SuppressWarnings({"ALL", "JavadocDeclaration"})
    public static final class xml {
        private xml() {}

        public static int backup_rules = 2131951616;
        public static int data_extraction_rules = 2131951617;
    }
}
