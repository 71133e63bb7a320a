/*
 * Shows a login/password screen and records a track for the person whose pin and password match an
 * entry in ScanFragment.settings.persons. Each button calls saveTrack, either with no track type
 * or with one of the ScanFragment track constants. The match is passed to the hosting
 * ScanFragment's saveTrack with MARK_PASSWORD. When that reports success, the fragment clicks its
 * own back button, which reloads the ScanFragment content. The form fields are cleared after every
 * non-empty attempt.
 */
package uz.datalab.verifix.timepad.ui

import android.content.Context
import android.os.Bundle
import android.view.inputmethod.InputMethodManager
import android.widget.Toast

import uz.datalab.verifix.timepad.R
import uz.datalab.verifix.timepad.common.PrefApi
import uz.mold.Mold
import uz.mold.MoldFragment

class PasswordFragment : MoldFragment() {

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Must come first: every vsRoot lookup below needs the inflated layout.
        setContentView(R.layout.password)
        // A null content fragment makes this a no-op.
        vsRoot.id(R.id.btn_back).setOnClickListener {
            (Mold.getContentFragment(activity!!) as ScanFragment?)?.reloadContent()
        }

        vsRoot.id(R.id.tv_submit).setOnClickListener {
            saveTrack()
        }
        vsRoot.id(R.id.tv_coming).setOnClickListener {
            saveTrack(ScanFragment.TRACK_INPUT)
        }
        vsRoot.id(R.id.tv_leave).setOnClickListener {
            saveTrack(ScanFragment.TRACK_OUTPUT)
        }
        vsRoot.id(R.id.tv_track).setOnClickListener {
            saveTrack(ScanFragment.TRACK_TRACK)
        }

        // With no settings loaded, all three track buttons stay visible.
        vsRoot.visible(R.id.tv_coming, ScanFragment.settings?.isTrackTypeInput() ?: true)
        vsRoot.visible(R.id.tv_leave, ScanFragment.settings?.isTrackTypeOutput() ?: true)
        vsRoot.visible(R.id.tv_track, ScanFragment.settings?.isTrackTypeTrack() ?: true)

        // Separate in/out/track buttons are shown in manual mark mode or when the settings lack in/out permission
        val showManualMark = PrefApi.isManualMark || !ScanFragment.settings!!.hasInputOutputPermission()

        vsRoot.visible(R.id.tv_submit, !showManualMark)
        vsRoot.visible(R.id.ll_manual_mark, showManualMark)

        vsRoot.editText(R.id.et_login).setOnFocusChangeListener { v, hasFocus ->
            if (hasFocus) {
                val imm = activity
                    ?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?
                imm!!.showSoftInput(v, InputMethodManager.SHOW_IMPLICIT)
            }
        }
        // Focusing here fires the listener above, so the keyboard opens at once.
        vsRoot.editText(R.id.et_login).requestFocus()
    }

    /**
     * A null trackType comes from tv_submit, the single-button mode.
     */
    private fun saveTrack(trackType: String? = null) {
        val login = vsRoot.textView(R.id.et_login).text?.toString() ?: return
        val password = vsRoot.textView(R.id.et_password).text?.toString() ?: return

        // If either field is empty, nothing happens and the input is kept.
        if (login.isNotEmpty() && password.isNotEmpty()) {
            if (PrefApi.user == null) {
                resetEditTexts()
                return
            }

            // Both pin and password must match, and the first match wins. Null settings also
            // yields null, which shows the toast.
            val person = ScanFragment.settings?.persons?.find {
                it.pin == login && it.password == password
            }

            if (person == null) {
                Toast.makeText(activity, R.string.person_not_found, Toast.LENGTH_SHORT).show()
                resetEditTexts()
                return
            }

            (Mold.getContentFragment(activity!!) as ScanFragment?)?.saveTrack(person, null, ScanFragment.MARK_PASSWORD, trackType) {
                // A true result returns to the scan screen, and the fields are cleared either way.
                if (it) vsRoot.id(R.id.btn_back).callOnClick()
                resetEditTexts()
            }
        }
    }

    private fun resetEditTexts() {
        vsRoot.editText(R.id.et_password).setText("")
        vsRoot.editText(R.id.et_password).tag = false
        vsRoot.editText(R.id.et_login).setText("")
        vsRoot.editText(R.id.et_login).tag = false
    }

    companion object {
        fun newInstance(): PasswordFragment {
            return PasswordFragment()
        }
    }
}
