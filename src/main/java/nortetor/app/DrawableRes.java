/*
 * Declares one public static int per drawable name. The fields are mutable and not compile-time
 * constants, so they cannot serve as switch case labels. Along the ASCII order of the names the
 * values rise with gaps, for example app_logo 2131230841 and then bg_red_line 2131230845.
 */
package nortetor.app;

public final class DrawableRes {

  public static int add_photo_top = 2131230840;

  public static int app_logo = 2131230841;

  public static int bg_red_line = 2131230845;

  public static int black_rounded = 2131230846;

  public static int bullet_symbol = 2131230855;

  public static int camera = 2131230857;

  public static int change_lang_border = 2131230863;

  public static int circle_bg = 2131230864;

  /**
   * IdRes also has a field named close_icon, with a different value, 2131361941, so the class
   * named in a reference decides which value it gets.
   */
  public static int close_icon = 2131230865;

  public static int cursor_line = 2131230885;

  public static int do_later_bg = 2131230891;

  public static int error_image = 2131230892;

  public static int error_layout = 2131230893;

  public static int female_avatar = 2131230894;

  public static int grey_btn_border = 2131230897;

  public static int grey_rectangle = 2131230898;

  public static int horizontal_progress_bar = 2131230899;

  public static int ic_back = 2131230901;

  public static int ic_back_img = 2131230902;

  public static int ic_blue_right_arrow = 2131230903;

  public static int ic_bottom_img = 2131230904;

  public static int ic_call = 2131230905;

  public static int ic_camera = 2131230912;

  public static int ic_chinese_notify_logo = 2131230913;

  public static int ic_close = 2131230916;

  public static int ic_close_small = 2131230917;

  public static int ic_do_later_arrow = 2131230918;

  public static int ic_drop_down = 2131230919;

  public static int ic_drop_up = 2131230920;

  public static int ic_english = 2131230921;

  public static int ic_exclamtory_symbol = 2131230922;

  public static int ic_front_img = 2131230923;

  public static int ic_notify_logo = 2131230932;

  public static int ic_page_bottom_img = 2131230933;

  public static int ic_photo_count = 2131230934;

  public static int ic_photo_next = 2131230935;

  public static int ic_radio_on = 2131230936;

  public static int ic_register_loading = 2131230937;

  public static int ic_right_arrow = 2131230938;

  public static int ic_select_circle = 2131230941;

  public static int ic_tamil = 2131230942;

  public static int ic_unselect_circle = 2131230943;

  public static int ic_whatsapp = 2131230944;

  /**
   * icon_arrow comes after every ic_ name because '_' (0x5F) sorts before 'o' in ASCII. Its value,
   * 2131230945, is the next one after ic_whatsapp's 2131230944.
   */
  public static int icon_arrow = 2131230945;

  public static int later_border = 2131230951;

  public static int male_avatar = 2131230963;

  public static int otp_text_border = 2131231025;

  public static int passport_btn = 2131231026;

  public static int photo_bottom_border = 2131231027;

  public static int photo_more_border = 2131231028;

  public static int rectangle_bg = 2131231030;

  public static int red_btn = 2131231031;

  public static int round_corner = 2131231032;

  /**
   * rounded sorts before rounded_icon because a prefix comes first, giving 2131231033 and then
   * 2131231034.
   */
  public static int rounded = 2131231033;

  public static int rounded_icon = 2131231034;

  public static int sandal_btn_border = 2131231038;

  public static int splash_logo = 2131231040;

  public static int theme_bg = 2131231043;

  public static int white_corner_radius = 2131231046;

  public static int x_notification = 2131231047;

  public static int yellow_round = 2131231048;
}
