/*
 * Shared helpers for the UI and the face model: date formatting, lock-task detection, copying an
 * asset into the model folder, a shake animation, vibration and Base64 conversion. The members are
 * independent of one another and keep no state except the per-thread date formatters. Most helpers
 * swallow and print exceptions, but copyBigDataToSD passes IOException to its caller after
 * cleaning up.
 */
package uz.datalab.verifix.timepad

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.annotation.SuppressLint
import android.app.Activity
import android.app.ActivityManager
import android.content.Context
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.text.format.DateFormat
import android.util.Base64
import android.view.View

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

import uz.datalab.face.FaceUtil

object Utils {
    @SuppressLint("SimpleDateFormat")
    val FORMAT_AS_TIME = object : ThreadLocal<SimpleDateFormat>() {
        override fun initialValue(): SimpleDateFormat {
            return SimpleDateFormat("HH:mm", Locale.US)
        }
    }

    @SuppressLint("SimpleDateFormat")
    val FORMAT_AS_DATE = object : ThreadLocal<SimpleDateFormat>() {
        override fun initialValue(): SimpleDateFormat {
            return SimpleDateFormat("dd.MM.yyyy", Locale.US)
        }
    }

    /**
     * Built in the device locale as day, month name and weekday, for example "5 March, Tuesday";
     * if that fails it falls back to the dd.MM.yyyy form.
     */
    val today: String
        get() {
            val date = Date()
            return try {
                val c = Calendar.getInstance()
                c.time = date
                String.format(
                    "%s %s, %s",
                    c[Calendar.DAY_OF_MONTH].toString(),
                    DateFormat.format("MMMM", date),
                    DateFormat.format("EEEE", date)
                )
            } catch (e: Exception) {
                e.printStackTrace()
                FORMAT_AS_DATE.get()!!.format(date)
            }
        }

    fun isAppInLockTaskMode(activity: Activity): Boolean {
        val am: ActivityManager = activity.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // API 23+ reports both pinned and fully locked states; API 21–22 use the older boolean;
        // before 21 lock task mode does not exist, so the answer is false.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            am.lockTaskModeState != ActivityManager.LOCK_TASK_MODE_NONE
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            am.isInLockTaskMode
        } else {
            false
        }
    }

    @Throws(IOException::class)
    fun copyBigDataToSD(ctx: Context, name: String) {
        // Copies only once: an existing file, of whatever size, is kept as is.
        val file = File(FaceUtil.getModelFolder(ctx), name)
        if (file.exists()) return

        // A failed copy removes the file, so that a partial model is not taken as copied next time.
        try {
            ctx.assets.open(name).use { myInput: InputStream ->
                FileOutputStream(file).use { os: OutputStream ->
                    val buffer = ByteArray(1024)
                    var length = myInput.read(buffer)
                    // read returns -1 at end of stream, which ends the loop; the use blocks close
                    // both streams even on error.
                    while (length > 0) {
                        os.write(buffer, 0, length)
                        length = myInput.read(buffer)
                    }
                    os.flush()
                }
            }
        } catch (e: IOException) {
            file.delete()
            throw e
        }
    }

    /**
     * Each step animates translationX from its current value over 50 ms and starts the next step
     * when it ends; from num 0 with x 20 the targets are 20, −20, 20, −20, 20, −20, then num 6
     * snaps the view to 0.
     */
    fun shakeView(view: View, x: Float, num: Int) {
        if (num == 6) {
            view.translationX = 0F
            return
        }
        val animatorSet = AnimatorSet()
        animatorSet.playTogether(ObjectAnimator.ofFloat(view, "translationX", x))
        animatorSet.duration = 50
        animatorSet.addListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animation: Animator) {
            }

            override fun onAnimationCancel(p0: Animator) {}
            override fun onAnimationRepeat(p0: Animator) {}
            // Android also calls onAnimationEnd after a cancel, so cancelling one step still
            // continues the chain.
            override fun onAnimationEnd(p0: Animator) {
                shakeView(view, if (num == 5) 0F else -x, num + 1)
            }
        })
        animatorSet.start()
    }

    fun vibrate(context: Context, millis: Int) {
        // Any failure, such as a missing vibrate permission or no vibrator service, is printed and
        // ignored.
        try {
            val v = (context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator)
            // API 26+ needs a VibrationEffect; older versions use the deprecated duration-only
            // call.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                v.vibrate(VibrationEffect.createOneShot(millis.toLong(), VibrationEffect.DEFAULT_AMPLITUDE))
            else v.vibrate(millis.toLong())
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun byteArrayToBase64(bytes: ByteArray): String {
        // DEFAULT wraps the output with newlines every 76 characters and adds a trailing newline.
        return Base64.encodeToString(bytes, Base64.DEFAULT)
    }

    fun base64ToByteArray(data:String):ByteArray{
        // Malformed input makes Base64.decode throw IllegalArgumentException, which is passed to
        // the caller.
        return Base64.decode(data, Base64.DEFAULT)
    }
}
