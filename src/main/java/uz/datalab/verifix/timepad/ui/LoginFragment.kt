/*
 * Signs a user in and then brings the device's stored face vectors in line with the server's list
 * of person photos. A tap on sign-in checks the login, password and server fields, then
 * callOAuthWorker runs an AuthWorker through WorkManager and watches its WorkInfo. When the worker
 * reports done, loadVectors fetches settings with the saved user's token, and initModel deletes
 * stale vectors and collects the photo ids that still lack one. requestNewPhoto loads those photos
 * one after another through Glide, and MySimpleTarget turns each into a vector. The shared
 * progress dialog pd shows the running counts until the final callback reloads the content
 * fragment.
 */
package uz.datalab.verifix.timepad.ui

import android.Manifest.permission
import android.annotation.SuppressLint
import android.app.ProgressDialog
import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.os.Handler
import android.text.InputType
import android.text.TextUtils

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import androidx.work.WorkInfo
import androidx.work.WorkManager

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition
import com.google.gson.Gson

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

import uz.datalab.face.Detect
import uz.datalab.face.FaceUtil
import uz.datalab.face.Vector
import uz.datalab.verifix.timepad.R
import uz.datalab.verifix.timepad.ScanRestApi
import uz.datalab.verifix.timepad.TrackApp
import uz.datalab.verifix.timepad.bean.Person
import uz.datalab.verifix.timepad.bean.Setting
import uz.datalab.verifix.timepad.bean.UserResponse
import uz.datalab.verifix.timepad.common.PrefApi
import uz.datalab.verifix.timepad.worker.AuthWorker
import uz.datalab.vision.Vision
import uz.datalab.vision.VisionUtil
import uz.mold.Mold
import uz.mold.MoldFragment
import uz.mold.ViewSetup
import uz.mold.collection.MyArray
import uz.mold.dialog.Dialog
import uz.mold.dialog.DialogUtil
import uz.mold.job.internal.Manager
import uz.mold.util.CharSequenceUtil

class LoginFragment : MoldFragment() {

    /**
     * Created on first use from the attached activity. The same dialog is shown by start, updated
     * with per-photo progress in initModel and dismissed by done or fail.
     */
    private val pd: ProgressDialog by lazy { ProgressDialog(activity!!) }

