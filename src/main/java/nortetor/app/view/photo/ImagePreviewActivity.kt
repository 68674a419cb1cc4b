/*
 * Previews the photos given in PhotosList and starts uploading them as soon as the screen opens.
 * Each photo's sdcardPath is saved to a file through ImageSaver, and the file paths go to
 * ImageUploadService in list order. Local ImageUploadedAt broadcasts carry a position that marks
 * that photo as uploaded. Removing a photo broadcasts RemoveImageUploadedAt with its index. The
 * receiver is registered in onCreate only after the list check passes and is unregistered in
 * onDestroy. Tapping the title returns RESULT_OK, while the icon closes the screen without setting
 * a result.
 */
package nortetor.app.view.photo

import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.widget.AppCompatImageView
import androidx.databinding.DataBindingUtil
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager
import nortetor.app.LayoutRes
import nortetor.app.StringResourceIds
import nortetor.app.common.ImageSaver
import nortetor.app.databinding.UploadBaseBinding
import nortetor.app.model.api.ApiClient
import nortetor.app.model.entity.SdcardPhoto
import nortetor.app.view.BaseActivity

class ImagePreviewActivity : BaseActivity(), ImagePreviewAdapter.OnCancelListener {
    private lateinit var mAdapter: ImagePreviewAdapter
    private lateinit var mBinding: UploadBaseBinding
    private var photos: ArrayList<SdcardPhoto>? = null
    private var photoPageSource: String? = null

    // Refreshes the previews when an upload broadcast arrives.
    private val uploadReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        @SuppressLint("NotifyDataSetChanged")
        override fun onReceive(context: Context?, intent: Intent?) {
            // The broadcast may arrive off the main thread, and RecyclerView must be updated on
            // the UI thread. A failed upload keeps the item pending and says so.
            runOnUiThread {
                // A missing position becomes -1, which fails the indices check, so no item is
                // marked.
                val position = intent?.getIntExtra("ImageUploadedPosition", -1) ?: -1
                // The status defaults to true, so a broadcast without ImageUploadStatus counts as
                // a success. Example: position 2 with status true marks photos[2] as uploaded,
                // while position 5 in a three-item list marks nothing but still refreshes the
                // list.
                if (intent?.getBooleanExtra("ImageUploadStatus", true) == false) {
                    Toast.makeText(this@ImagePreviewActivity, StringResourceIds.upload_unsuccessful_try_again, Toast.LENGTH_SHORT).show()
                } else if (position in photos!!.indices) photos!![position].isUploaded = true
                mAdapter.notifyDataSetChanged()
            }
        }
    }

    @SuppressLint("NotifyDataSetChanged")
    override fun onCancelClick(view: AppCompatImageView, position: Int) {
        // Removal shifts later items down by one; the broadcast carries the index the item had
        // before it was removed.
        photos?.removeAt(position)
        mAdapter.notifyDataSetChanged()
        val broadcastIntent = Intent("RemoveImageUploadedAt")
        broadcastIntent.putExtra("ImageUploadedPosition", position)
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent)
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mBinding = DataBindingUtil.setContentView(this, LayoutRes.activity_image_preview)
        val mLayoutManager = LinearLayoutManager(this)
        mBinding.recyclerView.layoutManager = mLayoutManager
        photoPageSource = intent?.getStringExtra("PhotoPageSource")
        photos = intent?.getParcelableArrayListExtra("PhotosList")
        // With no photos the screen finishes at once.
        if (photos != null && photos!!.size > 0) {
            for (p in photos!!) p.isSeleted = false
            photos!![NO_SELECTED_INDEX].isSeleted = true
            mAdapter = ImagePreviewAdapter(this@ImagePreviewActivity, photos!!)
            mAdapter.cancelListener = this@ImagePreviewActivity
            mBinding.recyclerView.adapter = mAdapter
        } else {
            finish()
            // Returning here keeps the code below from registering the receiver or starting an
            // upload with no photos.
            return
        }
        // Register the receiver for the image upload broadcasts.
        val receiverFilter = IntentFilter("ImageUploadedAt")
        LocalBroadcastManager.getInstance(this).registerReceiver(uploadReceiver, receiverFilter)
        val imagePathList: MutableList<String?> = ArrayList()
        // Each sdcardPath is copied to a file first, so index i of the upload list is the file for
        // photo i.
        for (uri in photos!!) {
            val imageFile = ImageSaver.getInstance(this).saveUriToFile(uri.sdcardPath)
            imagePathList.add(imageFile.path)
        }
        val intent = Intent(applicationContext, ImageUploadService::class.java)
        intent.putExtra("PhotoPageSource", photoPageSource)
        // The local val named intent shadows the property, so this.intent is needed to read the
        // trust badge from this activity's own launch intent.
        intent.putExtra("TrustBadgeObject", this.intent?.getStringExtra("TrustBadgeObject"))
        intent.putExtra("ImageUploadUrl", ApiClient.serverUrl("https://image.example/"))
        intent.putExtra("ImagesPathList", imagePathList as java.util.ArrayList<String>?)
        startService(intent)
        mBinding.icon.setOnClickListener { finish() }
        mBinding.titleView.setOnClickListener {
            // This is the only exit that sets RESULT_OK, which ChooseProfilePhotoActivity treats
            // as the signal to finish.
            setResult(RESULT_OK)
            finish()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        LocalBroadcastManager.getInstance(this).unregisterReceiver(uploadReceiver)
    }

    companion object {
        private const val NO_SELECTED_INDEX = 0
    }
}
