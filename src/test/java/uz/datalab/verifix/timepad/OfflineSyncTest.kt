package uz.datalab.verifix.timepad

import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import uz.datalab.verifix.timepad.bean.UserResponse
import uz.datalab.verifix.timepad.common.PrefApi
import uz.datalab.verifix.timepad.kernel.TrackDatabase
import uz.datalab.verifix.timepad.ui.ScanFragment

class OfflineSyncTest : AppTestBase() {

    private fun stored(activity: FragmentActivity) = TrackDatabase.getInstance(activity).trackDao.loadAllTrackIds()

    private fun openOffline(): FragmentActivity {
        PrefApi.isOfflineTracking = true
        PrefApi.isManualMark = true
        return launchToCamera()
    }

    /** A PIN mark, as Anna types it, with the in button of manual marking. */
    private fun pinMark(activity: FragmentActivity) {
        activity.findViewById<View>(R.id.tv_enter_pin).performClick()
        waitUntil("the pin form") { activity.findViewById<View>(R.id.et_login) != null }
        activity.findViewById<EditText>(R.id.et_login).setText("1001")
        activity.findViewById<EditText>(R.id.et_password).setText("1111")
        activity.findViewById<View>(R.id.tv_coming).performClick()
    }

    private fun syncCount(activity: FragmentActivity) =
        if (activity.findViewById<View>(R.id.cv_sync_count).visibility == View.VISIBLE)
            activity.findViewById<TextView>(R.id.tv_sync_count).text.toString() else "hidden"

    @Test
    fun offlinePinMarkIsStoredThenSentWithoutPhotoAndLeavesTable() {
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1000, 0) }
        val activity = openOffline()
        pinMark(activity)
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(scanFragment(activity).mediaPlayer!!).state)

        waitUntil("the mark at the server") { server.tracks().size == 1 }
        val mark = server.tracks()[0]
        assertEquals("1001", mark.get("person_id").asString)
        assertEquals("I", mark.get("track_type").asString)
        assertEquals("P", mark.get("mark_type").asString)
        assertNull(server.trackImage(mark.get("track_id").asString))
        waitUntil("the table emptied and the count hidden") { stored(activity).isEmpty() && syncCount(activity) == "hidden" }
    }

    @Test
    fun refusedMarkStaysAndCountsUntilIvSyncSendsIt_duplicateCountsAsSent() {
        val activity = openOffline()
        val good = PrefApi.user!!
        // A server that answers every call with an error (404 here) refuses the mark.
        PrefApi.user = UserResponse(good.userId, good.userName, good.token, server.url() + "/gone/")
        pinMark(activity)
        waitUntil("the refused mark counted") { syncCount(activity) == "1" }
        assertEquals(1, stored(activity).size)
        assertEquals(0, server.tracks().size)

        PrefApi.user = good
        val dao = TrackDatabase.getInstance(activity).trackDao
        val track = dao.loadTrack(stored(activity)[0])
        activity.findViewById<View>(R.id.iv_sync).performClick()
        waitUntil("the mark sent by iv_sync") { server.tracks().size == 1 && stored(activity).isEmpty() && syncCount(activity) == "hidden" }

        // Sent once more (its delete was lost): the server's "dup val on index" counts as sent.
        dao.saveTrack(track)
        activity.findViewById<View>(R.id.iv_sync).performClick()
        waitUntil("the duplicate dropped") { stored(activity).isEmpty() }
        assertEquals(1, server.tracks().size)
    }

    @Test
    fun offlineAutomaticMarkIsStoredAsTrackType() {
        PrefApi.isOfflineTracking = true
        val activity = launchToCamera()
        val anna = ScanFragment.settings!!.persons.first { it.id == "1001" }
        scanFragment(activity).saveTrack(anna, null, ScanFragment.MARK_FACE)
        waitUntil("the mark at the server") { server.tracks().size == 1 }
        assertEquals("T", server.tracks()[0].get("track_type").asString)
    }
}
