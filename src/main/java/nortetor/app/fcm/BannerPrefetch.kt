/*
 * Downloads the expanded and collapsed banner images into a TimerNotification's bitmap fields,
 * blocking the calling thread, and skips any field already filled so repeated calls fetch only
 * what is still missing.
 */
package nortetor.app.fcm

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy

internal class BannerPrefetch(
    private val notificationHelper: TimerNotification,
    private val bitmapUrl: String,
    private val bitmapCollapseUrl: String,
) {
    fun prefetch() { try {
        // Glide's submit().get() blocks until the image loads, so prefetch must run off the main
        // thread, as the launches on Dispatchers.IO do.
        if (notificationHelper.expandedBitmap == null) {
            notificationHelper.expandedBitmap = Glide.with(notificationHelper.context)
                .asBitmap()
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .load(bitmapUrl).submit().get()
        }
        if (notificationHelper.collapsedBitmap == null) {
            notificationHelper.collapsedBitmap = Glide.with(notificationHelper.context)
                .asBitmap()
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .load(bitmapCollapseUrl).submit().get()
        }
    } catch (e: Exception) {
        // A failed download leaves the field null; the next tick tries again.
        e.printStackTrace()
    } }
}
