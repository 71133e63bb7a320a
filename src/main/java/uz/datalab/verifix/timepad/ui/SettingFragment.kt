/*
 * Runs the settings screen: on activity creation it sets the layout and wires the back and logout
 * actions, three shortcuts into system settings, a recognition-level spinner and three switches,
 * each reading its initial state from PrefApi and writing changes back to it. Back and logout both
 * end in the content fragment's reloadContent, cast to ScanFragment. onStart refreshes the GPS,
 * internet and Wi-Fi toggles from the system each time the fragment starts. The switches get their
 * listeners only after their stored state is applied.
 */
package uz.datalab.verifix.timepad.ui

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.View
import android.widget.CompoundButton
import android.widget.Switch
import android.widget.Toast

import uz.datalab.face.Vector
import uz.datalab.verifix.timepad.R
import uz.datalab.verifix.timepad.Utils
import uz.datalab.verifix.timepad.common.PrefApi
import uz.mold.Mold
import uz.mold.MoldFragment
import uz.mold.collection.MyArray
import uz.mold.variable.ModelChange
import uz.mold.variable.SpinnerOption
import uz.mold.variable.ValueSpinner
import uz.mold.variable.VariableUtil

class SettingFragment : MoldFragment() {

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        setContentView(R.layout.setting)

