/*
 * Handles the auto-start dialog's later button: it sets both the notify flag and the later flag to
 * true, closes the dialog and drops pending posts of runnableCode, without opening any settings
 * screen.
 */
package nortetor.app.common

import android.app.Dialog
import android.content.Context
import android.os.Handler
import android.view.View
import nortetor.app.model.AppPreferences

/**
 * Handles click actions for the auto-start "later" dialog.
 */
class AutoStartLaterListener(
    private val context: Context,
    private val dialog: Dialog,
    private val handler: Handler,
    private val runnableCode: Runnable,
) : View.OnClickListener {
    override fun onClick(v: View?) {
        AppPreferences.PreferencesProvider.getInstance(context).putPreference(1, true, "AutoStartNotifyEnabled")
        AppPreferences.PreferencesProvider.getInstance(context).putPreference(1, true, "AutoStartLaterClicked")
        dialog.cancel()
        handler.removeCallbacks(runnableCode)
    }
}
