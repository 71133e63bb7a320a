/*
 * Uploads locally stored tracks to a server in the background and deletes each one the server
 * accepts. doWork reads the stored user and loads every track id from the database. It then sends
 * the tracks one at a time through sendTrack, which posts JSON metadata plus the decoded photo as
 * a multipart request. The shared SyncSingleton.total is set to the pending count, and after each
 * successful delete it is decremented and its listeners are notified. The companion schedules this
 * worker either once, or as unique periodic work that is skipped when work under the class-name
 * tag is already running or enqueued.
 */
package uz.datalab.verifix.timepad.worker

import android.content.Context

import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters

import com.google.gson.Gson

import java.util.concurrent.TimeUnit

import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody

import retrofit2.Response

import uz.datalab.verifix.timepad.ScanRestApi
import uz.datalab.verifix.timepad.Utils
import uz.datalab.verifix.timepad.bean.TrackResult
import uz.datalab.verifix.timepad.bean.Tracks
import uz.datalab.verifix.timepad.bean.UserResponse
import uz.datalab.verifix.timepad.bean.WorkerInfo
import uz.datalab.verifix.timepad.common.PrefApi
import uz.datalab.verifix.timepad.kernel.Track
import uz.datalab.verifix.timepad.kernel.TrackDatabase

class SyncTrackWorker(context: Context, workerParams: WorkerParameters) : Worker(
    context,
    workerParams,
) {

    /**
     * Always returns success, even when the user is missing, the token is empty or every upload
     * fails, and tracks that were not sent stay stored for a later run. Each track has its own
     * catch, so one failing track does not stop the loop.
     */
    override fun doWork(): Result {
        try {
            // The `!!` throws when no user is stored, and the outer catch turns that into a
            // success without touching any tracks.
            val user = PrefApi.user!!
            if (user.token.isEmpty()) {
                throw Exception("Token is empty")
            }

            val trackDao = TrackDatabase.getInstance(applicationContext).trackDao
            val ids: List<String> = trackDao.loadAllTrackIds()
            if (ids.isEmpty()) {
                print("Track is empty")
            }
            // Example: with 5 ids of which 3 are sent, total goes from 5 to 2 and listeners are
            // notified 4 times, once here and once per success.
            SyncSingleton.total = ids.size
            SyncSingleton.notifyListeners()
            for (id in ids) {
                try {
                    val track = trackDao.loadTrack(id)
                    val sent = sendTrack(user, track)
                    if (sent) {
                        println("Success " + track.time)
                        // The delete happens only after the server confirms, so a failed send
                        // leaves the track in place to be retried.
                        trackDao.delete(track)
                        SyncSingleton.total--
                        SyncSingleton.notifyListeners()
                    } else {
                        println("Fail " + track.time)
                    }
                } catch (ex: Exception) {
                    ex.printStackTrace()
                }
            }

        } catch (ex: Exception) {
            ex.printStackTrace()
        }
        return Result.success();
    }


    /**
     * Returns true when the response body lists at least one track id, or when the error body
     * contains "dup val on index", ignoring case. Returns false for any other error or a missing
     * error body. Exceptions from execute reach the per-track catch in doWork.
     */
    private fun sendTrack(user: UserResponse, track: Track): Boolean {
        val imageArray = Utils.base64ToByteArray(track.photo)
        val workerInfo = WorkerInfo(
                track.trackId,
                track.personId,
                track.trackType,
                track.time,
                track.markType,
                track.photo_sha,
        )

        val tracks = Tracks(listOf(workerInfo))
        val filePart = MultipartBody.Part.createFormData(
                "image",
                "image.jpeg",
                RequestBody.create(
                        "image/jpeg".toMediaTypeOrNull(),
                        imageArray
                )
        )

        val jsonType = "application/json".toMediaTypeOrNull()
        val json = Gson().toJson(tracks)
        val tracksBody = RequestBody.create(jsonType, json)

        // The first parameter keeps its default value
        val response: Response<TrackResult?> = ScanRestApi.getInstance(user.url)
                .saveTracks(token = user.token, tracks = tracksBody, image = filePart).execute()
        if (response.isSuccessful) {
            // The `!!` throws on a successful response with no body, and doWork treats that as a
            // failed track.
            return response.body()!!.trackIds.isNotEmpty()
        }
        val s = response.errorBody()?.string() ?: return false
        // A duplicate index error counts as already sent
        return s.contains("dup val on index", true)
    }

    companion object {

        /**
         * Enqueues a new independent run on every call without any uniqueness check, so repeated
         * calls can queue several runs.
         */
        fun startOneTimeWorker(): Boolean {
            return try {
                val oneTimeWorkRequest = OneTimeWorkRequest.Builder(SyncTrackWorker::class.java)
                        .build()
                WorkManager.getInstance().enqueue(oneTimeWorkRequest)
                true
            } catch (ex: Exception) {
                ex.printStackTrace()
                false
            }
        }


        fun startByPeriodic(): Boolean {
            try {
                val tag = SyncTrackWorker::class.java.getName()
                val workManager = WorkManager.getInstance()
                var alreadyScheduled = false
                // get() blocks the calling thread until WorkManager returns the states of the work
                // under this tag.
                val workStatuses = workManager.getWorkInfosForUniqueWork(tag).get()
                for (workStatus in workStatuses) {
                    val state: WorkInfo.State = workStatus.state
                    if (state === WorkInfo.State.RUNNING
                        || state === WorkInfo.State.ENQUEUED
                    ) {
                        alreadyScheduled = true
                        break
                    }
                }

                if (!alreadyScheduled) {
                    println("SyncTrackWorker is not Scheduled")
                    val periodicWork =
                        PeriodicWorkRequest.Builder(SyncTrackWorker::class.java, 2, TimeUnit.MINUTES, 1, TimeUnit.MINUTES)
                                .build()
                    // With KEEP, any existing work under the same name is left in place rather
                    // than replaced.
                    workManager.enqueueUniquePeriodicWork(tag, ExistingPeriodicWorkPolicy.KEEP, periodicWork)
                } else {
                    println("SyncTrackWorker is Scheduled")
                }
                return true
            } catch (e: Exception) {
                e.printStackTrace()
                return false
            }
        }
    }
}
