/*
 * Launches the launcher activity and waits until the view tv_date has text, then checks the scan
 * screen. tv_date must hold the current time as HH:mm in the US locale, tv_clock must hold
 * Utils.today, the fragment in ll_camera must be a LoginFragment, and mobilefacenet.bin must exist
 * in the model folder. It also checks that copyBigDataToSD throws IOException for missing.bin and
 * leaves no such file in that folder.
 */
package uz.datalab.verifix.timepad

import android.widget.TextView
import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import uz.datalab.face.FaceUtil
import uz.datalab.verifix.timepad.ui.LoginFragment

class StartTest : AppTestBase() {

    @Test
    fun launcherShowsScanScreenWithClockAndLoginForm() {
        val activity = launch()
        waitUntil("the clock") { activity.findViewById<TextView>(R.id.tv_date).text.isNotEmpty() }

        assertEquals(SimpleDateFormat("HH:mm", Locale.US).format(Date()), activity.findViewById<TextView>(R.id.tv_date).text.toString())
        assertEquals(Utils.today, activity.findViewById<TextView>(R.id.tv_clock).text.toString())
        // The fragment shown in the ll_camera container is the one the scan screen placed there.
        val child = activity.supportFragmentManager.findFragmentById(R.id.ll_camera)
        assertTrue(child is LoginFragment)
        assertTrue(File(FaceUtil.getModelFolder(activity), "mobilefacenet.bin").isFile)
        // a model that can't be copied leaves no file that a later start would take as copied
        assertThrows(IOException::class.java) { Utils.copyBigDataToSD(activity, "missing.bin") }
        assertFalse(File(FaceUtil.getModelFolder(activity), "missing.bin").exists())
    }
}
