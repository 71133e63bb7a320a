/*
 * Person record mapped by Gson and passed as a Parcelable, with helpers that build authenticated
 * Glide URLs for face images from the signed-in user stored in PrefApi.
 */
package uz.datalab.verifix.timepad.bean

import android.os.Parcelable

import com.bumptech.glide.load.model.GlideUrl
import com.bumptech.glide.load.model.LazyHeaders
import com.google.gson.annotations.SerializedName

import kotlinx.android.parcel.Parcelize

import uz.datalab.verifix.timepad.common.PrefApi

@Parcelize
class Person(
    @SerializedName("person_id")
    val id: String,
    @SerializedName("name")
    val name: String,
    @SerializedName("pin")
    val pin: String,
    @SerializedName("pin_code")
    val password: String,
    @SerializedName("qr_code")
    val barcode: String,
    @SerializedName("cv_photos")
    val cvPhotos: List<String>?
    ) : Parcelable {

    /**
     * False when cvPhotos is null or does not contain the hash.
     */
    fun checkCvPhotos(photoSha: String) = cvPhotos?.contains(photoSha) == true

    companion object {
        /**
         * Requests a square image: sha "abc" with the default size gives
         * "<serverUrl>/b/core/m:load_image?sha=abc&width=1000&height=1000".
         */
        private fun getFaceImageUrl(serverUrl: String, photo_sha: String, size: Int = 1000): String {
            return "$serverUrl/b/core/m:load_image?sha=$photo_sha&width=$size&height=$size"
        }

        /**
         * Returns null when PrefApi has no user; otherwise the user's token goes into a "token"
         * header.
         */
        fun getPhotoGlideUrl(photoSha: String, size: Int = 1000): GlideUrl? {
            return PrefApi.user?.let {
                val cookie = LazyHeaders.Builder()
                    .addHeader("token", it.token)
                    .build()
                GlideUrl(getFaceImageUrl(it.url, photoSha, size), cookie)
            }
        }
    }
}
