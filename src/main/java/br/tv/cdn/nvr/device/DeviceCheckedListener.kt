/*
 * Refreshes the device list whenever a checkbox is toggled, passing the new checked state and the
 * shared views and model map to refreshDevices.
 */
package br.tv.cdn.nvr.device

import android.view.View
import android.widget.CompoundButton
import android.widget.LinearLayout
import android.widget.ProgressBar
import androidx.lifecycle.lifecycleScope
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class DeviceCheckedListener(
    private val devicesFragment: Devices,
    private val devices: Ref.ObjectRef<*>,
    private val view: View,
    private val layout: LinearLayout,
    private val loading: ProgressBar,
    private val deviceModels: MutableMap<String, Boolean>
) : CompoundButton.OnCheckedChangeListener {
    override fun onCheckedChanged(checkbox_input: CompoundButton?, isChecked: Boolean) {
        // The work runs on the IO dispatcher inside the fragment's lifecycle scope, so it is
        // cancelled when that lifecycle is destroyed. Toggles in quick succession each start their
        // own coroutine.
        devicesFragment.lifecycleScope.launch(Dispatchers.IO) {
            refreshDevices(
                isChecked, devices, devicesFragment, view, layout, loading, deviceModels
            )
        }
    }
}
