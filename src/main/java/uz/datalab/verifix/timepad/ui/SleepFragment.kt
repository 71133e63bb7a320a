/*
 * Shows an always-on idle screen with the clock, date, battery level and network state, and leaves
 * it on the first touch by pressing back. A one-second ticker redraws the clock and network icons,
 * and a battery broadcast receiver updates the battery icon and schedules a warning sound when the
 * level is low. Every 30 minutes the settings are fetched again through ScanRestApi and stored in
 * ScanFragment.settings. After each successful fetch, initModel deletes stored face vectors whose
 * photo ids are gone and loads the new photos one at a time through Glide to compute and save
 * their vectors. The ticker, the receiver and the settings timer start in onStart and stop in
 * onStop.
 */
package uz.datalab.verifix.timepad.ui

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.media.MediaPlayer
import android.os.BatteryManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition

import java.util.Date

import kotlin.math.max
import kotlin.math.min

import retrofit2.Call
import retrofit2.Response

import uz.datalab.face.Detect
import uz.datalab.face.FaceUtil
import uz.datalab.face.Vector
import uz.datalab.verifix.timepad.R
import uz.datalab.verifix.timepad.ScanRestApi
import uz.datalab.verifix.timepad.Utils
import uz.datalab.verifix.timepad.bean.Person
import uz.datalab.verifix.timepad.bean.Setting
import uz.datalab.verifix.timepad.common.MyNetworkUtil
import uz.datalab.verifix.timepad.common.PrefApi
import uz.datalab.vision.Vision
import uz.datalab.vision.VisionUtil
import uz.mold.Mold
import uz.mold.MoldFragment
import uz.mold.collection.MyArray
import uz.mold.job.internal.Manager

class SleepFragment : MoldFragment() {
    private val handler = Handler(Looper.getMainLooper())

    /**
     * Receives the battery broadcasts from onStart. Below 20 percent while not charging, it shows
     * the alert icon and plays the warning sound.
     */
    private val mBatInfoReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(ctxt: Context?, intent: Intent) {
            val status: Int = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1)
            val isCharging: Boolean = status == BatteryManager.BATTERY_STATUS_CHARGING

