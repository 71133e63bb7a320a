/*
 * Parcelable server settings parsed by Gson, with flags sent as "Y" strings that the methods turn
 * into booleans and into the list of allowed track types.
 */
package uz.datalab.verifix.timepad.bean

import android.os.Parcelable

import com.google.gson.annotations.SerializedName

import kotlinx.android.parcel.Parcelize

@Parcelize
class Setting (
    @SerializedName("group_id")
    val companyId: String,
    @SerializedName("server_url")
    val visionUrl: String,
    @SerializedName("face_recognation")
    val enableFace: String,
    @SerializedName("emotions_check")
    val enableEmotion: String,
    @SerializedName("emotion_wink")
    val emotionWink: String?,
    @SerializedName("emotion_smile")
    val emotionSmile: String?,
    @SerializedName("track_type_input")
    val track_type_input: String?,
    @SerializedName("track_type_output")
    val track_type_output: String?,
    @SerializedName("track_type_track")
    val track_type_track: String?,

    @SerializedName("persons")
    val persons: List<Person>
) : Parcelable {
    fun enableFace(): Boolean {
        return "Y" == enableFace
    }

    fun isEmotion(): Boolean = enableEmotion == "Y"
    /**
     * The general emotion flag turns on both wink and smile, whatever their own flags say.
     */
    fun isWink(): Boolean = isEmotion() || emotionWink == "Y"
    fun isSmile(): Boolean = isEmotion() || emotionSmile == "Y"
    /**
     * A missing track type flag counts as allowed, so only an explicit non-"Y" value disables that
     * type.
     */
    fun isTrackTypeInput(): Boolean = (track_type_input ?: "Y") == "Y"
    fun isTrackTypeOutput(): Boolean = (track_type_output ?: "Y") == "Y"
    fun isTrackTypeTrack(): Boolean = (track_type_track ?: "Y") == "Y"

    /**
     * Codes come out in the fixed order I, O, T; with output "N" and the other two null, the
     * result is ["I", "T"].
     */
    fun getTrackTypes(): List<String> {
        val list = arrayListOf<String>()
        if (isTrackTypeInput()) {
            list.add("I")
        }
        if (isTrackTypeOutput()) {
            list.add("O")
        }
        if (isTrackTypeTrack()) {
            list.add("T")
        }
        return list.toList()
    }

    fun hasInputOutputPermission(): Boolean {
        return isTrackTypeInput() && isTrackTypeOutput()
    }
}
