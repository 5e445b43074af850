/*
 * Shows the device list screen from data already cached as JSON in the default SharedPreferences.
 * onCreate decodes cameras, devices, models and manufacturers into fields, and onCreateView relies
 * on those fields being filled first. onCreateView builds model labels for the add button and a
 * device-id-to-model-type map, then shows only active devices. A switch reloads the list through
 * loadCheckedDevices, either with every device or only the active ones again. Users who are not
 * admins never see the add button.
 */
package br.tv.cdn.nvr.device

import android.app.Dialog
import android.content.SharedPreferences
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.Switch
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import br.com.francanetrc.nuv.mobile1.R
import br.tv.cdn.nvr.MainActivity
import br.tv.cdn.nvr.ResponseGridDTO
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class Devices : Fragment() {

    /**
     * Read from the "is_admin" preference; its only use is hiding the add button.
     */
    private var isAdmin: Boolean = false
    private var cameras: List<CameraDTO>? = null

    private var models: List<DeviceModelDTO?>? = null

    private var manufacturers: List<DeviceManufactureDTO?>? = null

    /**
     * Starts as an empty list, then onCreate replaces it with the decoded preference value, which
     * may be null.
     */
    private var devices: List<DeviceDTO>? = listOf()
    override fun onCreate(savedInstanceState: Bundle?) {
        val sharedPreferences: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(requireContext())
        isAdmin = sharedPreferences.getBoolean("is_admin", false)
        super.onCreate(savedInstanceState)
        val gson = Gson()
        val jsonCameras = sharedPreferences.getString("cams", "")
        // Each list is stored as a JSON string and decoded by Gson with a TypeToken, so the
        // generic element type is kept despite erasure.
        cameras = jsonCameras?.let {
            val typeToken = object : TypeToken<List<CameraDTO>>() {}.type
            gson.fromJson(jsonCameras, typeToken)
        }
        val jsonDevices = sharedPreferences.getString("devices", "")
        devices = jsonDevices?.let {
            val typeToken = object : TypeToken<List<DeviceDTO>>() {}.type
            gson.fromJson(jsonDevices, typeToken)
        }
        val jsonModels = sharedPreferences.getString("models", "")
        models = jsonModels?.let {
            val typeToken = object : TypeToken<List<DeviceModelDTO>>() {}.type
            gson.fromJson(jsonModels, typeToken)
        }
        val jsonGrids = sharedPreferences.getString("grids", "")
        val grids = jsonGrids?.let {
            val typeToken = object : TypeToken<ResponseGridDTO>() {}.type
            gson.fromJson<ResponseGridDTO>(jsonGrids, typeToken)
        }
        val jsonManufactures = sharedPreferences.getString("manufactures", "")
        manufacturers = jsonManufactures?.let {
            val typeToken = object : TypeToken<List<DeviceManufactureDTO>>() {}.type
            gson.fromJson(jsonManufactures, typeToken)
        }
    }


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view: View = inflater.inflate(R.layout.devices, container, false)
        val devicesFragmentBtnPlus = view.findViewById<FloatingActionButton>(R.id.btnAddDevice)
        val noDevicesFound = view.findViewById<LinearLayout>(R.id.no_devices_found)
        val progressBar: ProgressBar = view.findViewById(R.id.progressBar)
        val activeCheckButton = view.findViewById<Switch>(R.id.switch1)
        if (!isAdmin) {
            devicesFragmentBtnPlus.visibility = View.GONE
        }
        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(requireContext())
        // The empty-state layout starts hidden and appears only once a load finds no devices.
        noDevicesFound.visibility = View.GONE
        // Créer un conteneur pour les modèles
        val modelContainer = ArrayList<String>()
        // Maps each combined label back to its model id. Two models that produce the same label
        // overwrite each other here, while modelContainer keeps both entries.
        val typeMapModel = mutableMapOf<String, Int>()

        // Remplir le conteneur avec des chaînes combinées
        models?.forEach { model ->
            val modelType = if (model?.type == "camera") getString(R.string.cam) else "DVR"
            // Each model is paired with every manufacturer whose id equals its manufacturerId, so
            // a model with no match gets no label. With model "M1" of type "camera" and
            // manufacturer "Mf", the label is "M1 - Mf (" plus the cam string plus ")"; any other
            // type ends in "(DVR)".
            manufacturers?.forEach { manufacturer ->
                if (manufacturer != null && model?.manufacturerId == manufacturer.id) {
                    // A matched model with a null name or id throws here because of the non-null
                    // assertions.
                    val combinedString = "${model?.name!!} - ${manufacturer.name} ($modelType)"
                    typeMapModel[combinedString] = model?.id!!
                    modelContainer.add("${model?.name} - ${manufacturer?.name} " + "($modelType)")
                }
            }
        }

        // This blocking dialog cannot be dismissed by the user and has a transparent window
        // background. It is handed to the add button's click handler together with the model
        // labels.
        val spinnerDialog = Dialog(view.context)

        spinnerDialog.setContentView(R.layout.spinner_layout)
        spinnerDialog.setCancelable(false)
        spinnerDialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        devicesFragmentBtnPlus.setOnClickListener(
            ActionClickListener(
                spinnerDialog,
                devicesFragmentBtnPlus,
                view,
                modelContainer,
                2
            )
        )
        // This list is shared by the initial load and by every switch toggle. A null or empty
        // device list becomes a new empty mutable list; otherwise the decoded list itself is cast
        // and reused.
        val devicesList: MutableList<DeviceDTO> =
            if (devices.isNullOrEmpty()) mutableListOf() else devices as MutableList<DeviceDTO>
        // The error flag is one-shot: it is cleared right after being read, so the error text
        // replaces the empty-state message only on this view creation.
        val requestError = sharedPreferences.getBoolean("requestError", false)
        if (requestError) {
            val noDevicesFoundText = noDevicesFound.findViewById<TextView>(R.id.no_devices_found_text)
            noDevicesFoundText.setText(R.string.error_load_devices)
            val editor = sharedPreferences.edit()
            editor.putBoolean("requestError", false)
            editor.apply()
        }
        // Maps device id to its model's type. A device whose modelId matches no model gets no
        // entry, and if several models share an id, the last one wins.
        val typeMap = mutableMapOf<Int, String?>()
        models?.forEach { modelFrom ->
            devices?.forEach { device ->
                if (modelFrom?.id == device.modelId)
                typeMap[device.id] =modelFrom?.type
            }
        }

        // The first display shows only devices whose isActive is true, which matches the unchecked
        // switch state.
        lifecycleScope.launch(Dispatchers.IO) {
            val activeDevices = devicesList
                .filter { device -> device.isActive == true }
                .toMutableList()
            withContext(Dispatchers.Main) {
                val recyclerView: RecyclerView = view.findViewById(R.id.devices_recycler_view)
                // There is no else branch, so a non-empty list leaves the RecyclerView at the
                // visibility set by its layout.
                if (activeDevices.isEmpty()) {
                    view.findViewById<RecyclerView>(R.id.devices_recycler_view).visibility = View.GONE
                    noDevicesFound.visibility = View.VISIBLE
                    progressBar.visibility = View.GONE
                }
                val layoutManager = LinearLayoutManager(recyclerView.context)
                val adapter = DeviceAdapter(activeDevices, parentFragmentManager, typeMap)
                recyclerView.layoutManager = layoutManager
                recyclerView.adapter = adapter
                progressBar.visibility = View.GONE
            }
        }
        // Turning the switch on shows every device, and turning it off shows only active ones
        // again. Each toggle starts a new coroutine that rebuilds the adapter.
        activeCheckButton.setOnCheckedChangeListener { _, isChecked ->
            lifecycleScope.launch(Dispatchers.IO) {
                loadCheckedDevices(
                    isChecked,
                    devicesList,
                    this@Devices,
                    view,
                    noDevicesFound,
                    progressBar,
                    typeMap
                )
            }
        }
        return view
    }
    override fun onResume() {
        super.onResume()
        // Throws if the fragment is not attached or its activity is not a MainActivity.
        val actionBar = (activity as MainActivity?)!!
        actionBar.setActionBarTitle(getString(R.string.devices))
    }
}
