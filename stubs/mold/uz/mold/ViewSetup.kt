// Stand-in for the uz.mold library (not available): written from this project's callers.
package uz.mold

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView

/** Finds the views of one inflated layout; id comes both untyped and typed, as the callers use it. */
class ViewSetup(val view: View) {

    constructor(context: Context, layoutRes: Int) : this(LayoutInflater.from(context).inflate(layoutRes, null))

    fun id(id: Int): View = view.findViewById<View>(id)!!

    @Suppress("UNCHECKED_CAST")
    @JvmName("idAs")
    fun <T : View> id(id: Int): T = view.findViewById<View>(id) as T

    fun editText(id: Int): EditText = id(id) as EditText

    fun textView(id: Int): TextView = id(id) as TextView

    fun spinner(id: Int): Spinner = id(id) as Spinner

    fun visible(id: Int, shown: Boolean) {
        id(id).visibility = if (shown) View.VISIBLE else View.GONE
    }
}
