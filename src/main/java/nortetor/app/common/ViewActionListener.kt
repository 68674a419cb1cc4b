/*
 * Shared click listener whose action code decides how primary and secondary are cast: 0 expects an
 * alert dialog and an activity, 1 expects a LoginActivity and a number string for
 * shareViaWhatsApp, and any other code expects a gallery folder adapter and one of its view
 * holders.
 */
package nortetor.app.common

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.view.View
import nortetor.app.view.login.LoginActivity
import nortetor.app.view.photo.GalleryFoldersAdapter

/** Click listener that runs one of several actions chosen by an action code. */
class ViewActionListener(
    private val primary: Any,
    private val action: Int,
    private val secondary: Any,
) : View.OnClickListener {
    override fun onClick(v: View?) {
        when (action) {
            0 -> { // Open app settings
                val dialog = primary as androidx.appcompat.app.AlertDialog
                val activity = secondary as Activity
                dialog.dismiss()
                // The apply block replaces the open-document action with the app-details settings
                // action, and the package URI points it at this app's own details page.
                val intent = Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
                    action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                    data = Uri.fromParts("package", activity.packageName, null)
                }
                activity.startActivity(intent)
            }
            1 -> { // Open WhatsApp chat
                val activity = primary as LoginActivity
                val whatsappNum = secondary as String
                AppUtils.AppHelper.shareViaWhatsApp(activity, whatsappNum, "")
            }
            else -> { // Forward the gallery folder click to the adapter's listener
                val adapter = primary as GalleryFoldersAdapter
                val holder = secondary as GalleryFoldersAdapter.VhGalleryFolder
                // bindingAdapterPosition is read at click time, so it reflects the holder's
                // current place in the list.
                adapter.listener!!.onItemClick(
                    adapter.recyclerView!!,
                    holder.binding.root,
                    holder.bindingAdapterPosition
                )
            }
        }
    }
}
