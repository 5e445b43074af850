/*
 * Shows and edits one device together with the first camera the server returns for it. onCreate
 * decodes the device from the fragment arguments and loads cached lists (cameras, models,
 * manufacturers, subscriptions) from shared preferences; onCreateView then fetches the device's
 * cameras, fills the form, and wires the manufacturer, model and subscription spinners and the
 * favorite, record, delete and update buttons. State is shared between setup and the listeners:
 * hostType is set while filling the form and read on update, and lastCam is captured by every
 * camera-dependent listener. Update sends the device first and the camera second, and opens the
 * Devices screen only after both succeed. onDestroyView deletes every file in
 * GlobalVariables.pendingList.
 */
package br.tv.cdn.nvr.device

import android.annotation.SuppressLint
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.Html
import android.text.InputFilter
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RadioButton
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.preference.PreferenceManager
import br.com.francanetrc.nuv.mobile1.R
import br.tv.cdn.nvr.MainActivity
import br.tv.cdn.nvr.ResponseGridDTO
import br.tv.cdn.nvr.mosaic.GlobalVariables
import br.tv.cdn.nvr.utils.Status
import br.tv.cdn.nvr.utils.ThumbService
import com.bumptech.glide.Glide
import com.bumptech.glide.RequestBuilder
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.fasterxml.jackson.module.kotlin.readValue
import com.google.android.material.button.MaterialButton
import com.google.android.material.switchmaterial.SwitchMaterial
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.google.android.material.textview.MaterialTextView
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File
import kotlin.jvm.internal.Ref

/**
 * Shadowing is suppressed because the nested listeners redeclare names from onCreateView: each
 * listener's view parameter, the local selected in two listeners, and the camConfig declared
 * inside the non-admin block.
 */
@Suppress("NAME_SHADOWING")
class DeviceCamDetails : Fragment() {
    /**
     * Decoded in onCreate from the "deviceDTO" argument, so onCreate must run before onCreateView
     * reads it; the update sends a copy of it with the edited fields.
     */
    lateinit var deviceDTO: DeviceDTO
    /**
     * Read from the "is_admin" preference and false when that key is absent; when false,
     * onCreateView hides the update and delete buttons and disables most inputs.
     */
    var isAdmin = false
    lateinit var devices: List<DeviceDTO>
    lateinit var cams: List<CameraDTO>
    /**
     * Used twice: to find the device's own model by modelId, and to build the model choices for
     * the selected manufacturer.
     */
    lateinit var models: List<DeviceModelDTO?>
    /**
     * Fills the manufacturer spinner; entries with a null name are left out of the list but still
     * go into the id map.
     */
    lateinit var manufactures: List<DeviceManufactureDTO?>
    /**
     * Its available entries and the used entry matching the camera's current plan decide which
     * plans the subscription spinner offers.
     */
    lateinit var subscriptionsTribe: TribeSubscriptionDTO
    /**
     * Looked up by id to get each plan's name and value for the subscription spinner and the
     * period check.
     */
    lateinit var subscriptions: List<OrganizationSubscriptionsDTO?>
    // Which address field the host input edits: "IPv6", "IPv4" or "Domain".
    private var hostType = ""

    /**
     * Builds the title and message from string resources parsed as legacy HTML; the OK button only
     * dismisses. Called by the update button when a required field is empty.
     */
    fun showRequiredFieldsDialog(view: View) {
        val builder = AlertDialog.Builder(view.context)
        builder.setTitle(Html.fromHtml("" + getString(R.string.atention), Html.FROM_HTML_MODE_LEGACY))
        builder.setMessage(Html.fromHtml(getString(R.string.obrigatory_fields), Html.FROM_HTML_MODE_LEGACY))
        builder.setPositiveButton(getString(R.string.ok)) { _, _ -> }
        builder.show()
    }

