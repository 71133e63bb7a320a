/*
 * Gson maps the track_ids and track_types arrays into these two mutable lists.
 */
package uz.datalab.verifix.timepad.bean

import com.google.gson.annotations.SerializedName

class TrackResult (
    @SerializedName("track_ids")
    val trackIds: ArrayList<String>,
    @SerializedName("track_types")
    val trackTypes: ArrayList<String>
)
