/*
 * Shows SdcardPhoto items as preview rows: each row loads the image, shows its resolved path and,
 * while the photo is not uploaded, dims it and shows a progress view and a cancel icon. Taps on
 * that icon go through CancelUploadClickListener to whatever OnCancelListener the owner has put in
 * cancelListener.
 */
package nortetor.app.view.photo

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatImageView
import androidx.databinding.DataBindingUtil
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import nortetor.app.LayoutRes
import nortetor.app.common.AppUtils
import nortetor.app.databinding.UploadProgressBinding
import nortetor.app.model.entity.SdcardPhoto

class ImagePreviewAdapter(
        private val context: Context,
        private val imagesList: ArrayList<SdcardPhoto>
) : RecyclerView.Adapter<ImagePreviewAdapter.ImageViewHolder>() {

    /**
     * Set by the owner; while it is null, cancel taps do nothing.
     */
    var cancelListener: OnCancelListener? = null

    interface OnCancelListener {
        fun onCancelClick(view: AppCompatImageView, position: Int)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ImageViewHolder
            = ImageViewHolder(DataBindingUtil.inflate(LayoutInflater.from(parent.context), LayoutRes.vh_image_preview, parent, false))

    override fun onBindViewHolder(holder: ImageViewHolder, position: Int) {
        val currentImage = imagesList[position]
        holder.binding.apply {

            Glide.with(context).load(currentImage.sdcardPath).into(photo)
            // sdcardPath must be set for every item, because the !! throws when it is null.
            photoPath.text = AppUtils.AppHelper.getRealPathFromURI(context, currentImage.sdcardPath!!)

            // Rows are recycled, so both branches set the alpha and both visibilities; a reused
            // row then never keeps the state of its previous item.
            when (currentImage.isUploaded) {
                true -> {
                    photo.alpha = 1f
                    progress.visibility = View.GONE
                    cancelUpload.visibility = View.GONE
                }
                false -> {
                    photo.alpha = 0.5f
                    progress.visibility = View.VISIBLE
                    cancelUpload.visibility = View.VISIBLE
                }
            }

            // The listener keeps the holder, not the position, so a tap reports
            // bindingAdapterPosition as it is when the tap happens.
            cancelUpload.setOnClickListener(CancelUploadClickListener(this@ImagePreviewAdapter, holder))
        }
    }

    /**
     * The count is read from the caller's list itself, so the owner has to notify the adapter
     * after changing that list.
     */
    override fun getItemCount(): Int = imagesList.size

    inner class ImageViewHolder(val binding: UploadProgressBinding) : RecyclerView.ViewHolder(binding.root)
}
