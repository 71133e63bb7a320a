/*
 * One track record as Gson maps it: the person, time, mark type and photo hash, where only
 * trackType may be null.
 */
package uz.datalab.verifix.timepad.bean

import com.google.gson.annotations.SerializedName

class WorkerInfo (
    @SerializedName("track_id")
    val trackId: String,
    @SerializedName("person_id")
    val personId: String,
    @SerializedName("track_type")
    val trackType: String?,
    @SerializedName("track_time")
    val time: String,
    @SerializedName("mark_type")
    val markType: String,
    @SerializedName("photo_sha")
    val photo_sha: String
)
