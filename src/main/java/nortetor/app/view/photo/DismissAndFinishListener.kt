/*
 * Dismisses the dialog, then finishes the album activity; both button ids run the same two steps,
 * so buttonId does not change the outcome.
 */
package nortetor.app.view.photo

import android.view.View
import androidx.appcompat.app.AlertDialog

class DismissAndFinishListener internal constructor(
    private val dialog: AlertDialog,
    private val activity: ChooseGalleryAlbumActivity,
    private val buttonId: Int
) : View.OnClickListener {
    override fun onClick(view: View) {
        when(buttonId) {
            0 -> {
                dialog.dismiss()
                activity.finish()
            }
            else -> {
                dialog.dismiss()
                activity.finish()
            }
        }
    }

}