    // Splits right after the first occurrence of the delimiter; the delimiter stays in the first part.
    fun splitAtDelimiter(str: String, delimiter: String): List<String> {
        // Each character is compared as a one-character string, so only a single-character
        // delimiter can match. Example: ("a:b:c", ":") finds index 1 and returns ["a:", "b:c"];
        // with no match the whole string comes back as a one-element list.
        val index = str.indices.firstOrNull { i -> (str[i].toString() == delimiter) } ?: return listOf(str)
        return listOf(str.substring(0, index + 1), str.substring(index + 1))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(requireContext())

        val deviceJson = arguments?.getString("deviceDTO")
        // The argument holds JSON and Jackson turns it into DeviceDTO.
        deviceDTO = jacksonObjectMapper().readValue<DeviceDTO>(deviceJson.toString())
        isAdmin = sharedPreferences.getBoolean("is_admin", false)

        val gson = Gson()
        // The anonymous TypeToken keeps the generic element type for Gson. The default "" makes
        // Gson return null for a missing key, and the !! then throws, so each of these preference
        // keys must already be stored before this fragment is created.
        cams = sharedPreferences.getString("cams", "")?.let { gson.fromJson<List<CameraDTO>>(it, object : TypeToken<List<CameraDTO>>(){}.type) }!!
        devices = sharedPreferences.getString("devices", "")?.let { gson.fromJson<List<DeviceDTO>>(it, object : TypeToken<List<DeviceDTO>>(){}.type) }!!
        models = sharedPreferences.getString("models", "")?.let { gson.fromJson<List<DeviceModelDTO?>>(it, object : TypeToken<List<DeviceModelDTO?>>(){}.type) }!!
        sharedPreferences.getString("grids", "")?.let { gson.fromJson<ResponseGridDTO>(it, object : TypeToken<ResponseGridDTO>(){}.type) }!!
        manufactures = sharedPreferences.getString("manufactures", "")?.let { gson.fromJson<List<DeviceManufactureDTO?>>(it, object : TypeToken<List<DeviceManufactureDTO?>>(){}.type) }!!
        subscriptionsTribe = sharedPreferences.getString("subscriptionsTribe", "")?.let { gson.fromJson<TribeSubscriptionDTO>(it, object : TypeToken<TribeSubscriptionDTO>(){}.type) }!!
        subscriptions = sharedPreferences.getString("subscriptions", "")?.let { gson.fromJson<List<OrganizationSubscriptionsDTO?>>(it, object : TypeToken<List<OrganizationSubscriptionsDTO?>>(){}.type) }!!
    }

    @SuppressLint("ResourceAsColor")
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The !! means this fragment must be hosted by an AppCompatActivity; the action bar gets
        // an up arrow.
        val themeActivity = activity as AppCompatActivity?
        val actionBar = themeActivity!!.supportActionBar
        actionBar?.setDisplayHomeAsUpEnabled(true)
        val view = inflater.inflate(R.layout.device_cam_details, container, false)
        val btnDelete = view.findViewById<Button>(R.id.delete)
        btnDelete.backgroundTintList = ColorStateList.valueOf(Color.parseColor("#F44336"))
        val btnFavorite = view.findViewById<Button>(R.id.favorite)
        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(requireContext())
        val token = sharedPreferences.getString("token", "")!!
        val cameraEventService = CameraEventService(requireContext())
        val deviceService = DeviceService(requireContext())

        // This call runs directly on the thread building the view. Only the first camera returned
        // is shown and edited; lastCam stays null when the list is null or empty.
        val deviceCams = deviceService.getCams(deviceDTO.id, token)
        var lastCam: CameraDTO? = null

        val camConfig = view.findViewById<LinearLayout>(R.id.config)
        if (deviceCams != null && deviceCams.isNotEmpty()) {
            lastCam = deviceCams[0]
        } else {
            // The Devices screen is queued in place of this one, but building this view continues
            // with lastCam null, so every camera-dependent step below is skipped.
            Toast.makeText(view.context, getString(R.string.error_load_cam_details), Toast.LENGTH_SHORT).show()
            activity?.supportFragmentManager?.let { fragmentManager ->
                val fragmentTransaction = fragmentManager.beginTransaction()
                fragmentTransaction.replace(R.id.nav_container, Devices(), null)
                fragmentTransaction.addToBackStack(null)
                fragmentTransaction.commit()
            }
        }

