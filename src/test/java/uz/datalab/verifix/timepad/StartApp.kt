package uz.datalab.verifix.timepad

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import java.io.File
import java.time.Duration
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import uz.datalab.verifix.timepad.ui.LoginFragment
import uz.datalab.verifix.timepad.ui.VisionFragmentNew

/**
 * The start command (README "Start"), not a test: `mvn -B test -Dtest=StartApp [-Dimage=path]`. Starts the
 * server stand-in on 127.0.0.1 with its sample data and the launcher activity with the real TrackApp, and
 * saves a screenshot of the screen shown as target/start-screen.png. Without an image the scan screen shows
 * the login form; with one the sample user is signed in and the camera is shown the image (a person's photo
 * or a QR code) for a few seconds first.
 */
class StartApp : AppTestBase() {

    @Test
    fun start() {
        // A blank -Dimage counts as no image. The photo is loaded before launch, so the frames are
        // ready once the camera screen appears.
        val image = System.getProperty("image")?.takeIf { it.isNotBlank() }?.let { CameraFeed.photo(File(it)) }
        // The sample user is stored before launch so that the app starts signed in and shows the
        // camera instead of the login form.
        if (image != null) storeUser()
        // Robolectric's MediaPlayer plays only media it is told about: the success sound.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1000, 0) }
        val activity = launch()
        waitUntil("the scan screen") {
            // Each poll runs a second of the main looper. Without this, posted work and fragment
            // transactions never run and the condition never changes.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            val child = activity.supportFragmentManager.findFragmentById(R.id.ll_camera)
            // With an image, the wait is for the camera fragment to be resumed, so that the frames
            // fed below reach it.
            if (image == null) child is LoginFragment else (child as? VisionFragmentNew)?.isResumed == true
        }
        if (image != null) {
            val feed = CameraFeed(activity)
            // 100 frames with 30 ms pauses gives about 3 seconds of camera input, plus the time
            // the looper takes to run each frame's work.
            repeat(100) {
                feed.feed(image)
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(30)
            }
        }

        // The decor view must be laid out by now. A width or height of 0 would make createBitmap
        // throw.
        val decor = activity.window.decorView
        val screen = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        decor.draw(Canvas(screen))
        // The path is relative to the working directory, which is the project root when started
        // through mvn.
        val file = File("target/start-screen.png").absoluteFile
        file.parentFile!!.mkdirs()
        file.outputStream().use { screen.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: $file")
    }
}
