/*
 * Handles the submit button of two forms, and which form depends on the constructor that built the
 * listener. In mode 0 it builds a CameraDTOCreate from the AddCamera form and passes it to
 * submitCamera on an IO coroutine. In mode 1 it edits the DeviceDvrDetails fragment's device in
 * place and passes it to updateDevice on a main-thread coroutine. Both forms share one set of
 * fields, so several fields hold different widget types in each mode, and onClick casts them back
 * by checking mode. Before any async call the submit button is hidden and the progress bar shown;
 * a failed check shows an AlertDialog instead.
 */
package br.tv.cdn.nvr.device

import android.view.View
import android.widget.CompoundButton
import android.widget.ProgressBar
import android.widget.Spinner
import android.widget.Switch
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.text.HtmlCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import br.com.francanetrc.nuv.mobile1.R
import br.tv.cdn.nvr.mosaic.GlobalVariables
import com.google.android.material.button.MaterialButton
import com.google.android.material.switchmaterial.SwitchMaterial
import com.google.android.material.textfield.TextInputEditText
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * A single instance serves one form for its whole life, because mode is fixed at construction and
 * every cast in onClick relies on it.
 */
class DeviceFormClickListener : View.OnClickListener {

    // 0: camera form of AddCamera, 1: device form of DeviceDvrDetails
    @JvmField val mode: Int
    /**
     * The progress bar and submitButton are always toggled together with opposite visibility, so
     * exactly one of them is visible while a request is pending or idle.
     */
    @JvmField val progressBar: ProgressBar
    @JvmField val submitButton: MaterialButton
    @JvmField val addressInput: TextInputEditText
    @JvmField val fragment: Fragment
    @JvmField val nameInput: TextInputEditText
    @JvmField val portInput: TextInputEditText
    /**
     * Maps the text shown in the spinner to a model id; a label with no entry gives null, which is
     * passed on unchanged.
     */
    @JvmField val modelMap: Map<String, Int?>
    @JvmField val modelSpinner: Spinner

    // Mode 0: profile switch; mode 1: user input
    @JvmField val userInput: TextView

    // Mode 0: record switch; mode 1: password input
    @JvmField val passwordInput: TextView

    // Mode 0: allowed switch; mode 1: the CreateUpdateDevice screen
    @JvmField val payload: Any

    // Mode 0: PTZ switch; mode 1: active switch
    @JvmField val activeSwitch: CompoundButton
    /**
     * Nullable, yet each dialog and error path dereferences it with !!, so a listener built with
     * null fails as soon as one of those paths runs.
     */
    @JvmField val rootView: View?
    @JvmField val deviceService: DeviceService
    /**
     * Passed unchanged to submitCamera or updateDevice together with deviceService.
     */
    @JvmField val token: String

    /**
     * Mode 0 constructor: the four switches go into fields named for text inputs or payload, and
     * onClick casts them back to SwitchMaterial.
     */
    constructor(
        progressBar: ProgressBar,
        submitButton: MaterialButton,
        addressInput: TextInputEditText,
        fragment: AddCamera,
        nameInput: TextInputEditText,
        portInput: TextInputEditText,
        modelMap: LinkedHashMap<String, Int?>,
        modelSpinner: Spinner,
        profileSwitch: SwitchMaterial,
        recordSwitch: SwitchMaterial,
        allowedSwitch: SwitchMaterial,
        ptzSwitch: SwitchMaterial,
        rootView: View?,
        deviceService: DeviceService,
        token: String
    ) {
        // Any constructor that sets a mode here must also store the widget types that onClick
        // casts for that mode, or the casts throw ClassCastException.
        this.mode = 0
        this.progressBar = progressBar
        this.submitButton = submitButton
        this.addressInput = addressInput
        this.fragment = fragment
        this.nameInput = nameInput
        this.portInput = portInput
        this.modelMap = modelMap
        this.modelSpinner = modelSpinner
        this.userInput = profileSwitch
        this.passwordInput = recordSwitch
        this.payload = allowedSwitch
        this.activeSwitch = ptzSwitch
        this.rootView = rootView
        this.deviceService = deviceService
        this.token = token
    }

