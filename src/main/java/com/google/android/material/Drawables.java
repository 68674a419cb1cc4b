/*
 * Holds integer ids for drawables as public static int fields, which other code reads by name; the
 * class has no methods. The fields are not final, so they are not compile-time constants. Java
 * does not inline them, so each use reads the field at run time. They also cannot be used as
 * switch case labels. An assignment anywhere in the program changes the value every later reader
 * sees. The declaration order does not follow numeric order, so nothing should infer one field's
 * value from its position.
 */
package com.google.android.material;

// Drawable resource ids.
public final class Drawables {

  /**
   * These three values run consecutively: visibility 2131230887, visibility_off 2131230888 and
   * password_eye 2131230889. Code that switches between the visible and hidden eye icons relies on
   * two different values, so giving these fields the same number would make the two states look
   * identical.
   */
  public static int design_ic_visibility = 2131230887;

  public static int design_ic_visibility_off = 2131230888;

  public static int design_password_eye = 2131230889;

  public static int mtrl_dropdown_arrow = 2131230986;

  /**
   * The two password animations take 2131230843 and 2131230844. These are lower than every field
   * declared above them, which shows that position in the file says nothing about size.
   */
  public static int avd_hide_password = 2131230843;

  public static int avd_show_password = 2131230844;

  /**
   * The base button is 2131230975 and checked_unchecked is 2131230976. unchecked_checked is not
   * next to them: it is 2131230984, after the icon group at 2131230977 to 2131230983. A lookup
   * that steps from one transition id to the other by adding one would land on an icon instead.
   */
  public static int mtrl_checkbox_button = 2131230975;

  public static int mtrl_checkbox_button_checked_unchecked = 2131230976;

  public static int mtrl_checkbox_button_unchecked_checked = 2131230984;

  public static int design_snackbar_background = 2131230890;

  /**
   * The track is 2131231008 and its decoration is 2131231009. They sit numerically just above the
   * thumb run declared below, not before it.
   */
  public static int mtrl_switch_track = 2131231008;

  public static int mtrl_switch_track_decoration = 2131231009;

  /**
   * These ten thumb fields cover 2131230998 through 2131231007 without a gap. They go from the
   * plain thumb, through checked 2131230999 and the pressed and transition variants, to
   * unchecked_pressed 2131231007. The names pair a resting state with each transition out of it.
   */
  public static int mtrl_switch_thumb = 2131230998;

  public static int mtrl_switch_thumb_checked = 2131230999;

  public static int mtrl_switch_thumb_checked_pressed = 2131231000;

  public static int mtrl_switch_thumb_checked_unchecked = 2131231001;

  public static int mtrl_switch_thumb_pressed = 2131231002;

  public static int mtrl_switch_thumb_pressed_checked = 2131231003;

  public static int mtrl_switch_thumb_pressed_unchecked = 2131231004;

  public static int mtrl_switch_thumb_unchecked = 2131231005;

  public static int mtrl_switch_thumb_unchecked_checked = 2131231006;

  public static int mtrl_switch_thumb_unchecked_pressed = 2131231007;

  /**
   * These eight fields run from 2131230847 to 2131230854. Each resting checkbox or radio drawable
   * is immediately followed by its animation to the other state, for example radio_off 2131230851
   * then off_to_on 2131230852.
   */
  public static int btn_checkbox_checked_mtrl = 2131230847;

  public static int btn_checkbox_checked_to_unchecked_mtrl_animation = 2131230848;

  public static int btn_checkbox_unchecked_mtrl = 2131230849;

  public static int btn_checkbox_unchecked_to_checked_mtrl_animation = 2131230850;

  public static int btn_radio_off_mtrl = 2131230851;

  public static int btn_radio_off_to_on_mtrl_animation = 2131230852;

  public static int btn_radio_on_mtrl = 2131230853;

  public static int btn_radio_on_to_off_mtrl_animation = 2131230854;

  public static int indeterminate_static = 2131230946;

  public static int test_level_drawable = 2131231042;

  public static int m3_avd_hide_password = 2131230952;

  public static int m3_avd_show_password = 2131230953;

