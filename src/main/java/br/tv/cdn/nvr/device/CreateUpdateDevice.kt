/*
 * Builds the add-device form. Cached models and manufacturers from preferences become spinner
 * labels, mapped to model id, type and manufacturer. The plan spinner is filled by doLoadData,
 * which dismisses the non-cancelable loading dialog shown here. DeviceSaveClickListener receives
 * the form's fields and maps. Picking a model writes the globals and re-runs
 * DeviceNameTextWatcher, so the visible sections follow both the name and the model. addressOfType
 * in the companion classifies a host text as IPv4, IPv6 or domain.
 */
package br.tv.cdn.nvr.device

import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.InputFilter
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ProgressBar
import android.widget.Spinner
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.preference.PreferenceManager
import br.com.francanetrc.nuv.mobile1.R
import br.tv.cdn.nvr.ActionClickListener
import br.tv.cdn.nvr.MainActivity
import br.tv.cdn.nvr.mosaic.GlobalVariables
import com.google.android.material.button.MaterialButton
import com.google.android.material.switchmaterial.SwitchMaterial
import com.google.android.material.textfield.TextInputEditText
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The new-device form (the "+" of Devices). The model list comes as "modelArray" labels
 * "<model> - <manufacturer> (<cam or DVR>)"; the chosen label and manufacturer go to
 * GlobalVariables.currentName / username, which decide the sections shown once a name is typed.
 */
class CreateUpdateDevice : Fragment() {

    /** Model label -> type label (getString(R.string.cam) or "DVR"). */
    val cameraMap = linkedMapOf<String, String>()
    /**
     * The same map under another name, not a copy; edits to cameraMap show here.
     */
    val serviceMap: Map<String, String> get() = cameraMap
    /**
     * Label to model id, handed to DeviceSaveClickListener.
     */
    private val modelMap = linkedMapOf<String, Int>()
    /**
     * Label to manufacturer name, read when a model is picked.
     */
    private val manufacturerOf = mutableMapOf<String, String>()
    /**
     * Plan name to subscription id, filled by doLoadData and handed to the save listener.
     */
    private val subscriptionMap = linkedMapOf<String, Int>()

