/*
 * Maps resource names to int identifiers, one nested holder class per resource kind, so code can
 * name a resource by a field such as R_2.layout.custom_dialog instead of a raw number. Each holder
 * has a private constructor and only static members, so none is ever instantiated. The styleable
 * holder pairs int arrays of attribute identifiers with index constants; each index names a
 * position in the array that shares its prefix, and where that position holds one of this class's
 * own attributes, the element equals the matching attr field, tying the two holders together.
 */
package com.parse;

/**
 * A private constructor keeps the outer class from being instantiated; it serves only as a
 * namespace for the nested holders.
 */
public final class R_2 {
  private R_2() {}

  /**
   * Attribute identifiers; several reappear inside the styleable arrays, for example alpha is
   * element 3 of ColorStateListItem.
   */
  public static final class attr {
    private attr() {}

    /**
     * Every field here is a static final int with a constant initializer, so Java copies the value
     * into any class that reads it at compile time; changing a value has no effect on already
     * compiled readers until they are recompiled.
     */
    public static final int alpha = 2130968622;
    public static final int font = 2130969203;
    public static final int fontProviderAuthority = 2130969205;
    public static final int fontProviderCerts = 2130969206;
    public static final int fontProviderFetchStrategy = 2130969208;
    public static final int fontProviderFetchTimeout = 2130969209;
    public static final int fontProviderPackage = 2130969210;
    public static final int fontProviderQuery = 2130969211;
    public static final int fontProviderSystemFontFamily = 2130969212;
    public static final int fontStyle = 2130969213;
    public static final int fontVariationSettings = 2130969214;
    public static final int fontWeight = 2130969215;
    public static final int lStar = 2130969356;
    public static final int nestedScrollViewStyle = 2130969644;
    public static final int queryPatterns = 2130969715;
    public static final int shortcutMatchRequired = 2130969781;
    public static final int ttcIndex = 2130970078;
  }

  /**
   * Colour identifiers; values are not contiguous across the holder, so code must look each one up
   * by name rather than by offset from another.
   */
  public static final class color {
    private color() {}

    public static final int androidx_core_ripple_material_light = 2131099678;
    public static final int androidx_core_secondary_text_default_material_light = 2131099679;
    public static final int notification_action_color_filter = 2131100792;
    public static final int notification_icon_bg_color = 2131100793;
  }

  /**
   * Dimension identifiers; the compat_ group runs consecutively from
   * compat_button_inset_horizontal_material up to compat_notification_large_icon_max_width, but
   * the notification_ group starts well apart from it.
   */
  public static final class dimen {
    private dimen() {}

    public static final int compat_button_inset_horizontal_material = 2131165282;
    public static final int compat_button_inset_vertical_material = 2131165283;
    public static final int compat_button_padding_horizontal_material = 2131165284;
    public static final int compat_button_padding_vertical_material = 2131165285;
    public static final int compat_control_corner_material = 2131165286;
    public static final int compat_notification_large_icon_max_height = 2131165287;
    public static final int compat_notification_large_icon_max_width = 2131165288;
    public static final int notification_action_icon_size = 2131166438;
    public static final int notification_action_text_size = 2131166439;
    public static final int notification_big_circle_margin = 2131166440;
    public static final int notification_content_margin_start = 2131166441;
    public static final int notification_large_icon_height = 2131166442;
    public static final int notification_large_icon_width = 2131166443;
    public static final int notification_main_column_padding_top = 2131166444;
    public static final int notification_media_narrow_margin = 2131166445;
    public static final int notification_right_icon_size = 2131166446;
    public static final int notification_right_side_padding_top = 2131166447;
    public static final int notification_small_icon_background_padding = 2131166448;
    public static final int notification_small_icon_size_as_large = 2131166449;
    public static final int notification_subtext_size = 2131166450;
    public static final int notification_top_pad = 2131166451;
    public static final int notification_top_pad_large_text = 2131166452;
  }

