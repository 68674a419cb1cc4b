/*
 * Shows SdcardPhoto entries as selectable tiles in an adapter-backed grid, using each item's
 * position as its id. getView reuses the binding cached in the view's tag. It then sets the
 * selection icon from isSeleted, loads the photo from sdcardPath, and lays a bottom-border overlay
 * on top. Clicks and long clicks are sent to mListener through PhotoClickListener and
 * PhotoLongClickListener, which carry the tile's position.
 */
package nortetor.app.view.photo

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import androidx.databinding.DataBindingUtil
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import java.util.ArrayList
import nortetor.app.R
import nortetor.app.databinding.PhotoItemBinding
import nortetor.app.model.entity.SdcardPhoto

class GalleryPhotosAdapter(
    private val context: Context,
    private val photosList: ArrayList<SdcardPhoto>
) : BaseAdapter() {

    /**
     * Must be assigned before any tile is clicked, because the click listeners read it, and
     * reading an unassigned lateinit property throws UninitializedPropertyAccessException.
     */
    lateinit var mListener: OnPhotoActionListener

    interface OnPhotoActionListener {
        fun onPhotoClick(position: Int)
        fun onPhotoLongClick(position: Int)
    }

    /**
     * One transform is shared by every tile: centre crop, then corners rounded by _10sdp in
     * pixels.
     */
    private val requestOptions: RequestOptions =
        RequestOptions()
            .transform(CenterCrop(), RoundedCorners(context.resources.getDimension(com.intuit.sdp.R.dimen._10sdp).toInt()))

    override fun getCount(): Int {
        return photosList.size
    }

    override fun getItem(position: Int): Any {
        return photosList[position]
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getView(position: Int, view: View?, group: ViewGroup?): View {
        var nView = view
        val holder: VhChoosePhotos

        // Inflates only when there is no view to recycle; otherwise it takes back the binding
        // stored in the tag.
        if (nView == null) {
            val vhBinding = DataBindingUtil.inflate<PhotoItemBinding>(
                LayoutInflater.from(context),
                R.layout.vh_choose_photo,
                group,
                false
            )
            nView = vhBinding.root
            holder = VhChoosePhotos(vhBinding)
            nView.tag = holder
        } else {
            holder = nView.tag as VhChoosePhotos
        }

        val photo = photosList[position]
        val isSelected = photo.isSeleted

        val binding = holder.binding
        //show selection state
        if (isSelected) {
            holder.binding.selection.setImageResource(R.drawable.ic_select_circle)
        } else {
            holder.binding.selection.setImageResource(R.drawable.ic_unselect_circle)
        }

        Glide.with(context)
            .load(photo.sdcardPath)
            .apply(requestOptions)
            .into(binding.photo)


        Glide.with(context)
            .load(R.drawable.photo_bottom_border)
            .apply(requestOptions)
            .into(binding.shadow)

        // New listeners are attached on every bind, so a recycled tile reports its current
        // position and not the one it was first created for.
        binding.root.setOnClickListener(PhotoClickListener(this, position))

        binding.root.setOnLongClickListener(PhotoLongClickListener(this, position))

        return nView
    }

    inner class VhChoosePhotos(val binding: PhotoItemBinding)
}
