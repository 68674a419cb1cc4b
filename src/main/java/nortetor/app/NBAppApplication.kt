package nortetor.app

import android.app.Application
import android.content.Intent
import android.net.Uri
import androidx.work.Configuration
import com.google.firebase.FirebaseApp
import nortetor.app.view.SplashScreenActivity
import java.io.File

/**
 * Holds the camera output file and its URI between the camera launch and its result, and restarts
 * the splash screen with the crash (FromCrash, Exception) when the app dies of an uncaught exception.
 */
class NBAppApplication : Application(), Configuration.Provider {
    var cacheFile: File? = null
    var pendingUri: Uri? = null

    /** WorkManager starts on first use with the default setup (the timer notification's worker). */
    override fun getWorkManagerConfiguration(): Configuration = Configuration.Builder().build()

    override fun onCreate() {
        super.onCreate()
        FirebaseApp.initializeApp(this)
        val previousHandler = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            try {
                val intent = Intent(applicationContext, SplashScreenActivity::class.java)
                intent.putExtra("FromCrash", true)
                intent.putExtra("Exception", throwable)
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                startActivity(intent)
            } catch (ignored: Exception) {
            }
            previousHandler?.uncaughtException(thread, throwable)
        }
    }
}
