/*
 * Sends a photo tile's long press to its adapter's listener, with the position captured at bind
 * time.
 */
package nortetor.app.view.photo

import android.view.View

class PhotoLongClickListener(
    private val adapter: GalleryPhotosAdapter,
    private val position: Int
) : View.OnLongClickListener {

    override fun onLongClick(view: View): Boolean {
        adapter.mListener.onPhotoLongClick(position)
        // Returning true marks the long press as handled, so Android does not also deliver a click
        // for the same press.
        return true
    }
}