  /**
   * Drawable identifiers; there is a gap between notification_icon_background and
   * notification_template_icon_bg, so neighbouring names need not have neighbouring values.
   */
  public static final class drawable {
    private drawable() {}

    public static final int notification_action_background = 2131231267;
    public static final int notification_bg = 2131231268;
    public static final int notification_bg_low = 2131231269;
    public static final int notification_bg_low_normal = 2131231270;
    public static final int notification_bg_low_pressed = 2131231271;
    public static final int notification_bg_normal = 2131231272;
    public static final int notification_bg_normal_pressed = 2131231273;
    public static final int notification_icon_background = 2131231274;
    public static final int notification_template_icon_bg = 2131231276;
    public static final int notification_template_icon_low_bg = 2131231277;
    public static final int notification_tile_bg = 2131231278;
    public static final int notify_panel_notification_icon_bg = 2131231279;
  }

  /**
   * View identifiers, declared in name order compared as text.
   */
  public static final class id {
    private id() {}

    public static final int accessibility_action_clickable_span = 2131296295;
    /**
     * Because names sort as text, _10 through _19 come right after _1 and _2 comes after _19;
     * values rise in that same order, so custom_action_2 (2131296308) is not custom_action_1
     * (2131296297) plus 1, and no number can be computed from another.
     */
    public static final int accessibility_custom_action_0 = 2131296296;
    public static final int accessibility_custom_action_1 = 2131296297;
    public static final int accessibility_custom_action_10 = 2131296298;
    public static final int accessibility_custom_action_11 = 2131296299;
    public static final int accessibility_custom_action_12 = 2131296300;
    public static final int accessibility_custom_action_13 = 2131296301;
    public static final int accessibility_custom_action_14 = 2131296302;
    public static final int accessibility_custom_action_15 = 2131296303;
    public static final int accessibility_custom_action_16 = 2131296304;
    public static final int accessibility_custom_action_17 = 2131296305;
    public static final int accessibility_custom_action_18 = 2131296306;
    public static final int accessibility_custom_action_19 = 2131296307;
    public static final int accessibility_custom_action_2 = 2131296308;
    public static final int accessibility_custom_action_20 = 2131296309;
    public static final int accessibility_custom_action_21 = 2131296310;
    public static final int accessibility_custom_action_22 = 2131296311;
    public static final int accessibility_custom_action_23 = 2131296312;
    public static final int accessibility_custom_action_24 = 2131296313;
    public static final int accessibility_custom_action_25 = 2131296314;
    public static final int accessibility_custom_action_26 = 2131296315;
    public static final int accessibility_custom_action_27 = 2131296316;
    public static final int accessibility_custom_action_28 = 2131296317;
    public static final int accessibility_custom_action_29 = 2131296318;
    public static final int accessibility_custom_action_3 = 2131296319;
    public static final int accessibility_custom_action_30 = 2131296320;
    public static final int accessibility_custom_action_31 = 2131296321;
    public static final int accessibility_custom_action_4 = 2131296322;
    public static final int accessibility_custom_action_5 = 2131296323;
    public static final int accessibility_custom_action_6 = 2131296324;
    public static final int accessibility_custom_action_7 = 2131296325;
    public static final int accessibility_custom_action_8 = 2131296326;
    public static final int accessibility_custom_action_9 = 2131296327;
    public static final int action_container = 2131296340;
    public static final int action_divider = 2131296342;
    public static final int action_image = 2131296343;
    public static final int action_text = 2131296349;
    public static final int actions = 2131296350;
    public static final int async = 2131296391;
    public static final int blocking = 2131296427;
    public static final int chronometer = 2131296657;
    public static final int dialog_button = 2131296743;
    public static final int forever = 2131296928;
    public static final int icon = 2131297017;
    public static final int icon_group = 2131297018;
    public static final int info = 2131297040;
    public static final int italic = 2131297059;
    public static final int line1 = 2131297137;
    public static final int line3 = 2131297138;
    public static final int normal = 2131297281;
    public static final int notification_background = 2131297284;
    public static final int notification_main_column = 2131297286;
    public static final int notification_main_column_container = 2131297287;
    public static final int right_icon = 2131297399;
    public static final int right_side = 2131297400;
    public static final int tag_accessibility_actions = 2131297555;
    public static final int tag_accessibility_clickable_spans = 2131297556;
    public static final int tag_accessibility_heading = 2131297557;
    public static final int tag_accessibility_pane_title = 2131297558;
    public static final int tag_on_apply_window_listener = 2131297560;
    public static final int tag_on_receive_content_listener = 2131297561;
    public static final int tag_on_receive_content_mime_types = 2131297562;
    public static final int tag_screen_reader_focusable = 2131297563;
    public static final int tag_state_description = 2131297564;
    public static final int tag_transition_group = 2131297566;
    public static final int tag_unhandled_key_event_manager = 2131297567;
    public static final int tag_unhandled_key_listeners = 2131297568;
    public static final int tag_window_insets_animation_callback = 2131297569;
    public static final int text = 2131297570;
    public static final int text2 = 2131297573;
    public static final int time = 2131297676;
    public static final int title = 2131297677;
    public static final int view_tree_lifecycle_owner = 2131297795;
  }

