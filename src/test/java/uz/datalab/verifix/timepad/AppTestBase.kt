package uz.datalab.verifix.timepad

import android.os.Looper
import androidx.fragment.app.FragmentActivity
import androidx.work.impl.WorkManagerImpl
import java.io.File
import java.time.Duration
import org.junit.After
import org.junit.Assert.fail
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode
import stubserver.StubServer
import uz.datalab.verifix.timepad.bean.UserResponse
import uz.datalab.verifix.timepad.common.PrefApi
import uz.datalab.verifix.timepad.kernel.TrackDatabase
import uz.datalab.verifix.timepad.ui.ScanFragment
import uz.datalab.verifix.timepad.ui.VisionFragmentNew
import uz.datalab.verifix.timepad.worker.SyncSingleton
import uz.mold.Mold
import uz.mold.MoldActivity

/**
 * Runs each test against the server stand-in on 127.0.0.1, with the real TrackApp, and clears the
 * app's static state afterwards (Robolectric keeps statics between tests).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
abstract class AppTestBase {
    lateinit var server: StubServer
    lateinit var controller: ActivityController<MoldActivity>

    @Before
    fun startServer() {
        // Port 0 takes any free port. storeUser hands the resulting server.url() to the app.
        server = StubServer.start(0, File("stubs/server/data"), File("target/stub-server"))
    }

    @After
    fun resetApp() {
        server.stop()
        PrefApi.logout()
        ScanFragment.settings = null
        SyncSingleton.total = 0
        // New statics are made against each test's fresh application. If left set, the next test
        // would reuse the database and WorkManager of the previous one.
        clearStatic(TrackDatabase::class.java, "instance")
        WorkManagerImpl.setDelegate(null)
        clearStatic(WorkManagerImpl::class.java, "sDefaultInstance")
    }

    private fun clearStatic(type: Class<*>, name: String) {
        // A null receiver, as the fields are static.
        type.getDeclaredField(name).apply { isAccessible = true }.set(null, null)
    }

    /** The user that the sample data signs in as, stored the way AuthWorker stores it. */
    fun storeUser() {
        // The server's url, so the app's requests reach the test server.
        PrefApi.user = UserResponse("100", "Main entrance kiosk", "c0ffee00-0000-4000-8000-000000000100", server.url())
    }

    /** Starts the launcher activity and returns the content activity that it opens. */
    fun launch(): FragmentActivity {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Robolectric does not start activities itself. The intent that MainActivity sent is taken
        // and built into MoldActivity here.
        val intent = shadowOf(main).nextStartedActivity
        controller = Robolectric.buildActivity(MoldActivity::class.java, intent).setup()
        return controller.get()
    }

    fun scanFragment(activity: FragmentActivity) = Mold.getContentFragment(activity) as ScanFragment

    /** The screen that the scan screen shows in ll_camera. */
    fun FragmentActivity.child() = supportFragmentManager.findFragmentById(R.id.ll_camera)

    /** With the user stored, starts the app, which loads the settings, enrols the faces and shows the camera. */
    fun launchToCamera(): FragmentActivity {
        storeUser()
        val activity = launch()
        waitUntil("the camera screen") {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)) // VectorFragment loads a second later
            (activity.child() as? VisionFragmentNew)?.isResumed == true
        }
        settingsLoaded()
        return activity
    }

    /** Waits until ScanFragment's own reload of the settings, and any other request, has landed. */
    fun settingsLoaded() {
        waitUntil("the settings") { TrackApp.okHttpClient.dispatcher.runningCallsCount() == 0 }
        // Runs the main-thread callbacks of the calls that have just finished.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Runs the main looper until the condition holds, while background threads do their part. */
    fun waitUntil(what: String, seconds: Int = 30, condition: () -> Boolean) {
        // Wall-clock time, not Robolectric's clock, because the work runs on real background
        // threads.
        val end = System.currentTimeMillis() + seconds * 1000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            // A short sleep gives background threads time without spinning.
            Thread.sleep(20)
        }
        fail("timed out waiting for $what")
    }
}
