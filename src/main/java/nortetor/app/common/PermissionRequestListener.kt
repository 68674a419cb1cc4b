/*
 * Closes the dialog first and then asks for the camera permission; the answer reaches the
 * activity's permission-result callback under the requestCode given here.
 */
package nortetor.app.common

import android.Manifest
import android.app.Activity
import android.view.View
import androidx.core.app.ActivityCompat

/** Dismisses the dialog and requests the camera permission. */
class PermissionRequestListener(
    private val builder: androidx.appcompat.app.AlertDialog,
    private val context: Activity,
    private val requestCode: Int,
) : View.OnClickListener {
    private val permission = Manifest.permission.CAMERA

    override fun onClick(v: View?) {
        builder.dismiss()
        ActivityCompat.requestPermissions(context, arrayOf(permission), requestCode)
    }
}
