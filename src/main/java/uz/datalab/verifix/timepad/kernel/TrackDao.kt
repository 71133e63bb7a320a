/*
 * Room data access for tracks. Saving replaces any row with the same track_id, and rows can be
 * loaded by id, listed by id or deleted.
 */
package uz.datalab.verifix.timepad.kernel

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface TrackDao {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun saveTrack(track: Track)

    @Query("select * from tracks where track_id = :trackId")
    fun loadTrack(trackId: String): Track
    @Query("select track_id from tracks")
    fun loadAllTrackIds(): List<String>

    @Delete fun delete(track: Track)
}
