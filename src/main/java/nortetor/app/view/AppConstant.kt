package nortetor.app.view

import nortetor.app.StringResourceIds

/**
 * Keys passed to AppUtils.AppHelper.getDeviceLocalizedString (string resource ids).
 */
object AppConstant {
    val CHECK_INTERNET: Int = StringResourceIds.check_network_connection
}
