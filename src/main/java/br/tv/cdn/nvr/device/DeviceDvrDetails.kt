/*
 * Shows one DVR, passed as JSON in the deviceDTO argument and parsed in onCreate. onCreateView
 * fills the edit form from it and starts the camera list load. It also hands the status switch,
 * the model spinner and the buttons to listeners that save, delete, add cameras or reload the
 * list. GlobalVariables.currentName and LocationData are set here as shared state for the picked
 * model label and map position, and the deviceName preference carries the DVR's name to camera
 * screens.
 */
package br.tv.cdn.nvr.device

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.Spinner
import android.widget.Switch
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import androidx.preference.PreferenceManager
import br.com.francanetrc.nuv.mobile1.R
import br.tv.cdn.nvr.ActionClickListener
import br.tv.cdn.nvr.MainActivity
import br.tv.cdn.nvr.mosaic.GlobalVariables
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.fasterxml.jackson.module.kotlin.readValue
import com.google.android.material.button.MaterialButton
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.textfield.TextInputEditText
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * A DVR ("deviceDTO" argument): its cameras (active only, or all with "show inactive"), adding a
 * camera, editing the DVR (admins) and deleting it.
 */
class DeviceDvrDetails : Fragment() {

    /**
     * Null when the argument was missing; onCreateView then returns the bare layout.
     */
    var device: DeviceDTO? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing argument becomes the text "null", which Jackson reads as a null DeviceDTO
        // instead of failing.
        device = jacksonObjectMapper().readValue<DeviceDTO?>(arguments?.getString("deviceDTO").toString())
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        (activity as AppCompatActivity).supportActionBar?.setDisplayHomeAsUpEnabled(true)
        val view = inflater.inflate(R.layout.device_dvr_datails, container, false)
        val prefs = PreferenceManager.getDefaultSharedPreferences(requireContext())
        val token = prefs.getString("token", "") ?: ""
        val isAdmin = prefs.getBoolean("is_admin", false)
        val dvr = device ?: return view
        // The camera screens opened from here show the DVR's name as their title.
        prefs.edit().putString("deviceName", dvr.name).apply()
        view.findViewById<TextView>(R.id.title).text = dvr.name

        val progressBar = view.findViewById<ProgressBar>(R.id.progressBar)
        val noCameras = view.findViewById<LinearLayout>(R.id.no_devices_found)
        val showInactive = view.findViewById<Switch>(R.id.switch1)
        // The DVR is the only entry, and the camera loader fetches cameras per entry, so the list
        // holds only this DVR's cameras.
        val dvrList = mutableListOf<DeviceDTO?>(dvr)
        showInactive.setOnCheckedChangeListener(DvrCheckedChangeListener(this, dvrList, view, noCameras, progressBar))
        // The first load passes false, so inactive cameras stay hidden until the switch is turned
        // on.
        lifecycleScope.launch(Dispatchers.IO, block = DvrCheckedChangeTask(false, dvrList, this, view, noCameras, progressBar))

        val addCamera = view.findViewById<FloatingActionButton>(R.id.btnAddCamera)
        addCamera.setOnClickListener(ActionClickListener(4, this, view))

        val deviceName = view.findViewById<TextInputEditText>(R.id.deviceName)
        val host = view.findViewById<TextInputEditText>(R.id.host)
        val port = view.findViewById<TextInputEditText>(R.id.port)
        val user = view.findViewById<TextInputEditText>(R.id.user)
        val pass = view.findViewById<TextInputEditText>(R.id.pass)
        val status = view.findViewById<Switch>(R.id.statusSwitch)
        deviceName.setText(dvr.name)
        // The shown host prefers hostV6, then host, then dDns.
        host.setText(dvr.hostV6 ?: dvr.host ?: dvr.dDns)
        port.setText(dvr.port)
        user.setText(dvr.user)
        // Only the filter is taken from the new CreateUpdateDevice; its lambda uses none of that
        // fragment's state.
        port.filters = arrayOf(CreateUpdateDevice().inputFilterMaxPortNumber(view))
        status.isChecked = dvr.isActive == true
        // Sets the active or inactive label to match the switch before any click.
        updateStatusHint(status)
        status.setOnClickListener(ActionClickListener(3, this, status))

