package com.briretra.oa.workbench;

public final class R {
    public static final class color {
        public static final int brand = 2130771968;
        public static final int launcher_red = 2130771969;
    }

    public static final class drawable {
        public static final int joy_smile = 2130837504;
        public static final int pm_back = 2130837505;
        public static final int pm_bell = 2130837506;
        public static final int pm_box = 2130837507;
        public static final int pm_calendar = 2130837508;
        public static final int pm_camera = 2130837509;
        public static final int pm_check = 2130837510;
        public static final int pm_clock = 2130837511;
        public static final int pm_fees = 2130837512;
        public static final int pm_home = 2130837513;
        public static final int pm_more = 2130837514;
        public static final int pm_palette = 2130837515;
        public static final int pm_report = 2130837516;
        public static final int pm_return = 2130837517;
        public static final int pm_right = 2130837518;
        public static final int pm_scan = 2130837519;
        public static final int pm_search = 2130837520;
        public static final int pm_sites = 2130837521;
        public static final int pm_update = 2130837522;
        public static final int pm_user = 2130837523;
    }

    public static final class font {
        public static final int langzheng = 2130903040;
        public static final int langzheng_bold = 2130903041;
        public static final int langzheng_regular = 2130903042;
    }

    public static final class mipmap {
        public static final int workbench = 2130968576;
    }

    public static final class raw {
        public static final int company_material = 2131034112;
        public static final int material_editor = 2131034113;
    }

    public static final class string {
        public static final int app_name = 2131099648;
        public static final int checkin = 2131099649;
        public static final int exit_app = 2131099650;
        public static final int orders = 2131099651;
        public static final int sites = 2131099652;
    }

    public static final class style {
        public static final int AppTheme = 2131165184;
    }

    public static final class xml {
        public static final int network_security = 2131230720;
        public static final int shortcuts = 2131230721;
    }
}
