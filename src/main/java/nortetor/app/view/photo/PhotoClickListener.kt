/*
 * Sends a photo tile's tap to its adapter's listener, using the position captured when the tile
 * was bound.
 */
package nortetor.app.view.photo

import android.view.View

class PhotoClickListener(
    private val adapter: GalleryPhotosAdapter,
    private val position: Int
) : View.OnClickListener {

    /**
     * Reads the adapter's lateinit mListener at tap time, so it must be set by then.
     */
    override fun onClick(view: View) {
        adapter.mListener.onPhotoClick(position)
    }
}
