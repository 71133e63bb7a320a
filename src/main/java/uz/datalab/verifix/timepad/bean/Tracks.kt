/*
 * Gson wrapper that unpacks the JSON tracks array into WorkerInfo records.
 */
package uz.datalab.verifix.timepad.bean

import com.google.gson.annotations.SerializedName

class Tracks (
    @SerializedName("tracks")
    val tracks: List<WorkerInfo>
)
