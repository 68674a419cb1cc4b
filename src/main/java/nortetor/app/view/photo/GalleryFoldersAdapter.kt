/*
 * Binds ImageBucket folders to RecyclerView rows, each showing the folder name, photo count and a
 * rounded thumbnail. All rows share one Glide transform. When the list has at most four entries,
 * its last row shows the "more folders" view in place of the name and count. Row clicks go to a
 * ViewActionListener built with this adapter, the code 2 and the row's holder. The RecyclerView is
 * kept when the adapter is attached.
 */
package nortetor.app.view.photo

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.databinding.DataBindingUtil
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import java.util.ArrayList
import nortetor.app.R
import nortetor.app.common.OnItemClickListener
import nortetor.app.common.ViewActionListener
import nortetor.app.databinding.FolderMoreBinding
import nortetor.app.model.entity.ImageBucket

class GalleryFoldersAdapter(
    private val context: ChoosePhotosFromActivity,
    private val photosList: ArrayList<ImageBucket>
) : RecyclerView.Adapter<GalleryFoldersAdapter.VhGalleryFolder>() {

    var recyclerView: RecyclerView? = null

    var listener: OnItemClickListener? = null

    /**
     * Thumbnails are centre-cropped, then rounded with the _10sdp dimension as the radius in
     * pixels.
     */
    private val requestOptions: RequestOptions =
        RequestOptions()
            .transform(
                CenterCrop(),
                RoundedCorners(context.resources.getDimension(com.intuit.sdp.R.dimen._10sdp).toInt())
            )

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VhGalleryFolder {
        val vhBinding = DataBindingUtil.inflate<FolderMoreBinding>(
            LayoutInflater.from(parent.context),
            R.layout.vh_gallery_folders,
            parent,
            false
        )

        return VhGalleryFolder(vhBinding)
    }

    override fun onBindViewHolder(holder: VhGalleryFolder, position: Int) {
        val album = photosList[position]
        val binding = holder.binding
        binding.folderName.text = album.bucketName
        binding.photoCount.text = album.totalCount.toString()

        Glide.with(context)
            .load(album.dataUri)
            .apply(requestOptions)
            .into(binding.photo)


        Glide.with(context)
            .load(R.drawable.photo_bottom_border)
            .apply(requestOptions)
            .into(binding.shadow)


        // The holder is passed rather than the position, so whatever handles the click can read
        // the holder's position at the time of the click.
        binding.root.setOnClickListener(ViewActionListener(this@GalleryFoldersAdapter, 2, holder))

        // The "more" row needs a last index below 4. With 4 folders, position 3 shows it; with 5
        // folders, position 4 does not, so no row shows it.
        if ((photosList.size - 1 == position &&
                    position < 4)) {
            binding.moreFolders.visibility = View.VISIBLE
            binding.folderName.visibility = View.GONE
            binding.photoCount.visibility = View.GONE
        } else {
            // This reset is needed because a recycled holder may have last been bound as the
            // "more" row.
            binding.moreFolders.visibility = View.GONE
            binding.folderName.visibility = View.VISIBLE
            binding.photoCount.visibility = View.VISIBLE
        }
    }

    override fun getItemCount(): Int {
        return photosList.size
    }

    /**
     * The stored reference lets code holding the adapter reach the list it is attached to.
     */
    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        this.recyclerView = recyclerView
    }

    inner class VhGalleryFolder(val binding: FolderMoreBinding) :
        RecyclerView.ViewHolder(binding.root)
}
