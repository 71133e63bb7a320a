/*
 * Runs a kiosk scan screen. It pins the activity with lock task where allowed and shows a clock.
 * It swaps the camera area between login, vector, password, settings and vision fragments,
 * depending on whether a user is logged in and settings have loaded. loadSettingRunnable fetches
 * settings from the server and reschedules itself; on success it calls initModel, which downloads
 * person photos that have no stored vector and turns them into face vectors one at a time. Barcode
 * and face hits from the vision fragment go to saveTrack, which stores the mark locally for the
 * sync worker or posts it to the server.
 */
package uz.datalab.verifix.timepad.ui

import android.app.Activity
import android.app.ActivityManager
import android.app.ProgressDialog
import android.app.admin.DevicePolicyManager
import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.media.MediaPlayer
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.widget.TextView
import android.widget.Toast

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition
import com.google.gson.Gson

import java.io.IOException
import java.util.Date

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

import uz.datalab.face.Detect
import uz.datalab.face.FaceUtil
import uz.datalab.face.Vector
import uz.datalab.verifix.timepad.R
import uz.datalab.verifix.timepad.ScanRestApi
import uz.datalab.verifix.timepad.Utils
import uz.datalab.verifix.timepad.bean.Person
import uz.datalab.verifix.timepad.bean.Setting
import uz.datalab.verifix.timepad.bean.TrackResult
import uz.datalab.verifix.timepad.bean.Tracks
import uz.datalab.verifix.timepad.bean.UserResponse
import uz.datalab.verifix.timepad.bean.WorkerInfo
import uz.datalab.verifix.timepad.common.PrefApi
import uz.datalab.verifix.timepad.common.VisionCallBack
import uz.datalab.verifix.timepad.kernel.Track
import uz.datalab.verifix.timepad.kernel.TrackDatabase
import uz.datalab.verifix.timepad.worker.SyncSingleton
import uz.datalab.verifix.timepad.worker.SyncTrackWorker
import uz.datalab.vision.Vision
import uz.datalab.vision.VisionUtil
import uz.mold.Mold
import uz.mold.MoldFragment
import uz.mold.collection.MyArray
import uz.mold.common.Command
import uz.mold.dialog.Dialog
import uz.mold.job.internal.Manager
import uz.mold.util.DateUtil
import uz.mold.util.Util

/**
 * Lifecycle order: onActivityCreated wires the listeners and calls reloadContent; onStart starts
 * the ticker, settings polling, sync listener and auto-sleep timer; onStop cancels all of them.
 * All timed work runs on handler, which is bound to the main looper.
 */
class ScanFragment : MoldFragment() {

    companion object {
        /**
         * Starts lock task only when the device policy permits this package. It then clears the
         * shared settings, so the new screen shows VectorFragment and fetches settings again
         * before any scan can match a person.
         */
        fun open(activity: Activity) {

            val devicePolicyManager =
                activity.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
            if (devicePolicyManager.isLockTaskPermitted(activity.packageName)) {
                activity.startLockTask()
            }

            settings = null
            Mold.openContent(activity, ScanFragment::class.java)
        }

        const val TRACK_INPUT = "I"
        const val TRACK_OUTPUT = "O"
        const val TRACK_TRACK = "T"
        const val MARK_QR_CODE = "Q"
        const val MARK_FACE = "F"
        const val MARK_PASSWORD = "P"

        /**
         * Shared by every instance through the companion. Null means settings have not loaded,
         * which hides the sync and PIN buttons, blocks the PIN screen and makes every scan return
         * not-found.
         */
        var settings: Setting? = null

    }


    /**
     * Assigned only in the branch of reloadContent that has both a user and settings; the other
     * branches leave it as it was.
     */
    var mVisionFragment: VisionFragmentNew? = null


