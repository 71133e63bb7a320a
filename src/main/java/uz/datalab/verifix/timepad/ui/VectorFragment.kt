/*
 * Shows a wait dialog, then after one second fetches a Setting for the saved user and stores it in
 * ScanFragment.settings. It then brings the locally stored face vectors in line with the persons'
 * photo ids. Stored vectors whose id is no longer listed are removed. Ids not yet held by the
 * loaded vectors are downloaded one at a time with Glide, scanned for a face at shrinking sizes,
 * and saved as a Vector. Success and failure counters update the dialog during the chain and call
 * done after the last photo, which reloads the content fragment and closes the dialog; a failed
 * settings request offers a retry.
 */
package uz.datalab.verifix.timepad.ui

import android.annotation.SuppressLint
import android.app.ProgressDialog
import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.os.Bundle

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

import uz.datalab.face.Detect
import uz.datalab.face.FaceUtil
import uz.datalab.face.Vector
import uz.datalab.verifix.timepad.R
import uz.datalab.verifix.timepad.ScanRestApi
import uz.datalab.verifix.timepad.bean.Person
import uz.datalab.verifix.timepad.bean.Setting
import uz.datalab.verifix.timepad.common.PrefApi
import uz.datalab.vision.Vision
import uz.datalab.vision.VisionUtil
import uz.mold.Mold
import uz.mold.MoldFragment
import uz.mold.ViewSetup
import uz.mold.collection.MyArray
import uz.mold.dialog.Command
import uz.mold.dialog.Dialog
import uz.mold.job.internal.Manager

class VectorFragment : MoldFragment() {

    /**
     * Created on first use, so the fragment must be attached to an activity by then; reloadSetting
     * shows this dialog and initModel's counters rewrite its message.
     */
    internal val pd: ProgressDialog by lazy {
        ProgressDialog(activity!!)
    }

