/*
 * Finishes the album activity on any tap; both buttonId branches call finish, so the id has no
 * effect.
 */
package nortetor.app.view.photo

import android.view.View

class FinishActivityListener internal constructor(
    private val activity: ChooseGalleryAlbumActivity,
    private val buttonId: Int
) : View.OnClickListener {
    override fun onClick(view: View) {
        when(buttonId) {
            0 -> activity.finish()
            else -> activity.finish()
        }
    }

}
