/*
 * Passes a tap on a row's cancel icon to the adapter's cancel listener, if one is set, with the
 * row's position at tap time.
 */
package nortetor.app.view.photo

import android.view.View
import nortetor.app.view.photo.ImagePreviewAdapter.ImageViewHolder

class CancelUploadClickListener(private val adapter: ImagePreviewAdapter,
                            private val holder: ImageViewHolder) : View.OnClickListener {

    override fun onClick(view: View) {
        adapter.cancelListener?.onCancelClick(holder.binding.cancelUpload, holder.bindingAdapterPosition)
    }
}
