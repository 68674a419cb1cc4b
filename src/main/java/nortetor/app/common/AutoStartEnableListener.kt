/*
 * Handles the auto-start dialog's enable button. It records the choice in preferences, tries to
 * open a manufacturer's auto-start settings screen and then closes the dialog. The caller supplies
 * the Handler and Runnable pair, and removing it keeps runnableCode from firing once the user has
 * chosen.
 */
package nortetor.app.common

import android.app.Dialog
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.view.View
import nortetor.app.model.AppPreferences

/**
 * Handles click actions for the auto-start enable dialog.
 */
class AutoStartEnableListener(
    private val context: Context,
    private val dialog: Dialog,
    private val handler: Handler,
    private val runnableCode: Runnable,
) : View.OnClickListener {
    override fun onClick(v: View?) {
        try {
            AppPreferences.PreferencesProvider.getInstance(context).putPreference(1, true, "AutoStartNotifyEnabled")
            println("jodiii_check_value:::" + AppPreferences.PreferencesProvider.getInstance(context).getPreference(false, "AutoStartNotifyEnabled"))
            // The later button sets this flag, while this button clears it, so the two buttons
            // leave opposite flag states.
            AppPreferences.PreferencesProvider.getInstance(context)
                .putPreference(1, false, "AutoStartLaterClicked")

            val intent = Intent()
            val manufacturer = Build.MANUFACTURER
            if ("xiaomi".equals(manufacturer, ignoreCase = true)) {
                intent.component = ComponentName(
                    "com.miui.securitycenter",
                    "com.miui.permcenter.autostart.AutoStartManagementActivity"
                )
            } else if ("oppo".equals(manufacturer, ignoreCase = true)) {
                intent.component = ComponentName(
                    "com.coloros.safecenter",
                    "com.coloros.safecenter.permission.startup.StartupAppListActivity"
                )
            } else if ("vivo".equals(manufacturer, ignoreCase = true)) {
                intent.component = ComponentName("com.iqoo.secure", "com.iqoo.secure.MainGuideActivity.")
            }

            // For any other manufacturer the intent has no component, and the screen is started
            // only when the package manager reports at least one matching activity.
            val list = context.packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)
            if (list.size > 0) {
                context.startActivity(intent)
            }
        } catch (_: Exception) {
        }
        // Exceptions above are swallowed, so the dialog is always cancelled and the runnable
        // removed, whether or not a settings screen opened.
        dialog.cancel()
        handler.removeCallbacks(runnableCode)
    }
}
