/*
 * Builds one Room database file, oc_tracks.db, on first request and exposes the track DAO. Queries
 * may run on the main thread, and a schema version change drops existing data instead of migrating
 * it.
 */
package uz.datalab.verifix.timepad.kernel

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

@Database(entities = [Track::class], version = 1)
abstract class TrackDatabase : RoomDatabase() {

    abstract val trackDao: TrackDao

    companion object {

        private var instance: TrackDatabase? = null

        fun getInstance(ctx: Context): TrackDatabase {
            if (instance == null) {
                // Uses the application context, so the cached instance does not hold on to the
                // caller's context.
                instance = Room.databaseBuilder(
                    ctx.applicationContext,
                    TrackDatabase::class.java, "oc_tracks.db"
                ).allowMainThreadQueries()
                    .fallbackToDestructiveMigration()
                    .build()
            }
            return instance!!
        }
    }
}
