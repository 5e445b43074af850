/*
 * Saves a new device from the create form by one of two paths, chosen by whether the RTSP
 * container is visible. The RTSP path creates a device with only a name and model, then one camera
 * that carries the typed stream address. The other path validates the address, name, port and user
 * fields, creates a device with network fields and stored coordinates, and adds a camera only when
 * the camera container is visible. A camera is created only after its device, because it needs the
 * returned device id. Every branch that finishes normally hides the progress bar and shows the
 * save button again.
 */
package br.tv.cdn.nvr.device

import android.view.View
import android.widget.ProgressBar
import android.widget.Spinner
import androidx.appcompat.app.AlertDialog
import br.com.francanetrc.nuv.mobile1.R
import br.tv.cdn.nvr.mosaic.GlobalVariables
import com.google.android.material.button.MaterialButton
import com.google.android.material.switchmaterial.SwitchMaterial
import com.google.android.material.textfield.TextInputEditText
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Holds the widgets, lookup maps and service that run() reads, so each save uses the form's
 * current values. fragment supplies the containers and messages, and deviceScreen is used only for
 * formatAddress.
 */
class SaveDeviceAction(
    private val indexMap: Map<String, Int>,
    private val fragment: CreateUpdateDevice,
    private val rtspEditText: TextInputEditText,
    private val rootView: View,
    private val progressBar: ProgressBar,
    private val saveButton: MaterialButton,
    private val nameEditText: TextInputEditText,
    private val deviceService: DeviceService,
    private val token: String,
    private val spinnerItemMap: Map<String, Int>,
    private val subscriptionSpinner: Spinner,
    private val rtmpSwitch: SwitchMaterial,
    private val movementSwitch: SwitchMaterial,
    private val adminSwitch: SwitchMaterial,
    private val ipEditText: TextInputEditText,
    private val portEditText: TextInputEditText,
    private val userEditText: TextInputEditText,
    private val deviceScreen: CreateUpdateDevice,
    private val passwordEditText: TextInputEditText
) {
    suspend fun run() {
        // A model name missing from indexMap yields null, and that null is sent unchanged as the
        // model id.
        val modelId = indexMap[GlobalVariables.currentName]
        // In the watcher, this container is visible only for a GENERIC selection whose model is
        // the camera entry.
        if (fragment.rtspContainerView.visibility == View.VISIBLE) {
            // An empty stream address stops here with the port error in the else branch below,
            // before any request is sent.
            if (rtspEditText.text?.isNotEmpty() == true) {
                // A blank name is sent as an empty string here, whereas the other flow sends
                // null.
                val name = if (!nameEditText.text.isNullOrBlank()) nameEditText.text.toString() else ""
                // Network fields stay null and the coordinates are fixed at 0.0, because the
                // stream address goes on the camera instead.
                val deviceDTOCreate = DeviceDTOCreate(
                    name = name,
                    modelId = modelId,
                    isActive = null,
                    host = null,
                    port = null,
                    dDns = null,
                    user = null,
                    password = null,
                    longitude = 0.0,
                    latitude = 0.0,
                    hostV6 = null
                )
                val savedDevice = deviceService.create(token, deviceDTOCreate)
                // A null result means no device was created; the form is restored without a
                // message and no camera is attempted.
                if (savedDevice == null) {
                    progressBar.visibility = View.GONE
                    saveButton.visibility = View.VISIBLE
                    return
                }
                val rtsp = rtspEditText.text.toString()
                // The spinner's visible text is mapped back to a subscription id, and text absent
                // from spinnerItemMap gives a null id.
                val subscriptionId = spinnerItemMap[subscriptionSpinner.selectedItem.toString()]
                // The camera is always number 1 and is linked through savedDevice.id, so each save
                // creates one device and one camera.
                val cameraDTOCreate = CameraDTOCreate(
                    number = 1,
                    isActive = true,
                    rtsp = rtsp,
                    title = null,
                    subscriptionId = subscriptionId,
                    isMovementDetection = movementSwitch.isChecked,
                    isRtmpSource = rtmpSwitch.isChecked,
                    justAdminsCanAccess = adminSwitch.isChecked,
                    systemAdminsCanAccess = null,
                    deviceId = savedDevice.id
                )
                // The Boolean result of createCamera chooses between the success and error
                // messages.
                val saved = deviceService.createCamera(token, cameraDTOCreate)
                if (saved) {
                    fragment.showSuccess(rootView)
                    progressBar.visibility = View.GONE
                    saveButton.visibility = View.VISIBLE
                } else {
                    fragment.showError(rootView)
                    progressBar.visibility = View.GONE
                    saveButton.visibility = View.VISIBLE
                }
            } else {
                fragment.showPortError(rootView)
                progressBar.visibility = View.GONE
                saveButton.visibility = View.VISIBLE
            }
        } else {
            // A GENERIC selection relaxes both checks below.
            val generic = GlobalVariables.username == "GENERIC"
            val allFilledOne = ipEditText.text.toString().isNotBlank()
            // Passes when the address is filled, the selection is "GENERIC", or adminSwitch is
            // checked.
            val valid1 = allFilledOne || generic || adminSwitch.isChecked
            // && binds tighter than ||, so this reads: name && ((port && user) || generic ||
            // switch checked). A non-blank name is always required. For example, name="x", port="",
            // user="u", not generic, switch unchecked gives false.
            val valid2 = nameEditText.text
                .toString()
                .isNotBlank() && (portEditText.text
                .toString()
                .isNotBlank() && userEditText.text.toString().isNotBlank() || generic || adminSwitch.isChecked)
            // valid1 is checked first, so a form with a blank address and a blank name shows this
            // dialog, not the port error. For example, ip="", not generic and the switch off gives
            // valid1=false.
            if (!valid1) {
                val alertDialogBuilder = AlertDialog.Builder(rootView.context)
                alertDialogBuilder.setTitle("${fragment.getString(R.string.atention)}".asText())
                alertDialogBuilder.setMessage(fragment.getString(R.string.need_ip_address).asText())
                // The OK handler is empty, so pressing it only closes the dialog.
                alertDialogBuilder.setPositiveButton(fragment.getString(R.string.ok)) { dialog, which ->
                }
                alertDialogBuilder.show()
                progressBar.visibility = View.GONE
                saveButton.visibility = View.VISIBLE
                return
            }
            if (!valid2) {
                fragment.showPortError(rootView)
                progressBar.visibility = View.GONE
                saveButton.visibility = View.VISIBLE
                return
            }
            // Blank optional fields are sent as null rather than as empty strings.
            val nameValue = if (!nameEditText.text.isNullOrBlank()) nameEditText.text.toString() else null
            // The same address text is passed three times with different type labels to fill dDns,
            // host and hostV6; which of them get a value depends on formatAddress.
            val domainValue = deviceScreen.formatAddress("Domain", ipEditText.text.toString())
            val ipv4Value = deviceScreen.formatAddress("IPv4", ipEditText.text.toString())
            val ipv6Value = deviceScreen.formatAddress("IPv6", ipEditText.text.toString())
            val portValue = if (!portEditText.text.isNullOrBlank()) portEditText.text.toString() else null
            val userValue = if (!userEditText.text.isNullOrBlank()) userEditText.text.toString() else null
            // The coordinates come from the shared LocationData object, not from the form.
            val longitudeValue = LocationData.longitude
            val latitudeValue = LocationData.latitude
            val passwordValue = if (!passwordEditText.text.isNullOrBlank()) passwordEditText.text.toString() else null
            val deviceDTO = DeviceDTOCreate(
                name = nameValue,
                modelId = modelId,
                isActive = true,
                host = ipv4Value,
                port = portValue,
                dDns = domainValue,
                user = userValue,
                password = passwordValue,
                longitude = longitudeValue,
                latitude = latitudeValue,
                hostV6 = ipv6Value
            )
            // Device creation runs on the IO dispatcher and the result returns to the caller's
            // context, where the views below are changed.
            val device = withContext(Dispatchers.IO) {
                deviceService.create(token, deviceDTO)
            }
            if (device == null) {
                fragment.showError(rootView)
                progressBar.visibility = View.GONE
                saveButton.visibility = View.VISIBLE
                return
            }
            // When the camera container is hidden, the device alone counts as success.
            if (fragment.cameraContainerView.visibility == View.VISIBLE) {
                val subscriptionId = spinnerItemMap[subscriptionSpinner.selectedItem.toString()]
                // rtsp stays null because this path collects no stream address.
                val cameraDTOCreate = CameraDTOCreate(
                    number = 1,
                    isActive = true,
                    rtsp = null,
                    title = null,
                    subscriptionId = subscriptionId,
                    isMovementDetection = movementSwitch.isChecked,
                    isRtmpSource = rtmpSwitch.isChecked,
                    justAdminsCanAccess = adminSwitch.isChecked,
                    systemAdminsCanAccess = null,
                    deviceId = device.id
                )
                // If camera creation fails, the error is shown, while the device created above
                // stays as it is.
                val saved = withContext(Dispatchers.IO) {
                    deviceService.createCamera(token, cameraDTOCreate)
                }
                if (saved) {
                    fragment.showSuccess(rootView)
                    progressBar.visibility = View.GONE
                    saveButton.visibility = View.VISIBLE
                } else {
                    fragment.showError(rootView)
                    progressBar.visibility = View.GONE
                    saveButton.visibility = View.VISIBLE
                }
            } else {
                fragment.showSuccess(rootView)
                progressBar.visibility = View.GONE
                saveButton.visibility = View.VISIBLE
            }
        }
    }
}
