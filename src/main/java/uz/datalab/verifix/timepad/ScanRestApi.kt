/*
 * Defines the Retrofit interface for the device's server calls: device logon, loading settings,
 * and saving tracks either as a JSON body or as a multipart form with an optional image. The
 * companion keeps one generated implementation per server base URL, so callers get a cached client
 * through getInstance instead of building Retrofit themselves. Every instance shares TrackApp's
 * OkHttpClient and delivers enqueued callbacks on the main thread.
 */
package uz.datalab.verifix.timepad

import android.os.Handler
import android.os.Looper
import java.util.concurrent.ConcurrentHashMap

import okhttp3.MultipartBody
import okhttp3.RequestBody

import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.converter.scalars.ScalarsConverterFactory
import retrofit2.http.Body
import retrofit2.http.Header
import retrofit2.http.Headers
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part

import uz.datalab.verifix.timepad.bean.Setting
import uz.datalab.verifix.timepad.bean.TrackResult
import uz.datalab.verifix.timepad.bean.Tracks

interface ScanRestApi {

    /**
     * Scalars is not registered for List, so Gson serializes the string list as a JSON array.
     */
    @Headers("Content-Type: application/json")
    @POST("b/core/s:logon_device")
    fun logon(@Body body: List<String>): Call<List<String>>

    /**
     * The default empty map is sent by Gson as an empty JSON object, so callers need only pass the
     * token.
     */
    @Headers("Content-Type: application/json")
    @POST("b/vx/es/timepad:load_settings")
    fun loadSettings(
        @Header("token") token: String,
        @Body body: Map<String, String> = mapOf()
    ): Call<Setting>

    /**
     * Same endpoint as the multipart overload below; this one sends the tracks as a
     * Gson-serialized JSON body.
     */
    @Headers("Content-Type: application/json")
    @POST("b/vx/es/timepad:save_tracks")
    fun saveTracks(
        @Header("token") token: String,
        @Body body: Tracks
    ): Call<TrackResult?>

    /**
     * Sends the tracks as the part named "param" with a fixed BiruniUpload header of the same
     * value; a null image part is left out of the form by Retrofit.
     */
    @Multipart
    @POST("b/vx/es/timepad:save_tracks")
    fun saveTracks(
        @Header("BiruniUpload") alone: String = "param", @Header("token") token: String,
        @Part("param") tracks: RequestBody,
        @Part image: MultipartBody.Part? = null
    ): Call<TrackResult?>

    companion object {
        // Used only as the monitor for creating instances.
        private val TAG = Any()
        // Keys are base URLs already ending in "/", so "host/app" and "host/app/" share one entry.
        protected val managerRestApi: ConcurrentHashMap<String, ScanRestApi> =
            ConcurrentHashMap<String, ScanRestApi>()

        const val URI_IMAGE = "/b/core/m:load_image"

        fun getInstance(serverUrl: String): ScanRestApi {
            var serverUrl = serverUrl
            if (!serverUrl.endsWith("/")) serverUrl += "/"
            var res: ScanRestApi? = managerRestApi.get(serverUrl)
            if (res == null) synchronized(TAG) {
                if (res == null) {
                    // Scalars is added before Gson, so String bodies pass as plain text and other
                    // types fall through to Gson.
                    val retrofit: Retrofit = Retrofit.Builder()
                        .baseUrl(serverUrl)
                        .client(TrackApp.okHttpClient)
                        // callbacks on the main thread, as Retrofit does on Android (also off Dalvik)
                        .callbackExecutor { Handler(Looper.getMainLooper()).post(it) }
                        .addConverterFactory(ScalarsConverterFactory.create())
                        .addConverterFactory(GsonConverterFactory.create())
                        .build()
                    val api = retrofit.create(ScanRestApi::class.java)
                    managerRestApi.put(serverUrl, api)
                    res = managerRestApi.get(serverUrl)
                }
            }
            return res!!
        }
    }
}
