package nortetor.app.common

import android.app.Activity
import android.content.DialogInterface
import nortetor.app.view.LanguageWebViewActivity

/** Dialog button callbacks that finish or recreate the activity. */
class DialogActionListener(
    private val activity: Activity,
    private val action: Int,
) : DialogInterface.OnClickListener {
    /**
     * Action 0 finishes the activity. Any other action requires a LanguageWebViewActivity and
     * recreates it so the new language is applied.
     */
    override fun onClick(dialog: DialogInterface?, which: Int) {
        when (action) {
            0 -> activity.finish()
            else -> { // Recreate the language screen
                val appCompatActivity = activity as LanguageWebViewActivity
                appCompatActivity.recreate()
            }
        }
    }
}