        vsRoot.id<View>(R.id.iv_back).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                (Mold.getContentFragment(activity!!) as ScanFragment?)?.reloadContent()
            }
        })

        // The network row is hidden while the app is pinned in lock task mode, as reported by
        // Utils.isAppInLockTaskMode, and shown otherwise.
        vsRoot.id<View>(R.id.ll_network_enable).visibility =
            if (Utils.isAppInLockTaskMode(activity!!))
                View.GONE
            else View.VISIBLE

        vsRoot.id<View>(R.id.tv_logout).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // The stored user is cleared first, then remove is called on each vector from
                // Vector.loadAllVectors; an exception there stops the loop and is only printed, so
                // the screen still reloads and closes.
                PrefApi.logout()
                try {
                    val context = context!!
                    Vector.loadAllVectors(context).forEach { vector ->
                        vector.remove(context)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                (Mold.getContentFragment(activity!!) as ScanFragment?)?.reloadContent()
                // Reuses the back icon's click handler, so leaving after logout takes the same
                // path as pressing back.
                vsRoot.id<View>(R.id.iv_back).callOnClick()
            }
        })

        prepareRecogLevel()

        // Logout is offered only while PrefApi holds a user.
        vsRoot.id<View>(R.id.tv_logout).visibility =
            if (PrefApi.user == null) View.GONE else View.VISIBLE

        // These three toggles only open system settings pages; their checked state is set in
        // onStart, which runs again when the user comes back from those pages.
        vsRoot.id<View>(R.id.gps).setOnClickListener(object: View.OnClickListener {
            override fun onClick(view: View?) {
                startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
            }
        })

        vsRoot.id<View>(R.id.inet).setOnClickListener(object: View.OnClickListener {
            override fun onClick(view: View?) {
                startActivity(Intent(Settings.ACTION_SETTINGS))
            }
        })

        vsRoot.id<View>(R.id.wifi).setOnClickListener(object: View.OnClickListener {
            override fun onClick(view: View?) {
                startActivity(Intent(Settings.ACTION_WIFI_SETTINGS))
            }
        })

        // Long press on logout leaves the kiosk (lock task) mode
        vsRoot.id<View>(R.id.tv_logout).setOnLongClickListener(object: View.OnLongClickListener {
            override fun onLongClick(view: View?): Boolean {
                // Does nothing if the fragment has no activity; returning true consumes the long
                // press, so the logout click does not also fire.
                activity?.stopLockTask()
                return true
            }
        })

        vsRoot.textView(R.id.et_device_id).text = PrefApi.deviceId
        vsRoot.textView(R.id.et_device_id).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // Copies PrefApi.deviceId as it is at tap time, not the text set on the view
                // above.
                setClipboard(PrefApi.deviceId)
            }
        })

        // Listeners are detached while the stored state is applied
        vsRoot.id<Switch>(R.id.offline_track).setOnCheckedChangeListener(null)
        vsRoot.id<Switch>(R.id.manual_mark).setOnCheckedChangeListener(null)
        vsRoot.id<Switch>(R.id.front_camera).setOnCheckedChangeListener(null)
        // Without listeners, these assignments neither write the values back to PrefApi nor
        // trigger the coupling between offline tracking and manual mark, so stored values are
        // shown exactly as saved.
        vsRoot.id<Switch>(R.id.offline_track).isChecked = PrefApi.isOfflineTracking
        vsRoot.id<Switch>(R.id.manual_mark).isChecked = PrefApi.isManualMark
        vsRoot.id<Switch>(R.id.front_camera).isChecked = PrefApi.isFrontCamera
        // Offline tracking requires manual mark to be enabled
        vsRoot.id<Switch>(R.id.offline_track).setOnCheckedChangeListener(object: CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
                PrefApi.isOfflineTracking = isChecked
                if (isChecked) {
                    // Checking this switch fires the manual_mark listener, which saves
                    // isManualMark = true. Setting a switch to the state it already has fires
                    // nothing, so the two listeners cannot loop. Example: turning offline on while
                    // manual is off saves offline = true, then manual = true.
                    vsRoot.id<Switch>(R.id.manual_mark).isChecked = true
                }
            }
        })
        vsRoot.id<Switch>(R.id.manual_mark).setOnCheckedChangeListener(object: CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
                PrefApi.isManualMark = isChecked
                if (!isChecked) {
                    // Mirrors the rule above: turning manual mark off unchecks offline tracking,
                    // whose listener then saves isOfflineTracking = false.
                    vsRoot.id<Switch>(R.id.offline_track).isChecked = false
                }
            }
        })
        vsRoot.id<Switch>(R.id.front_camera).setOnCheckedChangeListener(object: CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
                PrefApi.isFrontCamera = isChecked
            }
        })
    }

    private fun prepareRecogLevel() {
        // Each option's key is its level as a string, so lookup by
        // PrefApi.recogLevel.toString() matches it.
        val options = MyArray.from(*arrayOf(
            SpinnerOption(65.toString(), getString(R.string.setting_recognition_low), 65),
            SpinnerOption(75.toString(), getString(R.string.setting_recognition_medium), 75),
            SpinnerOption(80.toString(), getString(R.string.setting_recognition_high), 80)
        ))
        // The stored level becomes the lookup key. For example, 75 gives "75", which selects the
        // medium option.
        val value = options.find(PrefApi.recogLevel.toString(), SpinnerOption.KEY_ADAPTER)
        val spinner = ValueSpinner(options, value)
        VariableUtil.bind(vsRoot.spinner(R.id.sp_recognition_level), spinner)
        VariableUtil.getModel(vsRoot.spinner(R.id.sp_recognition_level))
            .add(object: ModelChange {
                override fun onChange() {
                    val v = spinner.getValue()
                    // Every change of the spinner's model stores the selected option's tag, cast
                    // to Int, as the new recognition level.
                    PrefApi.recogLevel = v.tag as Int
                }
            })
    }

    /**
     * Puts the text on the clipboard as a plain-text clip labelled with the serial-number string,
     * then confirms with a short toast. Requires an attached activity.
     */
    private fun setClipboard(text: String) {
        val activity = activity!!
        val clipboard = activity.getSystemService(Activity.CLIPBOARD_SERVICE) as ClipboardManager
        val clip = ClipData.newPlainText(getString(R.string.setting_serial_number), text)
        clipboard.setPrimaryClip(clip)
        Toast.makeText(activity, R.string.setting_copied_to_clipboard, Toast.LENGTH_SHORT).show()
    }

    override fun onStart() {
        super.onStart()
        val locationManager = activity?.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // GPS is shown as checked only when the GPS provider is enabled. Internet and Wi-Fi are
        // both set from the same isNetworkConnected result.
        vsRoot.id<CompoundButton>(R.id.gps).isChecked = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
        vsRoot.id<CompoundButton>(R.id.inet).isChecked = isNetworkConnected()
        vsRoot.id<CompoundButton>(R.id.wifi).isChecked = isNetworkConnected()
    }

    /**
     * Returns true only when the active network is Wi-Fi or mobile. Below API 23 it uses the
     * active NetworkInfo's connected flag and type. From API 23 it checks the active network's
     * transports. No active network, no capabilities or any other transport gives false.
     */
    private fun isNetworkConnected(): Boolean {
        val connectivityManager = (context!!.getSystemService(Context.CONNECTIVITY_SERVICE)) as ConnectivityManager
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            val activeNetwork = connectivityManager.getActiveNetworkInfo()
            if (null != activeNetwork) {
                if(activeNetwork.isConnected
                    && (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI
                            || activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE)) {
                    return true
                }
            }
        } else {
            val activeNetwork = connectivityManager.activeNetwork
            if (null != activeNetwork) {
                val networkCapabilities = connectivityManager.getNetworkCapabilities(activeNetwork)
                return (networkCapabilities != null &&
                        (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                                networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)))
            }
        }
        return false
    }

    companion object {
        /**
         * Creates the fragment with no arguments; all its state is read from PrefApi.
         */
        fun newInstance(): SettingFragment {
            return SettingFragment()
        }
    }
}