        // The DVR models, labelled as on the add form; the current one is preselected.
        val gson = Gson()
        val models: List<DeviceModelDTO>? = gson.fromJson(prefs.getString("models", ""), object : TypeToken<List<DeviceModelDTO>>() {}.type)
        val manufactures: List<DeviceManufactureDTO>? = gson.fromJson(prefs.getString("manufactures", ""), object : TypeToken<List<DeviceManufactureDTO>>() {}.type)
        val modelMap = linkedMapOf<String, Int>()
        // Only non-camera models are listed, labelled like the add form's DVR entries; models
        // whose manufacturer is not cached are dropped.
        models?.filter { it.type != "camera" }?.forEach { model ->
            val manufacturer = manufactures?.firstOrNull { it.id == model.manufacturerId } ?: return@forEach
            modelMap["${model.name} - ${manufacturer.name} (DVR)"] = model.id ?: return@forEach
        }
        val labels = ArrayList(modelMap.keys)
        val modelSpinner = view.findViewById<Spinner>(R.id.model)
        modelSpinner.adapter = ArrayAdapter(view.context, R.layout.item_line, labels)
        // indexOfFirst returns -1 when the DVR's modelId has no label, and maxOf then picks the
        // first entry. Example: with labels A (id 4) and B (id 9), modelId 9 selects 1 and modelId
        // 5 selects 0.
        modelSpinner.setSelection(maxOf(0, labels.indexOfFirst { modelMap[it] == dvr.modelId }))
        modelSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, item: View?, position: Int, id: Long) {
                // Only the label is shared here; the id lookup goes through modelMap, which the
                // save listener also receives.
                GlobalVariables.currentName = labels[position]
            }
            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }

        // The saved position stays unless a map suggestion is picked.
        LocationData.latitude = dvr.latitude ?: 0.0
        LocationData.longitude = dvr.longitude ?: 0.0
        // Without both coordinates no map is started, and the position stays 0.0, 0.0.
        if (dvr.latitude != null && dvr.longitude != null) {
            OpenStreetMap().startMap(view, dvr.latitude!!, dvr.longitude!!, requireActivity())
        }

        val deviceService = DeviceService(requireContext())
        val update = view.findViewById<MaterialButton>(R.id.update)
        update.setOnClickListener(
            DeviceFormClickListener(
                this, modelSpinner, host, view, deviceName, port, user, view.findViewById(R.id.progressBarUpdate), update, pass,
                CreateUpdateDevice(), status, modelMap, deviceService, token
            )
        )
        val delete = view.findViewById<Button>(R.id.delete)
        delete.setOnClickListener(ConfirmActionListener(token, this, view, view.findViewById(R.id.progressBarDelete), delete))
        // For non-admins, the edit section (config) and the add-camera button are hidden.
        if (!isAdmin) {
            view.findViewById<View>(R.id.config).visibility = View.GONE
            addCamera.visibility = View.GONE
        }
        return view
    }

    override fun onResume() {
        super.onResume()
        (activity as MainActivity).setActionBarTitle(device?.name)
    }

    fun updateStatusHint(switch: Switch) {
        switch.text = switch.context.getString(if (switch.isChecked) R.string.active else R.string.inactive)
    }

    /** After a camera of this DVR changed: reload the cached lists and return to the DVR screen. */
    fun updateAndBack(activity: FragmentActivity?, context: Context, view: View, device: DeviceDTO?) {
        // updateData blocks this thread until the refresh finishes, so the previous screen reopens
        // with the caches already reloaded.
        MainActivity().updateData(context)
        activity?.supportFragmentManager?.popBackStack()
    }
}
