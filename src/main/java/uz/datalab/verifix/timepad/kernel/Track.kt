/*
 * Room entity for one row of the tracks table, keyed by track_id. Each row holds a person's track
 * record with its time, track type, mark type, photo and photo_sha text.
 */
package uz.datalab.verifix.timepad.kernel

import androidx.room.ColumnInfo
import androidx.room.Entity

@Entity(tableName = Track.TABLE_NAME, primaryKeys = [Track.C_TRACK_ID])
class Track(

    @ColumnInfo(name = "track_id")
    val trackId:String,

    @ColumnInfo(name = "person_id")
    val personId: String,

    @ColumnInfo(name = "track_type")
    val trackType: String,

    @ColumnInfo(name = "track_time")
    val time: String,

    @ColumnInfo(name = "mark_type")
    val markType: String,

    @ColumnInfo(name = "photo_sha")
    val photo_sha: String,

    @ColumnInfo(name = "photo")
    val photo: String

) {

    companion object {
        const val TABLE_NAME = "tracks"
        /**
         * Used as the primary key, so it must match the track_id column name.
         */
        const val C_TRACK_ID = "track_id"
    }
}