    /**
     * Mode 1 constructor: the fields hold text inputs and a plain Switch, and the
     * CreateUpdateDevice screen is kept in payload.
     */
    constructor(
        fragment: DeviceDvrDetails,
        modelSpinner: Spinner,
        addressInput: TextInputEditText,
        rootView: View?,
        nameInput: TextInputEditText,
        portInput: TextInputEditText,
        userInput: TextInputEditText,
        progressBar: ProgressBar,
        submitButton: MaterialButton,
        passwordInput: TextInputEditText,
        createUpdate: CreateUpdateDevice,
        activeSwitch: Switch,
        modelMap: LinkedHashMap<String, Int>,
        deviceService: DeviceService,
        token: String
    ) {
        this.mode = 1
        this.fragment = fragment
        this.modelSpinner = modelSpinner
        this.addressInput = addressInput
        this.rootView = rootView
        this.nameInput = nameInput
        this.portInput = portInput
        this.userInput = userInput
        this.progressBar = progressBar
        this.submitButton = submitButton
        this.passwordInput = passwordInput
        this.payload = createUpdate
        this.activeSwitch = activeSwitch
        this.modelMap = modelMap
        this.deviceService = deviceService
        this.token = token
    }

    override fun onClick(v: View?) {
        if(mode == 0){
            // The progress bar is shown before validation, so every failing branch below must
            // restore it and the button.
            var fragment = fragment as AddCamera
            progressBar.visibility = View.VISIBLE
            submitButton.visibility = View.GONE

            // Only the address field is required here; its text is turned into an Int by toInt and
            // becomes the first CameraDTOCreate argument.
            if (addressInput.text.toString().length > 0) {

                fragment.device?.let {
                    val item = CameraDTOCreate(
                        addressInput.text.toString().toInt(),
                        true,
                        portInput.text.toString(),
                        nameInput.text.toString(),
                        (payload as SwitchMaterial).isChecked,
                        modelMap[modelSpinner.selectedItem.toString()],
                        (userInput as SwitchMaterial).isChecked,
                        (passwordInput as SwitchMaterial).isChecked,
                        fragment.device!!.id,
                        (activeSwitch as SwitchMaterial).isChecked
                    )
                    fragment.lifecycleScope.launch(Dispatchers.IO) {
                        submitCamera(deviceService, token, item, fragment, rootView, progressBar, submitButton)
                    }
                } ?: run {
                    // With no selected device there is nothing to attach the camera to, so an
                    // error dialog is shown and the button comes back.
                    fragment.showErrorDialog(rootView!!)
                    progressBar.visibility = View.GONE
                    submitButton.visibility = View.VISIBLE
                }
            } else {
                val builder = AlertDialog.Builder(rootView!!.context)
                builder.apply {
                    // The title is wrapped in bold tags and parsed by HtmlCompat, so it renders
                    // bold in the dialog.
                    setTitle(HtmlCompat.fromHtml("<b>"+fragment.getString(R.string.atention)+"</b>", HtmlCompat.FROM_HTML_MODE_LEGACY))
                    setMessage(HtmlCompat.fromHtml(fragment.getString(R.string.obrigatory_fields), HtmlCompat.FROM_HTML_MODE_LEGACY))
                    setPositiveButton(fragment.getString(R.string.ok), DialogButtonListener(0))
                }.show()
                progressBar.visibility = View.GONE
                submitButton.visibility = View.VISIBLE
            }
        }else{
            // Mode 1 checks the input before it shows the progress bar, so the early returns below
            // need not restore any visibility.
            val fragment = fragment as DeviceDvrDetails

            fragment.device?.let {
                // A device whose selected model is GENERIC skips both checks and is saved even
                // with empty fields.
                if(!(modelSpinner.selectedItem.toString() == "GENERIC")) {
                    if (addressInput.text.toString().length == 0) {
                        val builder = AlertDialog.Builder(rootView!!.context)
                        builder.apply {
                            setTitle(
                                HtmlCompat.fromHtml(
                                    "" + fragment.getString(R.string.atention), HtmlCompat.FROM_HTML_MODE_LEGACY
                                )
                            )
                            setMessage(
                                HtmlCompat.fromHtml(
                                    fragment.getString(R.string.need_ip_address_v4_v6), HtmlCompat.FROM_HTML_MODE_LEGACY
                                )
                            )
                            setPositiveButton(
                                fragment.getString(R.string.ok),
                                DialogButtonListener(0)
                            )
                        }.show()
                        return
                    }

                    // This blocks only when all three fields are empty; for example, a port of
                    // "554" with empty name and user passes.
                    if (nameInput.text.toString().length == 0 && portInput.text.toString().length == 0 && userInput.text.toString().length == 0) {
                        val builder = AlertDialog.Builder(rootView!!.context)
                        builder.apply {
                            setTitle(
                                HtmlCompat.fromHtml(
                                    "" + fragment.getString(R.string.atention), HtmlCompat.FROM_HTML_MODE_LEGACY
                                )
                            )
                            setMessage(
                                HtmlCompat.fromHtml(
                                    fragment.getString(R.string.obrigatory_fields), HtmlCompat.FROM_HTML_MODE_LEGACY
                                )
                            )
                            setPositiveButton(
                                fragment.getString(R.string.ok),
                                DialogButtonListener(0)
                            )
                        }.show()

                        return
                    }
                }
                progressBar.visibility = View.VISIBLE
                submitButton.visibility = View.GONE

                // device is read again here and its fields are changed in place, so the fragment's
                // copy holds the edits even before updateDevice runs.
                fragment.device?.let { device ->
                    var senha: String? = null

                    if (passwordInput.text.toString() != "") {
                        senha = passwordInput.text.toString()
                        // A newly typed password clears rtsp on the device.
                        device.rtsp = null
                    }
                    // The same address text goes to addressOfType three times, once each for
                    // Domain, IPv4 and IPv6, and each result replaces the stored value.
                    device.dDns = CreateUpdateDevice.addressOfType("Domain", addressInput.text.toString())
                    device.host = CreateUpdateDevice.addressOfType("IPv4", addressInput.text.toString())
                    device.hostV6 = CreateUpdateDevice.addressOfType("IPv6", addressInput.text.toString())
                    // An empty port, user, password or name keeps the device's current value
                    // rather than clearing it.
                    if (portInput.text.toString() != "") {
                        device.port = portInput.text.toString()
                    }
                    if (userInput.text.toString() != "") {
                        device.user = userInput.text.toString()
                    }
                    if (passwordInput.text.toString() != "") {
                        device.password = passwordInput.text.toString()
                    }
                    if (nameInput.text.toString() != "") {
                        device.name = nameInput.text.toString()
                    }

                    device.isActive = activeSwitch.isChecked
                    // Coordinates are copied from LocationData each time, whether or not the user
                    // changed anything.
                    device.latitude = LocationData.latitude
                    device.longitude = LocationData.longitude
                    // The final password is senha: the typed text, or the stored one when the
                    // field is blank.
                    device.password = senha ?: device.password
                    device.isActive = activeSwitch.isChecked
                    // The model id is looked up from GlobalVariables.currentName, not from the
                    // spinner used in the GENERIC check above.
                    device.modelId = modelMap[GlobalVariables.currentName]

                    // This is a new CoroutineScope on Dispatchers.Main, not the fragment's
                    // lifecycleScope, so the fragment's lifecycle does not cancel it.
                    CoroutineScope(Dispatchers.Main).launch {
                        updateDevice(
                            fragment,
                            rootView,
                            progressBar,
                            submitButton,
                            deviceService,
                            token,
                            device
                        )
                    }
                }
            }
        }
    }
}