  /**
   * Holds a single integer resource identifier.
   */
  public static final class integer {
    private integer() {}

    public static final int status_bar_notification_info_maxnum = 2131361882;
  }

  public static final class layout {
    private layout() {}

    public static final int custom_dialog = 2131492918;
    public static final int notification_action = 2131493091;
    public static final int notification_action_tombstone = 2131493092;
    public static final int notification_template_custom_big = 2131493099;
    public static final int notification_template_icon_group = 2131493100;
    public static final int notification_template_part_chronometer = 2131493104;
    public static final int notification_template_part_time = 2131493105;
  }

  /**
   * Holds a single string resource identifier.
   */
  public static final class string {
    private string() {}

    public static final int status_bar_notification_info_overflow = 2131887212;
  }

  /**
   * Style identifiers, with underscores in the field names where the style names have dots.
   */
  public static final class style {
    private style() {}

    public static final int TextAppearance_Compat_Notification = 2131952112;
    public static final int TextAppearance_Compat_Notification_Info = 2131952113;
    public static final int TextAppearance_Compat_Notification_Line2 = 2131952115;
    public static final int TextAppearance_Compat_Notification_Time = 2131952118;
    public static final int TextAppearance_Compat_Notification_Title = 2131952120;
    public static final int Widget_Compat_NotificationActionContainer = 2131952519;
    public static final int Widget_Compat_NotificationActionText = 2131952520;
  }

  /**
   * Each index constant gives a position in the int array whose name is the prefix before the
   * first underscore.
   */
  public static final class styleable {
    private styleable() {}

    /**
     * Capability_queryPatterns is 0, and Capability[0] is 2130969715, the same value as
     * attr.queryPatterns; Capability_shortcutMatchRequired is 1, matching
     * attr.shortcutMatchRequired at Capability[1].
     */
    public static final int Capability_queryPatterns = 0;

    public static final int Capability_shortcutMatchRequired = 1;

    /**
     * ColorStateListItem_alpha is 3, and ColorStateListItem[3] is 2130968622, equal to attr.alpha;
     * lStar at index 4 equals attr.lStar, while indexes 0 to 2 hold the android_ prefixed entries.
     */
    public static final int ColorStateListItem_alpha = 3;

    public static final int ColorStateListItem_android_alpha = 1;

    public static final int ColorStateListItem_android_color = 0;

    public static final int ColorStateListItem_android_lStar = 2;

    public static final int ColorStateListItem_lStar = 4;

    /**
     * FontFamilyFont indexes 0 to 4 are the android_ prefixed attributes and 5 to 9 the attr
     * fields; FontFamilyFont_font is 5, and FontFamilyFont[5] is 2130969203, equal to attr.font.
     */
    public static final int FontFamilyFont_android_font = 0;

    public static final int FontFamilyFont_android_fontStyle = 2;

    public static final int FontFamilyFont_android_fontVariationSettings = 4;

