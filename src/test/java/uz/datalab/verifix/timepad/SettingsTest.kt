package uz.datalab.verifix.timepad

import android.app.ActivityManager
import android.content.ClipboardManager
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.BatteryManager
import android.os.Looper
import android.os.Vibrator
import android.provider.Settings
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.Spinner
import android.widget.Switch
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import java.time.Duration
import java.util.Date
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowVibrator
import uz.datalab.face.Vector
import uz.datalab.verifix.timepad.common.PrefApi
import uz.datalab.verifix.timepad.ui.LoginFragment
import uz.datalab.verifix.timepad.ui.SettingFragment
import uz.datalab.verifix.timepad.ui.SettingPasswordFragment
import uz.datalab.verifix.timepad.ui.SleepFragment
import uz.datalab.verifix.timepad.ui.VisionFragmentNew
import uz.mold.Mold
import uz.mold.MoldActivity

class SettingsTest : AppTestBase() {
    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    private fun <T : View> FragmentActivity.v(id: Int) = findViewById<T>(id)
    private fun FragmentActivity.click(id: Int) = v<View>(id).performClick().also { idle(10) }
    private fun FragmentActivity.type(digits: String) = v<EditText>(R.id.et_password).setText(digits).also { idle(10) }
    private fun Any.field(name: String): Any {
        var c: Class<*> = javaClass
        while (c.declaredFields.none { it.name == name }) c = c.superclass
        return c.getDeclaredField(name).apply { isAccessible = true }.get(this)!!
    }

    /** A wrong entry vibrates, clears the field and stays (the shake ends within one frame under Robolectric). */
    private fun FragmentActivity.rejected() {
        assertEquals(400L, shadowOf(getSystemService(Vibrator::class.java)).milliseconds)
        ShadowVibrator.reset()
        assertEquals("", v<EditText>(R.id.et_password).text.toString())
        assertTrue(child() is SettingPasswordFragment)
    }

    @Test
    fun settingsPasswordIsSetThenAsked() {
        val activity = launchToCamera()
        activity.click(R.id.iv_setting)
        assertTrue(activity.child() is SettingPasswordFragment)
        activity.type("1234"); activity.type("1243")
        activity.rejected()
        assertEquals("", PrefApi.settingPassword)
        activity.type("1234") // the first entry stays pending

        assertEquals("1234", PrefApi.settingPassword)
        assertTrue(activity.child() is SettingFragment)

        activity.click(R.id.iv_back)
        activity.click(R.id.iv_setting)
        activity.type("4321")
        activity.rejected()
        activity.type("1234")
        assertTrue(activity.child() is SettingFragment)
    }

    @Test
    fun settingsStoreSwitchesLevelAndLogOut() {
        PrefApi.isManualMark = true
        PrefApi.recogLevel = 80
        PrefApi.settingPassword = "1234"
        val activity = launchToCamera()
        activity.click(R.id.iv_setting); activity.type("1234")
        val (offline, manual, front) = listOf(R.id.offline_track, R.id.manual_mark, R.id.front_camera).map { activity.v<Switch>(it) }
        assertEquals(listOf(false, true, true), listOf(offline, manual, front).map { it.isChecked })
        offline.performClick()
        assertTrue(PrefApi.isOfflineTracking && PrefApi.isManualMark)
        manual.performClick() // off again
        assertFalse(offline.isChecked || PrefApi.isOfflineTracking || PrefApi.isManualMark)
        offline.performClick() // on: manual on too
        assertTrue(manual.isChecked && PrefApi.isManualMark)
        front.performClick()
        assertFalse(PrefApi.isFrontCamera)

        val level = activity.v<Spinner>(R.id.sp_recognition_level)
        assertEquals(3, level.adapter.count)
        assertEquals(2, level.selectedItemPosition)
        level.setSelection(0); idle(100)
        assertEquals(65, PrefApi.recogLevel)

        val deviceId = activity.v<TextView>(R.id.et_device_id)
        assertEquals(PrefApi.deviceId, deviceId.text.toString())
        deviceId.performClick()
        assertEquals(PrefApi.deviceId, activity.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text)
        assertEquals(activity.getString(R.string.setting_copied_to_clipboard), ShadowToast.getTextOfLatestToast())
        mapOf(R.id.gps to Settings.ACTION_LOCATION_SOURCE_SETTINGS, R.id.inet to Settings.ACTION_SETTINGS, R.id.wifi to Settings.ACTION_WIFI_SETTINGS)
            .forEach { (id, action) -> activity.click(id); assertEquals(action, shadowOf(activity).nextStartedActivity.action) }

        val am = activity.getSystemService(ActivityManager::class.java)
        assertEquals(ActivityManager.LOCK_TASK_MODE_LOCKED, am.lockTaskModeState)
        activity.v<View>(R.id.tv_logout).performLongClick()
        assertEquals(ActivityManager.LOCK_TASK_MODE_NONE, am.lockTaskModeState)

        activity.click(R.id.iv_back)
        val vision = activity.child() as VisionFragmentNew
        assertEquals(0.65f, vision.field("mVisionView").field("mDetector").field("faceDetectorProcessor").field("mFaceMatchSimilarity"))

        activity.click(R.id.iv_setting); activity.type("1234")
        assertTrue(Vector.loadAllVectors(activity).nonEmpty())
        activity.click(R.id.tv_logout)
        assertNull(PrefApi.user)
        assertTrue(Vector.loadAllVectors(activity).isEmpty)
        assertTrue(activity.child() is LoginFragment)
    }

