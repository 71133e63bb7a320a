/*
 * Wraps one named private SharedPreferences file obtained from the application object. It stores
 * plain strings, or values converted to and from JSON through Uzum adapters; the typed load and
 * save delegate to the string versions.
 */
package uz.datalab.verifix.timepad.common

import android.content.Context
import android.content.SharedPreferences
import android.text.TextUtils
import uz.datalab.verifix.timepad.TrackApp
import uz.mold.uzum.Uzum
import uz.mold.uzum.UzumAdapter

class Pref(name: String) {

    private val sp: SharedPreferences =  TrackApp.getSharedPreferences(name, Context.MODE_PRIVATE)

    fun load(key: String): String? {
        return sp.getString(key, null)
    }

    fun <E> load(key: String, adapter: UzumAdapter<E>): E? {
        val s = load(key)
        return if (s != null) Uzum.toValue(s, adapter) else null
    }

    fun save(key: String, value: String? = null) {
        val editor = sp.edit()
        // A null or empty value removes the key rather than storing it, so a later load returns
        // null for that key.
        if (TextUtils.isEmpty(value)) editor.remove(key) else editor.putString(key, value)
        editor.apply()
    }

    fun <E> save(key: String, item: E?, adapter: UzumAdapter<E>) {
        this.save(key, if (item == null) null else Uzum.toJson(item, adapter))
    }

    fun clear() {
        sp.edit().clear().apply()
    }

}