    lateinit var noGenericContainerView: View
    lateinit var cameraContainerView: View
    lateinit var rtspContainerView: View

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.register, container, false)
        val prefs = PreferenceManager.getDefaultSharedPreferences(requireContext())
        val token = prefs.getString("token", "") ?: ""
        noGenericContainerView = view.findViewById(R.id.noGenericContainer)
        cameraContainerView = view.findViewById(R.id.cameraContainer)
        rtspContainerView = view.findViewById(R.id.rtspContainer)
        // Every optional section starts hidden; DeviceNameTextWatcher decides which ones to show
        // once there is a name and a model.
        hideAll()

        val gson = Gson()
        val models: List<DeviceModelDTO>? = gson.fromJson(prefs.getString("models", ""), object : TypeToken<List<DeviceModelDTO>>() {}.type)
        val manufactures: List<DeviceManufactureDTO>? = gson.fromJson(prefs.getString("manufactures", ""), object : TypeToken<List<DeviceManufactureDTO>>() {}.type)
        // A model without a matching cached manufacturer is left out of all three maps.
        models?.forEach { model ->
            val manufacturer = manufactures?.firstOrNull { it.id == model.manufacturerId } ?: return@forEach
            // Example: camera model "M1" by "F1" gets the label "M1 - F1 (" plus the cam string
            // plus ")"; any other type is labelled DVR.
            val type = if (model.type == "camera") getString(R.string.cam) else "DVR"
            val label = "${model.name} - ${manufacturer.name} ($type)"
            cameraMap[label] = type
            modelMap[label] = model.id ?: return@forEach
            manufacturerOf[label] = manufacturer.name.toString()
        }
        // A caller-given "modelArray" wins. Its labels must match the ones built above, or the
        // manufacturer lookup on selection yields an empty string.
        val labels = arguments?.getStringArrayList("modelArray") ?: ArrayList(modelMap.keys)

        val deviceName = view.findViewById<TextInputEditText>(R.id.deviceName)
        val nameWatcher = DeviceNameTextWatcher(Ref.BooleanRef(), this)
        deviceName.addTextChangedListener(nameWatcher)
        val modelSpinner = view.findViewById<Spinner>(R.id.model)
        modelSpinner.adapter = ArrayAdapter(view.context, R.layout.item_line, labels)
        modelSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, item: View?, position: Int, id: Long) {
                // A Spinner also reports its initial selection, so the globals hold the first
                // label as soon as the form is laid out.
                GlobalVariables.currentName = labels[position]
                GlobalVariables.username = manufacturerOf[labels[position]] ?: ""
                // Re-runs the name watcher with the current text, so the shown sections follow the
                // new model without the user retyping.
                nameWatcher.onTextChanged(deviceName.text ?: "", 0, 0, 0)
            }
            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }

        val port = view.findViewById<TextInputEditText>(R.id.port)
        port.filters = arrayOf(inputFilterMaxPortNumber(view))
        val rtmpPush = view.findViewById<SwitchMaterial>(R.id.rtmpPush)
        rtmpPush.setOnClickListener(ActionClickListener(1, this, rtmpPush))

        // The map starts with no chosen point; a picked suggestion fills LocationData.
        LocationData.latitude = 0.0
        LocationData.longitude = 0.0
        OpenStreetMap().startMap(view, 0.0, 0.0, requireActivity())

        val progressBar = view.findViewById<ProgressBar>(R.id.progressBar)
        val save = view.findViewById<MaterialButton>(R.id.update)
        save.setOnClickListener(
            DeviceSaveClickListener(
                progressBar, save, modelMap, this, view.findViewById(R.id.rtsp), view, deviceName, DeviceService(requireContext()),
                token, subscriptionMap, view.findViewById(R.id.subscriptions), rtmpPush, view.findViewById(R.id.motion_detection),
                view.findViewById(R.id.onlyAdmin), view.findViewById(R.id.address), port, view.findViewById(R.id.user), this,
                view.findViewById(R.id.pass)
            )
        )

        val loadingDialog = Dialog(view.context)
        loadingDialog.setContentView(R.layout.spinner_layout)
        // It closes only through dismiss(), which doLoadData calls after filling the plans.
        loadingDialog.setCancelable(false)
        loadingDialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        loadingDialog.show()
        val load = CreateUpdateDeviceMainAction(this, view, loadingDialog)
        // Runs on lifecycleScope, so leaving the screen cancels the load.
        lifecycleScope.launch { load() }
        return view
    }

    override fun onResume() {
        super.onResume()
        (activity as MainActivity).setActionBarTitle(getString(R.string.add_device))
    }

    /** Loads the plans the tribe still has free into the plan spinner; false when none could be read. */
    suspend fun doLoadData(rootView: View, loadingDialog: Dialog): Boolean {
        val token = PreferenceManager.getDefaultSharedPreferences(rootView.context).getString("token", "") ?: ""
        val service = DeviceService(rootView.context)
        // Both requests run on the IO dispatcher, one after the other; the spinner is then filled
        // back on the caller's thread.
        val (tribe, plans) = withContext(Dispatchers.IO) {
            service.getTribesSubscriptionOne(token) to service.getTribesSubscription(token)
        }
        // The no-plan entry is always first, so position 0 stands for no subscription.
        val names = arrayListOf(getString(R.string.no_plan))
        // Example: the tribe lists free ids 3 and 7, but plans only has 7, named "Basic". The
        // spinner then shows the no-plan label and "Basic", and subscriptionMap gets "Basic"
        // mapped to 7. Plans without a name or an id are skipped.
        tribe?.available?.forEach { free ->
            plans.firstOrNull { it.id == free.subscriptionId }?.let { plan ->
                val name = plan.name ?: return@let
                subscriptionMap[name] = plan.id ?: return@let
                names.add(name)
            }
        }
        rootView.findViewById<Spinner>(R.id.subscriptions).adapter = ArrayAdapter(rootView.context, R.layout.item_line, names)
        loadingDialog.dismiss()
        // The loading dialog is closed even when the tribe could not be read; the caller learns
        // that only from the result.
        return tribe != null
    }

    fun hideAll() {
        noGenericContainerView.visibility = View.GONE
        cameraContainerView.visibility = View.GONE
        rtspContainerView.visibility = View.GONE
    }

    fun showSuccess(view: View) {
        Toast.makeText(view.context, R.string.device_created, Toast.LENGTH_SHORT).show()
        openDevices(this, view.context)
    }

    fun showError(view: View) = showDialog(view, R.string.error, R.string.error_create_device)

    fun showPortError(view: View) = showDialog(view, R.string.atention, R.string.obrigatory_fields)

    private fun showDialog(view: View, title: Int, message: Int) {
        AlertDialog.Builder(view.context)
            .setTitle(getString(title).asText())
            .setMessage(getString(message).asText())
            .setPositiveButton(getString(R.string.ok), DialogButtonListener(0))
            .show()
    }

    fun formatAddress(type: String, text: String): String? = addressOfType(type, text)

    /** Port field filter: only values up to 65535 get through. */
    fun inputFilterMaxPortNumber(view: View): InputFilter = InputFilter { source, start, end, dest, dstart, dend ->
        val result = dest.toString().replaceRange(dstart, dend, source.subSequence(start, end))
        // Tests the text as it would read after the edit: null keeps the edit and "" rejects it.
        // Example: "6553" plus a typed "6" gives 65536, which is refused. Emptying the field is
        // allowed, and non-digits or numbers beyond Int count as too large.
        if (result.isEmpty() || (result.toIntOrNull() ?: Int.MAX_VALUE) <= 65535) null else ""
    }

    companion object {
        private val IPV4 = Regex("""((25[0-5]|2[0-4]\d|1\d\d|[1-9]?\d)\.){3}(25[0-5]|2[0-4]\d|1\d\d|[1-9]?\d)""")
        /**
         * Requires only hex digits, colons and dots with at least one colon, so "::1" and
         * "fe80::1" match, as does any other text of that shape.
         */
        private val IPV6 = Regex("""[0-9a-fA-F:]*:[0-9a-fA-F:.]*""")

        /** The text when it is an address of that kind ("IPv4", "IPv6" or "Domain"), else null. */
        fun addressOfType(type: String, text: String): String? {
            val kind = when {
                text.isBlank() -> return null
                IPV4.matches(text) -> "IPv4"
                IPV6.matches(text) -> "IPv6"
                else -> "Domain"
            }
            return if (kind == type) text else null
        }

        fun hostForType(type: String, text: String): String? = addressOfType(type, text)
    }
}
