/*
 * Shows the photos passed in the PhotosList extra as a single-choice gallery and sends the chosen
 * one to ImagePreviewActivity. Once the preview reports RESULT_OK, it returns RESULT_OK to its own
 * caller. Taps and long taps both go through selectPhoto, which keeps exactly one isSeleted flag
 * true and records its index in selectedIndex. The first photo starts selected, so submitting
 * without a tap previews photo 0. A missing or empty list finishes the activity during onCreate.
 */
package nortetor.app.view.photo

import android.content.Intent
import android.os.Bundle
import androidx.databinding.DataBindingUtil
import nortetor.app.DrawableRes
import nortetor.app.LayoutRes
import nortetor.app.databinding.AvatarPhotosBinding
import nortetor.app.model.AppPreferences
import nortetor.app.model.entity.SdcardPhoto
import nortetor.app.view.BaseActivity

class ChooseProfilePhotoActivity : BaseActivity(), GalleryPhotosAdapter.OnPhotoActionListener {
    private var photoPageSource: String? = null
    private lateinit var mAdapter: GalleryPhotosAdapter
    private lateinit var mBinding: AvatarPhotosBinding
    private var photos: ArrayList<SdcardPhoto>? = null
    /**
     * This starts at NO_SELECTION, which is index 0, so it matches the photo that onCreate
     * preselects.
     */
    private var selectedIndex = NO_SELECTION
    private val requestCode = 1001

    private fun selectPhoto(index: Int) {
        // Tapping the photo that is already selected does nothing and skips a full adapter
        // refresh.
        if (selectedIndex != index) {
            selectedIndex = index
            // Unselect all the previously selected items if any.
            for (p in photos!!) p.isSeleted = false
            // Select the currently clicked photo.
            photos?.get(index)?.isSeleted = true
            mAdapter.notifyDataSetChanged()
        }
    }

    override fun onPhotoLongClick(position: Int) {
        selectPhoto(position)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only RESULT_OK from the preview started with this requestCode closes the screen; a
        // cancel leaves the gallery open for another choice.
        if (requestCode == this.requestCode && resultCode == RESULT_OK) {
            setResult(RESULT_OK, Intent())
            finish()
        }
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mBinding = DataBindingUtil.setContentView(this, LayoutRes.activity_choose_profile_photo)
        photoPageSource = intent?.getStringExtra("PhotoPageSource")
        photos = intent?.getParcelableArrayListExtra("PhotosList")
        if (photos != null && photos!!.size > 0) {
            // Unselect all the previously selected items if any.
            for (p in photos!!) p.isSeleted = false
            // NO_SELECTION is 0, so the first photo is the default choice, in step with the
            // starting value of selectedIndex.
            photos!![NO_SELECTION].isSeleted = true
            mAdapter = GalleryPhotosAdapter(this@ChooseProfilePhotoActivity, photos!!)
            mAdapter.mListener = this@ChooseProfilePhotoActivity
            mBinding.gallery.adapter = mAdapter
        } else finish()
        mBinding.submitLayout.setOnClickListener {
            // Preview the selected photo; the outcome arrives in onActivityResult.
            val previewIntent = Intent(applicationContext, ImagePreviewActivity::class.java)
            previewIntent.putExtra("PhotoPageSource", photoPageSource)
            // Only the selected photo is sent, wrapped in a one-item list because the preview
            // reads the PhotosList extra as a list.
            previewIntent.putParcelableArrayListExtra("PhotosList", arrayListOf(photos!![selectedIndex]))
            startActivityForResult(previewIntent, requestCode)
        }
        mBinding.avatar.setOnClickListener { finish() }

        // Show the avatar that matches the user's gender.
        AppPreferences.PreferencesProvider.getInstance(applicationContext)
        // The cast needs a String to be stored; any value other than F, in either case, shows the
        // male avatar.
        val gender = AppPreferences.PreferencesProvider.getInstance(applicationContext).getPreference("", "MemberGender") as String
        if (gender.equals("F", ignoreCase = true)) mBinding.photo.setImageResource(DrawableRes.female_avatar)
        else mBinding.photo.setImageResource(DrawableRes.male_avatar)
    }

    override fun onPhotoClick(position: Int) {
        selectPhoto(position)
    }

    companion object {
        private const val NO_SELECTION = 0
    }
}
