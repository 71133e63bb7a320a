package uz.datalab.verifix.timepad

import android.graphics.Bitmap
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import java.io.ByteArrayOutputStream
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import uz.datalab.verifix.timepad.bean.Setting
import uz.datalab.verifix.timepad.bean.UserResponse
import uz.datalab.verifix.timepad.common.PrefApi
import uz.datalab.verifix.timepad.common.VisionCallBack
import uz.datalab.verifix.timepad.ui.PasswordFragment
import uz.datalab.verifix.timepad.ui.ScanFragment
import uz.datalab.verifix.timepad.ui.VisionFragmentNew
import uz.datalab.verifix.timepad.ui.WorkerInfoDialog
import uz.mold.collection.MyArray

/** Jobs 6 (PIN mark), 7 (track type choice) and 8 (the mark sent online). */
class PinMarkTest : AppTestBase() {

    private fun child(a: FragmentActivity) = a.supportFragmentManager.findFragmentById(R.id.ll_camera)

    private fun cameraScreen(): FragmentActivity {
        storeUser()
        val activity = launch()
        waitUntil("the camera screen") {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))  // VectorFragment loads after 1 s
            (child(activity) as? VisionFragmentNew)?.isResumed == true
        }
        return activity
    }

    private fun openPin(a: FragmentActivity) {
        a.findViewById<View>(R.id.tv_enter_pin).performClick()
        waitUntil("the PIN screen") { child(a) is PasswordFragment }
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
        val activity = cameraScreen()
        openPin(activity)
        assertTrue(activity.findViewById<View>(R.id.tv_submit).visibility == View.VISIBLE)

        pin(activity, "1001", "")
        assertNull(ShadowToast.getTextOfLatestToast())
        pin(activity, "1001", "2222")
        assertEquals(activity.getString(R.string.person_not_found), ShadowToast.getTextOfLatestToast())
        assertEquals("", activity.findViewById<EditText>(R.id.et_login).text.toString())

        pin(activity, "1001", "1111")
        waitUntil("the mark and the camera") { server.tracks().size == 1 && child(activity) is VisionFragmentNew }
        val track = server.tracks()[0]
        assertEquals("1001", track.get("person_id").asString)
        assertEquals("P", track.get("mark_type").asString)
        assertEquals("I", track.get("track_type").asString)
        assertEquals("", track.get("photo_sha").asString)
        assertNull(server.trackImage(track.get("track_id").asString))
    }

    @Test
    fun serverErrorShowsWarningAndKeepsPinScreen() {
        val activity = cameraScreen()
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
        assertTrue(child(activity) is PasswordFragment)
        assertTrue(server.tracks().isEmpty())
    }

    @Test
    fun trackTypeChoice() {
        PrefApi.isManualMark = true
        val activity = cameraScreen()
        openPin(activity)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.tv_submit).visibility)
        pin(activity, "1003", "3333", R.id.tv_leave)
        waitUntil("the PIN mark") { server.tracks().size == 1 && child(activity) is VisionFragmentNew }
        assertEquals("O", server.tracks()[0].get("track_type").asString)

        // A badge mark with manual marking on asks for the type.
        val scan = scanFragment(activity)
        val camera = scan.mVisionFragment!!
        val callback = VisionFragmentNew::class.java.getDeclaredField("visionCallBack")
            .apply { isAccessible = true }.get(camera) as VisionCallBack
        val frame = ByteArrayOutputStream().also {
            Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it)
        }.toByteArray()
        assertNull(callback.detectBarcode("STAFF-1001", frame))
        waitUntil("the choice") { dialog(activity)?.dialog?.isShowing == true }
        val d = dialog(activity)!!
        assertTrue(shown(d, R.id.tv_coming) && shown(d, R.id.tv_leave) && shown(d, R.id.tv_track))
        d.dialog!!.findViewById<View>(R.id.tv_leave).performClick()
        waitUntil("the badge mark") { server.tracks().size == 2 && dialog(activity) == null }
        val track = server.tracks()[1]
        assertEquals("Q" to "O", track.get("mark_type").asString to track.get("track_type").asString)
        assertTrue(server.trackImage(track.get("track_id").asString)!!.isNotEmpty())
        camera.result(MyArray.emptyArray())
        assertEquals(activity.getString(R.string.msg_leave, "Anna Karimova"),
            activity.findViewById<TextView>(R.id.tv_emotion_info).text.toString())

        // Settings without out permission: no leave button; cancel and the 10 s timeout close it.
        PrefApi.isManualMark = false
        val s = ScanFragment.settings!!
        ScanFragment.settings = Setting(s.companyId, s.visionUrl, s.enableFace, s.enableEmotion,
            s.emotionWink, s.emotionSmile, "Y", "N", "Y", s.persons)
        val bobur = s.persons.first { it.id == "1002" }
        scan.saveTrack(bobur, null, ScanFragment.MARK_PASSWORD)
        waitUntil("the second choice") { dialog(activity)?.dialog?.isShowing == true }
        assertTrue(shown(dialog(activity)!!, R.id.tv_coming) && !shown(dialog(activity)!!, R.id.tv_leave))
        dialog(activity)!!.dialog!!.findViewById<View>(R.id.tv_cancel).performClick()
        waitUntil("cancel") { dialog(activity) == null }

        scan.saveTrack(bobur, null, ScanFragment.MARK_PASSWORD)
        waitUntil("the third choice") { dialog(activity)?.dialog?.isShowing == true }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9))
        assertNotNull(dialog(activity))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertNull(dialog(activity))
        assertEquals(2, server.tracks().size)
    }
}
