/*
 * Keeps the app's settings, logged-in user and device identifier in one preferences file named
 * PrefApi.v4, with typed properties that convert to and from stored strings. Flags are stored as
 * "Y" or "N", the user as Gson JSON and the recognition level as decimal text. logout wipes the
 * whole file, including the device identifier. The identifier already cached in this process stays
 * in memory until the process restarts.
 */
package uz.datalab.verifix.timepad.common

import android.text.TextUtils
import com.google.gson.Gson
import java.util.UUID
import uz.datalab.verifix.timepad.bean.UserResponse

object PrefApi {

    const val USER_INFO = "user_info"
    const val DEVICE_ID = "device_id"
    const val SETTING_PASSWORD = "setting_password"
    const val OFFLINE_TRACKING = "setting:offline_tracking"
    const val MANUAL_MARK = "setting:manual_mark"
    const val FRONT_CAMERA = "setting:front_camera"
    const val RECOG_LEVEL = "setting:recog_level"

    private val instance: Pref by lazy {
        Pref("PrefApi.v4")
    }

    // Generated once and persisted, then cached for the process lifetime
    val deviceId: String by lazy {
            var deviceId = instance.load(DEVICE_ID)
            if (TextUtils.isEmpty(deviceId)) {
                deviceId = UUID.randomUUID().toString()
                instance.save(DEVICE_ID, deviceId)
            }
            deviceId!!
        }


    var user: UserResponse?
        get() = run {
            val json = instance.load(USER_INFO)
            if (TextUtils.isEmpty(json))
                null
            else
                Gson().fromJson(json, UserResponse::class.java)
        }
        set(user) {
            if(user == null)
                // Saving an empty string removes the key, so the getter then returns null.
                instance.save(USER_INFO, "")
            else
                instance.save(USER_INFO, Gson().toJson(user))
        }


    var settingPassword: String
        get() = instance.load(SETTING_PASSWORD) ?: ""
        set(password) {
            // An empty password removes the key, and the getter then reads back "".
            instance.save(SETTING_PASSWORD, password)
        }

    var isOfflineTracking: Boolean
        get() =  (instance.load(OFFLINE_TRACKING) ?: "N")  == "Y"
        set(bool) {
            instance.save(OFFLINE_TRACKING, if(bool) "Y" else "N")
        }

    var isManualMark: Boolean
        get() =  (instance.load(MANUAL_MARK) ?: "N")  == "Y"
        set(bool) {
            instance.save(MANUAL_MARK, if(bool) "Y" else "N")
        }

    /**
     * Unlike the other flags, a missing value reads as true, so the front camera is on by default.
     */
    var isFrontCamera: Boolean
        get() =  (instance.load(FRONT_CAMERA) ?: "Y")  == "Y"
        set(bool) {
            instance.save(FRONT_CAMERA, if(bool) "Y" else "N")
        }

    var recogLevel: Int
        get() {
            val s = instance.load(RECOG_LEVEL)
            // When the key is absent or empty, the level reads as 75.
            return if(TextUtils.isEmpty(s)) 75 else s!!.toInt()
        }
        set(num) {
            instance.save(RECOG_LEVEL, num.toString())
        }



    fun logout() {
        instance.clear()
    }
}
