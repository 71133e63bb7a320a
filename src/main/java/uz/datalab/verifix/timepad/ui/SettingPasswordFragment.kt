/*
 * Requires a settings password before the settings screen opens. Every edit of the field is passed
 * to checkPassword, which acts once the input has four or more characters. It compares the input
 * with PrefApi.settingPassword, or, when none is stored, takes it as a new password that must be
 * typed a second time. newPassword holds the first entry between those two rounds, and changeTitle
 * shows which stage is active. A match hides the keyboard and hands over to
 * ScanFragment.showSetting; a mismatch shakes the field and vibrates for 400 ms.
 */
package uz.datalab.verifix.timepad.ui

import android.content.Context
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import uz.datalab.verifix.timepad.R
import uz.datalab.verifix.timepad.Utils
import uz.datalab.verifix.timepad.common.PrefApi
import uz.mold.Mold
import uz.mold.MoldFragment
import uz.mold.UI
import uz.mold.variable.ModelChange
import uz.mold.variable.ValueString
import uz.mold.variable.VariableUtil

class SettingPasswordFragment : MoldFragment() {
    /**
     * The first entry of a new password waiting for confirmation. Null or empty means none is
     * pending. It is reset to empty after a confirmed match and kept after a mismatch.
     */
    private var newPassword: String? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.setting_password, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        requireView().findViewById<ImageView>(R.id.iv_back).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                (Mold.getContentFragment(activity!!) as ScanFragment?)?.reloadContent()
            }
        })
        
        changeTitle()

        val passwordValue = ValueString(4)
        val etPassword = findViewById(R.id.et_password) as EditText?
        VariableUtil.bind(etPassword, passwordValue)
        VariableUtil.getModel(etPassword)
            .add(object : ModelChange {
                override fun onChange() {
                    checkPassword(passwordValue.value)
                }
            })
            .notifyListeners()
        // Shows the keyboard whenever the field gains focus, including through the requestFocus
        // call that follows.
        etPassword?.onFocusChangeListener = object : View.OnFocusChangeListener{
            override fun onFocusChange(view: View?, hasFocus: Boolean) {
                if (hasFocus) {
                    val imm = activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?
                    imm!!.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT)
                }
            }
        }
        etPassword?.requestFocus()
    }

    /**
     * Picks the title from the two stored states: neither a stored nor a pending password means
     * set new, a pending entry means confirm, and a stored password alone means enter.
     */
    private fun changeTitle() {
        if (TextUtils.isEmpty(PrefApi.settingPassword) && TextUtils.isEmpty(newPassword)) {
            requireView().findViewById<TextView>(R.id.tv_title).setText(R.string.setting_set_new_password)
        } else if (!TextUtils.isEmpty(newPassword)){
            requireView().findViewById<TextView>(R.id.tv_title).setText(R.string.setting_confirm_password)

        } else {
            requireView().findViewById<TextView>(R.id.tv_title).setText(R.string.setting_enter_password)
        }
    }

    // With no stored password the first entry is kept and the second one must confirm it
    private fun checkPassword(nPassword: String) {
        val etPassword = findViewById(R.id.et_password) as EditText?

        if (4 <= nPassword.length) {
            val settingPassword = PrefApi.settingPassword
            if (TextUtils.isEmpty(settingPassword)) {
                if (TextUtils.isEmpty(newPassword)) {
                    newPassword = nPassword
                } else if (newPassword == nPassword) {
                    PrefApi.settingPassword = nPassword
                    newPassword = ""
                    UI.hideSoftKeyboard(activity!!)
                    (Mold.getContentFragment(activity!!) as ScanFragment?)?.showSetting()
                } else {
                    Utils.shakeView(requireView().findViewById<EditText>(R.id.et_password), 4f, 0)
                    Utils.vibrate(activity!!, 400)
                }
                changeTitle()
            } else if (settingPassword == nPassword) {
                UI.hideSoftKeyboard(activity!!)
                (Mold.getContentFragment(activity!!) as ScanFragment?)?.showSetting()
            } else {
                Utils.shakeView(requireView().findViewById<EditText>(R.id.et_password), 4f, 0)
                Utils.vibrate(activity!!, 400)
            }

            // The field is emptied after every attempt of full length, so the next entry starts
            // blank.
            etPassword?.setText("")
        }
    }

    companion object {
        fun newInstance(): SettingPasswordFragment {
            return SettingPasswordFragment()
        }
    }
}
