/*
 * Starts loading photos as soon as it is constructed, on the IO dispatcher in GlobalScope. The
 * work is handed to PhotoLoadCoroutine, which gets this task and so its public context, folderPath
 * and callback.
 */
package nortetor.app.view.photo

import android.content.Context
import nortetor.app.model.entity.SdcardPhoto
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class GetGalleryPhotosTask(
    val context: Context,
    val folderPath: String?,
    val callback: OnPhotosLoadedListener
) {

    private val helper: GalleryHelper = GalleryHelper()

    interface OnPhotosLoadedListener {
        fun onPhotosLoaded(photos: java.util.ArrayList<SdcardPhoto>)
    }

    init {

        // PhotoLoadCoroutine is invoked with the launched coroutine's scope, so it runs off the
        // main thread and outlives any screen.
        GlobalScope.launch(Dispatchers.IO) { PhotoLoadCoroutine(this@GetGalleryPhotosTask)(this) }
    }

}
