package nortetor.app.view.photo

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.databinding.DataBindingUtil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import nortetor.app.LayoutRes
import nortetor.app.StringResourceIds
import nortetor.app.common.AppUtils
import nortetor.app.common.ClickActionDispatcher
import nortetor.app.common.ImageSaver
import nortetor.app.databinding.PhotoPickerBinding
import nortetor.app.model.AppPreferences
import nortetor.app.model.entity.SdcardPhoto
import nortetor.app.view.BaseActivity
import nortetor.app.viewmodel.photo.ChoosePhotoViewModel

/**
 * The photos of one album (or, with EXTERNALGALLERY, the system picker). Profile photos are picked
 * several at a time and go to the preview screen for upload; a document page (trust badge, ID proof)
 * picks one photo and hands its saved file back as "SelectedImagePath".
 */
class ChoosePhotoActivity : BaseActivity(), GalleryPhotosAdapter.OnPhotoActionListener,
    GetGalleryPhotosTask.OnPhotosLoadedListener {
    lateinit var mBinding: PhotoPickerBinding
    lateinit var mViewModel: ChoosePhotoViewModel
    private var mAdapter: GalleryPhotosAdapter? = null
    private var photos = ArrayList<SdcardPhoto>()
    private var pageSource: String? = null
    private var isDocument = false
    private val previewRequestCode = 1003
    private val externalGalleryRequestCode = 1004

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mBinding = DataBindingUtil.setContentView(this, LayoutRes.activity_choose_photo)
        mViewModel = ChoosePhotoViewModel(this)
        mBinding.setViewModel(mViewModel)
        mBinding.back.setOnClickListener(ClickActionDispatcher(4, this))
        pageSource = intent?.getStringExtra("PhotoPageSource")
        isDocument = pageSource == "TrustBadgeUpload" || pageSource == "IdProofFromCamera"
        intent?.getStringExtra("SelectedAlbumName")?.let { mBinding.chooseLabel.text = it }
        if (isDocument) mBinding.moreThanOneLabel.visibility = View.GONE
        if (intent?.getBooleanExtra("EXTERNALGALLERY", false) == true) {
            val pickIntent = Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
            startActivityForResult(pickIntent, externalGalleryRequestCode)
        } else {
            GetGalleryPhotosTask(applicationContext, intent?.getLongExtra("SelectedBucketId", 0).toString(), this)
        }
    }

    override fun onPhotosLoaded(photos: ArrayList<SdcardPhoto>) {
        GlobalScope.launch(Dispatchers.Main) {
            if (!isFinishing) {
                this@ChoosePhotoActivity.photos = photos
                mAdapter = GalleryPhotosAdapter(this@ChoosePhotoActivity, photos)
                mAdapter!!.mListener = this@ChoosePhotoActivity
                mBinding.gallery.adapter = mAdapter
                mBinding.loader.visibility = View.GONE
            }
        }
    }

    /**
     * A document takes one photo, so a tap moves the mark; profile photos toggle, and a new mark
     * must keep the photos added so far plus the marked ones within MaximumPhotoCount.
     */
    override fun onPhotoClick(position: Int) {
        val photo = photos[position]
        if (isDocument) {
            for (p in photos) p.isSeleted = false
            photo.isSeleted = true
        } else if (photo.isSeleted) {
            photo.isSeleted = false
        } else if (AppUtils.AppHelper.canAddPhoto(photos.count { it.isSeleted } + 1, this, pageSource)) {
            photo.isSeleted = true
        } else {
            val maxCount = AppPreferences.PreferencesProvider.getInstance(this).getPreference(0, "MaximumPhotoCount") as Int
            Toast.makeText(this, AppUtils.AppHelper.toSpannedHtml(getString(StringResourceIds.max_photo_warn, maxCount.toString())), Toast.LENGTH_SHORT).show()
        }
        mAdapter?.notifyDataSetChanged()
    }

    override fun onPhotoLongClick(position: Int) {
        onPhotoClick(position)
    }

    fun onUploadClick() {
        val selected = ArrayList(photos.filter { it.isSeleted })
        mViewModel.selectedPhotos = selected
        if (selected.isEmpty()) {
            Toast.makeText(this, StringResourceIds.select_atleast_one_photo, Toast.LENGTH_SHORT).show()
        } else if (isDocument) {
            returnDocument(ImageSaver.getInstance(this).saveUriToFile(selected[0].sdcardPath).path)
        } else {
            val previewIntent = Intent(applicationContext, ImagePreviewActivity::class.java)
            previewIntent.putExtra("PhotoPageSource", pageSource)
            previewIntent.putParcelableArrayListExtra("PhotosList", selected)
            startActivityForResult(previewIntent, previewRequestCode)
        }
    }

    private fun returnDocument(path: String) {
        setResult(RESULT_OK, Intent().putExtra("SelectedImagePath", path))
        finish()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == externalGalleryRequestCode) {
            // A picked image is used like a photo tapped in the grid; cancelling the picker closes
            // this screen too.
            val uri = data?.data
            if (resultCode != RESULT_OK || uri == null) {
                finish()
            } else if (isDocument) {
                returnDocument(ImageSaver.getInstance(this).saveUriToFile(uri).path)
            } else {
                photos = arrayListOf(SdcardPhoto().apply { sdcardPath = uri; isSeleted = true })
                onUploadClick()
            }
        } else if (requestCode == previewRequestCode && resultCode == RESULT_OK) {
            setResult(RESULT_OK)
            finish()
        }
    }
}