    @SuppressLint("SetTextI18n")
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        setContentView(ViewSetup(context!!, R.layout.vector).view)
    }

    override fun onStart() {
        super.onStart()

        // The sync runs each time the fragment starts, so returning to the screen repeats it.
        reloadSetting()
    }

    /**
     * Posts loadVectors on Manager.handler with a one-second delay behind a non-cancelable dialog.
     * On done, the current content fragment reloads and the dialog closes. On fail, the dialog
     * closes and, only while the fragment is added, a non-cancelable alert appears whose button
     * calls this method again.
     */
    fun reloadSetting() {
        pd.setCancelable(false)
        pd.setMessage(getString(R.string.please_wait))
        pd.show()
        Manager.handler.postDelayed(
            loadVectors(
                {
                    activity?.let { Mold.getContentFragment(it)?.reloadContent() }
                    if (pd.isShowing) {
                        pd.dismiss()
                    }
                },
                {
                    if (pd.isShowing) {
                        pd.dismiss()
                    }
                    if (isAdded) {
                        Dialog.alert().cancelable(false)
                            .title(R.string.warning)
                            .message(it)
                            .positive("Повторить", object : Command {
                                override fun apply() {
                                    reloadSetting()
                                }
                            }).show(activity!!)
                    }
                }
            ),
            1000L
        )
    }

    /**
     * Wrapped in a Runnable so it can be posted with a delay; on Android, Retrofit's enqueue
     * delivers its callbacks on the main thread, where the dialog can be touched.
     */
    private fun loadVectors(done: () -> Unit, fail: (message: String) -> Unit): Runnable =
        Runnable {
            // With no saved user nothing is requested, and neither done nor fail runs.
            PrefApi.user?.let {
                ScanRestApi.getInstance(it.url)
                    .loadSettings(it.token)
                    .enqueue(object : Callback<Setting> {
                        override fun onFailure(call: Call<Setting>, t: Throwable) {
                            // localizedMessage can be null; the throwable itself is shown then.
                            fail(t.localizedMessage ?: t.toString())
                        }

                        override fun onResponse(call: Call<Setting>, response: Response<Setting>) {
                            if (response.isSuccessful) {
                                val settings = response.body()
                                // Stored before the null check, so a null body also sets the
                                // shared value to null.
                                ScanFragment.settings = settings
                                if (settings != null) {
                                    // initModel returns false when it started no downloads, so
                                    // done is called here; on true, the download chain calls done
                                    // itself.
                                    if (!initModel(settings, done)) {
                                        done()
                                    }
                                } else
                                    fail("Cannot load vector " + response.message())
                            } else {
                                // For a non-2xx response the error body text is shown, or a fixed
                                // message when there is no body.
                                fail(response.errorBody()?.string() ?: "Error in loadVectors")
                            }
                        }
                    })
            }
        }


    /**
     * Returns whether a download chain was started. It gathers every person's cvPhotos ids,
     * skipping null lists and keeping duplicates, and deletes stored vectors whose vectorId is not
     * among them. Example: stored a and b, persons list b and c; a is removed, c is requested, and
     * the method returns true.
     */
    internal fun initModel(settings: Setting, done: () -> Unit): Boolean {
        // Detached before the settings arrived: nothing loads, and the caller calls done.
        val ctx = context ?: return false
        val vectors = Vector.loadAllVectors(ctx)

        val vectorIds = ArrayList<String>()
        settings.persons.forEach {
            vectorIds.addAll(it.cvPhotos ?: emptyList())
        }

        // A failure while deleting is only logged; the request list below is still built from the
        // vectors as first loaded.
        try {
            val remove = vectors.filter {
                !vectorIds.contains(it.vectorId)
            }
            remove.forEach {
                it.remove(ctx)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // With no photo ids at all, stale vectors have still been removed above before returning.
        if (vectorIds.isEmpty()) return false

        val request = vectorIds.filter {
            !vectors.contains(
                it,
                Vector.KEY_ADAPTER
            )
        }
        if (request.isEmpty()) return false

        // Shared by both callbacks; success + error is the number of photos handled so far.
        var success = 0
        var error = 0

        requestNewPhoto(
            request,
            request[0],
            0,
            {
                // While this is not the last photo and photos remain, the dialog shows progress
                // and adds the error count once any error has occurred. Otherwise done is called.
                // Example: with 3 requested and the first one loaded, the message gets 1 and 3.
                ++success
                if (!it && success + error < request.size) {
                    if (error > 0)
                        pd.setMessage(
                            getString(R.string.please_wait) + "\n" + getString(
                                R.string.load_vector2_with_error,
                                success.toString(),
                                request.size.toString(),
                                error.toString()
                            )
                        )
                    else
                        pd.setMessage(
                            getString(R.string.please_wait) + "\n" + getString(
                                R.string.load_vector,
                                success.toString(),
                                request.size.toString()
                            )
                        )
                } else {
                    done()
                }
            },
            {
                // Counts a photo that could not be turned into a vector, then updates the message
                // or calls done by the same rule as the success callback.
                ++error
                if (!it && success + error < request.size) {
                    if (error > 0)
                        pd.setMessage(
                            getString(R.string.please_wait) + "\n" + getString(
                                R.string.load_vector2_with_error,
                                success.toString(),
                                request.size.toString(),
                                error.toString()
                            )
                        )
                    else
                        pd.setMessage(
                            getString(R.string.please_wait) + "\n" + getString(
                                R.string.load_vector,
                                success.toString(),
                                request.size.toString()
                            )
                        )
                } else {
                    done()
                }
            }
        )

        return true
    }

    /**
     * Loads photos[index] into a MySimpleTarget, whose callbacks move on to index + 1 and pass
     * last = true only for the final index, so downloads never overlap.
     */
    private fun requestNewPhoto(
        photos: List<String>, sha: String, index: Int,
        success: (last: Boolean) -> Unit, fail: (last: Boolean) -> Unit
    ) {
        // Without an activity the chain stops here, and no callback runs for the rest of the
        // photos.
        val act = activity ?: return
        val target = MySimpleTarget(act, sha, {
            if (index >= photos.size - 1) {
                success(true)
            } else {
                val i = index + 1
                // Success is reported before the next photo is started, so requests run one after
                // another, each triggered from the previous one's callback, and a photo that
                // reports at once (from the memory cache) is not counted after the last one.
                success(false)
                requestNewPhoto(photos, photos[i], i, success, fail)
            }
        }, {
            if (index >= photos.size - 1) {
                fail(true)
            } else {
                val i = index + 1
                fail(false)
                requestNewPhoto(photos, photos[i], i, success, fail)
            }
        })
        try {
            // Each request has a ten-second timeout and loads the URL that Person.getPhotoGlideUrl
            // builds from the sha and 1500.
            Glide.with(act)
                .applyDefaultRequestOptions(RequestOptions().timeout(10 * 1000)) // 10 seconds
                .load(Person.getPhotoGlideUrl(sha, 1500))
                .into(target)
        } catch (e: Exception) {
            // If starting the load throws, the photo counts as failed and the chain moves on, just
            // as after a load failure.
            e.printStackTrace()
            if (index >= photos.size - 1) {
                fail(true)
            } else {
                val i = index + 1
                fail(false)
                requestNewPhoto(photos, photos[i], i, success, fail)
            }
        }
    }

    /**
     * Turns one downloaded photo into a face vector saved under photoSha, reporting through the
     * success and fail lambdas that requestNewPhoto supplies.
     */
    inner class MySimpleTarget(
        private val ctx: Context, private val photoSha: String,
        private val success: () -> Unit, private val fail: () -> Unit
    ) : SimpleTarget<Drawable>()
    {

        override fun onLoadFailed(errorDrawable: Drawable?) {
            println("############## FAIL")
            fail()
        }

        override fun onResourceReady(resource: Drawable, transition: Transition<in Drawable>?) {
            try {
                // A non-bitmap drawable counts as failed, and the chain goes on.
                if (resource !is BitmapDrawable) {
                    fail()
                    return
                }

                val faceDetection = Vision.getFaceDetection()
                faceDetection.setMinFaceSize(100)
                val bitmap = resource.bitmap

                var faces = MyArray.emptyArray<Detect.FaceInfo>()
                var rgba = ByteArray(0)
                var width = 0
                var height = 0

                // The first attempt uses the longer side, capped at 1500. Example: 1200x900 tries
                // 1200, 1100, 1000, 900 and 800. If the longer side is under 800, the loop never
                // runs, faces stay empty and the photo fails.
                var maxsize = Math.min(Math.max(bitmap.width, bitmap.height), 1500)

                // shrink the image step by step until exactly one face is found
                while (maxsize >= 800) {
                    val resized = VisionUtil.resizeByMaximum(resource.bitmap, maxsize)
                        .copy(Bitmap.Config.ARGB_8888, true)
                    width = resized.width
                    height = resized.height
                    rgba = FaceUtil.getPixelsRGBA(resized)
                    // The pixel buffer and size from this attempt are kept for the vector step, so
                    // they always match the faces found.
                    faces = faceDetection.detect(rgba, width, height, 4)
                    if (faces.size() == 1)
                        break
                    else
                        maxsize -= 100
                }

                // If no face is found at any size, the photo counts as failed, and the chain goes
                // on.
                if (faces.isEmpty()) {
                    fail()
                    return
                }

                val vectors = Vision.getFaceRecognition().getVector(rgba, width, height, faces)
                // A vector is saved only when exactly one comes back, yet success is reported
                // either way.
                if (vectors.size() == 1) {
                    Vector(photoSha, vectors[0].vectors).save(ctx)
                }
                success()
            } catch (e: Exception) {
                e.printStackTrace()
                fail()
            }
        }

    }

    /**
     * Creates the fragment with no arguments.
     */
    companion object {
        fun newInstance(): VectorFragment {
            return VectorFragment()
        }
    }

}
