/*
 * Starts a device save when the button is clicked. It shows the progress bar, hides the save
 * button and passes the form widgets, lookup maps, service and token to SaveDeviceTask. Unlike the
 * camera save listener, the task runs in a new CoroutineScope on the main dispatcher rather than
 * in a fragment lifecycle scope, so it is not bound to the screen's lifecycle. Any switch to a
 * background thread is left to SaveDeviceTask.
 */
package br.tv.cdn.nvr.device

import android.view.View
import android.widget.ProgressBar
import com.google.android.material.button.MaterialButton
import com.google.android.material.switchmaterial.SwitchMaterial
import com.google.android.material.textfield.TextInputEditText
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class DeviceSaveClickListener(val progressBar: ProgressBar, val saveButton: MaterialButton, val modelMap: LinkedHashMap<String, Int>, val owner: CreateUpdateDevice, val urlField: TextInputEditText, val view: View, val nameField: TextInputEditText, val deviceService: DeviceService, val token: String, val subscriptionMap: LinkedHashMap<String, Int>, val spinner: android.widget.Spinner, val rtmpSwitch: SwitchMaterial, val movementSwitch: SwitchMaterial, val adminSwitch: SwitchMaterial, val addressField: TextInputEditText, val portField: TextInputEditText, val userField: TextInputEditText, val device: CreateUpdateDevice, val passwordField: TextInputEditText): View.OnClickListener {
    override fun onClick(v: View) {
        progressBar.visibility = View.VISIBLE
        saveButton.visibility = View.GONE
        CoroutineScope(Dispatchers.Main).launch(
            block = SaveDeviceTask(
                modelMap,
                owner,
                urlField,
                view,
                progressBar,
                saveButton,
                nameField,
                deviceService,
                token,
                subscriptionMap,
                spinner,
                rtmpSwitch,
                movementSwitch,
                adminSwitch,
                addressField,
                portField,
                userField,
                device,
                passwordField
            )
        )
    }
}
