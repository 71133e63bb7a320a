/*
 * Drives a camera screen that matches a detected face against the persons in ScanFragment.settings
 * and also reads barcodes, showing each outcome in one status TextView and reporting it to a
 * VisionCallBack. start wires the face and barcode listeners, and result handles each face frame.
 * For a recognised face, result arms a smile or wink check, and once that check passes it hands
 * the person's id and frame bytes to the callback. Three maps keyed by person id or barcode value
 * hold the last send time and the last reply, limiting repeats to one per 5 seconds. The
 * showMessage methods colour the TextView red, green or blue and can hide it later through
 * Manager.handler.
 */
package uz.datalab.verifix.timepad.ui

import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.TextView
import android.widget.Toast
import com.google.android.gms.vision.CameraSource
import uz.datalab.verifix.timepad.R
import uz.datalab.verifix.timepad.common.PrefApi
import uz.datalab.verifix.timepad.common.VisionCallBack
import uz.datalab.vision.Face
import uz.datalab.vision.VisionCamera
import uz.datalab.vision.VisionCameraFragment
import uz.mold.Mold
import uz.mold.collection.MyArray
import uz.mold.job.internal.Manager
import uz.mold.util.BitmapUtil

class VisionFragmentNew : VisionCameraFragment(), VisionCamera.OnFaceListener {
    /**
     * Set through setCallBack; while it is null, faces and barcodes are not reported and no reply
     * is stored.
     */
    private var visionCallBack: VisionCallBack? = null
    /**
     * Person id to the time in ms of the last send; an unmatched face gets id "", so all unmatched
     * faces share one entry.
     */
    private val mLastSendPerson = LinkedHashMap<String, Long>()
    /**
     * Barcode value to the time it was last seen; it is refreshed on every sighting, so a barcode
     * held in view is sent only once.
     */
    private val mLastSendBarcode = LinkedHashMap<String, Long>()
    /**
     * Person id to the callback's reply; while a "-1" entry is present it overrides all face
     * handling in result.
     */
    private val mLastMessagePerson = LinkedHashMap<String, String?>()

    override fun setContentView(layout: Int) {
        // The layout argument is ignored, and vision_new is always used.
        super.setContentView(R.layout.vision_new)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        setPreviewSize(800)
        setCameraFacing(if (PrefApi.isFrontCamera) CameraSource.CAMERA_FACING_FRONT else CameraSource.CAMERA_FACING_BACK)
    }

    fun setLastMessagePerson(personId : String ,message: String) {
        mLastMessagePerson[personId] = message
    }