    @SuppressLint("SetTextI18n")
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        val vsRoot = ViewSetup(context!!, R.layout.login)
        setContentView(vsRoot.view)
        val password = vsRoot.editText(R.id.et_password)
        vsRoot.editText(R.id.et_server_code).setText("https://app.service.example")
        vsRoot.id(R.id.tv_sign_in).setOnClickListener { addNewAccount(vsRoot) }
        vsRoot.id(R.id.iv_password_state).setOnClickListener {
            // The field counts as hidden only when its input type equals exactly the class-text
            // plus password-variation combination; any other type is switched back to hidden.
            if (password.inputType == InputType.TYPE_TEXT_VARIATION_PASSWORD or InputType.TYPE_CLASS_TEXT) {
                password.inputType = InputType.TYPE_CLASS_TEXT
                password.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_password, 0, R.drawable.ic_eye, 0)
            } else {
                password.inputType = InputType.TYPE_TEXT_VARIATION_PASSWORD or InputType.TYPE_CLASS_TEXT
                password.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_password, 0, R.drawable.ic_eye, 0)
            }
        }
        checkSelfPermission(1, permission.WRITE_EXTERNAL_STORAGE, permission.CAMERA)
    }

    private fun addNewAccount(vsRoot: ViewSetup) {
        val etLogin = vsRoot.editText(R.id.et_login)
        val etPassword = vsRoot.editText(R.id.et_password)
        val etServer = vsRoot.editText(R.id.et_server_code)
        // The trim predicate strips spaces and every control character below space, so a value
        // made only of tabs or newlines counts as empty.
        val login = etLogin.text.toString().trim { it <= ' ' }
        val password = etPassword.text.toString().trim { it <= ' ' }
        val server = etServer.text.toString().trim { it <= ' ' }
        // Each field gets its own error or has it cleared, so one tap flags every empty field
        // rather than only the first.
        etLogin.error = if (TextUtils.isEmpty(login)) getString(R.string.sign_in_fill_login) else null
        etPassword.error = if (TextUtils.isEmpty(password)) getString(R.string.sign_in_fill_password) else null
        etServer.error = if (TextUtils.isEmpty(server)) getString(R.string.sign_in_fill_server) else null
        // Writes the trimmed values back so the field shows exactly what will be sent.
        etLogin.setText(login)
        etPassword.setText(password)
        etServer.setText(server)
        if (TextUtils.isEmpty(login) || TextUtils.isEmpty(password) || TextUtils.isEmpty(server)) {
        } else {
            if ((server.startsWith("http://") || server.startsWith("https://"))
                    || UserResponse.isProperCode(server)) {

                etServer.error = null
                callOAuthWorker(server, login, password, this,
                        start = {
                            with(pd) {
                                setCancelable(false)
                                setMessage(getString(R.string.please_wait))
                                show()
                            }
                        }, done = {
                    val contentFragment = activity?.let { Mold.getContentFragment(it) }
                    contentFragment?.reloadContent()
                    if (pd.isShowing) {
                        pd.dismiss()
                    }
                }, fail = { s ->
                    if (pd.isShowing) {
                        pd.dismiss()
                    }
                    var str = s
                    if (CharSequenceUtil.containsIgnoreCase(str, "numeric or value")
                            || CharSequenceUtil.containsIgnoreCase(str, "no data found")) {
                        // Two server error texts, matched without regard to case, are replaced by
                        // the localized wrong-credentials message, and debug builds append the raw
                        // text after a line break. Any other message is shown unchanged.
                        str = getString(R.string.incorrect_login_or_password)
                        if (TrackApp.DEBUG) {
                            str += "\n" + s
                        }
                    }

                    Dialog.alert()
                            .title(R.string.warning)
                            .message(str)
                            .positive(R.string.ok, DialogUtil.NOOP)
                            .show(activity!!)
                })
            } else {
                // Reached when all three fields are filled but the server value is neither an http
                // or https address nor an accepted code, so no worker is started.
                etServer.error = getString(R.string.sign_in_code_is_not_suitable)
            }
        }
    }

    /**
     * Starts the auth worker and turns its WorkInfo updates into the three callbacks. The observer
     * is tied to lifecycleOwner, so updates stop once that owner is destroyed. start runs on every
     * update whose state is not finished, such as enqueued and running, so it can run more than
     * once. A finished state whose status output is neither STATUS_FAIL nor STATUS_DONE calls no
     * callback.
     */
    private fun callOAuthWorker(
            company: String,
            login: String,
            password: String,
            lifecycleOwner: LifecycleOwner,
            start: () -> Unit,
            done: (UserResponse) -> Unit,
            fail: (String) -> Unit) {

        val workRequest = AuthWorker.build(company, login, password)
        val instance = WorkManager.getInstance()
        instance.enqueue(workRequest)
        instance.getWorkInfoByIdLiveData(workRequest.id).observe(lifecycleOwner,
                object : Observer<WorkInfo?> {
                    override fun onChanged(workInfo: WorkInfo?) {
                        if (workInfo == null) return
                        if (workInfo.state.isFinished) {
                            if (AuthWorker.STATUS_FAIL == workInfo.outputData.getString(AuthWorker.COMPLETE_STATUS)) {
                                // The not-null assertion requires the worker to put FAIL_VALUE
                                // into its output whenever it reports STATUS_FAIL.
                                val failMessage = workInfo.outputData.getString(AuthWorker.FAIL_VALUE)!!
                                fail(failMessage)
                            } else if (AuthWorker.STATUS_DONE == workInfo.outputData.getString(AuthWorker.COMPLETE_STATUS)) {
                                val doneMessage = workInfo.outputData.getString(AuthWorker.DONE_VALUE)
                                // The user JSON is held back: done receives the parsed
                                // UserResponse only after loadVectors finishes. A vector-loading
                                // failure goes to fail instead, even though authentication itself
                                // succeeded.
                                Handler().post(
                                        loadVectors(
                                                done = {
                                                    Manager.handler.post {
                                                        done(Gson().fromJson(doneMessage, UserResponse::class.java))
                                                    }
                                                },
                                                fail = { failMessage ->
                                                    Manager.handler.post { fail(failMessage) }
                                                }
                                        )
                                )

                            }
                        } else {
                            start()
                        }
                    }
                })

    }

    /**
     * Returns a Runnable instead of doing the work, so the caller decides when and where it
     * starts. It reads the user saved in PrefApi, whose url and token pick the server and
     * authorize the settings request. When no user is stored, it returns before any request and
     * neither callback runs.
     */
    fun loadVectors(done: () -> Unit, fail: (String) -> Unit): Runnable {
        return Runnable {
            val user = PrefApi.user ?: return@Runnable
            ScanRestApi.getInstance(user.url)
                    .loadSettings(user.token)
                    .enqueue(object : Callback<Setting> {
                        override fun onResponse(call: Call<Setting>, response: Response<Setting>) {
                            if (response.isSuccessful) {
                                val body = response.body()
                                if (body != null) {
                                    // initModel returns true when it has started photo loads and
                                    // will call done itself. On false nothing is pending, so done
                                    // is called here directly.
                                    if (!initModel(body, done))
                                        done()
                                } else {
                                    fail("Cannot load vector " + response.message())
                                }
                            } else {
                                // Uses the server's error body as the message when there is one,
                                // otherwise a fixed text.
                                fail(response.errorBody()?.string() ?: "Error in loadVectors")
                            }
                        }

                        override fun onFailure(call: Call<Setting>, t: Throwable) {
                            fail(t.localizedMessage)
                        }
                    })
        }
    }

    /**
     * Returns true only when photo loads have been started and done will be called asynchronously.
     * Returns false when there are no photo ids, every id already has a stored vector, or the
     * fragment is detached.
     */
    fun initModel(settings: Setting, done: () -> Unit): Boolean {
        // A detached fragment returns false, so the caller's done runs without any pruning or
        // loading.
        val ctx = context ?: return false
        val vectorsFromLocalStorage = Vector.loadAllVectors(ctx)
        val photoIds = ArrayList<String>()
        // Collects every photo id of every person. A person with null cvPhotos adds nothing.
        for (person in settings.persons) {
            photoIds.addAll(person.cvPhotos ?: emptyList())
        }
        try {
            // Deletes stored vectors whose id no longer belongs to any person. For example, with
            // photo ids a, b and c and stored vectors b and d, d is removed. The in-memory list
            // still holds d, but this does not affect the check below because d is not a photo id.
            // A failure while removing is only printed and does not stop the load.
            for (vector in vectorsFromLocalStorage.filter { it.vectorId !in photoIds }) {
                vector.remove(ctx)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        if (photoIds.isEmpty()) {
            return false
        }
        // Keeps only ids with no stored vector. With the example above, this leaves a and c to
        // load.
        val photoShaList = photoIds.filter { !vectorsFromLocalStorage.contains(it, Vector.KEY_ADAPTER) }
        if (photoShaList.isEmpty()) {
            return false
        }
        // Both counters are captured by the two callbacks and live across the whole chain. The
        // load ends with one call to done when the last index reports or when their sum reaches
        // the list size.
        var doneCount = 0
        var failCount = 0
        requestNewPhoto(photoShaList, photoShaList[0], 0,
                { last ->
                    doneCount++
                    if (last || doneCount + failCount >= photoShaList.size) {
                        done()
                    } else {
                        // With a list of three, after the first success the message shows 1 done
                        // of 3. Once any load has failed, the variant with the failed count is
                        // used.
                        val success = doneCount.toString()
                        val total = photoShaList.size.toString()
                        val failed = failCount.toString()
                        if (failCount > 0) {
                            pd.setMessage(getString(R.string.please_wait) + "\n"
                                    + getString(R.string.load_vector2_with_error, success, total, failed))
                        } else {
                            pd.setMessage(getString(R.string.please_wait) + "\n"
                                    + getString(R.string.load_vector, success, total))
                        }
                    }
                }, { last ->
            failCount++
            if (last || doneCount + failCount >= photoShaList.size) {
                done()
            } else {
                val success = doneCount.toString()
                val total = photoShaList.size.toString()
                val failed = failCount.toString()

                if (failCount > 0) {
                    pd.setMessage(getString(R.string.please_wait) + "\n"
                            + getString(R.string.load_vector2_with_error, success, total, failed))
                } else {
                    pd.setMessage(getString(R.string.please_wait) + "\n"
                            + getString(R.string.load_vector, success, total))
                }
            }
        })
        return true
    }

    /**
     * Each load reports, then schedules the next index, so the loads form a chain rather than
     * running in parallel. With a list of three, indexes 0 and 1 report false and index 2 reports
     * true.
     */
    private fun requestNewPhoto(photoShaList: List<String>, sha256: String, index: Int, success: (Boolean) -> Unit, fail: (Boolean) -> Unit) {
        // When the fragment has no activity, the chain ends here and neither callback runs.
        val activity = activity ?: return
        val i = index + 1
        val target = MySimpleTarget(activity, sha256,
                success = {
                    if (index >= photoShaList.size - 1) {
                        success(true)
                    } else {
                        success(false)
                        requestNewPhoto(photoShaList, photoShaList[i], i, success, fail)
                    }
                },
                fail = {
                    if (index >= photoShaList.size - 1) {
                        fail(true)
                    } else {
                        fail(false)
                        requestNewPhoto(photoShaList, photoShaList[i], i, success, fail)
                    }
                }
        )
        try {
            // Each load waits at most 10 seconds and passes 1500 to Person.getPhotoGlideUrl along
            // with the id. A timeout or load error arrives through onLoadFailed as a fail report.
            Glide.with(activity)
                    .applyDefaultRequestOptions(RequestOptions().timeout(10_000))
                    .load(Person.getPhotoGlideUrl(sha256, 1_500))
                    .into(target)
        } catch (e: Exception) {
            // An exception thrown while setting up the load is treated like a failed load, so the
            // chain still moves on to the next index.
            e.printStackTrace()
            if (index >= photoShaList.size - 1) {
                fail(true)
            } else {
                fail(false)
                requestNewPhoto(photoShaList, photoShaList[i], i, success, fail)
            }
        }

    }

    /**
     * Glide target that turns one loaded photo into a stored face vector and reports once per
     * photo. As an inner class it holds a reference to the fragment.
     */
    inner class MySimpleTarget(private val ctx: Context,
                               private val photoSha: String,
                               private val success: () -> Unit,
                               private val fail: () -> Unit) : SimpleTarget<Drawable>() {

        override fun onLoadFailed(errorDrawable: Drawable?) {
            // Reports failure to the chain, which then moves on to the next photo unless this was
            // the last one.
            fail.invoke()
        }

        override fun onResourceReady(resource: Drawable, transition: Transition<in Drawable>?) {
            try {
                // A drawable that is not a BitmapDrawable returns early, and the finally block
                // still reports success. The same happens when no face or no single vector is
                // found, so success means the load finished, not that a vector was saved.
                if (resource !is BitmapDrawable) return
                val faceDetection = Vision.getFaceDetection()
                faceDetection.setMinFaceSize(100)
                var bmp = resource.bitmap
                var faces: MyArray<Detect.FaceInfo> = MyArray.emptyArray()
                // The longest side is capped at 1500 and the loop tries 1500, 1400 and so on down
                // to 800, which is at most 8 detections. A photo whose longest side is under 800
                // skips the loop, leaves faces empty and saves nothing.
                var max = Math.min(Math.max(bmp.width, bmp.height), 1_500)
                var width = 0
                var height = 0
                var bytes = ByteArray(0)
                // shrink the photo step by step until exactly one face is found
                while (max >= 800) {
                    // Each pass resizes from the original bitmap, not from the previous pass, and
                    // copies it into a mutable ARGB_8888 bitmap before reading RGBA bytes. width,
                    // height and bytes keep the values of the last pass for the recognition call.
                    bmp = VisionUtil.resizeByMaximum(resource.bitmap, max).copy(Bitmap.Config.ARGB_8888, true)
                    width = bmp.width
                    height = bmp.height
                    bytes = FaceUtil.getPixelsRGBA(bmp)
                    faces = faceDetection.detect(bytes, width, height, 4)
                    if (faces.size() == 1) break
                    max -= 100
                }
                // After the loop, faces can still hold several faces from the last size tried.
                // Only an empty result stops here.
                if (faces.isEmpty()) return
                // Passes the same bytes and size the detector used, so the face boxes match the
                // pixels.
                val vector = Vision.getFaceRecognition().getVector(bytes, width, height, faces)
                if (vector.size() == 1) {
                    // A vector is saved, keyed by the photo id, only when recognition returns
                    // exactly one result.
                    Vector(photoSha, vector[0].vectors).save(ctx)
                }
            } finally {
                success.invoke()
            }
        }
    }

    companion object {
        /**
         * Takes no arguments; all input comes from the form and the saved preferences.
         */
        fun newInstance(): LoginFragment {
            return LoginFragment()
        }
    }

}
