/*
 * Checks a camera edit form in three stages when save is clicked. It then copies the form into the
 * DeviceCamDetails device DTO and a new CameraDTOUpdate, and starts UpdateDeviceCameraTask with
 * both on the IO dispatcher. The camera comes from cameraRef, a shared Ref whose element is read
 * on each click, so it reflects whatever was stored there last. The progress bar and save button
 * swap visibility before the task starts, and the task receives both views together with the
 * service and token.
 */
package br.tv.cdn.nvr.device

import android.view.View
import android.widget.ProgressBar
import android.widget.Spinner
import androidx.lifecycle.lifecycleScope
import br.tv.cdn.nvr.mosaic.GlobalVariables
import com.google.android.material.button.MaterialButton
import com.google.android.material.switchmaterial.SwitchMaterial
import com.google.android.material.textfield.TextInputEditText
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Keeps only references to widgets, lookup maps and services, and reads every value again on each
 * click, so nothing is cached between saves.
 */
class CameraSaveClickListener(val deviceCam: DeviceCamDetails, val nameField: TextInputEditText,
    val userField: TextInputEditText,
    val portField: TextInputEditText,
    val protocolSpinner: Spinner,
    val rtmpSwitch: SwitchMaterial,
    val view: View,
    val rtspField: TextInputEditText,
    val hlsField: TextInputEditText,
    val mp4Field: TextInputEditText,
    val nameInputField: TextInputEditText,
    val progressBar: ProgressBar,
    val saveButton: MaterialButton,
    val cameraRef: Ref.ObjectRef<br.tv.cdn.nvr.device.CameraDTO?>,
    val subscriptionMap: LinkedHashMap<String, Int>,
    val modelSpinner: Spinner,
    val modelMap: LinkedHashMap<String, Int>,
    val device: CreateUpdateDevice,
    val passwordField: TextInputEditText,
    val movementSwitch: SwitchMaterial,
    val adminSwitch: SwitchMaterial,
    val activeSwitch: SwitchMaterial,
    val deviceService: DeviceService,
    val token: String
): View.OnClickListener {
    override fun onClick(v: View) {
        val nameRes = nameField.text.toString()
        val userIp = userField.text.toString()
        val port = portField.text.toString()
        val protocol = protocolSpinner.selectedItem.toString()
        val isRtmpSupported = rtmpSwitch.isChecked

        val name = nameRes

        val newName = userIp
        val newPort = port

        // This rule fails only when a host, user or port is blank and the camera is neither
        // GENERIC nor RTMP. For example, GENERIC with a blank port passes here and is then checked
        // by the next rule.
        if ((name.isBlank() || newName.isBlank() || newPort.isBlank()) && (protocol != "GENERIC" && !isRtmpSupported )) {
            deviceCam.showRequiredFieldsDialog(view) // host, user or port missing and no generic or RTMP source
            return
        }

        val selectedProtocol = protocolSpinner.selectedItem.toString()
        val rtspRes = rtspField.text.toString()
        val rtmpSupported = rtmpSwitch.isChecked


        // With RTMP switched on, a GENERIC camera may be saved without an RTSP URL.
        if (selectedProtocol == "GENERIC" && rtspRes.isBlank() && !rtmpSupported) {
            deviceCam.showRequiredFieldsDialog(view) // generic camera without RTSP URL or RTMP source
            return
        }


        val hlsRes = hlsField.text.toString()
        val mp4Res = mp4Field.text.toString()
        val nameInputRes = nameInputField.text.toString()
        // The check fails only if all three fields are blank, so filling any one of them passes.
        if (hlsRes.isBlank() && mp4Res.isBlank() && nameInputRes.isBlank()) {
            deviceCam.showRequiredFieldsDialog(view) // HLS, MP4 and name all empty
            return
        }

        val progressBar = progressBar
        val saveButton = saveButton
        val camera = cameraRef.element
        val spinner = modelSpinner
        val password = passwordField
        val movementSwitch = movementSwitch
        val adminSwitch = adminSwitch
        val deviceActive = activeSwitch

        progressBar.visibility = View.VISIBLE
        saveButton.visibility = View.GONE

        // A missing camera maps number and id to 0 here, but the null check below returns before
        // those zeros reach a request.
        val camId = camera?.number ?: 0
        val camDTO = camera?.id ?: 0
        val updateCamera = CameraDTOUpdate(
            camId,
            null,
            null,
            null,
            null,
            camDTO,
            null,
            null,
            null,
            null,
            null,
            null,
            null,
            null,
            null,
            null,
            null
        )

        val deviceDTO = deviceCam.deviceDTO
        // With no camera selected, the button comes back and nothing is sent; no dialog is shown
        // in this case.
        if (camera == null) {
            progressBar.visibility = View.GONE
            saveButton.visibility = View.VISIBLE
            return
        }

        val rtspValue = rtspField.text.toString()

        updateCamera.rtsp = if (rtspValue.isNotEmpty()) rtspValue else null

        updateCamera.subscriptionId = subscriptionMap[spinner.selectedItem.toString()]
        // The model id comes from GlobalVariables.currentName, while modelSpinner only feeds the
        // subscription lookup above. A name that is missing from modelMap gives null for both
        // deviceId and modelId.
        val devId = modelMap[GlobalVariables.currentName]
        updateCamera.deviceId = devId
        deviceDTO.modelId = devId
        deviceDTO.password = null
        // The same nameField text goes to hostForType three times, once each for Domain, IPv4 and
        // IPv6, to fill the three address fields.
        deviceDTO.dDns = CreateUpdateDevice.hostForType("Domain", nameField.text.toString())
        deviceDTO.host = CreateUpdateDevice.hostForType("IPv4", nameField.text.toString())
        deviceDTO.hostV6 = CreateUpdateDevice.hostForType("IPv6", nameField.text.toString())
        val portValue = portField.text.toString()
        // Port, user and password are sent as null when empty instead of as empty text. HLS and
        // MP4 below are sent exactly as typed.
        deviceDTO.port = if (portValue.isNotEmpty()) portValue else null
        val userValue = userField.text.toString()
        deviceDTO.user = if (userValue.isNotEmpty()) userValue else null
        val passwordValue = password.text.toString()
        deviceDTO.password = if (passwordValue.isNotEmpty()) passwordValue else null

        updateCamera.hls = hlsField.text.toString()
        updateCamera.mp4 = mp4Field.text.toString()
        updateCamera.isRtmpSource = rtmpSwitch.isChecked
        updateCamera.isMovementDetection = movementSwitch.isChecked
        updateCamera.systemAdminsCanAccess = adminSwitch.isChecked

        val nameValue = nameInputField.text.toString()
        deviceDTO.name = nameValue
        deviceDTO.rtsp = rtspField.text.toString()
        updateCamera.rtsp = rtspField.text.toString()
        deviceDTO.isActive = deviceActive.isChecked
        // Coordinates are read from LocationData at click time, not when the form was opened.
        deviceDTO.latitude = LocationData.latitude
        deviceDTO.longitude = LocationData.longitude

        deviceCam.lifecycleScope.launch(
            Dispatchers.IO,
            block = UpdateDeviceCameraTask(deviceCam, view, progressBar, saveButton, deviceService, token, deviceDTO, updateCamera, camera)
        )
    }
}