            val level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
            val scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1)

            // The percentage is level scaled to 0..100, for example level 15 with scale 100 gives
            // 15, which selects the alert icon.
            val batteryPct = (level * 100 / scale.toFloat()).toInt()
            if (isAdded) {
                view?.apply {
                    findViewById<ImageView>(R.id.iv_battery)?.apply {
                        setImageResource(
                            if (isCharging) {
                                R.drawable.ic_baseline_battery_charging_full_24
                            } else {
                                if (batteryPct < 20) R.drawable.ic_baseline_battery_alert_24 else R.drawable.ic_baseline_battery_full_24
                            }
                        )
                    }
                    findViewById<TextView>(R.id.tv_battery_percent)?.apply {
                        text = "$batteryPct%"
                    }
                }
                // Each low reading removes any pending warning and posts a new one 2 seconds
                // later, so a burst of broadcasts plays the sound once.
                if (!isCharging && batteryPct < 20) {
                    handler.removeCallbacks(playSoundLowBattery)
                    handler.postDelayed(playSoundLowBattery, 2000)
                }

                // Plugging in cancels a warning that is still waiting, but does not stop a sound
                // that is already playing.
                if (isCharging) {
                    handler.removeCallbacks(playSoundLowBattery)
                }
            }
        }
    }

    /**
     * Redraws the date and time and refreshes the network icons, then reposts itself. It keeps
     * running until onStop removes it.
     */
    private val mTicker: Runnable = object : Runnable {
        override fun run() {
            if (isAdded) {
                try {
                    val today = Utils.today
                    val time = Utils.FORMAT_AS_TIME.get()?.format(Date()) ?: ""
                    view?.apply {
                        findViewById<TextView>(R.id.tv_date).text = time
                        findViewById<TextView>(R.id.tv_clock).text = today
                    } ?: return
                    reloadNetworkState()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            // Schedule the next tick at the start of the next second
            val now = SystemClock.uptimeMillis()
            // Rounding up to the next whole second, for example uptime 12345 ms, gives the next
            // tick at 13000 ms, so the display changes close to the second boundary.
            val next = now + (1000 - now % 1000)
            handler.postAtTime(this, next)
        }
    }

    companion object {
        fun open(activity: Activity) {
            Mold.openContent(activity, SleepFragment::class.java)
        }
    }

    /**
     * Plays the low-battery sound once, and only while the fragment is attached.
     */
    private val playSoundLowBattery: Runnable = object : Runnable {
        override fun run() {
            if (!isAdded) {
                return
            }
            try {
                // Any earlier player is stopped and released before a new one is created, so
                // warnings never overlap.
                if (mediaPlayer != null && mediaPlayer!!.isPlaying) {
                    mediaPlayer?.stop()
                }
                mediaPlayer?.release()
                mediaPlayer = MediaPlayer.create(requireContext(), R.raw.low_battery)
                mediaPlayer!!.start()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

    }

    /**
     * Created for each warning. It is stopped in onStop and released in onDestroy or before the
     * next warning.
     */
    var mediaPlayer: MediaPlayer? = null
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        setContentView(R.layout.sleep)
        // The flag makes only the first touch trigger a back press, so a burst of touch events
        // cannot pop more than one screen. Every touch event is consumed.
        var clicked = false
        view?.apply {
            findViewById<View>(R.id.ll_sleep_content)?.setOnTouchListener(object : View.OnTouchListener {
                override fun onTouch(v: View?, event: MotionEvent?): Boolean {
                    if (clicked) {
                        return true
                    }
                    clicked = true
                    activity?.onBackPressed()
                    return true
                }

            })
        }
        // Starts the 30-minute countdown to the first settings refresh.
        syncSetting()

    }

    /**
     * Removing before posting keeps at most one pending refresh, so repeated calls restart the
     * countdown and never stack. The delay is 30 × 60 × 1000 = 1,800,000 ms.
     */
    fun syncSetting() {
        handler.removeCallbacks(loadSettingRunnable)
        handler.postDelayed(loadSettingRunnable,30 * 60 * 1000)
    }

    override fun onStart() {
        super.onStart()
        handler.post(mTicker)
        // This also restarts the countdown set in onActivityCreated, so the refresh comes 30
        // minutes after each start.
        syncSetting()
        try {
            activity!!.window.decorView.systemUiVisibility =
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // The battery-changed broadcast is sticky, so the receiver gets the current state right
        // after it registers, not only on the next change.
        activity?.registerReceiver(mBatInfoReceiver, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
        reloadNetworkState()
    }

    /**
     * Hides all three icons first, then shows the one that matches the status. Any other status,
     * or no context, leaves all three hidden.
     */
    private fun reloadNetworkState() {
        view?.findViewById<View>(R.id.iv_wifi_on)?.visibility = View.GONE
        view?.findViewById<View>(R.id.iv_cell_on)?.visibility = View.GONE
        view?.findViewById<View>(R.id.iv_network_off)?.visibility = View.GONE
        val status = context?.let { MyNetworkUtil.getConnectivityStatus(it) }
        if (status == MyNetworkUtil.TYPE_WIFI) {
            view?.findViewById<View>(R.id.iv_wifi_on)?.visibility = View.VISIBLE
        } else if (status == MyNetworkUtil.TYPE_MOBILE) {
            view?.findViewById<View>(R.id.iv_cell_on)?.visibility = View.VISIBLE
        } else if (status == MyNetworkUtil.TYPE_NOT_CONNECTED) {
            view?.findViewById<View>(R.id.iv_network_off)?.visibility = View.VISIBLE
        }
    }

    override fun onStop() {
        super.onStop()
        // Both the periodic settings refresh and the clock ticks stop while the fragment is
        // stopped. Both are posted again in onStart.
        handler.removeCallbacks(loadSettingRunnable)
        handler.removeCallbacks(mTicker)
        try {
            // unregisterReceiver throws IllegalArgumentException when the receiver is not
            // registered. That exception is caught here, so onStop does not crash in that case.
            activity?.unregisterReceiver(mBatInfoReceiver)
        } catch (e: IllegalArgumentException) {
            e.printStackTrace()
        }
        try {
            // The player is only stopped here. Its release happens in onDestroy or when the next
            // warning replaces it.
            if (mediaPlayer != null && mediaPlayer!!.isPlaying) {
                mediaPlayer!!.stop()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        mediaPlayer?.release()
    }

    /**
     * Runs on Manager.handler after a successful settings fetch. It brings the stored face vectors
     * in line with the photo ids of all persons in ScanFragment.settings.
     */
    internal fun initModel() {
        println("Init model")
        val context = context ?: return
        val storedVectors = Vector.loadAllVectors(context)
        // Builds a flat list of photo ids across all persons. A person with null cvPhotos, or no
        // settings at all, adds nothing.
        val photoShas =
            (ScanFragment.settings?.persons?.map { it.cvPhotos ?: listOf() }?.flatMap { it }
                ?: listOf())
        try {
            storedVectors.filter { !photoShas.contains(it.vectorId) }.forEach { it.remove(context) }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // With no photo ids from settings, every stored vector has just been removed.
        if (photoShas.isEmpty()) {
            return
        }

        // A photo id counts as new when no stored vector matches it under Vector.KEY_ADAPTER.
        val newPhotos = photoShas.filter { !storedVectors.contains(it, Vector.KEY_ADAPTER) }
        if (newPhotos.isEmpty()) {
            println("New user is not added")
            return
        }
        // Photos are processed one after another from index 0. Each finished photo starts the next
        // through its callback.
        loadImage(context, newPhotos, 0)
    }

    /**
     * Receives one downloaded photo and turns it into a face vector stored in mVectors. Every path
     * removes the target from mTarget before it invokes the callback.
     */
    inner class MySimpleTarget(
        private val photoSha: String, val callback: ((Boolean) -> Unit)
    ) : SimpleTarget<Drawable>() {
        override fun onLoadFailed(errorDrawable: Drawable?) {
            mTarget.remove(this)
            callback(false)
        }

        override fun onResourceReady(resource: Drawable, transition: Transition<in Drawable>?) {
            try {
                // Only bitmap drawables can be processed. Any other drawable is treated as a
                // failed photo.
                if (resource is BitmapDrawable) {
                    val faceDetection = Vision.getFaceDetection()
                    faceDetection.minFaceSize = 100


                    val originalBitmap = resource.bitmap
                    // The first try uses the longer side capped at 1500, then shrinks by 100 down
                    // to 800. For example, a 2000×1000 photo is tried at 1500, 1400, …, 800. A
                    // photo whose longer side is under 800 is never tried, so no face is found.
                    var detectImageSize = min(max(originalBitmap.width, originalBitmap.height), 1500)


                    var faceInfoVector: MyArray<Detect.FaceInfo> = MyArray.emptyArray()
                    var pixelsRGBA = byteArrayOf()
                    var width = 0
                    var height = 0

                    // Shrink the image step by step until exactly one face is detected
                    while (detectImageSize >= 800) {
                        val image = VisionUtil.resizeByMaximum(
                            resource.bitmap,
                            detectImageSize
                        ).copy(Bitmap.Config.ARGB_8888, true)


                        width = image.width
                        height = image.height
                        pixelsRGBA = FaceUtil.getPixelsRGBA(image)


                        faceInfoVector = faceDetection.detect(pixelsRGBA, width, height, 4)
                        if (faceInfoVector.size() == 1) {
                            break
                        }
                        detectImageSize -= 100
                    }

                    // With no face at all, the photo is skipped and the chain goes on.
                    if (faceInfoVector.isEmpty()) {
                        mTarget.remove(this)
                        callback(false)
                        return
                    }
                    // When no try found exactly one face, the faces from the last try at 800 are
                    // used here.
                    val vectors =
                        Vision.getFaceRecognition().getVector(pixelsRGBA, width, height, faceInfoVector)
                    // A vector is kept only when exactly one comes back, so photos with several
                    // faces add nothing.
                    if (vectors.size() == 1) {
                        mVectors.add(Vector(photoSha, vectors[0].vectors))
                    }
                    mTarget.remove(this)
                    callback(true)
                } else {
                    mTarget.remove(this)
                    callback(false)
                }
            } catch (e: Exception) {
                e.printStackTrace()
                mTarget.remove(this)
                // The flag passed here is not read by the callback that loadImage supplies, so any
                // outcome moves on to the next photo.
                callback(true)
            }
        }
    }

    /**
     * Holds targets whose load has not finished yet.
     */
    private var mTarget: MutableList<MySimpleTarget> = mutableListOf()
    /**
     * Collects the vectors made during the fragment's lifetime. They are saved together whenever
     * no load is pending.
     */
    private val mVectors = mutableListOf<Vector>()
    /**
     * Loads the photo at index and chains to index + 1 when it finishes. It stops at the end of
     * the list.
     */
    private fun loadImage(context: Context, filterPhotos: List<String>, index: Int) {
        println("Load potos: ${filterPhotos.size}, index: $index")
        if (filterPhotos.isEmpty()) {
            return
        }
        if (filterPhotos.size <= index) {
            return
        }
        try {
            val photoSha = filterPhotos[index]
            // A target removes itself before calling back, so when only one load is in flight the
            // list is empty here. Every vector gathered so far is then saved after each photo.
            val target = MySimpleTarget(photoSha) {
                if (mTarget.isEmpty()) {
                    mVectors.forEach { it.save(context) }
                }
                // If the fragment is detached, the chain stops and the remaining photos are left
                // for the next initModel run.
                if (isAdded) {
                    println("next image")
                    loadImage(context, filterPhotos, index + 1)
                } else {
                    println("load image stop")
                }
            }
            mTarget.add(target)
            val photoGlideUrl = Person.getPhotoGlideUrl(photoSha, 1500)
            println(photoGlideUrl)
            // Each download times out after 10000 ms, and a timeout ends in onLoadFailed, which
            // moves the chain on.
            Glide.with(context)
                .applyDefaultRequestOptions(RequestOptions().timeout(10000))
                .load(photoGlideUrl)
                .into(target)
        } catch (e: Exception) {
            e.printStackTrace()
            // If starting the load throws, that photo is skipped at once.
            loadImage(context, filterPhotos, index + 1)
        }
    }

    /**
     * Fetches the settings and reschedules itself through syncSetting after both failure and
     * response. Without a logged-in user it returns without rescheduling, and the next onStart
     * starts it again.
     */
    private val loadSettingRunnable by lazy {
        object : Runnable {
            override fun run() {
                val user = PrefApi.user ?: return
                ScanRestApi.getInstance(user.url).loadSettings(user.token).enqueue(object : retrofit2.Callback<Setting> {
                    override fun onFailure(call: Call<Setting>, t: Throwable) {
                        println("Sync setting fail")
                        syncSetting()
                    }

                    override fun onResponse(call: Call<Setting>, response: Response<Setting>) {
                        if (response.isSuccessful) {
                            println("Sync success")
                            // A failed response or an empty body keeps the previous settings and
                            // skips the vector update.
                            response.body()?.let {
                                ScanFragment.settings = it
                                // Building the vectors is handed to Manager.handler instead of
                                // running inside this network callback.
                                Manager.handler.post {
                                    initModel()
                                }
                            }
                        }
                        syncSetting()
                    }
                })
            }
        }
    }
}
