/*
 * Keeps a shared track total and a list of Command listeners; notifyListeners posts one pass over
 * that list to the main thread.
 */
package uz.datalab.verifix.timepad.worker

import android.os.Handler
import android.os.Looper
import uz.mold.common.Command

object SyncSingleton {

    var total: Int = 0

    val totalTrack: Int
        get() = total

    private val mListeners = ArrayList<Command>()

    fun addListener(command: Command) {
        mListeners.add(command)
    }

    fun removeListener(command: Command) {
        mListeners.remove(command)
    }

    fun notifyListeners() {
        print("Listeners:${mListeners.size}")

        val mainHandler = Handler(Looper.getMainLooper())

        mainHandler.post {
            for (v in mListeners) {
                try {
                    // A listener that throws is printed and skipped, so the rest still run.
                    v.apply()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
    }
}
