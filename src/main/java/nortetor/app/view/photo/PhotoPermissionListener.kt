/*
 * Wraps the single permission in a one-element array for ActivityCompat.requestPermissions,
 * dismissing the dialog before the request is made. The grant result then reaches
 * ChoosePhotosFromActivity's onRequestPermissionsResult under this requestCode.
 */
package nortetor.app.view.photo

import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat

/**
 * Dismisses the dialog and requests the given permission again.
 */
class PhotoPermissionListener internal constructor(
    private val dialog: AlertDialog,
    private val activity: ChoosePhotosFromActivity,
    private val permission: String,
    private val requestCode: Int
) : View.OnClickListener {
    override fun onClick(v: View) {
        dialog.dismiss()
        ActivityCompat.requestPermissions(
            activity,
            arrayOf(permission), requestCode
        )
    }
}
