/*
 * Sends face photos to a recognition server and caches one Retrofit client per server base URL.
 * getInstance normalises the URL and builds a client on first use, storing it in a shared
 * concurrent map; faceRecognition encodes a Bitmap as JPEG, posts it through faceIdentify and
 * hands a matched PersonResult, or null, to its callback.
 */
package uz.datalab.verifix.timepad

import android.graphics.Bitmap
import android.text.TextUtils

import java.io.ByteArrayOutputStream
import java.util.concurrent.ConcurrentHashMap

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody

import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.converter.scalars.ScalarsConverterFactory
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Query

import uz.datalab.verifix.timepad.response.IdentifyUser
import uz.datalab.verifix.timepad.response.PersonResult

interface VerifixRestApi {
    @Multipart
    @POST("tensor&face_identify")
    fun faceIdentify(
        @Query("group_id") filialId: String,
        @Part image: MultipartBody.Part
    ): Call<List<IdentifyUser>>

    companion object {
        private val TAG = Any()
        // Keyed by the normalised base URL, so each server gets one shared client.
        protected val managerRestApi: ConcurrentHashMap<String, VerifixRestApi> = ConcurrentHashMap()
        fun getInstance(serverUrl: String = "http://192.168.10.240:8000"): VerifixRestApi {
            if (TextUtils.isEmpty(serverUrl)) {
                throw RuntimeException("serverUrl is empty")
            }
            val baseUrl = if (serverUrl.endsWith("/")) serverUrl else "$serverUrl/"
            var rest = managerRestApi[baseUrl]
            if (rest == null) {
                synchronized(TAG) {
                    if (rest == null) {
                        // Scalars is registered before Gson, so plain String results go to it and
                        // other types, such as the identify list, go to Gson.
                        val retrofit = Retrofit.Builder()
                            .baseUrl(baseUrl)
                            .client(TrackApp.okHttpClient)
                            .addConverterFactory(ScalarsConverterFactory.create())
                            .addConverterFactory(GsonConverterFactory.create())
                            .build()
                        val api = retrofit.create(VerifixRestApi::class.java)
                        managerRestApi[baseUrl] = api
                        rest = managerRestApi[baseUrl]
                    }
                }
            }
            return rest ?: throw NullPointerException()
        }

        fun faceRecognition(groupId: String, visionServerUrl: String, face: Bitmap, callback: (PersonResult?, Throwable?) -> Unit) {
            val faceStream = ByteArrayOutputStream()
            face.compress(Bitmap.CompressFormat.JPEG, 100, faceStream)
            val faceByte = faceStream.toByteArray()

            val requestBody = faceByte.toRequestBody("multipart/form-data".toMediaTypeOrNull())
            val image = MultipartBody.Part.createFormData(
                "image",
                "face_" + System.currentTimeMillis() + ".jpeg",
                requestBody
            )

            val service = getInstance(visionServerUrl).faceIdentify(
                groupId,
                image
            )
            // Runs synchronously, blocking the calling thread until the server answers.
            val result = service.execute()
            if (result.isSuccessful) {
                val list = result.body() ?: emptyList()
                // Only the first entry counts, and only when its find flag is true; a failed
                // response, an empty body or no match all end in callback(null, null).
                if (list.isNotEmpty() && list[0].find_person.find == true){
                    callback(list[0].find_person, null)
                    return
                }
            }
            callback(null, null)
        }
    }
}
