/*
 * Holds one int identifier per named text entry, as public static fields of a final class with no
 * methods or logic; callers read a field by name and pass the int on. The fields are not final, so
 * they are not compile-time constants: every read happens at run time, any code can reassign them,
 * and none can be used as a switch case label. Names are sorted alphabetically and the values rise
 * in that same order with gaps, so no two fields share a value.
 */
package nortetor.app;

public final class StringResourceIds {
  /**
   * The photo-title fields come in separate variants for a daughter, a son, the user and three
   * gendered forms; a caller picks one field per case, so a new case needs a new field with a
   * value no other field holds.
   */
  public static int add_daughter_photo_title = 2131820572;

  public static int add_horoscope_title = 2131820573;

  public static int add_more_photos = 2131820574;

  public static int add_photos = 2131820575;

  public static int add_son_photo_title = 2131820576;

  public static int add_varan_photo_title_female = 2131820577;

  public static int add_varan_photo_title_male = 2131820578;

  public static int add_varan_photo_title_no_gender = 2131820579;

  public static int add_your_photo_title = 2131820580;

  /**
   * app_name is followed by ten language variants; a caller mapping a chosen language to one of
   * them must name each field explicitly, since they are separate fields and not an array indexed
   * by language.
   */
  public static int app_name = 2131820582;

  public static int app_name_bengali = 2131820583;

  public static int app_name_gujarathi = 2131820584;

  public static int app_name_hindi = 2131820585;

  public static int app_name_kanada = 2131820586;

  public static int app_name_malayalam = 2131820587;

  public static int app_name_marathi = 2131820588;

  public static int app_name_oriya = 2131820589;

  public static int app_name_punjabi = 2131820590;

  public static int app_name_tamil = 2131820591;

  public static int app_name_telugu = 2131820592;

  /**
   * This group marks languages with short codes such as bn, gj, kn and mt, yet spells out tamil,
   * unlike the groups that use bengali or gujarathi; a lookup from language to field needs its own
   * entry for each group.
   */
  public static int auto_start_notify_bn = 2131820594;

  public static int auto_start_notify_en = 2131820595;

  public static int auto_start_notify_gj = 2131820596;

  public static int auto_start_notify_hi = 2131820597;

  public static int auto_start_notify_kn = 2131820598;

  public static int auto_start_notify_ml = 2131820599;

  public static int auto_start_notify_mt = 2131820600;

  public static int auto_start_notify_or = 2131820601;

  public static int auto_start_notify_pa = 2131820602;

  public static int auto_start_notify_tamil = 2131820603;

  public static int auto_start_notify_te = 2131820604;

  /**
   * camera_alert, like the permission and storage fields further down, stands alone with no
   * language variants.
   */
  public static int camera_alert = 2131820618;

  public static int change_lang_text1 = 2131820625;

  public static int change_lang_text2 = 2131820626;

  public static int channel_system_comm_id = 2131820627;

  public static int check_network_connection = 2131820631;

  public static int choose_from_phone = 2131820632;

  public static int choose_more_than_one = 2131820633;

  public static int choose_photo = 2131820634;

  /**
   * The four document-specific fields below have no language variants, unlike the message groups
   * with eleven members each; the capitalised parts of their names must be kept as they are when
   * referenced.
   */
  public static int choose_photo_of_Aadhaar_card_from_your_gallery = 2131820635;

  public static int choose_photo_of_Driving_License_card_from_your_gallery = 2131820636;

  public static int choose_photo_of_PAN_card_from_your_gallery = 2131820637;

  public static int choose_photo_of_Voters_ID_card_from_your_gallery = 2131820638;

  /**
   * Id and key fields sit in the same alphabetical run as the user-facing text, so a field's
   * position says nothing about its purpose; search by name.
   */
  public static int com_google_firebase_crashlytics_mapping_file_id = 2131820640;

  public static int countryCode_validation_error = 2131820659;

  public static int daughter_photo_from_whatsapp = 2131820660;

  public static int default_web_client_id = 2131820661;

  public static int do_later = 2131820662;

  /**
   * do_want_exit and exit each hold eleven variants, one ending in _en and ten with spelled-out
   * language names, using hindi rather than hi; failed follows the same pattern.
   */
  public static int do_want_exit_bengali = 2131820663;

  public static int do_want_exit_en = 2131820664;

  public static int do_want_exit_gujarathi = 2131820665;

  public static int do_want_exit_hindi = 2131820666;

  public static int do_want_exit_kanada = 2131820667;

  public static int do_want_exit_malayalam = 2131820668;

  public static int do_want_exit_marathi = 2131820669;

  public static int do_want_exit_oriya = 2131820670;

  public static int do_want_exit_punjabi = 2131820671;

  public static int do_want_exit_tamil = 2131820672;

  public static int do_want_exit_telugu = 2131820673;

  public static int done = 2131820675;

  public static int empty = 2131820676;

  public static int enter_correct_otp = 2131820677;