  public static int m3_password_eye = 2131230955;

  public static int ic_search_black_24 = 2131230940;

  public static int ic_clear_black_24 = 2131230914;

  public static int ic_arrow_back_black_24 = 2131230900;

  /**
   * Default 2131230837 is declared before activated 2131230836, the reverse of numeric order. The
   * related abc_textfield_search_material is 2131230838 and is declared much further down.
   */
  public static int abc_textfield_search_default_mtrl_alpha = 2131230837;

  public static int abc_textfield_search_activated_mtrl_alpha = 2131230836;

  public static int ic_mtrl_chip_checked_circle = 2131230930;

  public static int ic_mtrl_chip_close_circle = 2131230931;

  public static int ic_mtrl_chip_checked_black = 2131230929;

  /**
   * This group of seven fields fills 2131230977 to 2131230983, but the declaration order differs
   * from the numeric order. icon is 977, checked_indeterminate 978, checked_unchecked 979,
   * indeterminate_checked 980, indeterminate_unchecked 981, unchecked_checked 982 and
   * unchecked_indeterminate 983. Every ordered pair of the three states has its own field.
   */
  public static int mtrl_checkbox_button_icon = 2131230977;

  public static int mtrl_checkbox_button_icon_checked_unchecked = 2131230979;

  public static int mtrl_checkbox_button_icon_unchecked_checked = 2131230982;

  public static int mtrl_checkbox_button_icon_checked_indeterminate = 2131230978;

  public static int mtrl_checkbox_button_icon_unchecked_indeterminate = 2131230983;

  public static int mtrl_checkbox_button_icon_indeterminate_checked = 2131230980;

  public static int mtrl_checkbox_button_icon_indeterminate_unchecked = 2131230981;

  public static int ic_mtrl_checked_circle = 2131230928;

  /**
   * mtrl_ic_error is 2131230993. It falls inside the mtrl_ic run declared near the end of the
   * class, between mtrl_ic_checkbox_unchecked 2131230992 and mtrl_ic_indeterminate 2131230994.
   */
  public static int mtrl_ic_error = 2131230993;

  public static int mtrl_tabs_default_indicator = 2131231010;

  public static int mtrl_navigation_bar_item_background = 2131230995;

  public static int m3_tabs_rounded_line_indicator = 2131230961;

  public static int m3_tabs_line_indicator = 2131230960;

  public static int m3_tabs_transparent_background = 2131230962;

  public static int mtrl_popupmenu_background = 2131230996;

  public static int mtrl_popupmenu_background_overlay = 2131230997;

  public static int m3_popupmenu_background_overlay = 2131230956;

  /**
   * The dark and light tooltip frames are adjacent, 2131231044 and 2131231045, so they stay
   * distinct values.
   */
  public static int tooltip_frame_dark = 2131231044;

  public static int tooltip_frame_light = 2131231045;

  /**
   * These thirteen notification fields fill 2131231012 to 2131231024 in declaration order, except
   * that template_icon_bg 2131231021 and template_icon_low_bg 2131231022 are declared before the
   * bg fields that precede them numerically.
   */
  public static int notification_action_background = 2131231012;

  public static int notification_template_icon_bg = 2131231021;

  public static int notification_template_icon_low_bg = 2131231022;

  public static int notification_bg = 2131231013;

  public static int notification_bg_low = 2131231014;

  public static int notification_bg_low_normal = 2131231015;

  public static int notification_bg_low_pressed = 2131231016;

  public static int notification_bg_normal = 2131231017;

  public static int notification_bg_normal_pressed = 2131231018;

  public static int notification_icon_background = 2131231019;

  public static int notification_oversize_large_icon_bg = 2131231020;

  public static int notification_tile_bg = 2131231023;

  public static int notify_panel_notification_icon_bg = 2131231024;

  public static int m3_radiobutton_ripple = 2131230957;

  public static int m3_selection_control_ripple = 2131230958;

  public static int m3_bottom_sheet_drag_handle = 2131230954;

  public static int m3_tabs_background = 2131230959;

  public static int mtrl_bottomsheet_drag_handle = 2131230974;

