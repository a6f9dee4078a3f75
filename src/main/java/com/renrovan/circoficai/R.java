package com.renrovan.circoficai;

public final class R {

    public static final class anim {
        public static final int image_pop_in = 2130771968;
    }

    public static final class drawable {
        public static final int grid_background = 2130837504;
        public static final int ic_action_discard_dark = 2130837505;
        public static final int ic_action_discard_light = 2130837506;
        public static final int ic_action_done_dark = 2130837507;
        public static final int ic_action_done_light = 2130837508;
        public static final int ic_launcher = 2130837509;
        public static final int image_bg = 2130837510;
        public static final int loading_icon = 2130837511;
        public static final int screen = 2130837512;
    }

    public static final class id {
        public static final int actionbar_discard = 2130903040;
        public static final int actionbar_discard_textview = 2130903041;
        public static final int actionbar_done = 2130903042;
        public static final int actionbar_done_textview = 2130903043;
        public static final int closeBtn = 2130903044;
        public static final int fullscreen_content_controls = 2130903045;
        public static final int gridview = 2130903046;
        public static final int photoView = 2130903047;
        public static final int progressBar1 = 2130903048;
        public static final int shareBtn = 2130903049;
        public static final int titleTxt = 2130903050;
    }

    public static final class layout {
        public static final int actionbar_custom_view_done_discard = 2130968576;
        public static final int actionbar_discard_button = 2130968577;
        public static final int actionbar_done_button = 2130968578;
        public static final int activity_photo = 2130968579;
        public static final int layout_progess = 2130968580;
        public static final int multiselectorgrid = 2130968581;
    }

    public static final class mipmap {
        public static final int ic_launcher = 2131034112;
    }

    public static final class string {
        public static final int activity_name = 2131099648;
        public static final int app_name = 2131099649;
        public static final int discard = 2131099650;
        public static final int done = 2131099651;
        public static final int error_database = 2131099652;
        public static final int free_version_label = 2131099653;
        public static final int launcher_name = 2131099654;
        public static final int multi_app_name = 2131099655;
        public static final int requesting_thumbnails = 2131099656;
    }

    public static final class style {
        public static final int MyTheme = 2131165184;
    }

    public static final class xml {
        public static final int config = 2131230720;
    }
}