    public static final int FontFamilyFont_android_fontWeight = 1;

    public static final int FontFamilyFont_android_ttcIndex = 3;

    public static final int FontFamilyFont_font = 5;

    public static final int FontFamilyFont_fontStyle = 6;

    public static final int FontFamilyFont_fontVariationSettings = 7;

    public static final int FontFamilyFont_fontWeight = 8;

    /**
     * FontFamilyFont_ttcIndex is 9, the last element, 2130970078, equal to attr.ttcIndex.
     */
    public static final int FontFamilyFont_ttcIndex = 9;

    /**
     * FontFamily_fontProviderAuthority is 0, and FontFamily[0] is 2130969205, equal to
     * attr.fontProviderAuthority.
     */
    public static final int FontFamily_fontProviderAuthority = 0;

    public static final int FontFamily_fontProviderCerts = 1;

    public static final int FontFamily_fontProviderFallbackQuery = 2;

    /**
     * FontFamily_fontProviderFetchStrategy is 3, and FontFamily[3] is 2130969208, equal to
     * attr.fontProviderFetchStrategy.
     */
    public static final int FontFamily_fontProviderFetchStrategy = 3;

    public static final int FontFamily_fontProviderFetchTimeout = 4;

    public static final int FontFamily_fontProviderPackage = 5;

    public static final int FontFamily_fontProviderQuery = 6;

    public static final int FontFamily_fontProviderSystemFontFamily = 7;

    /**
     * GradientColorItem[0] is 16843173, the same value as ColorStateListItem[0], so both index-0
     * constants name the same android color attribute.
     */
    public static final int GradientColorItem_android_color = 0;

    public static final int GradientColorItem_android_offset = 1;

    /**
     * GradientColor indexes follow the array's ascending element order, not name order, so
     * centerColor is 7 while startColor is 0 and endColor is 1.
     */
    public static final int GradientColor_android_centerColor = 7;

    public static final int GradientColor_android_centerX = 3;

    public static final int GradientColor_android_centerY = 4;

    public static final int GradientColor_android_endColor = 1;

    public static final int GradientColor_android_endX = 10;

    public static final int GradientColor_android_endY = 11;

    public static final int GradientColor_android_gradientRadius = 5;

    public static final int GradientColor_android_startColor = 0;

    public static final int GradientColor_android_startX = 8;

    public static final int GradientColor_android_startY = 9;

    public static final int GradientColor_android_tileMode = 6;

    public static final int GradientColor_android_type = 2;

    /**
     * Elements in each array are in ascending order, and the index constants depend on that order;
     * inserting an element shifts every later index, so the constants and the array must change
     * together.
     */
    public static final int[] Capability = new int[] {
      2130969715, 2130969781
    };

    /**
     * Five elements: indexes 0 to 2 are the android_ entries and 3 and 4 are alpha and lStar.
     */
    public static final int[] ColorStateListItem = new int[] {
      16843173, 16843551, 16844359, 2130968622, 2130969356
    };

    /**
     * Eight elements, one for each FontFamily index constant 0 to 7.
     */
    public static final int[] FontFamily = new int[] {
      2130969205, 2130969206, 2130969207, 2130969208, 2130969209, 2130969210, 2130969211, 2130969212
    };

    /**
     * Ten elements, one for each FontFamilyFont index constant 0 to 9.
     */
    public static final int[] FontFamilyFont = new int[] {
      16844082, 16844083, 16844095, 16844143, 16844144, 2130969203, 2130969213, 2130969214, 2130969215, 2130970078
    };

    /**
     * Twelve elements, for GradientColor index constants 0 to 11; endX and endY take the last two.
     */
    public static final int[] GradientColor = new int[] {
      16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275, 16844048, 16844049, 16844050, 16844051
    };

    /**
     * Two elements, matching GradientColorItem_android_color at 0 and
     * GradientColorItem_android_offset at 1.
     */
    public static final int[] GradientColorItem = new int[] {
      16843173, 16844052
    };
  }
}