    internal val handler = Handler(Looper.getMainLooper())
    /**
     * Set by the sync button so the next successful settings load shows a toast; cleared when that
     * toast is shown.
     */
    internal var mManualSync = false
    var mediaPlayer: MediaPlayer? = null
    /**
     * Download counters for initModel, together with mSuccessImage and mTotalImage. initModel
     * resets them and showDownloadImageMessage displays them.
     */
    private var mFailImage = 0

    /**
     * Opens SleepFragment a minute after being scheduled. startAutoSleepHandler reschedules it in
     * onStart and on each saveTrack, so the screen sleeps after 60 seconds without a mark.
     * Exceptions, such as a null activity after detaching, are printed and ignored.
     */
    private val mAutoSleep = Runnable {
        Handler(Looper.getMainLooper()).post {
            try {
                SleepFragment.open(activity!!)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }
    /**
     * Registered in onStart and removed in onStop. It puts SyncSingleton.totalTrack on the sync
     * badge and hides the badge when the count is zero or less.
     */
    private val mSyncListener = Command {
        System.out.print("Sync command")
        val total = SyncSingleton.totalTrack
        vsRoot.textView(R.id.tv_sync_count).setText(total.toString())
        vsRoot.visible(R.id.cv_sync_count, total > 0)
    }
    private var mSuccessImage: Int = 0
    private var mTotalImage: Int = 0
    /**
     * Updates the two clock views, then reposts itself for the next whole second of uptime so that
     * ticks stay aligned. At uptime 12345 ms, 12345 % 1000 = 345, so the next run is at 13000 ms.
     * It keeps rescheduling even when the fragment is not added or has no view, until onStop
     * removes it.
     */
    private val mTicker = object : Runnable {
        override fun run() {
            if (isAdded) {

                val date = Utils.today
                val time =
                    Utils.FORMAT_AS_TIME.get()?.format(Date()) ?: ""


                val view = view ?: return

                view.findViewById<TextView>(R.id.tv_date).text =
                    time
                view.findViewById<TextView>(R.id.tv_clock).text = date
            }
            // Schedule the next update
            val uptimeMillis = SystemClock.uptimeMillis()
            handler.postAtTime(this, uptimeMillis + (1000 - uptimeMillis % 1000))
        }
    }


    /**
     * Sets the layout, tries to enter lock task, wires the four buttons, prepares the vision
     * models, then picks the camera-area fragment through reloadContent.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        setContentView(R.layout.scan)
        try {
            val activityManager = activity!!.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            val devicePolicyManager =
                activity!!.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (!devicePolicyManager.isLockTaskPermitted(activity!!.packageName) && activityManager.lockTaskModeState == ActivityManager.LOCK_TASK_MODE_NONE) {
                    activity!!.startLockTask()
                }
            }
        } catch (e: Throwable) {
            e.printStackTrace()
        }

        // The PIN screen needs settings; without them only a toast appears.
        vsRoot.id(R.id.tv_enter_pin).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                if (settings == null) {
                    Toast.makeText(context, R.string.msg_setting_is_null, Toast.LENGTH_SHORT).show()
                } else {
                    activity!!.supportFragmentManager.beginTransaction()
                        .replace(
                            R.id.ll_camera,
                            PasswordFragment.newInstance()
                        ).commit()
                }

            }
        })
        // With no logged-in user the settings screen opens directly; otherwise
        // SettingPasswordFragment is shown first.
        vsRoot.id(R.id.iv_setting).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                val user = PrefApi.user
                val userId: String = user?.userId ?: ""
                val fragment: MoldFragment =
                    if (userId.isEmpty()) SettingFragment.newInstance() else SettingPasswordFragment.newInstance()
                activity!!.supportFragmentManager.beginTransaction().replace(
                    R.id.ll_camera,
                    fragment
                ).commit()
            }
        })
        vsRoot.id(R.id.ll_time).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                SleepFragment.open(activity!!)
            }
        })
        // Marks the sync as manual so a success toast appears. It restarts the settings load at
        // once instead of waiting out the 30 minute delay, and starts the track sync worker if
        // offline tracking is on.
        vsRoot.id(R.id.iv_sync).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                mManualSync = true
                handler.removeCallbacks(loadSettingRunnable)
                handler.post(loadSettingRunnable)
                startTrackSyncWorker()
            }
        })

        val context = context!!
        // downloadModels copies the eight model files with Utils.copyBigDataToSD and returns true
        // only when every copy finishes. The first IOException stops the copying and returns
        // false. The vector-preparation hook does nothing here.
        Vision.init(context, object : Vision.OnLoadModel {
            override fun downloadModels(): Boolean {
                try {
                    Utils.copyBigDataToSD(context, "det1.bin")
                    Utils.copyBigDataToSD(context, "det2.bin")
                    Utils.copyBigDataToSD(context, "det3.bin")
                    Utils.copyBigDataToSD(context, "det1.param")
                    Utils.copyBigDataToSD(context, "det2.param")
                    Utils.copyBigDataToSD(context, "det3.param")
                    Utils.copyBigDataToSD(context, "mobilefacenet.param")
                    Utils.copyBigDataToSD(context, "mobilefacenet.bin")
                    return true
                } catch (e: IOException) {
                    e.printStackTrace()
                }
                return false
            }
        }, object : Vision.OnPrepareVector {
            override fun onPrepareVectors(adapter: MyArray<Vector>?) {
            }

        })
        reloadContent()
    }


    /**
     * Opens SettingFragment in the camera area without the password step that the settings button
     * applies when a user exists.
     */
    fun showSetting() {
        activity!!.supportFragmentManager.beginTransaction().replace(
            R.id.ll_camera,
            SettingFragment.newInstance()
        ).commit()
    }

    /**
     * Chooses the camera-area fragment in this order. No user id gives LoginFragment and returns
     * without loading settings or attaching a callback. No settings gives VectorFragment.
     * Otherwise a new VisionFragmentNew is shown along with the sync and PIN buttons. The last two
     * cases restart the settings load and attach the scan callback.
     */
    override fun reloadContent() {
        val user = PrefApi.user
        val userId: String = user?.userId ?: ""
        if (userId.isEmpty()) {
            vsRoot.id(R.id.iv_sync).visibility = View.INVISIBLE
            vsRoot.id(R.id.tv_enter_pin).visibility = View.INVISIBLE
            activity!!.supportFragmentManager.beginTransaction().replace(
                R.id.ll_camera,
                LoginFragment.newInstance()
            ).commit()
            return
        } else if (settings == null) {
            vsRoot.id(R.id.iv_sync).visibility = View.INVISIBLE
            vsRoot.id(R.id.tv_enter_pin).visibility = View.INVISIBLE
            activity!!.supportFragmentManager.beginTransaction().replace(
                R.id.ll_camera,
                VectorFragment.newInstance()
            ).commit()
        } else {
            vsRoot.id(R.id.iv_sync).visibility = View.VISIBLE
            vsRoot.id(R.id.tv_enter_pin).visibility = View.VISIBLE
            mVisionFragment = VisionFragmentNew()
            activity!!.supportFragmentManager.beginTransaction().replace(
                R.id.ll_camera, mVisionFragment!!
            ).commit()
        }

        // Removing before posting keeps only one pending settings load, even when reloadContent
        // runs again.
        handler.removeCallbacks(loadSettingRunnable)
        handler.post(loadSettingRunnable)

        // A new callback object is built on each call, so its throttle timestamp starts again at
        // zero. Both scan paths share that timestamp: any accepted barcode or face blocks further
        // scans of either kind for 1000 ms.
        mVisionFragment?.setCallBack(object : VisionCallBack {
            var lastTimeFindPerson: Long = 0
            override fun detectBarcode(barcode: String, frame: ByteArray): String? {
                // A null return means nothing to show; a string is shown as an error. After a scan
                // accepted at 1000 ms, one at 1500 ms is dropped silently (500 <= 1000), while one
                // at 2100 ms is checked (1100 > 1000).
                if (lastTimeFindPerson > 0 && System.currentTimeMillis() - lastTimeFindPerson <= 1000) {
                    return null
                }
                // The time is stored before the lookup, so an unknown barcode also starts the 1000
                // ms window.
                lastTimeFindPerson = System.currentTimeMillis()

                // Matches the scanned code against each person's barcode. With no settings or no
                // persons the result is null and the not-found text is returned.
                val person = settings?.persons?.firstOrNull { it.barcode == barcode }
                return if (person != null) {
                    saveTrack(person, frame, MARK_QR_CODE)
                    null
                } else {
                    getString(R.string.person_not_found)
                }
            }

            override fun recognitionFace(personId: String, frame: ByteArray): String? {
                if (lastTimeFindPerson > 0 && System.currentTimeMillis() - lastTimeFindPerson <= 1000) {
                    return null
                }
                lastTimeFindPerson = System.currentTimeMillis()
                // The face path matches on person id and passes MARK_FACE to saveTrack.
                val person = settings?.persons?.firstOrNull { it.id == personId }
                return if (person != null) {
                    saveTrack(person, frame, MARK_FACE)
                    null
                } else {
                    getString(R.string.person_not_found)
                }

            }

        })
    }


    /**
     * If settings are already loaded, the next fetch waits 60 seconds; otherwise it starts at
     * once. The sync worker is started here only when SyncSingleton.total is 0.
     */
    override fun onStart() {
        super.onStart()
        mTicker.run()
        handler.removeCallbacks(loadSettingRunnable)
        if (settings == null) {
            handler.post(loadSettingRunnable)
        } else {
            handler.postDelayed(loadSettingRunnable, 1000 * 60)
        }
        hiddenNavigation()
        SyncSingleton.addListener(mSyncListener)
        val total = SyncSingleton.total
        if (total == 0) {
            startTrackSyncWorker()
        }
        startAutoSleepHandler()
    }

    /**
     * Removing then posting keeps a single sleep timer; each call pushes the sleep back a full
     * minute.
     */
    private fun startAutoSleepHandler() {
        handler.removeCallbacks(mAutoSleep)
        handler.postDelayed(mAutoSleep, 1000 * 60)
    }

    /**
     * Without offline tracking, saveTrack sends marks straight to the server, so no worker is
     * started.
     */
    private fun startTrackSyncWorker() {
        if (PrefApi.isOfflineTracking) {
            SyncTrackWorker.startOneTimeWorker()
        }
    }


    /**
     * Releases the previous player first, so at most one MediaPlayer is held; onDestroy releases
     * the last one. It returns early when the fragment is detached, because requireContext would
     * throw.
     */
    fun playSuccessSound() {
        if (!isAdded) return
        try {
            mediaPlayer?.release()
            mediaPlayer = MediaPlayer.create(requireContext(), R.raw.success)
            mediaPlayer!!.start()
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }


    /**
     * Cancels every runnable and listener started in onStart. onStart restarts them, and the
     * ticker reposts itself after its first run.
     */
    override fun onStop() {
        super.onStop()
        handler.removeCallbacks(mTicker)
        handler.removeCallbacks(loadSettingRunnable)
        handler.removeCallbacks(mAutoSleep)
        SyncSingleton.removeListener(mSyncListener)
        try {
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
     * Records one mark for a person. If trackType is null and either manual marking is on or
     * input/output permission is missing, the type comes from settings: more than one type opens
     * WorkerInfoDialog, exactly one recurses with that type, and none records nothing. Otherwise
     * trackType stays null and the mark is automatic. The callback reports only the outcome of the
     * offline write or the server call; the dialog and zero-type paths do not invoke it.
     */
    fun saveTrack(
        person: Person,
        photo: ByteArray?,
        markType: String,
        trackType: String? = null,
        callback: ((isSuccess: Boolean) -> Unit)? = null
    ) {
        // Every mark resets the one-minute sleep timer, even one that ends in the dialog.
        startAutoSleepHandler()
        if (trackType == null) {
            val isTrack = !PrefApi.isManualMark && settings!!.hasInputOutputPermission()
            if (!isTrack) {
                val trackTypes: List<String> = settings!!.getTrackTypes()
                if (trackTypes.size > 1) {
                    WorkerInfoDialog.show(activity!!, person, markType, photo)
                } else if (trackTypes.size == 1) {
                    saveTrack(person, photo, markType, trackTypes[0], callback)
                }
                return
            }
        }

        // Without a stored user, or when detached, the mark is dropped and the callback is not
        // invoked.
        val user: UserResponse = PrefApi.user ?: return
        if (!isAdded) return
        // The id is the current epoch milliseconds as text.
        val trackId = System.currentTimeMillis().toString()
        val personId = person.id
        val time: String = DateUtil.format(Date(), DateUtil.FORMAT_AS_DATETIME)

        // In offline mode the track is written to the local database and the sync worker sends it
        // later; success is reported at once without waiting for the server. An automatic mark
        // with no track type is stored as a track (T); a mark without an image is stored with none.
        if (PrefApi.isOfflineTracking) {
            println("IS OFFLINE TRACK")
            TrackDatabase.getInstance(requireContext())
                .trackDao
                .saveTrack(
                    Track(
                        trackId,
                        personId,
                        trackType ?: TRACK_TRACK,
                        time,
                        markType,
                        Util.calcSHA(photo),
                        Utils.byteArrayToBase64(photo ?: ByteArray(0))
                    )
                )
            SyncTrackWorker.startOneTimeWorker()
            playSuccessSound()
            Manager.handler.postDelayed({
                showMessage(person, trackType ?: TRACK_TRACK, markType)
            }, 500)
            callback?.invoke(true)
            return
        }
        // The non-cancelable dialog stays until the server replies; both callback branches dismiss
        // it.
        val pd = ProgressDialog(activity!!)
        pd.setMessage(getString(R.string.please_wait))
        pd.setCancelable(false)
        val call: Call<TrackResult?>
        pd.show()
        // With a photo, the track JSON and a JPEG part named image go in one multipart call, and
        // the track carries the photo's SHA. Without a photo the plain saveTracks call is used and
        // the SHA field is empty.
        if (photo != null) {
            val photoSha = Util.calcSHA(photo)
            val workerInfos: List<WorkerInfo> = listOf(
                WorkerInfo(
                    trackId,
                    personId,
                    trackType,
                    time,
                    markType,
                    photoSha
                )
            )
            val tracks = Tracks(workerInfos)
            val imgPart = MultipartBody.Part.createFormData(
                "image", "image.jpeg", photo
                    .toRequestBody("image/jpeg".toMediaTypeOrNull())
            )
            val body: RequestBody = Gson()
                .toJson(tracks).toRequestBody("application/json".toMediaTypeOrNull())
            call = ScanRestApi.getInstance(user.url)
                .saveTracks(token = user.token, tracks = body, image = imgPart)
        } else {
            val workerInfos: List<WorkerInfo> =
                listOf(WorkerInfo(trackId, personId, trackType, time, markType, ""))
            val tracks = Tracks(workerInfos)
            call = ScanRestApi.getInstance(user.url)
                .saveTracks(user.token, tracks)
        }
        call.enqueue(object : Callback<TrackResult?> {
            override fun onFailure(call: Call<TrackResult?>, t: Throwable) {
                try {
                    pd.dismiss()
                    Dialog.alert(activity!!, R.string.warning, t.message)
                    callback?.invoke(false)
                } catch (e: Exception) {
                    e.printStackTrace()
                }

            }

            override fun onResponse(call: Call<TrackResult?>, response: Response<TrackResult?>) {
                try {
                    pd.dismiss()
                    if (response.isSuccessful) {
                        // Success shows the message for the first track type the server returned,
                        // not the requested one. The sound plays only when the server returned at
                        // least one track id, but the callback gets true either way.
                        val trackResult = response.body()!!
                        if (trackResult.trackIds.size != 0) {
                            showMessage(person, trackResult.trackTypes[0], markType)
                            playSuccessSound()
                        }
                        callback?.invoke(true)
                    } else {
                        // A non-successful response shows the raw error body in an alert and
                        // reports false. Exceptions in either branch, such as a detached fragment,
                        // are printed, and the callback may then not run.
                        Dialog.alert(activity!!, R.string.warning, response.errorBody()?.string())
                        callback?.invoke(false)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }

            }
        })
    }

    /**
     * QR marks pass -1 to the vision fragment in place of a person id; face marks pass the
     * person's id. An unknown track type gives an empty message. Navigation is hidden again
     * through whichever ScanFragment is the current content.
     */
    private fun showMessage(person: Person, trackType: String, markType: String) {
        val message: String = when (trackType) {
            TRACK_INPUT, TRACK_TRACK -> getString(R.string.msg_coming, person.name)
            TRACK_OUTPUT -> getString(R.string.msg_leave, person.name)
            else -> ""
        }
        if (MARK_QR_CODE == markType) {
            mVisionFragment?.setLastMessagePerson("-1", message)
        } else {
            mVisionFragment?.setLastMessagePerson(person.id, message)
        }

        val contentFragment: ScanFragment? = Mold.getContentFragment(activity!!) as ScanFragment?
        contentFragment?.hiddenNavigation()
    }

    /**
     * Hides the navigation bar in sticky immersive mode, so a swipe shows it only briefly.
     */
    fun hiddenNavigation() {

        try {
            val decorView = activity!!.window.decorView
            val uiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            decorView.systemUiVisibility = uiOptions
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Lazy so the runnable can refer to itself when rescheduling. Each run fetches settings and
     * then schedules the next run 30 minutes later (1000 * 60 * 30 = 1,800,000 ms), whether the
     * call failed, succeeded or returned 401. With no stored user it stops without rescheduling.
     */
    private val loadSettingRunnable: Runnable by lazy {
        val intervalSync: Long = 1000 * 60 * 30
        object : Runnable {
            override fun run() {
                val user: UserResponse =
                    PrefApi.user ?: return
                ScanRestApi.getInstance(user.url).loadSettings(user.token)
                    .enqueue(object : Callback<Setting> {
                        override fun onFailure(call: Call<Setting>, t: Throwable) {
                            handler.removeCallbacks(loadSettingRunnable)
                            handler.postDelayed(loadSettingRunnable, intervalSync)
                        }

                        override fun onResponse(call: Call<Setting>, response: Response<Setting>) {
                            if (response.isSuccessful) {
                                val setting = response.body()
                                if (setting != null) {
                                    // The new settings replace the shared copy before initModel is
                                    // posted to Manager.handler. Scans therefore match against the
                                    // new person list while vectors for new photos are still
                                    // downloading.
                                    ScanFragment.settings = setting
                                    Manager.handler.post {
                                        if (mManualSync && isAdded) {
                                            mManualSync = false
                                            Toast.makeText(
                                                activity!!,
                                                R.string.scan_success_synced,
                                                Toast.LENGTH_SHORT
                                            ).show()
                                        }
                                        initModel()
                                    }
                                }
                            } else if (response.code() == 401) {
                                try {

                                    // A 401 logs out, deletes every stored vector and reloads the
                                    // current content fragment so the screen follows the
                                    // logged-out state. It is skipped if the fragment is no longer
                                    // added.
                                    Manager.handler.post {
                                        if (!isAdded) return@post
                                        PrefApi.logout()
                                        try {
                                            val context = context!!
                                            val vectors: MyArray<Vector> = Vector.loadAllVectors(context)
                                            for (vector in vectors) {
                                                vector.remove(context)
                                            }
                                        } catch (e: Exception) {
                                            e.printStackTrace()
                                        }
                                        val contentFragment: ScanFragment? =
                                            Mold.getContentFragment(activity!!) as ScanFragment?
                                        contentFragment?.reloadContent()
                                    }

                                } catch (e: Exception) {
                                    e.printStackTrace()
                                }


                            }
                            handler.removeCallbacks(loadSettingRunnable)
                            handler.postDelayed(loadSettingRunnable, intervalSync)
                        }
                    })
            }
        }
    }


    /**
     * Holds the vectors built during the current download run; loadImage's callback saves them
     * with Vector.save.
     */
    private val mVectors: MutableList<Vector> = ArrayList()
    /**
     * Keeps each pending Glide target referenced until it reports back.
     */
    private var mTarget: MutableList<MySimpleTarget> = ArrayList()


    /**
     * Turns one downloaded photo into a face vector stored under its SHA. Every path removes the
     * target from mTarget before invoking the callback, which loadImage uses to move on to the
     * next photo.
     */
    inner class MySimpleTarget(private val photoSha: String, val callback: (isSuccess: Boolean) -> Unit) :
        SimpleTarget<Drawable>() {

        override fun onLoadFailed(errorDrawable: Drawable?) {
            mTarget.remove(this)
            callback.invoke(false)
        }

        override fun onResourceReady(resource: Drawable, transition: Transition<in Drawable>?) {
            try {
                // Only a bitmap drawable can be read as pixels; any other drawable counts as a
                // failed photo.
                if (resource !is BitmapDrawable) {
                    mTarget.remove(this)
                    callback.invoke(false)
                    return
                }
                val faceDetection = Vision.getFaceDetection()
                faceDetection.setMinFaceSize(100)
                var width = 0
                var height = 0
                val bitmap = resource.bitmap
                var result = MyArray.emptyArray<Detect.FaceInfo>()
                // Tries sizes starting at the longer side, capped at 1500, and steps down by 100
                // until exactly one face is found or the size drops below 800. A 3000x2000 photo
                // is tried at 1500, 1400 and so on down to 800, at most eight detections. A photo
                // whose longer side is 700 skips the loop, leaves result empty and counts as
                // failed. If no size yields exactly one face, result keeps the detections from the
                // last attempt.
                var maxResolution = Math.min(Math.max(bitmap.width, bitmap.height), 1500)
                var rgba = ByteArray(0)
                while (maxResolution >= 800) {
                    val resized = VisionUtil.resizeByMaximum(resource.bitmap, maxResolution)
                        .copy(Bitmap.Config.ARGB_8888, true)
                    width = resized.width
                    height = resized.height
                    rgba = FaceUtil.getPixelsRGBA(resized)
                    result = faceDetection.detect(rgba, width, height, 4)
                    if (result.size() == 1) {
                        break
                    }
                    maxResolution -= 100
                }
                // No face found: the photo counts as failed and the next one loads.
                if (result.isEmpty()) {
                    mTarget.remove(this)
                    callback.invoke(false)
                    return
                }
                // rgba, width and height come from the size that ended the loop, so the vector
                // uses the same pixels the faces were found in. A vector is kept only when exactly
                // one comes back; otherwise the photo still reports success but adds nothing.
                val vector = Vision.getFaceRecognition().getVector(rgba, width, height, result)
                if (vector.size() == 1) {
                    mVectors.add(Vector(photoSha, vector[0].vectors))
                }
                mTarget.remove(this)
                callback.invoke(true)
            } catch (e: Exception) {
                e.printStackTrace()
                mTarget.remove(this)
                callback.invoke(true)
            }

        }
    }

    /**
     * Runs after each successful settings load. It first deletes stored vectors whose id is no
     * longer any person's photo SHA, then downloads missing photos one by one through loadImage.
     * Counters are reset before anything else, so the progress text starts from zero.
     */
    private fun initModel() {
        mTotalImage = 0
        mSuccessImage = 0
        mFailImage = 0
        val context = context ?: return
        // The vision fragment is started even when nothing needs downloading.
        mVisionFragment?.start()
        val vectors = Vector.loadAllVectors(context)
        val photoShas = settings?.persons?.flatMap { it.cvPhotos ?: listOf() } ?: listOf()

        try {
            val old = vectors.filter { !photoShas.contains(it.vectorId) }
            for (vector in old) {
                vector.remove(context)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        if (photoShas.isEmpty()) {
            return
        }

        // Only photos with no stored vector are downloaded. If settings list no photos at all, the
        // method returns after the cleanup, so no stored vectors stay.
        val filterPhotos =
            photoShas.filter { photoId -> !vectors.contains(photoId, Vector.KEY_ADAPTER) }
        if (filterPhotos.isEmpty()) {
            return
        }
        // For example, 12 photo SHAs with 9 already stored give mTotalImage = 3, and the first
        // progress message shows 0 successes out of 3.
        mTotalImage = filterPhotos.size
        showDownloadImageMessage()
        loadImage(context, filterPhotos, 0)
    }

    /**
     * Downloads filterPhotos[index], and the target's callback calls this method again with index
     * + 1. Photos therefore load strictly in sequence and stop after the last index or once the
     * fragment is detached. A synchronous exception skips straight to the next photo.
     */
    private fun loadImage(context: Context, filterPhotos: List<String>, index: Int) {
        if (filterPhotos.isEmpty() || filterPhotos.size <= index) return
        try {
            val photoSha = filterPhotos[index]
            val target: MySimpleTarget = MySimpleTarget(photoSha) { isSuccess: Boolean ->
                if (mTarget.isEmpty()) {
                    for (vector in mVectors) {
                        vector.save(context)
                    }
                }
                if (isAdded) {
                    println("next image")
                    loadImage(context, filterPhotos, index + 1)
                } else {
                    println("load image stop")
                }

                // The counters and progress text are updated after the next download has been
                // requested.
                try {
                    if (isSuccess) mSuccessImage++
                    else mFailImage++
                    if (isAdded) {
                        showDownloadImageMessage()
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            mTarget.add(target)
            val photoGlideUrl = Person.getPhotoGlideUrl(photoSha, 1500)
            println(photoGlideUrl)
            // Each Glide request times out after 10000 ms, and the failure reaches the target
            // through onLoadFailed.
            val requestBuilder = Glide.with(context)
                .applyDefaultRequestOptions(RequestOptions().timeout(10000))
            requestBuilder
                .load(photoGlideUrl)
                .into(target)
        } catch (e: Exception) {
            e.printStackTrace()
            loadImage(context, filterPhotos, index + 1)
        }
    }

    /**
     * Shows please-wait plus progress in the vision fragment header. The error variant appears
     * once any photo has failed, for example with 7 done, 1 failed and 10 in total. The values 10
     * and true are passed unchanged to showHeaderMessage.
     */
    private fun showDownloadImageMessage() {
        val success = mSuccessImage.toString()
        val total = mTotalImage.toString()
        val failed = mFailImage.toString()
        val message = if (mFailImage > 0) {
            getString(R.string.please_wait) + "\n" + getString(
                R.string.load_vector2_with_error,
                success,
                total,
                failed
            )
        } else {
            getString(R.string.please_wait) + "\n" + getString(R.string.load_vector, success, total)
        }
        mVisionFragment?.showHeaderMessage(message, 10, true)
    }


}