    /**
     * Only the first face of each batch is handled.
     */
    override fun result(results: MyArray<Face>) {
        if (!isAdded) return
        // The "-1" message stays on screen until the 2 s timer in showMessageSuccess removes the
        // entry.
        if (mLastMessagePerson.containsKey("-1")) {
            showMessageSuccess(mLastMessagePerson["-1"]!!, duration = 2, autoDismiss = true)
            return
        }
        // With no face in view, stored replies are dropped, so the next person starts fresh.
        if (results.isEmpty()) {
            mLastMessagePerson.clear()
            hideMessage()
            return
        }
        val face = results[0]

        val person = ScanFragment.settings!!.persons.firstOrNull { it.checkCvPhotos(face.vectorId) }

        val id = person?.id ?: ""
        val name = person?.name ?: ""

        // 0 means this person was never sent.
        val lastSend = mLastSendPerson[id] ?: 0

        // Arms an emotion check at most once per 5 s per person. For example, with a last send at
        // 10 000 ms, a frame at 14 000 skips this step and one at 15 001 arms it.
        if (face.isRecognized && !face.isEmotionCheck && (lastSend == 0L || System.currentTimeMillis() - lastSend > 5 * 1000)) {
            try {
                face.prepareEmotionCheck(ScanFragment.settings!!.isSmile(), ScanFragment.settings!!.isWink())
            } catch (e: Exception) {
                e.printStackTrace()
                Toast.makeText(context!!, R.string.unable_generate_emotion, Toast.LENGTH_SHORT).show()
            }
        }

        if (face.isRecognized) {
            mLastMessagePerson.remove("-1")

            // Drops every stored reply unless this person already has a non-empty one.
            if (TextUtils.isEmpty(mLastMessagePerson[id])) {
                mLastMessagePerson.clear()
            }

            if (face.isEmotionCheck) {
                mLastSendPerson[id] = System.currentTimeMillis()
                // Within 5 s of the last send, the stored reply is repeated instead of sending
                // again. mLastSendPerson was just refreshed, so a face kept in view stays in this
                // branch.
                if (lastSend != 0L && System.currentTimeMillis() - lastSend <= 5 * 1000) {
                    if (mLastMessagePerson[id]!= null) {
                        showMessageSuccess(mLastMessagePerson[id]!!, duration = 0, autoDismiss = false)
                    } else {
                        hideMessage()
                    }
                } else {
                    // The callback runs on Manager.handler, and its reply becomes this person's
                    // message, which the branch above shows on later frames.
                    Manager.handler.post {
                        mLastMessagePerson[id] = visionCallBack?.recognitionFace(id, face.frameByByte)
                    }
                }
            } else {
                val result: String
                // While the face stays in view within 5 s of a send, the time is kept fresh and
                // the generic scanning text is shown; otherwise the prompt from getInfoText is
                // shown.
                if (lastSend != 0L && System.currentTimeMillis() - lastSend <= 5 * 1000) {
                    mLastSendPerson[id] = System.currentTimeMillis()
                    result = getString(R.string.scan_face_recognition)
                } else {
                    result = getInfoText(face, name).toString()
                }
                showMessageDefault(result, 0, false)
            }
        } else if (mLastMessagePerson.containsKey("-1")) {
            showMessageSuccess(mLastMessagePerson["-1"]!!, duration = 2, autoDismiss = true)
        } else {
            val result = getString(R.string.scan_face_not_recognition)
            showMessageFail(result, 0, false)
        }
    }

    /**
     * Takes the first true flag in the order smile, left eye, right eye; if none is set it returns
     * "", which showMessageDefault ignores.
     */
    private fun getInfoText(face: Face, userName: String?): CharSequence {
        if (face.emotionCheck.isCheckSmile) {
            return resources.getString(R.string.identification_smile, userName)
        } else if (face.emotionCheck.isCheckLeftEye) {
            return resources.getString(R.string.identification_close_left_eye, userName)
        } else if (face.emotionCheck.isCheckRightEye) {
            return resources.getString(R.string.identification_close_right_eye, userName)
        }
        return ""
    }

    fun setCallBack(visionCallBack: VisionCallBack) {
        this.visionCallBack = visionCallBack
    }