        var isFavorite = false
        btnFavorite.text = this.getText(R.string.favorite_btn)
        // A match against the camera id marks the camera as favorite and switches the button label
        // to the remove text.
        GlobalVariables.favorites?.let { currentFavorites ->
            for (favorite in currentFavorites) {
                if (lastCam?.id == favorite.cameraId) {
                    isFavorite = true
                    btnFavorite.text = this.getText(R.string.favorite_btn_rm)
                }
            }
        }
        // The Ref holders give the listener mutable boxes for the favorite flag and the camera
        // instead of plain captured values.
        btnFavorite.setOnClickListener(
            FavoriteToggleListener(Ref.BooleanRef().apply { element = isFavorite }, btnFavorite, this, sharedPreferences, Ref.ObjectRef<CameraDTO?>().apply { element = lastCam }, view, 1)
        )
        val cameraImageView = view.findViewById<ImageView>(R.id.cameraImageView)
        // The thumbnail is downloaded only when there is a camera id, and this happens on the
        // thread building the view.
        val thumbFile: File? = lastCam?.id?.let {
            ThumbService.downloadThumbnail(it, token)
        }
        val requestManager = Glide.with(cameraImageView.context)

        // When there is no file, Glide is given a null model, which clears the image view instead
        // of leaving older content in it.
        val requestBuilder: RequestBuilder<Drawable> = if (thumbFile != null) {
            requestManager.load(thumbFile)
        } else {
            requestManager.load(null as String?)
        }
        requestBuilder.into(cameraImageView)

        val statusSwitch = view.findViewById<SwitchMaterial>(R.id.statusSwitch)
        // A null isActive shows as off; the click handler only clears focus, and the switch's
        // state is read when updating.
        statusSwitch.isChecked = (deviceDTO.isActive == true)
        statusSwitch.setOnClickListener {
            view.clearFocus()
        }

        val systemAdminHaveAccess = view.findViewById<SwitchMaterial>(R.id.systemAdminHaveAccess)
        if (lastCam != null) {
            // A null flag shows as off; without a camera the switch keeps its layout default.
            systemAdminHaveAccess.isChecked = (lastCam.systemAdminsCanAccess == true)
        }

        val cameraTitle = view.findViewById<MaterialTextView>(R.id.title)
        if (deviceDTO.name != "") { cameraTitle.text = deviceDTO.name }

        val deviceName = view.findViewById<TextInputEditText>(R.id.deviceName)
        if (deviceDTO.name != "") { deviceName.setText(deviceDTO.name) }

        val host = view.findViewById<TextInputEditText>(R.id.host)
        // The host field shows IPv6 first, then IPv4, then the domain. It records which one it
        // used in hostType, and the update below writes the edited host back only into that
        // field. If all three are empty, hostType stays "" and none of them takes the edit.
        if (!deviceDTO.hostV6.isNullOrEmpty()) {
            host.setText(deviceDTO.hostV6);  hostType = "IPv6"
        } else if (!deviceDTO.host.isNullOrEmpty()) {
            host.setText(deviceDTO.host);  hostType = "IPv4"
        } else if (!deviceDTO.dDns.isNullOrEmpty()) {
            host.setText(deviceDTO.dDns);  hostType = "Domain"
        }

        val port = view.findViewById<TextInputEditText>(R.id.port)
        if (deviceDTO.port != "") { port.setText(deviceDTO.port) }

        val user = view.findViewById<TextInputEditText>(R.id.user)
        if (deviceDTO.user != "") { user.setText(deviceDTO.user) }

        val pass = view.findViewById<TextInputEditText>(R.id.pass)

        val createCam = CreateUpdateDevice()
        val hostField: TextInputLayout = view.findViewById(R.id.host_field)
        // The hint switches to the required-field text while the host is blank; the watcher below
        // keeps it in sync as the user types.
        hostField.hint = getString(if (host.text.toString().isBlank()) R.string.host_obrigatory else R.string.host)

