/*
 * Holds one int identifier per named style or theme entry as mutable public static fields, with
 * names in ASCII order, capitals first, and values rising with them.
 */
package nortetor.app;

public final class StyleResourceIds {
  public static int AppTheme = 2131886091;

  public static int CustomAlertDialog = 2131886371;

  public static int CustomBottomSheetDialogTheme = 2131886372;

  public static int CustomBottomSheetStyle = 2131886373;

  public static int MyAlertDialogStyle = 2131886394;

  public static int MyTitleTextStyle = 2131886395;

  public static int PermissionPopup = 2131886396;

  public static int Theme_D1NoTitleDim = 2131886633;

  public static int Theme_NBApp = 2131886717;

  public static int prefix = 2131887227;

  public static int prefix_red = 2131887228;
}
