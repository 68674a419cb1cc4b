package scratchac
import android.app.Application
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
@RunWith(RobolectricTestRunner::class)
class ScratchTest {
    @Test fun p() {
        val app = RuntimeEnvironment.getApplication()
        println("PROC=" + Application.getProcessName() + " INFO=" + app.applicationInfo.processName + " DEF=" + androidx.work.impl.utils.ProcessUtils.isDefaultProcess(app, androidx.work.Configuration.Builder().build()))
    }
}