        host.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                hostField.hint = getString(if (s.toString().isBlank()) R.string.host_obrigatory else R.string.host)
            }
        })

        // Replaces any filters on the port field with the port limit defined in
        // CreateUpdateDevice.
        port.filters = arrayOf<InputFilter>(createCam.inputFilterMaxPortNumber(view))

        val hls = view.findViewById<TextInputEditText>(R.id.hls)
        if (lastCam != null) { hls.setText(lastCam.hls) }

        val recordTitle = view.findViewById<TextView>(R.id.recordTitle)

        val lat = deviceDTO.latitude
        val lon = deviceDTO.longitude
        // LocationData is shared and the update sends whatever it holds at click time, so a device
        // without coordinates is saved as 0.0, 0.0 unless something changes LocationData first.
        // The map opens only when both values exist.
        LocationData.latitude = lat ?: 0.0
        LocationData.longitude = lon ?: 0.0
        if (lat != null && lon != null) {
            OpenStreetMap().startMap(view, lat, lon, requireActivity())
        }

        val progressBar = view.findViewById<ProgressBar>(R.id.progressBar)
        val btnUpdate = view.findViewById<MaterialButton>(R.id.update)
        val progressBarDelete = view.findViewById<ProgressBar>(R.id.progressBarDelete)

        // The button gives way to a spinner until the server answers, and both are restored
        // whichever way the delete ends.
        btnDelete.setOnClickListener {
            btnDelete.visibility = View.GONE
            progressBarDelete.visibility = View.VISIBLE

            // The delete runs on the IO dispatcher, and its result is handled on Main because
            // toasts and views must be touched there.
            lifecycleScope.launch(Dispatchers.IO) {
                val deleted = DeviceService(requireContext()).deleteDevice(deviceDTO.id, token)
                withContext(Dispatchers.Main) {
                    if (deleted) {
                        Toast.makeText(view.context, getString(R.string.success_delete_device), Toast.LENGTH_SHORT).show()
                        MainActivity().refreshData(view.context)
                        val fragmentManager = (view.context as AppCompatActivity).supportFragmentManager
                        // The current entry is popped before a fresh Devices screen is pushed, so
                        // Back does not return to the deleted device.
                        fragmentManager.popBackStack()
                        val fragmentTransaction = fragmentManager.beginTransaction()
                        fragmentTransaction.replace(R.id.nav_container, Devices(), null)
                        fragmentTransaction.addToBackStack(null)
                        fragmentTransaction.commit()
                    } else {
                        Toast.makeText(view.context, getString(R.string.error_delete_cam), Toast.LENGTH_SHORT).show()
                    }
                    progressBarDelete.visibility = View.GONE
                    btnDelete.visibility = View.VISIBLE
                }
            }
        }

        val mp4 = view.findViewById<TextInputEditText>(R.id.mp4)
        if (lastCam != null) {mp4.setText(lastCam.mp4) }

        val rtmpPush = view.findViewById<SwitchMaterial>(R.id.rtmpPush)
        // Only an explicit true turns on RTMP push; it also hides the config layout, because a
        // pushed stream has no pull settings.
        if (lastCam?.isRtmpSource != null && lastCam.isRtmpSource != false) {
            rtmpPush.isChecked = true
            camConfig.visibility = View.GONE
        }

        val motionDetection = view.findViewById<SwitchMaterial>(R.id.motion_detection)
        if (lastCam?.isMovementDetection != null && lastCam.isMovementDetection != false) {
            motionDetection.isChecked = true
        }

        // The event lookup runs on IO with the device id, and the switch visibility is set on
        // Main: shown when the service reports an event, hidden otherwise.
        lifecycleScope.launch(Dispatchers.IO) {
            val hasEvent = cameraEventService.hasEvent(deviceDTO.id)
            lifecycleScope.launch(Dispatchers.Main) {
                motionDetection.visibility = if (hasEvent) View.VISIBLE else View.GONE
            }
        }

        val rtsp = view.findViewById<TextInputEditText>(R.id.rtsp)
        val rtmpInput = view.findViewById<TextInputEditText>(R.id.rtmpText)
        // The RTSP and RTMP inputs are exclusive; the initial state follows the switch, and the
        // listener at rtmpPush keeps them exclusive afterwards.
        if (rtmpPush.isChecked) {
            rtsp.visibility = View.GONE
            rtmpInput.visibility = View.VISIBLE
        } else {
            rtmpInput.visibility = View.GONE
            rtsp.visibility = View.VISIBLE
        }
        if (lastCam != null) { rtsp.setText(lastCam.rtsp) }
        if (lastCam != null) { rtmpInput.setText(lastCam.rtmp) }

        var selected: String

        // Indexes the cached subscriptions by id so tribe entries, which carry only
        // subscriptionId, can be turned into names and values.
        val subValuesMap = mapOf<Int?, OrganizationSubscriptionsDTO?>().toMutableMap()
        for (sub in subscriptions) {
            subValuesMap[sub?.id] = sub
        }

        val subscriptionsMap = mapOf<String?, Int?>().toMutableMap()
        val subscriptionsValueMap = mapOf<Int?, Int?>().toMutableMap()
        val subscriptionsSpinner = view.findViewById<Spinner>(R.id.subscriptions)
        val subList = mutableListOf<String?>()

        // "Sem plano" maps to null and is always the first option, so choosing it sends a null
        // subscriptionId on update.
        subscriptionsMap["Sem plano"] = null
        subList.add("Sem plano")

        // Only available plans with both a name and an id become options; each plan's value is
        // stored next to its id for the period check.
        for (tribeSub in subscriptionsTribe.available) {
            val subscription = subValuesMap[tribeSub.subscriptionId]
            if (subscription?.name != null && subscription.id != null) {
                subscriptionsMap[subscription.name] = subscription.id
                subscriptionsValueMap[subscription.id] = subscription.value
                subList.add(subscription.name)
            }
        }
        // A used plan is added only if it is the camera's current one, so that plan stays
        // selectable although it is no longer available; the contains check keeps names from
        // repeating.
        for (tribeSub in subscriptionsTribe.used) {
            if (lastCam?.subscriptionId == tribeSub.subscriptionId) {
                val subscription = subValuesMap[tribeSub.subscriptionId]
                if (!subList.contains(subscription?.name) && subscription?.name != null && subscription.id != null
                ) {
                    subscriptionsMap[subscription.name] = subscription.id
                    subscriptionsValueMap[subscription.id] = subscription.value
                    subList.add(subscription.name)
                }
            }
        }
        val subAdapter = ArrayAdapter(view.context, R.layout.item_line, subList)
        subscriptionsSpinner.adapter = subAdapter
        selected = ""
        // The map keeps insertion order, so the last name whose id equals the camera's
        // subscriptionId wins. A null subscriptionId, or no camera at all, matches "Sem plano".
        for ((subName, subId) in subscriptionsMap) {
            if (subId == lastCam?.subscriptionId) { selected = subName!! }
        }
        subscriptionsSpinner.setSelection(subAdapter.getPosition(selected))
        // selected is empty only when the camera's plan id matches no listed option; the record
        // button and title are then hidden below.
        val hasSubscription = (selected != "")

        val modelSpinner = view.findViewById<Spinner>(R.id.model)
        val manufactureSpinner = view.findViewById<Spinner>(R.id.manufacturer)

        val manufactureList = mutableListOf<String?>()
        val manufactureMap = mutableMapOf<Int?, DeviceManufactureDTO?>()
        // Manufacturer names fill the spinner in cache order while the map allows lookup by
        // manufacturerId.
        for (manufacture in manufactures) {
            manufactureMap[manufacture?.id] = manufacture
            manufacture?.name?.let { manufactureList.add(it) } }
        val manufactureAdapter = ArrayAdapter(view.context, R.layout.item_line, manufactureList)
        manufactureSpinner.adapter = manufactureAdapter

        val filteredModels = mutableListOf<DeviceModelDTO?>()
        // Finds the device's model by modelId and preselects its manufacturer; with no match the
        // first manufacturer is used.
        for (model in models) { if (deviceDTO.modelId == model?.id) { filteredModels.add(model) } }
        val indexList = mutableListOf<Int>()
        for (model in filteredModels) {
            val manufacture = manufactureMap[model?.manufacturerId]
            indexList.add(
                manufactureAdapter.getPosition(manufacture?.name)
            )
        }

        val defaultSelection = if (indexList.isNotEmpty()) indexList[0] else 0
        manufactureSpinner.setSelection(defaultSelection)
        val option1 = view.findViewById<RadioButton>(R.id.modelOption1)
        val option2 = view.findViewById<RadioButton>(R.id.modelOption2)
        val radioGroup: LinearLayout = view.findViewById(R.id.modelRadioContainer)

        // Labels are mapped to their category text and shared with ModelSetupHelper, which reads
        // them when it updates visibility.
        val modelVisibilityMap = linkedMapOf<String, String>()
        val modelHelper = view.context?.let {
            ModelSetupHelper(it, modelSpinner, radioGroup, camConfig, null, null, modelVisibilityMap)
        }
        val list = mapOf<String, Int?>().toMutableMap()

        // Runs on every manufacturer selection, including the initial one. It collects the
        // camera-type models whose manufacturer name equals the selected one and labels each as
        // "name (cam text)", then shows them as two radio buttons when exactly two match and
        // otherwise in the model spinner.
        class ModelSelectionListener: AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                val selected = manufactureSpinner.selectedItem.toString()
                val modelFiltered = mutableListOf<DeviceModelDTO?>()
                for (model in models) {
                    if (model?.type == "camera") {
                        val manufacture = manufactureMap[model.manufacturerId]
                        if (manufacture?.name == selected) {
                            modelFiltered.add(model)
                        }
                    }
                }
                val modelList = arrayListOf<String>()

                for (model in modelFiltered) {
                    val modelValue = getString(R.string.cam)
                    if (model?.id != null) { list["${model.name} (${modelValue})"] = model.id }
                    modelVisibilityMap["${model?.name} (${modelValue})"] = modelValue
                    modelList.add("${model?.name} (${modelValue})")
                }
                when {
                    modelList.size == 2 -> {
                        // With two models the device's own model is checked first when its label
                        // equals option2's text; otherwise option1 is checked.
                        modelHelper?.setupModelRadioButtons(modelList, selected, option1, option2)
                        val deviceModels = mutableListOf<DeviceModelDTO?>()
                        for (model in models) { if (deviceDTO.modelId == model?.id) { deviceModels.add(model) } }
                        val radioOrder = mutableListOf<List<RadioButton>>()
                        for (model in deviceModels) {
                            radioOrder.add(
                                if ("${model?.name} (${getString(R.string.cam)})" == option2.text) listOf(option2, option1)
                                else listOf(option1, option2)
                            )
                        }
                        if (radioOrder.isNotEmpty()) {
                            radioOrder[0][0].isChecked = true
                            radioOrder[0][1].isChecked = false
                        }
                    }
                    else -> {
                        // The spinner preselects the device's model by its label, falling back to
                        // position 0 when the label is not among the choices.
                        modelHelper?.setupSpinner(modelList, manufactureSpinner.context)
                        val deviceModels = mutableListOf<DeviceModelDTO?>()
                        for (model in models) { if (deviceDTO.modelId == model?.id) { deviceModels.add(model) } }
                        val positions = mutableListOf<Int>()
                        for (model in deviceModels) {
                            val modelName = "${model?.name} (${getString(R.string.cam)})"
                            val matches = modelList.filter { it == modelName }
                            positions.add(if (matches.isNotEmpty()) modelList.indexOf(matches[0]) else 0)
                        }
                        val modelPosition = if (positions.isNotEmpty()) positions[0] else 0
                        modelSpinner.setSelection(modelPosition)
                        // Only the generic model of the "GENERIC" manufacturer hides the config
                        // layout; any other choice leaves it as it is.
                        if (modelSpinner.selectedItem.toString() == "Generic (${getString(R.string.cam)})" && manufactureSpinner.selectedItem.toString() == "GENERIC") {
                            camConfig.visibility = View.GONE
                        }
                    }
                }
            }
            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }

        manufactureSpinner.onItemSelectedListener = ModelSelectionListener()

        // Except for the generic model of "GENERIC", a model change records the label and lets the
        // helper update field visibility; the label is recorded in every case.
        class CameraModelChangeListener: AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                if (modelSpinner.selectedItem.toString() != "Generic (${getString(R.string.cam)})" || manufactureSpinner.selectedItem.toString() != "GENERIC") {
                    GlobalVariables.currentName = modelSpinner.selectedItem.toString()
                    modelHelper?.updateVisibility()
                }
                GlobalVariables.currentName = modelSpinner.selectedItem.toString()
            }
            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }
        modelSpinner.onItemSelectedListener = CameraModelChangeListener()

        // When the chosen plan's value is lower than the camera's current plan value, a warning
        // dialog is shown; the choice itself is kept. Example: current 30, choosing a plan valued
        // 7 shows the warning. "Sem plano" maps to null, so only a subscription with a null id
        // could match it. lastCam!! means a matching plan choice needs a loaded camera.
        class SubscriptionChangeListener: AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                for (sub in subscriptions) {
                    val key = sub?.id
                    val selected = subscriptionsSpinner.selectedItem.toString()
                    if (key == subscriptionsMap[selected]) {
                        val selectedKey = lastCam!!.subscriptionId
                        // If the camera's current plan has no stored value, currentSubPeriod is 0.
                        val currentSubPeriod: Int = if (subscriptionsValueMap[selectedKey] != null) {
                            subscriptionsValueMap[lastCam.subscriptionId]!!
                        } else {
                            0
                        }
                        // The chosen id always has an entry, because ids enter subscriptionsMap
                        // and subscriptionsValueMap together above.
                        val subToSelectPeriod: Int = subscriptionsValueMap[sub?.id]!!

                        // The selected row's view can be null, and the dialog needs its context.
                        if (subToSelectPeriod < currentSubPeriod && view != null) {
                            val builder = AlertDialog.Builder(view.context)
                            builder.setTitle(Html.fromHtml("" + getString(R.string.atention), Html.FROM_HTML_MODE_LEGACY))
                            builder.setMessage(Html.fromHtml(getString(R.string.error_record_period), Html.FROM_HTML_MODE_LEGACY))
                            builder.setPositiveButton(getString(R.string.ok)) { _, _ -> }
                            builder.show()
                        }
                    }
                }
            }
            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }
        subscriptionsSpinner.onItemSelectedListener = SubscriptionChangeListener()
        val manageRecordBtn = view.findViewById<Button>(R.id.gravacao)

        if (!hasSubscription) {
            manageRecordBtn.visibility = View.GONE
            recordTitle.visibility = View.GONE
        }
        // The record button gets the token, the root view and the camera in a Ref holder; the
        // trailing 1 is passed through unchanged.
        manageRecordBtn.setOnClickListener(
            ActionClickListener(this, token, view, Ref.ObjectRef<CameraDTO?>().apply { element = lastCam }, 1)
        )
        pass.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(
                charSequence: CharSequence,
                n: Int,
                n2: Int,
                n3: Int
            ) {}
            override fun onTextChanged(charSequence: CharSequence, n: Int, n2: Int, n3: Int) {
                Handler(Looper.getMainLooper()).post {}
            }
            override fun afterTextChanged(editable: Editable) {}
        })
        // Non-admins get a read-only view: the inner camConfig layout is hidden, the inputs are
        // disabled, and the update, delete, RTMP and motion controls are hidden.
        if (!isAdmin) {
            val camConfig = view.findViewById<LinearLayout>(R.id.camConfig)
            this@DeviceCamDetails.view
            camConfig.visibility = View.GONE
            deviceName.isEnabled = false
            pass.isEnabled = false
            rtsp.isEnabled = false
            port.isEnabled = false
            user.isEnabled = false
            pass.isEnabled = false
            rtmpPush.visibility = View.GONE
            motionDetection.visibility = View.GONE
            hls.isEnabled = false
            mp4.isEnabled = false
            rtsp.isEnabled = false
            subscriptionsSpinner.isEnabled = false
            modelSpinner.isEnabled = false
            btnUpdate.visibility = View.GONE
            btnDelete.visibility = View.GONE
            rtmpInput.visibility = View.GONE
        }
        // This hides the outer config layout, which is separate from the inner camConfig hidden
        // just above.
        if (!isAdmin) {
            camConfig.visibility = View.GONE
        }
        // Switching RTMP push on hides the RTSP input and the config layout; switching it off
        // shows them again.
        rtmpPush.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                rtsp.visibility = View.GONE
                rtmpInput.visibility = View.VISIBLE
                camConfig.visibility = View.GONE
            } else {
                rtmpInput.visibility = View.GONE
                rtsp.visibility = View.VISIBLE
                camConfig.visibility = View.VISIBLE
            }
        }

        btnUpdate.setOnClickListener {
            // Name and host are always required; RTSP is required only when RTMP push is off.
            if (deviceName.text.toString().isEmpty() || host.text.toString().isEmpty() || (!rtmpPush.isChecked && rtsp.text.toString().isEmpty())) {
                showRequiredFieldsDialog(view)
                return@setOnClickListener
            }
            // Without a loaded camera the click does nothing after validation, because the camera
            // update needs the camera's id and fields.
            val camera = lastCam ?: return@setOnClickListener

            btnUpdate.visibility = View.GONE
            progressBar.visibility = View.VISIBLE

            // The edited host goes only into the field named by hostType; the other two keep their
            // stored values, and with an empty hostType none of them changes.
            val hostNow = host.text.toString()
            val updatedDevice = deviceDTO.copy(
                name = deviceName.text.toString(),
                hostV6 = if (hostType == "IPv6") hostNow else deviceDTO.hostV6,
                host = if (hostType == "IPv4") hostNow else deviceDTO.host,
                dDns = if (hostType == "Domain") hostNow else deviceDTO.dDns,
                port = port.text.toString(),
                user = user.text.toString(),
                password = pass.text.toString(),
                isActive = statusSwitch.isChecked,
                latitude = LocationData.latitude,
                longitude = LocationData.longitude
            )
            // Fields not shown in the form are copied from the loaded camera; the title follows
            // the device name, and subscriptionId is looked up by the spinner's text, which is
            // null for "Sem plano".
            val cameraUpdate = CameraDTOUpdate(
                camera.number,
                camera.isActive,
                id = camera.id,
                live = camera.live,
                hlsShift = camera.hlsShift,
                deviceId = camera.deviceId,
                justAdminsCanAccess = camera.justAdminsCanAccess,
                createdAt = camera.createdAt,
                updatedAt = camera.updatedAt,
                title = deviceName.text.toString(),
                subscriptionId = subscriptionsMap[subscriptionsSpinner.selectedItem.toString()],
                rtsp = rtsp.text.toString(),
                hls = hls.text.toString(),
                mp4 = mp4.text.toString(),
                isRtmpSource = rtmpPush.isChecked,
                isMovementDetection = motionDetection.isChecked,
                systemAdminsCanAccess = systemAdminHaveAccess.isChecked
            )

            // The device is updated before the camera, each on IO, with the results checked on
            // Main. An error in the first call stops before the camera request. Either error shows
            // the server message and restores the button; only when both succeed does the Devices
            // screen replace this one.
            lifecycleScope.launch(Dispatchers.IO) {
                withContext(Dispatchers.Main) {
                    val updateDeviceResult = withContext(Dispatchers.IO) {
                        deviceService.update(token, updatedDevice, updatedDevice.id)
                    }
                    if (updateDeviceResult.status == Status.ERROR) {
                        Toast.makeText(view.context, updateDeviceResult.message, Toast.LENGTH_SHORT).show()
                        progressBar.visibility = View.GONE
                        btnUpdate.visibility = View.VISIBLE
                        return@withContext
                    }
                    val updateCameraResult = withContext(Dispatchers.IO) {
                        deviceService.updateCamera(token, cameraUpdate, camera.id)
                    }
                    if (updateCameraResult.status == Status.ERROR) {
                        Toast.makeText(view.context, updateCameraResult.message, Toast.LENGTH_SHORT).show()
                        progressBar.visibility = View.GONE
                        btnUpdate.visibility = View.VISIBLE
                        return@withContext
                    }
                    Toast.makeText(view.context, getString(R.string.success_update_device), Toast.LENGTH_SHORT).show()
                    // Reloads the cached data through refreshData with this view's context before
                    // leaving.
                    MainActivity().refreshData(view.context)
                    val fragmentTransaction = (view.context as AppCompatActivity).supportFragmentManager.beginTransaction()
                    fragmentTransaction.replace(R.id.nav_container, Devices(), null)
                    fragmentTransaction.addToBackStack(null)
                    fragmentTransaction.commit()
                    progressBar.visibility = View.GONE
                    btnUpdate.visibility = View.VISIBLE
                }
            }
        }
        return view
    }


    override fun onDestroyView() {
        // Runs before super so each file in the shared pending list is deleted whenever this view
        // is torn down; the list keeps its entries.
        for (file in GlobalVariables.pendingList) { file.delete() }
        super.onDestroyView()
    }
}
