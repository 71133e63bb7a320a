/*
 * Each test starts the app on the camera screen against the stub server, then feeds frames through
 * CameraFeed until the screen or the server shows the expected result. camera pairs launchToCamera
 * with a CameraFeed. setting rewrites a private String field of ScanFragment.settings to switch a
 * feature mid-test. keep shows one image for many frames to prove that nothing more happens.
 * Results are read back as the tracks the server received, with their person_id, mark_type and
 * track_id, and the photo stored for each track.
 */
package uz.datalab.verifix.timepad

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import uz.datalab.verifix.timepad.bean.Setting
import uz.datalab.verifix.timepad.ui.ScanFragment

/** Jobs 4 (face mark) and 5 (QR badge mark), with frames fed to the camera. */
class CameraMarkTest : AppTestBase() {
    /**
     * The enrolled person's photo; the tests expect her marks as person 1001, Anna Karimova.
     */
    private val anna by lazy { CameraFeed.photo(File("stubs/server/data/photos/anna_red_circle.png")) }

    /**
     * The feed is built only after launchToCamera, because it looks up the VisionCamera already
     * among the activity's views.
     */
    private fun camera(): Pair<FragmentActivity, CameraFeed> {
        val activity = launchToCamera()
        return activity to CameraFeed(activity)
    }

    /**
     * Writes straight into the settings that ScanFragment holds, so they must already be loaded,
     * as launchToCamera ensures; the tests rely on later frames reading the new value.
     */
    private fun setting(name: String, value: String) =
        Setting::class.java.getDeclaredField(name).apply { isAccessible = true }.set(ScanFragment.settings, value)

    /** Keeps showing the image for a while, the frames being handled as they come. */
    private fun CameraFeed.keep(image: Bitmap?) = repeat(50) {
        // Each of the 50 frames is followed by running the main looper and a 30 ms pause, about
        // 1.5 s in all.
        feed(image)
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(30)
    }

    private fun FragmentActivity.info() = findViewById<TextView>(R.id.tv_emotion_info)

    /**
     * True only when the label is visible and its text matches exactly; hidden leftover text does
     * not count.
     */
    private fun FragmentActivity.shows(text: String) = info().visibility == View.VISIBLE && info().text.toString() == text

    @Test
    fun enrolledFaceIsMarkedWithJpegNameAndSound() {
        // Every media file gets a 1000 ms duration and no preparation delay, so the player can be
        // prepared and started.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1000, 0) }
        val (activity, feed) = camera()
        // A new frame is fed on every poll until the server has received a track.
        waitUntil("face mark") { feed.feed(anna); server.tracks().isNotEmpty() }

        // single also fails unless exactly one track arrived.
        val track = server.tracks().single()
        assertEquals("1001", track.get("person_id").asString)
        assertEquals("F", track.get("mark_type").asString)
        val jpeg = server.trackImage(track.get("track_id").asString)!!
        // FF D8 is the JPEG start-of-image marker.
        assertTrue(jpeg[0] == 0xFF.toByte() && jpeg[1] == 0xD8.toByte())
        val name = activity.getString(R.string.msg_coming, "Anna Karimova")
        waitUntil("coming message") { feed.feed(anna); activity.shows(name) }
        val player = scanFragment(activity).mediaPlayer!!
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player).state)
    }

    @Test
    fun unknownFaceIsNotRecognizedAndEmotionCheckAsksForAGesture() {
        val (activity, feed) = camera()
        // A shape nobody enrolled.
        val stranger = Bitmap.createBitmap(800, 800, Bitmap.Config.ARGB_8888)
        // A black 600 by 200 bar across the middle of the 800 by 800 image.
        Canvas(stranger).apply { drawColor(CameraFeed.BACKGROUND); clipRect(100, 300, 700, 500); drawColor(Color.BLACK) }
        val notKnown = activity.getString(R.string.scan_face_not_recognition)
        waitUntil("not recognized") { feed.feed(stranger); activity.shows(notKnown) }
        // An empty frame must hide the label first, so the prompt check below starts from a hidden
        // label.
        waitUntil("empty frame") { feed.feed(null); activity.info().visibility != View.VISIBLE }

        // Enabled only now, so the stranger above was handled with no emotion challenge.
        setting("enableEmotion", "Y")
        val prompts = listOf(R.string.identification_smile, R.string.identification_close_left_eye,
            R.string.identification_close_right_eye).map { activity.getString(it, "Anna Karimova") }
        // The challenge is picked at random, so any of the three prompts counts.
        waitUntil("emotion prompt") { feed.feed(anna); prompts.any { activity.shows(it) } }
        // The stand-in gives no smile or eye probabilities, so the check never passes and nothing is marked.
        feed.keep(anna)
        assertTrue(server.tracks().isEmpty())
    }

    @Test
    fun badgeIsMarkedOnceWithPhotoAndUnknownBadgeIsNotFound() {
        val (activity, feed) = camera()
        // Face marking is turned off, then the vision fragment is started again under the changed
        // setting.
        setting("enableFace", "N")
        scanFragment(activity).mVisionFragment!!.start()
        val badge = CameraFeed.qrCode("STAFF-1001")
        waitUntil("badge mark") { feed.feed(badge); server.tracks().isNotEmpty() }

        val track = server.tracks().single()
        assertEquals("1001", track.get("person_id").asString)
        assertEquals("Q", track.get("mark_type").asString)
        // More than 1000 bytes, so an actual photo was stored with the badge mark.
        assertTrue(server.trackImage(track.get("track_id").asString)!!.size > 1000)

        // Shown again within 5 s (past the 1 s pause between any two marks): ignored.
        feed.keep(badge)
        assertEquals(1, server.tracks().size)

        val notFound = activity.getString(R.string.person_not_found)
        // A badge text that matches nobody in the sample data must bring up the not-found message.
        waitUntil("person not found") { feed.feed(CameraFeed.qrCode("STAFF-9999")); activity.shows(notFound) }
    }
}
