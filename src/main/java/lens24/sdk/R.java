package lens24.sdk;

public final class R {
    private R () {}

    public static final class attr {
        public static final int lens24_layout_cardAlignGravity = 2130969441;

        private attr () {}
    }

    public static final class color {
        public static final int lens24_accent_color = 2131099959;
        public static final int lens24_arrow_back = 2131099960;
        public static final int lens24_card_shadow_color = 2131099961;
        public static final int lens24_default_window_background = 2131099962;
        public static final int lens24_primary_color = 2131099963;
        public static final int lens24_primary_color_dark = 2131099964;

        private color () {}
    }

    public static final class drawable {
        public static final int lens24_frame_rect_gradient = 2131231189;
        public static final int lens24_ic_close = 2131231190;
        public static final int lens24_ic_flash_off = 2131231191;
        public static final int lens24_ic_flash_on = 2131231192;
        public static final int lens24_ic_top_left_rounded_corner = 2131231193;
        public static final int lens24_ripple_background = 2131231194;
        public static final int lens24_toolbar_gradient = 2131231195;

        private drawable () {}
    }

    public static final class id {
        public static final int card_detection_state = 2131296567;
        public static final int card_recognition_view = 2131296569;
        public static final int flash = 2131296923;
        public static final int lens24_bManual = 2131297128;
        public static final int lens24_fl = 2131297129;
        public static final int lens24_include = 2131297130;
        public static final int lens24_lottieView = 2131297131;
        public static final int lens24_main_content = 2131297132;
        public static final int lens24_progress_bar = 2131297133;
        public static final int lens24_toolbar = 2131297134;
        public static final int lens24_view = 2131297135;
        public static final int surface_view = 2131297542;
        public static final int tvBottomHint = 2131297723;
        public static final int tvHint = 2131297724;

        private id () {}
    }

    public static final class layout {
        public static final int lens24_fragment_scan_card = 2131493034;
        public static final int lens24_include_card_detection_layout = 2131493035;

        private layout () {}
    }

    public static final class menu {
        public static final int lens24_menu = 2131623939;

        private menu () {}
    }

    public static final class string {
        public static final int lens24_button_enter_card_number = 2131886816;
        public static final int lens24_hint_position_card_in_frame = 2131886817;
        public static final int lens24_title = 2131886818;
        public static final int lens24_toggle_flash = 2131886819;

        private string () {}
    }

    public static final class style {
        public static final int lens24_ScannerToolbarTitleStyle = 2131953006;
        public static final int lens24_Theme = 2131953007;
        public static final int lens24_Theme_Base = 2131953008;
        public static final int lens24_Theme_TransparentStatusBar = 2131953009;

        private style () {}
    }

    public static final class styleable {
        public static final int lens24_cameraPreviewLayout_Layout_lens24_layout_cardAlignGravity = 0;
        public static final int[] lens24_cameraPreviewLayout_Layout = {
            2130969441
        };

        private styleable () {}
    }
}
