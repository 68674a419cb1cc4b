/*
 * Handles the auto-start settings dialog's button. It marks notification as enabled, clears the
 * later flag, tries to launch the settings screen for three listed manufacturers and then tears
 * down the dialog. Cancelling the dialog and removing runnableCode from the shared handler both
 * happen after the try block.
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
 * Handles click actions for the auto-start settings dialog.
 */
class AutoStartSettingsListener(
    private val context: Context,
    private val dialog: Dialog,
    private val handler: Handler,
    private val runnableCode: Runnable,
) : View.OnClickListener {
    override fun onClick(v: View?) {
        try {
            AppPreferences.PreferencesProvider.getInstance(context).putPreference(1, true, "AutoStartNotifyEnabled")
            println("jodiii_check_value:::" + AppPreferences.PreferencesProvider.getInstance(context).getPreference(false, "AutoStartNotifyEnabled"))

            // Setting this flag to false undoes an earlier later choice, so a stored true from the
            // later button does not survive this path.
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

            // An intent without a component, which is the case for unlisted manufacturers, is
            // launched only if the query still returns at least one activity.
            val list = context.packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)
            if (list.size > 0) {
                context.startActivity(intent)
            }
        } catch (_: Exception) {
        }
        // These run even when a lookup or launch throws, because the catch above ignores every
        // exception.
        dialog.cancel()
        handler.removeCallbacks(runnableCode)
    }
}
