/*
 * Declares one public static int per layout name, in ASCII name order with rising values.
 * DataBinderMapperImpl copies 17 of these 24 values into its layoutIds map when that class
 * initializes, so a later reassignment here is not seen there. The other seven, such as
 * permission_popup, have no entry, and getDataBinder returns null for them.
 */
package nortetor.app;

public final class LayoutRes {

  public static int activity_add_photo_full_image = 2131558428;

  public static int activity_choose_gallery_album = 2131558429;

  public static int activity_choose_photo = 2131558430;

  public static int activity_choose_photos_from = 2131558431;

  public static int activity_choose_profile_photo = 2131558432;

  public static int activity_home_screen = 2131558433;

  public static int activity_image_preview = 2131558434;

  public static int activity_language_web_view = 2131558435;

  public static int activity_login = 2131558436;

  public static int activity_login_otp_verify = 2131558437;

  public static int activity_splash = 2131558439;

  public static int country_code_list_item = 2131558446;

  public static int dialog_change_language = 2131558463;

  /**
   * This is the first field here without a layoutIds entry, so getDataBinder returns null for it.
   */
  public static int image_upload_notification = 2131558465;

  public static int notification_permission = 2131558521;

  public static int passport_uploadsheet = 2131558526;

  public static int permission_popup = 2131558527;

  public static int profiledeactivaete_popup = 2131558528;

  public static int vh_choose_photo = 2131558540;

  public static int vh_gallery_album = 2131558541;

  public static int vh_gallery_folders = 2131558542;

  public static int vh_image_preview = 2131558543;

  public static int view_collapsed_notification = 2131558544;

  public static int view_expanded_notification = 2131558545;
}
