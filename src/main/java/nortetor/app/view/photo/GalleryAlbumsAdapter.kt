/*
 * Turns a list of ImageBucket albums into tiles for an adapter-backed list or grid, optionally
 * with a camera tile in front. For every pageFrom except "HoroscopeFromGallery" (compared
 * case-insensitively), getCount, getItem and getItemId reserve position 0 and shift album
 * positions down by one. getView reuses the binding kept in the view's tag. It then either shows
 * the camera tile or binds one album's name, count and thumbnail through Glide. Each tile's click
 * goes to an AlbumItemClickListener that carries the raw adapter position, which includes the
 * camera offset.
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
import nortetor.app.databinding.AlbumItemBinding
import nortetor.app.model.entity.ImageBucket

class GalleryAlbumsAdapter(
    private val context: Context,
    private val arrayListAlbums: ArrayList<ImageBucket>,
    private val pageFrom: String
) : BaseAdapter() {

    /**
     * Built once and shared by every tile: images are centre-cropped, then given corners whose
     * radius is the _10sdp dimension converted to whole pixels.
     */
    private val requestOptions: RequestOptions =
        RequestOptions()
            .transform(CenterCrop(), RoundedCorners(context.resources.getDimension(com.intuit.sdp.R.dimen._10sdp).toInt()))

    var listener: OnAlbumClickListener ?= null

    /**
     * getView overwrites this on every album tile it binds, so it holds the album index of the
     * last tile bound, not a choice the user made.
     */
    var selectedPosition : Int = 0

    interface OnAlbumClickListener {
        fun onItemClick(position: Int)
    }

    /**
     * With 5 albums this returns 5 for "HoroscopeFromGallery" and 6 for any other pageFrom.
     */
    override fun getCount(): Int {
        return if (pageFrom.equals(
                "HoroscopeFromGallery",
                true
            )
        ) {
            arrayListAlbums.size
        } else {
            // For first item as Camera
            arrayListAlbums.size + 1
        }
    }

    /**
     * Outside "HoroscopeFromGallery", position 1 maps to album 0 and position 6 maps to album 5.
     */
    override fun getItem(position: Int): Any {
        return if (pageFrom.equals(
                "HoroscopeFromGallery",
                true
            )
        ) {
            arrayListAlbums[position]
        } else {
            // For first item as Camera
            arrayListAlbums[position - 1]
        }
    }

    /**
     * The id uses the same shifted index as getItem, so outside "HoroscopeFromGallery" position 3
     * gets id 2.
     */
    override fun getItemId(position: Int): Long {
        return if (pageFrom.equals(
                "HoroscopeFromGallery",
                true
            )
        ) {
            position.toLong()
        } else {
            // For first item as Camera
            (position - 1).toLong()
        }
    }

    override fun getView(position: Int, view: View?, group: ViewGroup?): View {
        var nView = view
        val vh: VhGalleryAlbum
        // A null view means nothing can be recycled, so a new binding is inflated and kept in the
        // tag. Recycled views take their binding back from that tag.
        if (nView == null) {
            val vhBinding = DataBindingUtil.inflate<AlbumItemBinding>(
                LayoutInflater.from(context),
                R.layout.vh_gallery_album,
                group,
                false
            )
            nView = vhBinding.root
            vh = VhGalleryAlbum(vhBinding)
            nView.tag = vh
        } else {
            vh = nView.tag as VhGalleryAlbum
        }

        val queryPage = pageFrom
        val binding = vh.binding
        // The camera tile appears only at position 0, and only for "TrustBadgeUpload",
        // "registrationAddPhoto" or "add_photo". Every other case binds an album.
        when {
            (position == 0 &&
                    (queryPage.equals("TrustBadgeUpload", true) ||
                            queryPage.equals(
                                "registrationAddPhoto",
                                true
                            ) ||
                            queryPage.equals("add_photo", true))) -> {

                // Both visibilities are set in each branch because a recycled view may still show
                // the other tile type.
                binding.album.visibility = View.GONE
                binding.camera.visibility = View.VISIBLE
            }
            else -> {

                // Mirrors the shift in getCount: for "add_photo", position 3 reads album 2, and
                // for "HoroscopeFromGallery" it reads album 3.
                selectedPosition = if (queryPage.equals(
                        "HoroscopeFromGallery",
                        true
                    )
                ) {
                    position
                } else {
                    // For first item as Camera
                    position - 1
                }

                binding.album.visibility = View.VISIBLE
                binding.camera.visibility = View.GONE

                val album = arrayListAlbums[selectedPosition]
                binding.folderName.text = album.bucketName
                binding.photoCount.text = album.totalCount.toString()

                Glide.with(context)
                    .load(album.dataUri)
                    .apply(requestOptions)
                    .into(binding.photo)


                // The bottom-border drawable gets the same crop and corners so the overlay lines
                // up with the photo beneath it.
                Glide.with(context)
                    .load(R.drawable.photo_bottom_border)
                    .apply(requestOptions)
                    .into(binding.shadow)
            }
        }

        binding.root.setOnClickListener(AlbumItemClickListener(this, position))

        return nView
    }

    inner class VhGalleryAlbum(val binding: AlbumItemBinding)
}
