/*
 * Holds the background steps of the device screens, most of them returned as suspend lambdas that
 * the fragments pass to launch. Each one does its network work on the dispatcher it was launched
 * on, or inside withContext(IO), then switches to Main. There it restores the progress bar and
 * button and toasts the outcome. On success it calls openDevices, which refreshes the cached lists
 * and replaces the screen with Devices.
 */
package br.tv.cdn.nvr.device

import android.content.Context
import android.text.Spanned
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.Spinner
import android.widget.Toast
import androidx.core.text.HtmlCompat
import androidx.fragment.app.Fragment
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import br.com.francanetrc.nuv.mobile1.R
import br.tv.cdn.nvr.MainActivity
import br.tv.cdn.nvr.utils.Status
import com.google.android.material.button.MaterialButton
import com.google.android.material.switchmaterial.SwitchMaterial
import com.google.android.material.textfield.TextInputEditText
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Text with HTML markup (the dialog strings carry <b>) as styled text. */
fun String.asText(): Spanned = HtmlCompat.fromHtml(this, HtmlCompat.FROM_HTML_MODE_LEGACY)

/** The save of the new-device form: SaveDeviceAction with the form's widgets. */
fun SaveDeviceTask(
    modelMap: LinkedHashMap<String, Int>, owner: CreateUpdateDevice, urlField: TextInputEditText,
    view: View, progressBar: ProgressBar, saveButton: MaterialButton, nameField: TextInputEditText,
    deviceService: DeviceService, token: String, subscriptionMap: LinkedHashMap<String, Int>, spinner: Spinner,
    rtmpSwitch: SwitchMaterial, movementSwitch: SwitchMaterial,
    adminSwitch: SwitchMaterial, addressField: TextInputEditText,
    portField: TextInputEditText, userField: TextInputEditText,
    device: CreateUpdateDevice, passwordField: TextInputEditText
): suspend CoroutineScope.() -> Unit = {
    SaveDeviceAction(
        modelMap, owner, urlField, view, progressBar, saveButton, nameField, deviceService, token, subscriptionMap, spinner,
        rtmpSwitch, movementSwitch, adminSwitch, addressField, portField, userField, device, passwordField
    ).run()
}

/** The DVR's cameras, all of them when checked, else only the active ones, into the screen's list. */
fun DvrCheckedChangeTask(
    isChecked: Boolean, itemList: MutableList<DeviceDTO?>, dvrDetails: DeviceDvrDetails, view: View, layout: LinearLayout, progressBar: ProgressBar
): suspend CoroutineScope.() -> Unit = {
    val context = view.context
    val token = PreferenceManager.getDefaultSharedPreferences(context).getString("token", "") ?: ""
    val service = DeviceService(context)
    val cameras = itemList.filterNotNull().flatMap { device -> service.getCams(device.id, token).orEmpty() }
        .filter { isChecked || it.isActive == true }
    withContext(Dispatchers.Main) {
        // The cameras were fetched entry by entry on the launching dispatcher; from here on, on
        // Main, the views are updated. Example: of three cameras with one inactive, two rows show
        // unchecked and three show checked; with none, the no-devices layout shows instead.
        val recyclerView = view.findViewById<RecyclerView>(R.id.cameras_recycler_view)
        layout.visibility = if (cameras.isEmpty()) View.VISIBLE else View.GONE
        recyclerView.visibility = if (cameras.isEmpty()) View.GONE else View.VISIBLE
        recyclerView.layoutManager = LinearLayoutManager(context)
        // The adapter is replaced only while the fragment still has its device.
        dvrDetails.device?.let { recyclerView.adapter = CameraAdapter(cameras, it, dvrDetails.parentFragmentManager) }
        progressBar.visibility = View.GONE
    }
}

/**
 * Deletes the DVR shown by the fragment.
 */
fun DeleteDvrDeviceTask(fragment: DeviceDvrDetails, token: String, view: View, progressBar: ProgressBar, deleteButton: Button): suspend CoroutineScope.() -> Unit = {
    deleteDeviceAndBack(fragment, fragment.device?.id, token, view, progressBar, deleteButton)
}

/**
 * The same for a camera-type device's screen, using its deviceDTO id.
 */
fun DeleteCamDeviceTask(fragment: DeviceCamDetails, token: String, view: View, progressBar: ProgressBar, deleteButton: Button): suspend CoroutineScope.() -> Unit = {
    deleteDeviceAndBack(fragment, fragment.deviceDTO.id, token, view, progressBar, deleteButton)
}

