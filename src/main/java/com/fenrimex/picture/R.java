package com.fenrimex.picture;

public final class R {
    public static final class anim {
        public static final int loading_animation = 0x7f040010;
        public static final int m_picture_slide_in = 0x7f040011;
        public static final int m_picture_slide_out = 0x7f040012;
    }
    public static final class color {
        public static final int applist_item_bg = 0x7f060013;
        public static final int black = 0x7f060009;
        public static final int blue = 0x7f060015;
        public static final int colorAccent = 0x7f060002;
        public static final int colorPrimary = 0x7f060000;
        public static final int colorPrimaryDark = 0x7f060001;
        public static final int color_black = 0x7f060021;
        public static final int color_dark_grey = 0x7f060020;
        public static final int color_green = 0x7f060022;
        public static final int color_red = 0x7f060023;
        public static final int color_white = 0x7f060024;
        public static final int custom_login_text = 0x7f06000e;
        public static final int cyan = 0x7f060018;
        public static final int darkGrey = 0x7f06000b;
        public static final int darkgray = 0x7f06000f;
        public static final int empty_list_text_color = 0x7f060003;
        public static final int even_line_bg_color = 0x7f060007;
        public static final int first_list_line_text_color = 0x7f060004;
        public static final int gray = 0x7f060016;
        public static final int green = 0x7f060011;
        public static final int halfnocolor = 0x7f06002c;
        public static final int lightGrey = 0x7f06000a;
        public static final int lightblack = 0x7f06001c;
        public static final int lightgray = 0x7f060012;
        public static final int lightgrey = 0x7f06002a;
        public static final int ll_head = 0x7f06000d;
        public static final int m_picture_select_bg = 0x7f06002d;
        public static final int magenta = 0x7f060017;
        public static final int nocolor = 0x7f06002b;
        public static final int odd_line_bg_color = 0x7f060006;
        public static final int orange = 0x7f06001e;
        public static final int phone_blue = 0x7f060025;
        public static final int pink = 0x7f06001d;
        public static final int red = 0x7f060010;
        public static final int second_list_line_text_color = 0x7f060005;
        public static final int shoushi_background = 0x7f060026;
        public static final int shoushi_background2 = 0x7f060027;
        public static final int shoushi_inner = 0x7f060028;
        public static final int shoushi_inner2 = 0x7f060029;
        public static final int skyblue = 0x7f06000c;
        public static final int tell_fact_info = 0x7f06001b;
        public static final int tell_normal = 0x7f060019;
        public static final int tell_selected = 0x7f06001a;
        public static final int vediobackgroud = 0x7f06001f;
        public static final int white = 0x7f060008;
        public static final int yellow = 0x7f060014;
    }
    public static final class dimen {
        public static final int activity_horizontal_margin = 0x7f080000;
        public static final int activity_vertical_margin = 0x7f080001;
        public static final int fab_margin = 0x7f080002;
    }
    public static final class drawable {
        public static final int bg = 0x7f020001;
        public static final int btn_camera = 0x7f020002;
        public static final int btn_jy_left = 0x7f020003;
        public static final int btn_jy_right = 0x7f020004;
        public static final int camera_lamp_on = 0x7f020005;
        public static final int ic_circle_progress = 0x7f02000d;
        public static final int ic_launcher = 0x7f02000e;
        public static final int ic_progress_normal = 0x7f020010;
        public static final int jypicture_btn_back = 0x7f020012;
        public static final int jypicture_btn_camera = 0x7f020013;
        public static final int jypicture_btn_changecamera = 0x7f020014;
        public static final int jypicture_flashlight_auto_btn = 0x7f020015;
        public static final int jypicture_flashlight_touch_btn = 0x7f020016;
        public static final int jypicture_flashlight_turnoff_btn = 0x7f020017;
        public static final int jypicture_flashlight_turnon_btn = 0x7f020018;
        public static final int jypicture_ocr_btn_camera = 0x7f020019;
        public static final int loading = 0x7f02001a;
        public static final int loading_bg = 0x7f02001b;
        public static final int m_picture_back = 0x7f02001c;
        public static final int m_picture_choose = 0x7f02001d;
        public static final int m_picture_click_selector = 0x7f02001e;
        public static final int m_picture_click_selector_bottom = 0x7f02001f;
        public static final int m_picture_click_selector_top = 0x7f020020;
        public static final int m_picture_close = 0x7f020021;
        public static final int m_picture_dir = 0x7f020022;
        public static final int m_picture_foreground = 0x7f020023;
        public static final int m_picture_foreground1 = 0x7f020024;
        public static final int m_picture_ic_back = 0x7f020025;
        public static final int m_picture_ic_back_nor = 0x7f020026;
        public static final int m_picture_ic_back_sel = 0x7f020027;
        public static final int m_picture_lamp_off = 0x7f020028;
        public static final int m_picture_no = 0x7f020029;
        public static final int m_picture_normal = 0x7f02002a;
        public static final int m_picture_normal_bottom = 0x7f02002b;
        public static final int m_picture_normal_top = 0x7f02002c;
        public static final int m_picture_pressed = 0x7f02002d;
        public static final int m_picture_selected = 0x7f02002e;
        public static final int m_picture_shop = 0x7f02002f;
        public static final int m_picture_unselected = 0x7f020030;
    }
    public static final class id {
        public static final int back = 0x7f0b0030;
        public static final int btn_cancel = 0x7f0b0045;
        public static final int btn_pick_photo = 0x7f0b0044;
        public static final int btn_take_photo = 0x7f0b0043;
        public static final int camera_preview = 0x7f0b003e;
        public static final int cancel = 0x7f0b0040;
        public static final int changecamera = 0x7f0b0020;
        public static final int done = 0x7f0b0021;
        public static final int flashlight = 0x7f0b001a;
        public static final int flashlight_item = 0x7f0b001b;
        public static final int foreground = 0x7f0b0019;
        public static final int id_bottom_ly = 0x7f0b0034;
        public static final int id_choose_dir = 0x7f0b0035;
        public static final int id_dir_item = 0x7f0b003c;
        public static final int id_dir_item_count = 0x7f0b003d;
        public static final int id_dir_item_image = 0x7f0b003b;
        public static final int id_gridView = 0x7f0b0037;
        public static final int id_item_image = 0x7f0b0038;
        public static final int id_item_select = 0x7f0b0039;
        public static final int id_list_dir = 0x7f0b003a;
        public static final int id_total_count = 0x7f0b0036;
        public static final int img = 0x7f0b0031;
        public static final int jy_dialog_ocr_close = 0x7f0b002b;
        public static final int jy_dialog_ocr_content = 0x7f0b002c;
        public static final int jy_dialog_ocr_title = 0x7f0b0029;
        public static final int lamp = 0x7f0b0041;
        public static final int left = 0x7f0b0025;
        public static final int line = 0x7f0b002a;
        public static final int ll_viewpager = 0x7f0b0024;
        public static final int number = 0x7f0b0028;
        public static final int right = 0x7f0b0027;
        public static final int roateLeft = 0x7f0b0032;
        public static final int roateRight = 0x7f0b0033;
        public static final int surfaceView = 0x7f0b0018;
        public static final int take = 0x7f0b003f;
        public static final int takeOcrPicture = 0x7f0b0023;
        public static final int takePicture = 0x7f0b0022;
        public static final int text = 0x7f0b0012;
        public static final int tip_text = 0x7f0b0042;
        public static final int titleLayout = 0x7f0b002e;
        public static final int titleText = 0x7f0b002f;
        public static final int turnauto = 0x7f0b001e;
        public static final int turnoff = 0x7f0b001c;
        public static final int turnon = 0x7f0b001d;
        public static final int turntouch = 0x7f0b001f;
        public static final int viewpager = 0x7f0b0026;
        public static final int waitingbar = 0x7f0b002d;
    }
    public static final class layout {
        public static final int dialog = 0x7f030002;
        public static final int jy_activity_camera = 0x7f030008;
        public static final int jy_item_pager = 0x7f030009;
        public static final int jy_ocr_dialog = 0x7f03000a;
        public static final int layout_progressbar = 0x7f03000b;
        public static final int layout_progressbar2 = 0x7f03000c;
        public static final int m_picture_activity = 0x7f03000d;
        public static final int m_picture_activity_edit = 0x7f03000e;
        public static final int m_picture_album = 0x7f03000f;
        public static final int m_picture_grid_item = 0x7f030010;
        public static final int m_picture_list_dir = 0x7f030011;
        public static final int m_picture_list_item = 0x7f030012;
        public static final int m_picture_ocr_activity = 0x7f030013;
        public static final int m_picture_select = 0x7f030014;
    }
    public static final class string {
        public static final int action_settings = 0x7f090056;
        public static final int app_name = 0x7f090055;
        public static final int cancle = 0x7f090058;
    }
    public static final class style {
        public static final int ActivityFullTheme = 0x7f070008;
        public static final int ActivityTheme = 0x7f070007;
        public static final int CustomDialog = 0x7f070009;
        public static final int LodingDialog = 0x7f070000;
        public static final int LodingDialogg = 0x7f070001;
        public static final int dialog = 0x7f070006;
        public static final int m_picture_anim_popup_dir = 0x7f070005;
        public static final int new_circle_progress = 0x7f070002;
    }
}
