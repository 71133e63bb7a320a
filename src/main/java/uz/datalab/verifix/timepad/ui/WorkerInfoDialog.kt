/*
 * Shows a dialog that greets a scanned person and lets the operator pick which kind of track to
 * record. The person, mark type and photo come from the fragment arguments. Each choice hands them
 * to the current ScanFragment's saveTrack. The dialog closes after a successful save, on cancel,
 * or after ten seconds.
 */
package uz.datalab.verifix.timepad.ui

import android.annotation.SuppressLint
import android.app.Dialog
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import uz.datalab.verifix.timepad.R
import uz.datalab.verifix.timepad.bean.Person
import uz.mold.Mold
import uz.mold.ViewSetup

class WorkerInfoDialog : DialogFragment() {

    private val handler = Handler(Looper.getMainLooper())
    private var vsRoot: ViewSetup? = null
    /**
     * These getters read the arguments bundle on every access and give null when no arguments were
     * set, which is why saveTrack asserts person and markType.
     */
    private val photo: ByteArray? get() = arguments?.getByteArray("photo")
    private val person: Person? get() = arguments?.getParcelable("person")
    private val markType: String? get() = arguments?.getString("markType")

    /**
     * Posted with a 10000 ms delay in onActivityCreated and removed in onStop; the isAdded check
     * skips dismiss once the fragment is detached.
     */
    val AUTO_CLOSE = Runnable {
        if (isAdded) dismiss()
    }

    @SuppressLint("RestrictedApi")
    override fun setupDialog(dialog: Dialog, style: Int) {
        super.setupDialog(dialog, style)
        vsRoot = ViewSetup(context!!, R.layout.worker_info_dialog)
        dialog.setContentView(vsRoot!!.view)
        // Not cancelable, so back press and outside taps do not close it; only the cancel button,
        // a successful save or the timer do.
        dialog.setCancelable(false)
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        (vsRoot?.view?.parent as View).setBackgroundColor(Color.TRANSPARENT)
        vsRoot?.textView(R.id.tv_user_name)?.text = getString(R.string.scan_select_track_type, person?.name)
        vsRoot?.id(R.id.tv_coming)?.setOnClickListener {
            saveTrack(ScanFragment.TRACK_INPUT)
        }
        vsRoot?.id(R.id.tv_leave)?.setOnClickListener {
            saveTrack(ScanFragment.TRACK_OUTPUT)
        }
        vsRoot?.id(R.id.tv_track)?.setOnClickListener {
            saveTrack(ScanFragment.TRACK_TRACK)
        }
        // A button shows when settings allow its type, and all three show when
        // ScanFragment.settings is null.
        vsRoot?.visible(R.id.tv_coming, ScanFragment.settings?.isTrackTypeInput() ?: true)
        vsRoot?.visible(R.id.tv_leave, ScanFragment.settings?.isTrackTypeOutput() ?: true)
        vsRoot?.visible(R.id.tv_track, ScanFragment.settings?.isTrackTypeTrack() ?: true)
        vsRoot?.id(R.id.tv_cancel)?.setOnClickListener {
            dismiss()
        }
        handler.postDelayed(AUTO_CLOSE, 10000)
    }

    override fun onStop() {
        super.onStop()
        // Stops a pending auto-close from firing after the dialog has stopped.
        handler.removeCallbacks(AUTO_CLOSE)
        (getActivity()?.let { Mold.getContentFragment(it) as ScanFragment?})?.hiddenNavigation()
    }

    /**
     * Does nothing unless the content fragment is a ScanFragment. On a false result the dialog
     * stays open and the timer keeps running.
     */
    private fun saveTrack(trackType: String) {
        Mold.getContentFragment(activity!!).let {
            if (it is ScanFragment) {
                it.saveTrack(person!!, photo, markType!!, trackType) { result ->
                    if (result && isAdded) dismiss()
                }
            }
        }
    }

    companion object {
        const val TAG_WORKER_INFO = "worker-info"

        /**
         * The values go in the arguments, so they are kept when the fragment is recreated.
         */
        fun show(activity: FragmentActivity, person: Person, markType: String, photo: ByteArray?) {
            val f = WorkerInfoDialog()
            f.arguments = Bundle().apply {
                putParcelable("person", person)
                putString("markType", markType)
                putByteArray("photo", photo)
            }
            f.show(activity.supportFragmentManager, TAG_WORKER_INFO)
        }
    }
}
