/*
 * Logs a device in on a WorkManager worker thread and reports the outcome through output data. A
 * server value starting with "http" is used as the base URL as is. Any other value is first tried
 * as a subdomain of a fixed host. If that host does not resolve, the value is looked up through a
 * short-link redirect read by getMovePermanent. Each attempt calls callOAuth, stores the user in
 * PrefApi and records the URL in globalUrl.
 */
package uz.datalab.verifix.timepad.worker

import android.content.Context
import android.os.Build
import android.text.TextUtils
import androidx.work.Data
import androidx.work.OneTimeWorkRequest
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.Worker
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import com.google.gson.Gson
import java.io.FileNotFoundException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.net.UnknownHostException
import uz.datalab.verifix.timepad.ScanRestApi
import uz.datalab.verifix.timepad.TrackApp
import uz.datalab.verifix.timepad.bean.UserResponse
import uz.datalab.verifix.timepad.common.PrefApi
import uz.mold.collection.MyArray
import uz.mold.util.Util

class AuthWorker(context: Context, workerParams: WorkerParameters) : Worker(context, workerParams) {

    override fun doWork(): Result {
        val data = inputData
        val serverUrl = data.getString(SERVER_URL)!!
        val userLogin = data.getString(USER_LOGIN)!!
        val userPassword = data.getString(USER_PASS)!!
        try {
            var user: UserResponse? = null
            if (serverUrl.startsWith("http")) {
                // globalUrl is set before the call, so it keeps the last URL tried even when that
                // logon fails.
                globalUrl = serverUrl
                val array: MyArray<String> = callOAuth(serverUrl, userLogin, userPassword)
                // The first three response values, in order, build the user together with the base
                // URL used.
                user = UserResponse(array[0], array[1], array[2], globalUrl)
                PrefApi.user = user
            } else {
                try {
                    globalUrl = "https://$serverUrl.timepad-host.example/"
                    val array: MyArray<String> = callOAuth(globalUrl, userLogin, userPassword)
                    user = UserResponse(array[0], array[1], array[2], globalUrl)
                    PrefApi.user = user
                } catch (e: UnknownHostException) {
                    e.printStackTrace()
                }
                if (user == null) {
                    try {
                        // The short link is expected to answer with a redirect whose Location
                        // holds the server URL. A 404 makes the stream read throw
                        // FileNotFoundException, which is reported as server code not found.
                        var bitApiUrl: String? = getMovePermanent("https://bit.ly/timepad-$serverUrl")
                        if (TextUtils.isEmpty(bitApiUrl)) {
                            throw RuntimeException("You server not register in Bit.Ly server url not found")
                        }
                        // Adds a trailing slash, so a Location ending in /api becomes /api/ before
                        // it is used as the base URL.
                        if (!bitApiUrl!!.endsWith("/")) {
                            bitApiUrl += "/"
                        }
                        globalUrl = bitApiUrl
                        val array: MyArray<String> = callOAuth(globalUrl, userLogin, userPassword)
                        user = UserResponse(array[0], array[1], array[2], globalUrl)
                        PrefApi.user = user
                    } catch (e: FileNotFoundException) {
                        throw RuntimeException("server code not found")
                    }
                }
            }
            // user is non-null here, since every path that leaves it null throws first.
            val suc = Data.Builder()
                    .putString(COMPLETE_STATUS, STATUS_DONE)
                    .putString(DONE_VALUE, Gson().toJson(user))
                    .build()
            return Result.success(suc)
        } catch (e: Exception) {
            e.printStackTrace()
            val error = Data.Builder()
                    .putString(COMPLETE_STATUS, STATUS_FAIL)
                    .putString(FAIL_VALUE, Util.extractStackTrace(e))
                    .build()
            // Failure also ends as success, carrying STATUS_FAIL and the stack trace, so
            // COMPLETE_STATUS rather than the work state tells the outcome.
            return Result.success(error)
        }
    }

    // Returns the redirect target of the url, or null when it does not redirect
    @Throws(Exception::class)
    fun getMovePermanent(url: String): String? {
        val urlObj = URL(url)
        val con = urlObj.openConnection() as HttpURLConnection
        var `in`: InputStream? = null
        var redirectedUrl: String? = null
        try {
            // With redirects not followed, the 301, 302 or 303 response itself is seen and its
            // Location read; any other successful code returns null.
            con.instanceFollowRedirects = false
            con.readTimeout = 10000
            // Reading the stream sends the request. A 404 throws FileNotFoundException here and
            // other error codes throw an IOException, both passed up to doWork.
            `in` = con.inputStream
            if (con.responseCode == HttpURLConnection.HTTP_MOVED_PERM || con.responseCode == HttpURLConnection.HTTP_MOVED_TEMP || con.responseCode == HttpURLConnection.HTTP_SEE_OTHER /*303*/) {
                redirectedUrl = con.getHeaderField("Location")
            }
        } finally {
            `in`?.close()
            con.disconnect()
        }
        return redirectedUrl
    }

    @Throws(java.lang.Exception::class)
    private fun callOAuth(url: String, login: String, password: String, token: String = ""): MyArray<String> {
        val args = ArrayList<String>()
        // The login is trimmed of leading and trailing characters up to a space, which covers
        // whitespace and control characters; the password is sent unchanged.
        args.add(login.trim { it <= ' ' })
        args.add(password)
        args.add(Util.nvl(token))
        args.add(Build.MODEL)
        args.add(PrefApi.deviceId)
        args.add(Build.VERSION.RELEASE)
        args.add(Build.VERSION.SDK_INT.toString())
        args.add(TrackApp.APPLICATION_VERSION_CODE)
        args.add(TrackApp.APPLICATION_VERSION_NAME)
        args.add("A")
        // The logon call runs synchronously on the worker thread; an unsuccessful HTTP response
        // throws with the error body as its message.
        val response = ScanRestApi.getInstance(url).logon(args).execute()
        if (!response.isSuccessful) {
            throw RuntimeException(response.errorBody()?.string())
        }
        return MyArray.from(response.body()!!)
    }

    companion object {
        const val SERVER_URL = "server_url"
        const val USER_LOGIN = "user_login"
        const val USER_PASS = "login_pass"
        const val COMPLETE_STATUS = "complete_status"
        const val STATUS_DONE = "1"
        const val STATUS_FAIL = "2"
        const val FAIL_VALUE = "fail_value"
        const val DONE_VALUE = "done_value"

        /**
         * Volatile, so a URL written by the worker thread is seen by other threads.
         */
        @Volatile
        var globalUrl = ""

        /**
         * Packs the three inputs that doWork reads with !!, so each must be given here.
         */
        fun build(serverUrl: String, userLogin: String, userPassword: String): OneTimeWorkRequest {
            val data = workDataOf(
                    SERVER_URL to serverUrl,
                    USER_LOGIN to userLogin,
                    USER_PASS to userPassword
            )
            return OneTimeWorkRequestBuilder<AuthWorker>()
                    .setInputData(data)
                    .build()
        }
    }
}