    private fun battery(level: Int, status: Int) = Intent(Intent.ACTION_BATTERY_CHANGED)
        .putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_STATUS, status)

    private fun FragmentActivity.network(type: Int?) = shadowOf(getSystemService(ConnectivityManager::class.java))
        .setActiveNetworkInfo(type?.let { ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, it, 0, true, NetworkInfo.State.CONNECTED) })

    private fun FragmentActivity.sleepScreen(): FragmentActivity {
        val sleep = Robolectric.buildActivity(MoldActivity::class.java, shadowOf(this).nextStartedActivity).setup().get()
        assertTrue(Mold.getContentFragment(sleep) is SleepFragment)
        return sleep
    }

    private fun FragmentActivity.batteryIcon() = shadowOf(v<ImageView>(R.id.iv_battery).drawable).createdFromResId

    @Test
    fun sleepScreenAfterAMinuteShowsClockBatteryAndNetwork() {
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(10_000, 0) }
        val scan = launch()
        scan.network(ConnectivityManager.TYPE_WIFI)
        scan.sendStickyBroadcast(battery(15, BatteryManager.BATTERY_STATUS_DISCHARGING))
        idle(60_000)
        val sleep = scan.sleepScreen()
        idle(1000)
        assertEquals(Utils.FORMAT_AS_TIME.get()!!.format(Date()), sleep.v<TextView>(R.id.tv_date).text.toString())
        assertEquals(Utils.today, sleep.v<TextView>(R.id.tv_clock).text.toString())
        assertEquals("15%", sleep.v<TextView>(R.id.tv_battery_percent).text.toString())
        assertEquals(R.drawable.ic_baseline_battery_alert_24, sleep.batteryIcon())
        assertEquals(View.VISIBLE, sleep.v<View>(R.id.iv_wifi_on).visibility)
        idle(2000)
        val player = (Mold.getContentFragment(sleep) as SleepFragment).mediaPlayer!!
        assertEquals(R.raw.low_battery, shadowOf(player).sourceResId)
        assertTrue(player.isPlaying)

        sleep.v<View>(R.id.ll_sleep_content).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0f, 0f, 0))
        assertTrue(sleep.isFinishing)
    }

    @Test
    fun sleepBatteryIconByLevelAndChargingAndNetworkIcon() {
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(10_000, 0) }
        val scan = launch()
        scan.click(R.id.ll_time)
        val sleep = scan.sleepScreen()
        mapOf(19 to BatteryManager.BATTERY_STATUS_DISCHARGING to R.drawable.ic_baseline_battery_alert_24,
            10 to BatteryManager.BATTERY_STATUS_CHARGING to R.drawable.ic_baseline_battery_charging_full_24,
            20 to BatteryManager.BATTERY_STATUS_DISCHARGING to R.drawable.ic_baseline_battery_full_24)
            .forEach { (battery, icon) -> sleep.sendBroadcast(battery(battery.first, battery.second)); idle(10); assertEquals(icon, sleep.batteryIcon()) }
        idle(3000) // charging cancelled the warning, 20 % gives none
        assertNull((Mold.getContentFragment(sleep) as SleepFragment).mediaPlayer)
        mapOf(ConnectivityManager.TYPE_MOBILE to R.id.iv_cell_on, null to R.id.iv_network_off).forEach { (type, icon) ->
            sleep.network(type); idle(1000)
            assertEquals(listOf(icon), listOf(R.id.iv_wifi_on, R.id.iv_cell_on, R.id.iv_network_off).filter { sleep.v<View>(it).visibility == View.VISIBLE })
        }
    }
}
