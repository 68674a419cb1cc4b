/*
 * Colors the stored alert dialog's positive and negative buttons orange once it is shown.
 * AlertDialog creates its buttons during show, so doing this earlier would find no buttons.
 */
package nortetor.app.common

import android.content.DialogInterface
import android.widget.Button
import androidx.core.content.ContextCompat
import nortetor.app.ColorRes
import nortetor.app.view.HomeScreenActivity

/** Sets the dialog's button text colors when it is shown. */
class ColorOnShowListener(
    private val alertDialog: androidx.appcompat.app.AlertDialog,
    private val activity: HomeScreenActivity,
) : DialogInterface.OnShowListener {
    /**
     * The dialog parameter goes unused; the buttons come from the constructor's alertDialog, and
     * the color resolves through the activity's application context.
     */
    override fun onShow(dialog: DialogInterface?) {
        val primaryButton: Button = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE)
        primaryButton.setTextColor(
            ContextCompat.getColor(
                activity.applicationContext,
                ColorRes.orange
            )
        )

        val secondaryButton: Button = alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE)
        secondaryButton.setTextColor(
            ContextCompat.getColor(
                activity.applicationContext,
                ColorRes.orange
            )
        )
    }
}