  public static int enter_mobile_no = 2131820678;

  public static int error_upi = 2131820681;

  public static int exit_bengali = 2131820682;

  public static int exit_en = 2131820683;

  public static int exit_gujarathi = 2131820684;

  public static int exit_hindi = 2131820685;

  public static int exit_kanada = 2131820686;

  public static int exit_malayalam = 2131820687;

  public static int exit_marathi = 2131820688;

  public static int exit_oriya = 2131820689;

  public static int exit_punjabi = 2131820690;

  public static int exit_tamil = 2131820691;

  public static int exit_telugu = 2131820692;

  public static int failed_bengali = 2131820696;

  public static int failed_en = 2131820697;

  public static int failed_gujarathi = 2131820698;

  public static int failed_hindi = 2131820699;

  public static int failed_kanada = 2131820700;

  public static int failed_malayalam = 2131820701;

  public static int failed_marathi = 2131820702;

  public static int failed_oriya = 2131820703;

  public static int failed_punjabi = 2131820704;

  public static int failed_tamil = 2131820705;

  public static int failed_telugu = 2131820706;

  /**
   * The five fields from here name service configuration entries; like every other field they hold
   * only an int, so the configured text itself never appears in this class.
   */
  public static int gcm_defaultSenderId = 2131820708;

  public static int google_api_key = 2131820709;

  public static int google_app_id = 2131820710;

  public static int google_crash_reporting_api_key = 2131820711;

  public static int google_storage_bucket = 2131820712;

  /**
   * The horo_upload groups use hi and te, while most groups use hindi and telugu, so a caller
   * cannot build the field name from one language code.
   */
  public static int horo_upload_failed_bengali = 2131820715;

  public static int horo_upload_failed_en = 2131820716;

  public static int horo_upload_failed_gujarathi = 2131820717;

  public static int horo_upload_failed_hi = 2131820718;

  public static int horo_upload_failed_kanada = 2131820719;

  public static int horo_upload_failed_malayalam = 2131820720;

  public static int horo_upload_failed_marathi = 2131820721;

  public static int horo_upload_failed_oriya = 2131820722;

  public static int horo_upload_failed_punjabi = 2131820723;

  public static int horo_upload_failed_tamil = 2131820724;

  public static int horo_upload_failed_te = 2131820725;

  public static int horo_upload_success_bengali = 2131820726;

  public static int horo_upload_success_en = 2131820727;

  public static int horo_upload_success_gujarathi = 2131820728;

  public static int horo_upload_success_hi = 2131820729;

  public static int horo_upload_success_kanada = 2131820730;

  public static int horo_upload_success_malayalam = 2131820731;

  public static int horo_upload_success_marathi = 2131820732;

  public static int horo_upload_success_oriya = 2131820733;

  public static int horo_upload_success_punjabi = 2131820734;

  public static int horo_upload_success_tamil = 2131820735;

  public static int horo_upload_success_te = 2131820736;

  public static int http = 2131820737;

  public static int https = 2131820738;

  public static int later_bengali = 2131820741;

  public static int later_en = 2131820742;

  public static int later_gujarathi = 2131820743;

  /**
   * The later group mixes styles again, pairing hi with the full telugu.
   */
  public static int later_hi = 2131820744;

  public static int later_kanada = 2131820745;

  public static int later_malayalam = 2131820746;

  public static int later_marathi = 2131820747;

  public static int later_oriya = 2131820748;

  public static int later_punjabi = 2131820749;

  public static int later_tamil = 2131820750;

  public static int later_telugu = 2131820751;

  public static int loading = 2131820752;

  public static int login_existing_account = 2131820753;

  public static int make_profile_photo = 2131820770;

  public static int max_otp_reached = 2131820793;

  public static int max_photo_warn = 2131820794;

  public static int mobile_no_hint = 2131820795;

  public static int mobile_validation_error = 2131820796;

  public static int more_than_one_photo = 2131820797;

  public static int next = 2131820860;

  /**
   * The no_ language group is interleaved with no_email_clients and no_network_error by
   * alphabetical order, so its eleven language fields do not form one unbroken value range.
   */
  public static int no_bengali = 2131820861;

  public static int no_email_clients = 2131820862;

  public static int no_en = 2131820863;

  public static int no_gujarathi = 2131820864;

  public static int no_hindi = 2131820865;

  public static int no_kanada = 2131820866;

  public static int no_malayalam = 2131820867;

  public static int no_marathi = 2131820868;

  public static int no_network_error = 2131820869;

  public static int no_oriya = 2131820870;

  public static int no_punjabi = 2131820871;

  public static int no_tamil = 2131820872;

  public static int no_telugu = 2131820873;

  public static int not_now = 2131820874;

  /**
   * ok_ pairs hi with telugu, the same mix as later_ and upload_in_progress_.
   */
  public static int ok_bengali = 2131820876;

  public static int ok_en = 2131820877;

  public static int ok_gujarathi = 2131820878;

