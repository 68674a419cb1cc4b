/*
 * Dismisses the dialog first, then asks the system for the given permissions under requestCode;
 * the answer arrives in the album activity's onRequestPermissionsResult.
 */
package nortetor.app.view.photo

import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat

class PermissionRequestListener internal constructor(
    private val dialog: AlertDialog,
    private val activity: ChooseGalleryAlbumActivity,
    private val permissions: Array<String>,
    private val requestCode: Int
) : View.OnClickListener {
    override fun onClick(v: View) {
        dialog.dismiss()
        ActivityCompat.requestPermissions(activity,
            permissions, requestCode)
    }
}
