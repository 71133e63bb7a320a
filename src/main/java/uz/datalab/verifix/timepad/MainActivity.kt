/*
 * Launcher activity: after the platform's onCreate work it only hands itself to ScanFragment.open.
 */
package uz.datalab.verifix.timepad

import android.app.Activity
import android.os.Bundle
import uz.datalab.verifix.timepad.ui.ScanFragment

class MainActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ScanFragment.open(this)
    }
}