  public static int ok_hi = 2131820879;

  public static int ok_kanada = 2131820880;

  public static int ok_malayalam = 2131820881;

  public static int ok_marathi = 2131820882;

  public static int ok_oriya = 2131820883;

  public static int ok_punjabi = 2131820884;

  public static int ok_tamil = 2131820885;

  public static int ok_telugu = 2131820886;

  /**
   * The OTP-related fields (enter_correct_otp, max_otp_reached, otp_sent_again, please_enter_otp,
   * resend_otp) are spread apart by the alphabetical order, so renaming or removing them means
   * visiting each one separately.
   */
  public static int otp_sent_again = 2131820887;

  public static int permission_camera_access_required = 2131820907;

  public static int permission_continue = 2131820908;

  public static int photos = 2131820910;

  public static int please_enter_otp = 2131820911;

  public static int privacy_policy = 2131820913;

  public static int project_id = 2131820915;

  public static int razor_pay_error = 2131820916;

  public static int register_load_text = 2131820917;

  public static int registration_frm_txt_click_accept_condition = 2131820918;

  /**
   * removed_ keeps the full names hindi and telugu, matching exit_ and failed_.
   */
  public static int removed_bengali = 2131820919;

  public static int removed_en = 2131820920;

  public static int removed_gujarathi = 2131820921;

  public static int removed_hindi = 2131820922;

  public static int removed_kanada = 2131820923;

  public static int removed_malayalam = 2131820924;

  public static int removed_marathi = 2131820925;

  public static int removed_oriya = 2131820926;

  public static int removed_punjabi = 2131820927;

  public static int removed_tamil = 2131820928;

  public static int removed_telugu = 2131820929;

  public static int resend_otp = 2131820930;

  public static int select_atleast_one_photo = 2131820939;

  public static int select_from_phone = 2131820940;

  public static int select_your_countrycode = 2131820941;

  public static int settings = 2131820942;

  public static int settings_alert = 2131820943;

  public static int share_profile = 2131820944;

  public static int son_photo_from_whatsapp = 2131820947;

  public static int splash_content = 2131820948;

  public static int storage_alert = 2131820950;

  public static int submit = 2131820951;

  public static int submitOne = 2131820952;

  public static int take_camera = 2131820953;

  public static int take_new_picture = 2131820954;

  public static int take_photo_now = 2131820955;

  public static int terms_conditions = 2131820957;

  /**
   * Like the service configuration fields above, this client id field holds an int only, not the
   * identifier text.
   */
  public static int truecaller_clientid = 2131820958;

  public static int try_again = 2131820959;

  public static int unable_to_access_storage = 2131820960;

  public static int unable_to_upload_send_via_whatsApp = 2131820961;

  public static int upload = 2131820963;

  public static int upload_back_page_of_your_passport = 2131820964;

  /**
   * upload_complete_ uses hindi while its neighbour upload_in_progress_ uses hi, so the two groups
   * cannot share one suffix table.
   */
  public static int upload_complete_bengali = 2131820965;

  public static int upload_complete_en = 2131820966;

  public static int upload_complete_gujarathi = 2131820967;

  public static int upload_complete_hindi = 2131820968;

  public static int upload_complete_kanada = 2131820969;

  public static int upload_complete_malayalam = 2131820970;

  public static int upload_complete_marathi = 2131820971;

  public static int upload_complete_oriya = 2131820972;

  public static int upload_complete_punjabi = 2131820973;

  public static int upload_complete_tamil = 2131820974;

  public static int upload_complete_telugu = 2131820975;

  public static int upload_front_page_of_your_passport = 2131820976;

  public static int upload_in_progress_bengali = 2131820977;

  public static int upload_in_progress_en = 2131820978;

  public static int upload_in_progress_gujarathi = 2131820979;

  public static int upload_in_progress_hi = 2131820980;

  public static int upload_in_progress_kanada = 2131820981;

  public static int upload_in_progress_malayalam = 2131820982;

  public static int upload_in_progress_marathi = 2131820983;

  public static int upload_in_progress_oriya = 2131820984;

  public static int upload_in_progress_punjabi = 2131820985;

  public static int upload_in_progress_tamil = 2131820986;

  public static int upload_in_progress_telugu = 2131820987;

  public static int upload_photo = 2131820988;

  public static int upload_photos = 2131820989;

  public static int upload_unsuccessful_try_again = 2131820990;

  public static int varan_photo_from_whatsapp_female = 2131820991;

  public static int varan_photo_from_whatsapp_male = 2131820992;

  public static int varan_photo_from_whatsapp_no_gender = 2131820993;

  public static int verification_sent_to = 2131820994;

  public static int verify_by_uploading_passport = 2131820995;

  public static int view_all_folders = 2131820996;

  /**
   * As the last name in alphabetical order this field holds the highest value here; a field added
   * after it in name order needs a higher value to keep values rising with names.
   */
  public static int your_photo_from_whatsapp = 2131820999;
}