  public static int navigation_empty_icon = 2131231011;

  public static int ic_clock_black_24dp = 2131230915;

  public static int ic_keyboard_black_24dp = 2131230924;

  /**
   * These eleven material fields run from 2131230964 to 2131230973, one per line in declaration
   * order, so inserting a field here would not shift the others' values.
   */
  public static int material_cursor_drawable = 2131230964;

  public static int material_ic_calendar_black_24dp = 2131230965;

  public static int material_ic_clear_black_24dp = 2131230966;

  public static int material_ic_edit_black_24dp = 2131230967;

  public static int material_ic_keyboard_arrow_left_black_24dp = 2131230968;

  public static int material_ic_keyboard_arrow_next_black_24dp = 2131230969;

  public static int material_ic_keyboard_arrow_previous_black_24dp = 2131230970;

  public static int material_ic_keyboard_arrow_right_black_24dp = 2131230971;

  public static int material_ic_menu_arrow_down_black_24dp = 2131230972;

  public static int material_ic_menu_arrow_up_black_24dp = 2131230973;

  /**
   * The abc run starts at 2131230761 and mostly climbs by one per line to 2131230839. The values
   * 2131230836 and 2131230837 are taken by the two search textfield fields declared earlier.
   */
  public static int abc_ab_share_pack_mtrl_alpha = 2131230761;

  public static int abc_action_bar_item_background_material = 2131230762;

  public static int abc_btn_borderless_material = 2131230763;

  public static int abc_btn_check_material = 2131230764;

  public static int abc_btn_check_material_anim = 2131230765;

  public static int abc_btn_check_to_on_mtrl_000 = 2131230766;

  public static int abc_btn_check_to_on_mtrl_015 = 2131230767;

  public static int abc_btn_colored_material = 2131230768;

  public static int abc_btn_default_mtrl_shape = 2131230769;

  public static int abc_btn_radio_material = 2131230770;

  public static int abc_btn_radio_material_anim = 2131230771;

  public static int abc_btn_radio_to_on_mtrl_000 = 2131230772;

  public static int abc_btn_radio_to_on_mtrl_015 = 2131230773;

  public static int abc_btn_switch_to_on_mtrl_00001 = 2131230774;

  public static int abc_btn_switch_to_on_mtrl_00012 = 2131230775;

  public static int abc_cab_background_internal_bg = 2131230776;

  public static int abc_cab_background_top_material = 2131230777;

  public static int abc_cab_background_top_mtrl_alpha = 2131230778;

  public static int abc_control_background_material = 2131230779;

  public static int abc_dialog_material_background = 2131230780;

  public static int abc_edit_text_material = 2131230781;

  public static int abc_ic_ab_back_material = 2131230782;

  public static int abc_ic_arrow_drop_right_black_24dp = 2131230783;

  public static int abc_ic_clear_material = 2131230784;

  public static int abc_ic_commit_search_api_mtrl_alpha = 2131230785;

  public static int abc_ic_go_search_api_material = 2131230786;

  public static int abc_ic_menu_copy_mtrl_am_alpha = 2131230787;

  public static int abc_ic_menu_cut_mtrl_alpha = 2131230788;

  public static int abc_ic_menu_overflow_material = 2131230789;

  public static int abc_ic_menu_paste_mtrl_am_alpha = 2131230790;

  public static int abc_ic_menu_selectall_mtrl_alpha = 2131230791;

  public static int abc_ic_menu_share_mtrl_alpha = 2131230792;

  public static int abc_ic_search_api_material = 2131230793;

  public static int abc_ic_voice_search_api_material = 2131230794;

  public static int abc_item_background_holo_dark = 2131230795;

  public static int abc_item_background_holo_light = 2131230796;

  public static int abc_list_divider_material = 2131230797;

  public static int abc_list_divider_mtrl_alpha = 2131230798;

  public static int abc_list_focused_holo = 2131230799;

  public static int abc_list_longpressed_holo = 2131230800;

  public static int abc_list_pressed_holo_dark = 2131230801;

  public static int abc_list_pressed_holo_light = 2131230802;

  public static int abc_list_selector_background_transition_holo_dark = 2131230803;

