/*
 * Shows the first photo path from the launching intent full screen and, when submit is tapped,
 * hands every path plus the page source and trust badge extras to ImagePreviewActivity. It then
 * returns RESULT_OK to its caller and closes.
 */
package nortetor.app.view.photo

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import androidx.databinding.DataBindingUtil
import com.bumptech.glide.Glide
import java.io.File
import nortetor.app.LayoutRes
import nortetor.app.databinding.PhotoViewSubmitBinding
import nortetor.app.model.entity.SdcardPhoto
import nortetor.app.view.BaseActivity

class AddPhotoFullImageActivity : BaseActivity() {

    lateinit var binding: PhotoViewSubmitBinding

    var photoPaths: ArrayList<String>? = null
    var pageSource: String? = null
    var trustBadgeObject: String? = null

    companion object {
        const val ZERO = 0
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        /* Inflater binding */
        binding = DataBindingUtil.setContentView(
            this, LayoutRes.activity_add_photo_full_image
        )
        // binding must be assigned before this call, because initializeObject loads into and
        // listens on its views.
        initializeObject()
    }

    private fun initializeObject() {

        pageSource = intent?.getStringExtra("PhotoPageSource")
        trustBadgeObject = intent?.getStringExtra("TrustBadgeObject")
        photoPaths = intent?.getStringArrayListExtra("PhotoPath")
        // Only the path at index ZERO is displayed; a null or empty list leaves the view blank.
        if (photoPaths != null && (photoPaths?.size ?: 0) > 0) {
            Glide.with(this).load(photoPaths!!.get(ZERO)).into(binding.photoView)
        }
        binding.submitLayout.setOnClickListener(View.OnClickListener {
            // The shot goes to the preview screen, which uploads it and shows the progress.
            val previewIntent = Intent(applicationContext, ImagePreviewActivity::class.java)
            previewIntent.putExtra("PhotoPageSource", pageSource)
            previewIntent.putExtra("TrustBadgeObject", trustBadgeObject)
            previewIntent.putParcelableArrayListExtra("PhotosList", ArrayList(photoPaths.orEmpty().map { SdcardPhoto().apply { sdcardPath = Uri.fromFile(File(it)) } }))
            startActivity(previewIntent)
            // The result is set before finish so the caller receives RESULT_OK.
            setResult(RESULT_OK)
            finish()
        })
    }
}
