/*
 * Passes a row tap to the adapter's listener with the position given at construction; the !!
 * throws if no listener is set.
 */
package nortetor.app.view.photo

import android.view.View

class AlbumItemClickListener internal constructor(private val holder: GalleryAlbumsAdapter, private val position: Int) :
    View.OnClickListener {
    override fun onClick(view: View) {
        val onAlbumItemClickListener = holder.listener
        onAlbumItemClickListener!!.onItemClick(position)
    }
}