  public static int abc_list_selector_background_transition_holo_light = 2131230804;

  public static int abc_list_selector_disabled_holo_dark = 2131230805;

  public static int abc_list_selector_disabled_holo_light = 2131230806;

  public static int abc_list_selector_holo_dark = 2131230807;

  public static int abc_list_selector_holo_light = 2131230808;

  public static int abc_menu_hardkey_panel_mtrl_mult = 2131230809;

  public static int abc_popup_background_mtrl_mult = 2131230810;

  public static int abc_ratingbar_indicator_material = 2131230811;

  public static int abc_ratingbar_material = 2131230812;

  public static int abc_ratingbar_small_material = 2131230813;

  public static int abc_scrubber_control_off_mtrl_alpha = 2131230814;

  public static int abc_scrubber_control_to_pressed_mtrl_000 = 2131230815;

  public static int abc_scrubber_control_to_pressed_mtrl_005 = 2131230816;

  public static int abc_scrubber_primary_mtrl_alpha = 2131230817;

  public static int abc_scrubber_track_mtrl_alpha = 2131230818;

  public static int abc_seekbar_thumb_material = 2131230819;

  public static int abc_seekbar_tick_mark_material = 2131230820;

  public static int abc_seekbar_track_material = 2131230821;

  public static int abc_spinner_mtrl_am_alpha = 2131230822;

  public static int abc_spinner_textfield_background_material = 2131230823;

  public static int abc_star_black_48dp = 2131230824;

  public static int abc_star_half_black_48dp = 2131230825;

  public static int abc_switch_thumb_material = 2131230826;

  public static int abc_switch_track_mtrl_alpha = 2131230827;

  public static int abc_tab_indicator_material = 2131230828;

  public static int abc_tab_indicator_mtrl_alpha = 2131230829;

  public static int abc_text_cursor_material = 2131230830;

  public static int abc_text_select_handle_left_mtrl = 2131230831;

  public static int abc_text_select_handle_middle_mtrl = 2131230832;

  public static int abc_text_select_handle_right_mtrl = 2131230833;

  public static int abc_textfield_activated_mtrl_alpha = 2131230834;

  public static int abc_textfield_default_mtrl_alpha = 2131230835;

  public static int abc_textfield_search_material = 2131230838;

  public static int abc_vector_test = 2131230839;

  /**
   * The six call icons fill 2131230906 to 2131230911 as pairs, each base icon followed by its _low
   * variant, for example decline 2131230910 then decline_low 2131230911.
   */
  public static int ic_call_answer = 2131230906;

  public static int ic_call_answer_low = 2131230907;

  public static int ic_call_answer_video = 2131230908;

  public static int ic_call_answer_video_low = 2131230909;

  public static int ic_call_decline = 2131230910;

  public static int ic_call_decline_low = 2131230911;

  /**
   * design_fab_background is 2131230886, one below design_ic_visibility at the top of the class,
   * though the two are declared far apart.
   */
  public static int design_fab_background = 2131230886;

  /**
   * The three m3 chip icons take 2131230925 to 2131230927. This is directly below the ic_mtrl_chip
   * and ic_mtrl_checked_circle fields at 2131230928 to 2131230931, which are declared earlier.
   */
  public static int ic_m3_chip_check = 2131230925;

  public static int ic_m3_chip_checked_circle = 2131230926;

  public static int ic_m3_chip_close = 2131230927;

  public static int mtrl_dialog_background = 2131230985;

  /**
   * The mtrl_ic fields from here to the end cover 2131230987 to 2131230994, except 2131230993,
   * which belongs to mtrl_ic_error declared near the top.
   */
  public static int mtrl_ic_arrow_drop_down = 2131230987;

  public static int mtrl_ic_arrow_drop_up = 2131230988;

  public static int mtrl_ic_cancel = 2131230989;

  public static int mtrl_ic_check_mark = 2131230990;

  public static int mtrl_ic_checkbox_checked = 2131230991;

  public static int mtrl_ic_checkbox_unchecked = 2131230992;

  public static int mtrl_ic_indeterminate = 2131230994;
}
