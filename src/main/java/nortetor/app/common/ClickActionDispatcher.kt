/*
 * One click listener serves several screens: the action code picks the behavior, and target is
 * cast to the type that behavior needs, so a mismatched pair throws ClassCastException on click.
 * Codes 0 to 4 dismiss a dialog, switch the language, toggle the country-code list, pick a gallery
 * photo and close the photo chooser, and any other code closes the image preview.
 */
package nortetor.app.common

import android.content.Context
import android.view.View
import android.view.inputmethod.InputMethodManager
import nortetor.app.DrawableRes
import nortetor.app.StringResourceIds
import nortetor.app.view.LanguageDialogFragment
import nortetor.app.view.login.LoginActivity
import nortetor.app.view.photo.ChooseGalleryAlbumActivity
import nortetor.app.view.photo.ChoosePhotoActivity
import nortetor.app.view.photo.ImagePreviewActivity

/** Click listener that runs one of several actions chosen by an action code. */
class ClickActionDispatcher(
    private val action: Int,
    private val target: Any,
) : View.OnClickListener {
    override fun onClick(v: View?) {
        when (action) {
            0 -> { // Dismiss dialog
                val dialog = target as androidx.appcompat.app.AlertDialog
                dialog.dismiss()
            }
            1 -> { // Language choice toggle
                val dialogFragment = target as LanguageDialogFragment
                val currentLanguage =
                    AppUtils.AppHelper.getAppLanguage(dialogFragment.requireActivity().applicationContext)
                // Only two languages alternate: "en" in any letter case becomes "tm", and every
                // other stored value, including "tm", becomes "en".
                val toBeLanguage = if (currentLanguage.equals("en", ignoreCase = true)) {
                    "tm"
                } else {
                    "en"
                }
                AppUtils.AppHelper.setAppLanguage(
                    dialogFragment.requireActivity().applicationContext,
                    toBeLanguage
                )
                if (dialogFragment.listener != null) {
                    // The host activity is used when set; when hostActivity is null the fragment's
                    // own activity is used instead.
                    dialogFragment.listener!!.onLanguageSelected(dialogFragment.hostActivity ?: dialogFragment.requireActivity())
                }
                val dialog = dialogFragment.dialog
                if (dialog is com.google.android.material.bottomsheet.BottomSheetDialog) {
                    // The bottom sheet behavior may not exist yet; getBehavior creates it before its
                    // field is read.
                    val behaviorFlag = dialog.behavior.state
                }
                dialogFragment.dismiss()
            }
            2 -> { // Toggle country code list
                val activity = target as LoginActivity
                try {
                    val imm =
                        activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                    // Hiding the keyboard is best effort; a failure is ignored so the list toggle
                    // below still runs.
                    if (imm.isActive) {
                        imm.hideSoftInputFromWindow(
                            (activity.currentFocus?.windowToken),
                            0
                        )
                    }
                } catch (_: Exception) {
                }
                activity.binding.footerText.text =
                    activity.getString(StringResourceIds.select_your_countrycode)
                // isOpenCloseAction tracks whether the list is showing. When it is true,
                // resetCountryField restores the field and the flag turns false; otherwise the
                // input and content are hidden, the card is shown with the up arrow and red-line
                // background, and the flag turns true.
                if (activity.isOpenCloseAction) {
                    activity.resetCountryField()
                    activity.isOpenCloseAction = false
                } else {
                    activity.binding.inputEdit.visibility = View.GONE
                    activity.binding.contentFrame.visibility = View.GONE
                    activity.binding.cardView.visibility = View.VISIBLE
                    activity.binding.imageView.setImageResource(DrawableRes.ic_drop_up)
                    activity.isOpenCloseAction = true
                    activity.binding.containerLayout.background =
                        activity.getDrawable(DrawableRes.bg_red_line)
                }
            }
            3 -> { // Pick photo from gallery
                val activity = target as ChooseGalleryAlbumActivity
                activity.requestGalleryPermission()
                activity.isFrontSelected = true
                activity.bottomSheetDialog.dismiss()
                // With ignoreCase false the match is exact, so only "TrustBadgeUpload" in that
                // casing adds a back step.
                if (activity.photoPageSource.equals("TrustBadgeUpload", ignoreCase = false)) {
                    activity.backStepCount++
                }
            }
            4 -> { // Close photo chooser
                val activity = target as ChoosePhotoActivity
                activity.finish()
            }
            else -> { // Close image preview
                // Every code other than 0 to 4, negative ones included, lands here.
                val activity = target as ImagePreviewActivity
                activity.finish()
            }
        }
    }
}
