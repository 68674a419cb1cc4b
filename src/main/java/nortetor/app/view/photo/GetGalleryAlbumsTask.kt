/*
 * Loads the gallery's image buckets as soon as the task is constructed, with no separate start
 * call. It runs on the IO dispatcher in GlobalScope and hands the result to the callback.
 */
package nortetor.app.view.photo

import android.content.Context
import java.util.ArrayList
import nortetor.app.model.entity.ImageBucket
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class GetGalleryAlbumsTask(private val context: Context, private val callback: OnAlbumsLoadedListener) {

    private val helper: GalleryHelper = GalleryHelper()

    interface OnAlbumsLoadedListener {
        fun onAlbumsLoaded(albums: java.util.ArrayList<ImageBucket>)
    }

    init {
        // GlobalScope is tied to no lifecycle, and the callback runs on an IO thread, so a
        // listener must switch to the main thread before it touches views.
        GlobalScope.launch(Dispatchers.IO) {
            val albums = helper.collectBuckets(context)

            // This unchecked cast succeeds only if collectBuckets actually returns a
            // java.util.ArrayList.
            val buckets = albums as ArrayList<ImageBucket>

            callback.onAlbumsLoaded(buckets)
        }
    }
}
