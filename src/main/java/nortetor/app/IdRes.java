/*
 * Declares one public static int per view id name; the fields are mutable and not compile-time
 * constants. Names are in ASCII order, capitals first, and the values rise along that order with
 * gaps, from PermissionImage 2131361799 to wvWebApps 2131362517. Names are case-sensitive, so
 * fields that differ only in case or separators hold distinct values.
 */
package nortetor.app;

public final class IdRes {

  /**
   * PermissionImage and permission_image are separate fields, 2131361799 here against 2131362281,
   * so the exact spelling picks the value.
   */
  public static int PermissionImage = 2131361799;

  /**
   * Permissiontitle and title differ as well: 2131361800 against 2131362428.
   */
  public static int Permissiontitle = 2131361800;

  public static int alert = 2131361867;

  public static int animationView = 2131361879;

  public static int back_img = 2131361892;

  public static int back_side = 2131361893;

  public static int back_txt = 2131361894;

  public static int bm_text = 2131361901;

  public static int body = 2131361902;

  public static int call = 2131361917;

  public static int camera_pic = 2131361919;

  public static int cc_recyclerview = 2131361922;

  public static int close_btn = 2131361940;

  /**
   * This close_icon is 2131361941, unrelated to DrawableRes.close_icon, which is 2131230865; the
   * class named in a reference selects which one is used.
   */
  public static int close_icon = 2131361941;

  public static int cnslAddPhotoLoader = 2131361943;

  public static int cnslAlbum = 2131361944;

  public static int cnslCamera = 2131361945;

  public static int cnslFromCamera = 2131361946;

  public static int cnslFromGalley = 2131361947;

  public static int cnslFromWhatsApp = 2131361948;

  public static int cnslMainView = 2131361949;

  public static int cnslMoreFolders = 2131361950;

  public static int cnslPhoto = 2131361951;

  public static int contry_name = 2131361961;

  public static int countrycodelist = 2131361965;

  public static int cta = 2131361967;

  public static int ctaw = 2131361968;

  public static int drop_down = 2131362008;

  public static int etMobileNo = 2131362025;

  /**
   * etNo1 to etNo4 hold four consecutive values, 2131362026 to 2131362029.
   */
  public static int etNo1 = 2131362026;

  public static int etNo2 = 2131362027;

  public static int etNo3 = 2131362028;

  public static int etNo4 = 2131362029;

  public static int flChangeLang = 2131362044;

  public static int flSubmit = 2131362045;

  public static int flTSubmit = 2131362046;

  public static int front_img = 2131362051;

  public static int front_side = 2131362052;

  public static int front_txt = 2131362053;

  public static int gvGallery = 2131362074;

  public static int gvPhotos = 2131362075;

  public static int heading = 2131362078;

  public static int ibBack = 2131362088;

  /**
   * image sorts before img because 'a' comes before 'g', giving 2131362095 and 2131362097.
   */
  public static int image = 2131362095;

  public static int img = 2131362097;

  public static int img_cancel = 2131362098;

  public static int img_lower_common = 2131362099;

  public static int ivAvatar = 2131362108;

  public static int ivCamera = 2131362109;

  public static int ivCancelUpload = 2131362110;

  public static int ivChangeLang = 2131362111;

  public static int ivClose = 2131362112;

  /**
   * The four ivCoose fields take the consecutive values 2131362113 to 2131362116.
   * ivCoosePhoneArrow sorts before ivCoosePhoneArrowBold because it is its prefix.
   */
  public static int ivCooseCameraArrow = 2131362113;

  public static int ivCoosePhoneArrow = 2131362114;

  public static int ivCoosePhoneArrowBold = 2131362115;

  public static int ivCooseWhatsAppArrow = 2131362116;

  public static int ivDoLaterArrow = 2131362117;

  public static int ivPhoto = 2131362118;

  public static int ivPhotoView = 2131362119;

  public static int ivRightArrow = 2131362120;

  public static int ivSelection = 2131362121;

  public static int ivShadow = 2131362122;

  public static int ivTopImg = 2131362123;

  public static int ivWhatsApp = 2131362125;

  public static int later_action = 2131362130;

  public static int llOTPGrid = 2131362141;

  public static int llRegLoader = 2131362143;

  public static int mobileNumberParentLay = 2131362183;

  public static int network_err = 2131362223;

