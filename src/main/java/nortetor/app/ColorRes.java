/*
 * Declares one public static int per color name. The fields are not final, so they are not
 * compile-time constants, and any code can reassign them, which changes what later readers see.
 */
package nortetor.app;

public final class ColorRes {

  public static int black = 2131099681;

  public static int blue = 2131099682;

  public static int btn_end = 2131099689;

  public static int btn_start = 2131099690;

  public static int choose_photo_bg = 2131099723;

  public static int do_later_font = 2131099778;

  public static int grey = 2131099783;

  public static int grey_1 = 2131099784;

  /**
   * Names sort character by character, so grey_11 sits between grey_1 and grey_2, and its value
   * follows that order.
   */
  public static int grey_11 = 2131099785;

  public static int grey_2 = 2131099786;

  public static int invalid_red = 2131099789;

  public static int orange = 2131100446;

  public static int purple_200 = 2131100455;

  public static int purple_500 = 2131100456;

  public static int purple_700 = 2131100457;

  public static int red_error = 2131100458;

  public static int semi_black = 2131100466;

  public static int splash_bg = 2131100467;

  public static int teal_200 = 2131100474;

  public static int teal_700 = 2131100475;

  public static int transparent = 2131100478;

  public static int valid_green = 2131100479;

  public static int white = 2131100493;

  public static int white_1 = 2131100494;

  public static int yellow = 2131100495;
}