    fun start() {
        // recogLevel is a percent, so 80 becomes a similarity of 0.8f.
        if (ScanFragment.settings != null && ScanFragment.settings!!.enableFace()) {
            setOnFaceRecognitionListener(null)
            setFaceMatchSimilarity(PrefApi.recogLevel / 100.0f)
            setOnFaceListener(this@VisionFragmentNew)
        } else {
            setOnFaceListener(null)
            setOnFaceRecognitionListener(null)
        }
        setOnBarcodeListener { array ->
            if (array.nonEmpty()
                && !TextUtils.isEmpty(array[0].rawValue)
            ) {
                val barcode = array[0].rawValue!!
                val lastScanTime = mLastSendBarcode[barcode] ?: 0
                mLastSendBarcode[barcode] = System.currentTimeMillis()
                if (lastScanTime == 0L || System.currentTimeMillis() - lastScanTime > 5 * 1000) {
                    val frame = BitmapUtil.toBytes(currentFrame, 90)
                    // A non-null reply is shown in red and hidden after the default 2 s.
                    visionCallBack?.detectBarcode(barcode, frame)?.let { showMessageFail(it) }
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Listeners are attached again on every resume because onPause removes the face listener.
        start()
        if (activity != null) {
            Mold.getContentFragment(activity!!).let {
                if (it is ScanFragment) {
                    it.hiddenNavigation()
                }
            }
        }
    }

    override fun onPause() {
        super.onPause()
        // Only the face listener is removed; the barcode listener stays set.
        setOnFaceListener(null)
    }


    private fun hideMessage() {
        view?.findViewById<View>(R.id.tv_emotion_info)?.visibility = View.INVISIBLE
    }


    /**
     * duration is in seconds; with autoDismiss false, the message stays until it is replaced or
     * hidden.
     */
    fun showMessageFail(message: String, duration: Long = 2, autoDismiss: Boolean = true) {
        if (TextUtils.isEmpty(message)) return

        view?.findViewById<TextView>(R.id.tv_emotion_info)?.text = message
        view?.findViewById<View>(R.id.tv_emotion_info)?.setBackgroundResource(R.drawable.n_photo_btn_red)
        view?.findViewById<View>(R.id.tv_emotion_info)?.visibility = View.VISIBLE

        if (autoDismiss) {
            Manager.handler.postDelayed({ hideMessage() }, duration * 1000)
        }
    }

    fun showMessageSuccess(message: String, duration: Long = 2, autoDismiss: Boolean = true) {
        val isVisible = view?.findViewById<View>(R.id.tv_emotion_info)?.visibility == View.VISIBLE
        val currentText = view?.findViewById<TextView>(R.id.tv_emotion_info)?.text

        // The same visible text is not set again, so repeated frames post no extra hide timers.
        if (TextUtils.isEmpty(message) || currentText == message && isVisible) return

        view?.findViewById<TextView>(R.id.tv_emotion_info)?.text = message
        view?.findViewById<View>(R.id.tv_emotion_info)?.setBackgroundResource(R.drawable.n_photo_btn_green)
        view?.findViewById<View>(R.id.tv_emotion_info)?.visibility = View.VISIBLE

        if (autoDismiss) {
            // The timer also removes the "-1" entry, which ends its override in result.
            Manager.handler.postDelayed({
                mLastMessagePerson["-1"] = ""
                mLastMessagePerson.remove("-1")
                hideMessage()
            }, duration * 1000)
        }
    }

    fun showMessageDefault(message: String, duration: Long = 2, autoDismiss: Boolean = true) {
        if (TextUtils.isEmpty(message)) return

        view?.findViewById<TextView>(R.id.tv_emotion_info)?.text = message
        view?.findViewById<View>(R.id.tv_emotion_info)?.setBackgroundResource(R.drawable.n_photo_btn_blue)
        view?.findViewById<View>(R.id.tv_emotion_info)?.visibility = View.VISIBLE

        if (autoDismiss) {
            Manager.handler.postDelayed({ hideMessage() }, duration * 1000)
        }
    }

    /**
     * It is kept in a field so that showHeaderMessage can cancel a pending hide.
     */
    val onHeaderMessageRemoveListener = Runnable {
        view?.findViewById<View>(R.id.tv_sync_info)?.visibility = View.INVISIBLE
    }

    fun showHeaderMessage(message : String, duration: Long = 2, autoDismiss: Boolean = true) {
        if(TextUtils.isEmpty(message)) return

        view?.findViewById<TextView>(R.id.tv_sync_info)?.text = message
        view?.findViewById<View>(R.id.tv_sync_info)?.visibility = View.VISIBLE

        if(autoDismiss) {
            // Cancelling the earlier hide gives the newest message its full duration.
            Manager.handler.removeCallbacks(onHeaderMessageRemoveListener)
            Manager.handler.postDelayed(onHeaderMessageRemoveListener, duration * 1000)
        }
    }
}