  public static int next = 2131362227;

  public static int next_icon = 2131362228;

  public static int notification_info = 2131362235;

  public static int ok_action = 2131362239;

  public static int parent = 2131362263;

  public static int passport_upload = 2131362267;

  public static int passport_upload_cta = 2131362268;

  public static int pbHorizontalLoader = 2131362272;

  public static int pbLoader = 2131362273;

  /**
   * The eleven permission_ fields run without a gap from 2131362276 to 2131362286.
   */
  public static int permission_action_layout = 2131362276;

  public static int permission_allow = 2131362277;

  public static int permission_allow_content = 2131362278;

  public static int permission_allow_content_note = 2131362279;

  public static int permission_content = 2131362280;

  public static int permission_image = 2131362281;

  public static int permission_later = 2131362282;

  public static int permission_later_not = 2131362283;

  public static int permission_popup = 2131362284;

  public static int permission_popup_layout = 2131362285;

  public static int permission_popup_submit = 2131362286;

  public static int pop_parent_lay = 2131362288;

  public static int radio_btn = 2131362297;

  public static int recycler_card = 2131362300;

  public static int retryBtn = 2131362303;

  /**
   * rlResendOTP precedes rl_collapsed because capital 'R' (0x52) sorts before '_' (0x5F); the
   * values follow, 2131362311 and then 2131362312.
   */
  public static int rlResendOTP = 2131362311;

  public static int rl_collapsed = 2131362312;

  public static int rl_expanded = 2131362314;

  public static int rvPhotoFolders = 2131362318;

  public static int rvUploadList = 2131362319;

  public static int settings_alert = 2131362347;

  /**
   * textView comes before text_day for the same reason, 'V' before '_', giving 2131362413 and then
   * 2131362415.
   */
  public static int textView = 2131362413;

  public static int text_day = 2131362415;

  public static int text_lower_common = 2131362419;

  public static int title = 2131362428;

  public static int toggle_button_daily6 = 2131362432;

  public static int tvAddPhotoLbl = 2131362447;

  public static int tvChooseCamera = 2131362448;

  public static int tvChoosePhone = 2131362449;

  public static int tvChoosePhoneBold = 2131362450;

  public static int tvChoosePhotoLbl = 2131362451;

  public static int tvChooseWhatsApp = 2131362452;

  public static int tvContent1 = 2131362453;

  public static int tvContent2 = 2131362454;

  public static int tvCountryNameError = 2131362455;

  public static int tvDoLater = 2131362456;

  public static int tvDone = 2131362457;

  public static int tvEnterMobileLbl = 2131362458;

  public static int tvExistingAccountLbl = 2131362459;

  public static int tvFolderName = 2131362460;

  public static int tvMobileError = 2131362462;

  public static int tvMoreLbl = 2131362463;

  public static int tvMoreThanOneLbl = 2131362464;

  public static int tvNewPic = 2131362465;

  public static int tvPhotoCount = 2131362466;

  public static int tvPhotoLbl = 2131362467;

  public static int tvPhotoPath = 2131362468;

  public static int tvResendOTP = 2131362469;

  public static int tvTsubmit = 2131362470;

  public static int tvVerifyLbl = 2131362471;

  public static int tvViewGallery = 2131362473;

  /**
   * The tv_ names follow every tv name with a capital after the prefix and precede tvsubmit, since
   * '_' sits between capitals and lower case in ASCII; tvsubmit is 2131362488.
   */
  public static int tv_day = 2131362475;

  public static int tv_of = 2131362476;

  public static int tv_off = 2131362477;

  public static int tv_offer = 2131362478;

  /**
   * tv_timer1 to tv_timer6 are consecutive, 2131362480 to 2131362485.
   */
  public static int tv_timer1 = 2131362480;

  public static int tv_timer2 = 2131362481;

  public static int tv_timer3 = 2131362482;

  public static int tv_timer4 = 2131362483;

  public static int tv_timer5 = 2131362484;

  public static int tv_timer6 = 2131362485;

  public static int tv_upload = 2131362486;

  public static int tvsubmit = 2131362488;

  public static int upload_status = 2131362494;

  public static int url_edit = 2131362495;

  public static int whatsapp = 2131362507;

  public static int whatsapp_cta = 2131362508;

  public static int wvWebApps = 2131362517;
}