/** Deletes the device, then reloads the cached lists and opens Devices; on failure the button returns. */
private suspend fun deleteDeviceAndBack(fragment: Fragment, id: Int?, token: String, view: View, progressBar: ProgressBar, deleteButton: Button) {
    // A null id short-circuits to false with no request, so the failure toast shows.
    val deleted = id != null && DeviceService(view.context).deleteDevice(id, token)
    withContext(Dispatchers.Main) {
        // Both outcomes hide the spinner and bring the button back before the toast.
        progressBar.visibility = View.GONE
        deleteButton.visibility = View.VISIBLE
        if (deleted) {
            Toast.makeText(view.context, R.string.success_delete_device, Toast.LENGTH_SHORT).show()
            openDevices(fragment, view.context)
        } else {
            Toast.makeText(view.context, R.string.error_delete_cam, Toast.LENGTH_SHORT).show()
        }
    }
}

/** Reloads the cached lists and shows the device list again. */
internal fun openDevices(fragment: Fragment, context: Context) {
    // updateData blocks the calling thread until its worker finishes, so the caller waits here for
    // the refreshed lists.
    MainActivity().updateData(context)
    val fragmentManager = fragment.parentFragmentManager
    // The pop is queued before the replace, so the current screen leaves the stack first and Back
    // from Devices goes to the screen before it.
    fragmentManager.popBackStack()
    fragmentManager.beginTransaction().replace(R.id.nav_container, Devices(), null).addToBackStack(null).commit()
}

/** The camera form of a camera-type device: PUT the device, then its camera. */
fun UpdateDeviceCameraTask(
    deviceCam: DeviceCamDetails, view: View, progressBar: ProgressBar, saveButton: MaterialButton, deviceService: DeviceService,
    token: String, deviceDTO: DeviceDTO, updateCamera: CameraDTOUpdate, camera: CameraDTO
): suspend CoroutineScope.() -> Unit = {
    val deviceResult = deviceService.update(token, deviceDTO, deviceDTO.id)
    val result = if (deviceResult.status == Status.ERROR) deviceResult else deviceService.updateCamera(token, updateCamera, camera.id)
    withContext(Dispatchers.Main) {
        // The camera PUT runs only after the device PUT succeeds; a device error is shown with its
        // own message and the camera is left unchanged.
        progressBar.visibility = View.GONE
        saveButton.visibility = View.VISIBLE
        if (result.status == Status.ERROR) {
            Toast.makeText(view.context, result.message, Toast.LENGTH_SHORT).show()
        } else {
            Toast.makeText(view.context, R.string.success_update_device, Toast.LENGTH_SHORT).show()
            openDevices(deviceCam, view.context)
        }
    }
}

/** The device list filtered by the "show all" switch (deviceModels: device id -> is a camera). */
suspend fun refreshDevices(
    isChecked: Boolean, devices: Ref.ObjectRef<*>, fragment: Devices, view: View, layout: LinearLayout, loading: ProgressBar,
    deviceModels: MutableMap<String, Boolean>
) {
    // devices.element is taken to hold a List<DeviceDTO> or null; a null passes a null list on to
    // loadCheckedDevices.
    @Suppress("UNCHECKED_CAST")
    val list = (devices.element as List<DeviceDTO>?)?.toMutableList()
    // Example: {"12": true, "x": false, "30": false} becomes {12: "camera", 30: "dvr"}; ids that
    // are not numbers are dropped.
    val types = deviceModels.entries.mapNotNull { (id, camera) -> id.toIntOrNull()?.let { it to if (camera) "camera" else "dvr" } }.toMap()
    loadCheckedDevices(isChecked, list, fragment, view, layout, loading, types)
}

/** The DVR form's save: PUT the device; success reloads the lists and opens Devices. */
suspend fun updateDevice(
    fragment: DeviceDvrDetails, rootView: View?, progressBar: ProgressBar, submitButton: MaterialButton,
    deviceService: DeviceService, token: String, device: DeviceDTO
) {
    // Only the request leaves the caller's thread; the view updates below need the caller to be
    // running on Main.
    val result = withContext(Dispatchers.IO) { deviceService.update(token, device, device.id) }
    progressBar.visibility = View.GONE
    submitButton.visibility = View.VISIBLE
    // Without a root view the button comes back, but no toast or navigation follows.
    val context = rootView?.context ?: return
    if (result.status == Status.ERROR) {
        Toast.makeText(context, result.message, Toast.LENGTH_SHORT).show()
    } else {
        Toast.makeText(context, R.string.success_update_device, Toast.LENGTH_SHORT).show()
        openDevices(fragment, context)
    }
}

/** The add-camera form's save (AddCamera.submitCamera with the form's views). */
suspend fun submitCamera(
    service: DeviceService, token: String, item: CameraDTOCreate, fragment: AddCamera, rootView: View?,
    progressBar: ProgressBar, submitButton: MaterialButton
) {
    // rootView must not be null here; the !! throws otherwise.
    fragment.submitCamera(service, token, item, rootView!!, progressBar, submitButton)
}
