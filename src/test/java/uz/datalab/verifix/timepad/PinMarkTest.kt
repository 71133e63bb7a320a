package uz.datalab.verifix.timepad

import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import java.security.MessageDigest
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import uz.datalab.verifix.timepad.bean.Setting
import uz.datalab.verifix.timepad.bean.UserResponse
import uz.datalab.verifix.timepad.common.PrefApi
import uz.datalab.verifix.timepad.ui.PasswordFragment
import uz.datalab.verifix.timepad.ui.ScanFragment
import uz.datalab.verifix.timepad.ui.VisionFragmentNew
import uz.datalab.verifix.timepad.ui.WorkerInfoDialog

/** Jobs 6 (PIN mark), 7 (track type choice) and 8 (the mark sent online). */
class PinMarkTest : AppTestBase() {

    private fun openPin(a: FragmentActivity) {
        a.findViewById<View>(R.id.tv_enter_pin).performClick()
        waitUntil("the PIN screen") { a.child() is PasswordFragment }
    }

    private fun pin(a: FragmentActivity, login: String, password: String, button: Int = R.id.tv_submit) {
        a.findViewById<EditText>(R.id.et_login).setText(login)
        a.findViewById<EditText>(R.id.et_password).setText(password)
        a.findViewById<View>(button).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun dialog(a: FragmentActivity) =
        a.supportFragmentManager.findFragmentByTag(WorkerInfoDialog.TAG_WORKER_INFO) as WorkerInfoDialog?

    private fun shown(d: WorkerInfoDialog, id: Int) = d.dialog!!.findViewById<View>(id).visibility == View.VISIBLE

    @Test
    fun pinMarkIsSentAsJsonAndReturnsToCamera() {
        val activity = launchToCamera()
        openPin(activity)
        assertTrue(activity.findViewById<View>(R.id.tv_submit).visibility == View.VISIBLE)

        pin(activity, "1001", "")
        assertNull(ShadowToast.getTextOfLatestToast())
        pin(activity, "1001", "2222")
        assertEquals(activity.getString(R.string.person_not_found), ShadowToast.getTextOfLatestToast())
        assertEquals("", activity.findViewById<EditText>(R.id.et_login).text.toString())

        pin(activity, "1001", "1111")
        waitUntil("the mark and the camera") { server.tracks().size == 1 && activity.child() is VisionFragmentNew }
        val track = server.tracks()[0]
        assertEquals("1001", track.get("person_id").asString)
        assertEquals("P", track.get("mark_type").asString)
        assertEquals("I", track.get("track_type").asString)
        assertEquals("", track.get("photo_sha").asString)
        assertNull(server.trackImage(track.get("track_id").asString))
    }

    @Test
    fun serverErrorShowsWarningAndKeepsPinScreen() {
        val activity = launchToCamera()
        PrefApi.user = UserResponse("100", "Main entrance kiosk", "bad-token", server.url())
        openPin(activity)
        pin(activity, "1002", "2222")
        waitUntil("the warning") { shadowOf(ShadowAlertDialog.getLatestAlertDialog())?.title == activity.getString(R.string.warning) }
        assertEquals("unknown token", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.toString())
        val first = ShadowAlertDialog.getLatestAlertDialog().apply { dismiss() }

        server.stop()
        pin(activity, "1002", "2222")
        waitUntil("the failure warning") {
            ShadowAlertDialog.getLatestAlertDialog().let { it !== first && shadowOf(it).title == activity.getString(R.string.warning) }
        }
        assertTrue(activity.child() is PasswordFragment)
        assertTrue(server.tracks().isEmpty())
    }

    @Test
    fun trackTypeChoice() {
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1000, 0) }
        PrefApi.isManualMark = true
        val activity = launchToCamera()
        openPin(activity)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.tv_submit).visibility)
        pin(activity, "1003", "3333", R.id.tv_leave)
        waitUntil("the PIN mark") { server.tracks().size == 1 && activity.child() is VisionFragmentNew }
        val sound = scanFragment(activity).mediaPlayer!!
        assertEquals("O", server.tracks()[0].get("track_type").asString)
        settingsLoaded()

        // A badge mark with manual marking on asks for the type.
        val feed = CameraFeed(activity)
        waitUntil("the choice") { feed.feed(CameraFeed.qrCode("STAFF-1001")); dialog(activity)?.dialog?.isShowing == true }
        val d = dialog(activity)!!
        assertTrue(shown(d, R.id.tv_coming) && shown(d, R.id.tv_leave) && shown(d, R.id.tv_track))
        d.dialog!!.findViewById<View>(R.id.tv_leave).performClick()
        waitUntil("the badge mark") { server.tracks().size == 2 && dialog(activity) == null }
        val track = server.tracks()[1]
        assertEquals("Q" to "O", track.get("mark_type").asString to track.get("track_type").asString)
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(sound).state) // the first mark's player is released
        val image = server.trackImage(track.get("track_id").asString)!!
        val sha = MessageDigest.getInstance("SHA-256").digest(image).joinToString("") { "%02x".format(it) }
        assertEquals(sha, track.get("photo_sha").asString)
        val leave = activity.getString(R.string.msg_leave, "Anna Karimova")
        waitUntil("the leave message") { feed.feed(null); activity.findViewById<TextView>(R.id.tv_emotion_info).text.toString() == leave }

        // Settings without out permission: no leave button; cancel and the 10 s timeout close it.
        PrefApi.isManualMark = false
        val s = ScanFragment.settings!!
        ScanFragment.settings = Setting(s.companyId, s.visionUrl, s.enableFace, s.enableEmotion,
            s.emotionWink, s.emotionSmile, "Y", "N", "Y", s.persons)
        Thread.sleep(1100) // a badge read within 1 s of a mark is dropped, and then held back while in view
        waitUntil("the second choice") { feed.feed(CameraFeed.qrCode("STAFF-1002")); dialog(activity)?.dialog?.isShowing == true }
        assertTrue(shown(dialog(activity)!!, R.id.tv_coming) && !shown(dialog(activity)!!, R.id.tv_leave))
        dialog(activity)!!.dialog!!.findViewById<View>(R.id.tv_cancel).performClick()
        waitUntil("cancel") { dialog(activity) == null }
        Thread.sleep(1100)

        waitUntil("the third choice") { feed.feed(CameraFeed.qrCode("STAFF-1003")); dialog(activity)?.dialog?.isShowing == true }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9))
        assertNotNull(dialog(activity))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertNull(dialog(activity))
        assertEquals(2, server.tracks().size)
    }

    @Test
    fun trackTypeChoiceOutlivesRecreation() {
        PrefApi.isManualMark = true
        launchToCamera()
        val anna = ScanFragment.settings!!.persons.first { it.id == "1001" }
        scanFragment(controller.get()).saveTrack(anna, null, ScanFragment.MARK_FACE)
        waitUntil("the choice") { dialog(controller.get())?.dialog?.isShowing == true }
        controller.recreate()
        val activity = controller.get()
        waitUntil("the choice again") { dialog(activity)?.dialog?.isShowing == true }
        val name = dialog(activity)!!.dialog!!.findViewById<TextView>(R.id.tv_user_name).text.toString()
        assertEquals(activity.getString(R.string.scan_select_track_type, "Anna Karimova"), name)
        dialog(activity)!!.dialog!!.findViewById<View>(R.id.tv_coming).performClick()
        waitUntil("the mark") { server.tracks().size == 1 }
        assertEquals("1001" to "I", server.tracks()[0].get("person_id").asString to server.tracks()[0].get("track_type").asString)
    }
}
