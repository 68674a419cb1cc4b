/*
 * Handles a click according to the integer type. Type 0 treats instance as a phone number string
 * and opens the dialer with it. Type 1 and any other value treat instance as an AlertDialog,
 * dismiss it and open this app's system details settings page; type 1 also sets
 * AppUtils.pendingFlag first. If instance is not the expected type, the cast throws
 * ClassCastException.
 */
package nortetor.app.view.login

import android.content.Intent
import android.net.Uri
import android.view.View
import androidx.appcompat.app.AlertDialog
import nortetor.app.common.AppUtils
import nortetor.app.view.BaseActivity

class ClickActionListener(private val instance: Any, private val activity: BaseActivity, private val type: Int) : View.OnClickListener {

    override fun onClick(p0: View?) {
        when(type){
            0 -> openPhone()
            1 -> openDialog()
            else -> openDialogPhoto()
        }

    }

    private fun openPhone() {
        val number: String = instance as String
        val intent = Intent(Intent.ACTION_DIAL)
        // With the tel: scheme, ACTION_DIAL opens the dialer with the number filled in but does
        // not place the call.
        intent.setData(android.net.Uri.parse("tel:$number"))
        activity.startActivity(intent)
    }

    private fun openDialog() {
        val dialog: AlertDialog = instance as AlertDialog
        AppUtils.pendingFlag = true
        dialog.dismiss()
        val intent = Intent(Intent.ACTION_OPEN_DOCUMENT)
        // setAction replaces the ACTION_OPEN_DOCUMENT given to the constructor. The package URI
        // built from activity.packageName then picks which app's details page opens.
        intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
        val uri = Uri.fromParts("package",activity.packageName,null)
        intent.setData(uri)
        activity.startActivity(intent)

    }

    private fun openDialogPhoto(){
        val dialog: AlertDialog = instance as AlertDialog
        dialog.dismiss()
        val intent = Intent(Intent.ACTION_OPEN_DOCUMENT)
        intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
        val uri = Uri.fromParts("package",activity.packageName,null)
        intent.setData(uri)
        activity.startActivity(intent)
    }
}
