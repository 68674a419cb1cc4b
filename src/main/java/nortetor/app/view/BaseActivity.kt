package nortetor.app.view

import android.app.Activity
import android.content.Context
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity
import nortetor.app.common.AppContextWrapper
import nortetor.app.common.AppUtils

/**
 * Base of the app's screens: applies the stored app language to each screen's context and lets a
 * screen draw under a translucent status bar.
 */
open class BaseActivity : AppCompatActivity() {

    override fun attachBaseContext(newBase: Context) {
        if (AppUtils.AppHelper.getAppLanguage(newBase) != "") {
            AppUtils.AppHelper.changeLanguage(newBase, "BaseActivity")
        }
        super.attachBaseContext(AppContextWrapper(newBase))
    }

    fun setStatusBarTranslucent(activity: Activity, on: Boolean) {
        val window = activity.window
        val params = window.attributes
        if (on) {
            params.flags = params.flags or WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
        } else {
            params.flags = params.flags and WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS.inv()
        }
        window.attributes = params
    }
}
