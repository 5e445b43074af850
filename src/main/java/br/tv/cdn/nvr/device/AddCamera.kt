/*
 * Form fragment for creating a camera. onCreate parses the "deviceDTO" argument into device, which
 * only picks the action bar title in onResume. onCreateView reads the saved token, fetches the
 * tribe's subscription entry and the full subscription list, and fills a spinner with "no plan"
 * plus each available plan. It then hands every input view, the name-to-id map, the service and
 * the token to DeviceFormClickListener on the save button. submitCamera sends the create request,
 * leaves the screen on success or shows an error dialog otherwise, and restores the save button
 * either way.
 */
package br.tv.cdn.nvr.device

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ProgressBar
import android.widget.Spinner
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.text.HtmlCompat
import androidx.fragment.app.Fragment
import androidx.preference.PreferenceManager
import br.com.francanetrc.nuv.mobile1.R
import br.tv.cdn.nvr.MainActivity
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.fasterxml.jackson.module.kotlin.readValue
import com.google.android.material.button.MaterialButton
import com.google.android.material.switchmaterial.SwitchMaterial
import com.google.android.material.textfield.TextInputEditText
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class AddCamera : Fragment() {

    var device: DeviceDTO? = null
    /**
     * Modal error with a bold title and an OK button handled by DialogButtonListener(0); the
     * message string is also parsed as HTML.
     */
    fun showErrorDialog(view: View){
        val builder = AlertDialog.Builder(view.context)
        builder.setTitle(HtmlCompat.fromHtml("<b>${getString(R.string.error)}</b>", HtmlCompat.FROM_HTML_MODE_LEGACY))
        builder.setMessage(HtmlCompat.fromHtml(getString(R.string.error_create_device), HtmlCompat.FROM_HTML_MODE_LEGACY))
        builder.setPositiveButton(getString(R.string.ok), DialogButtonListener(0))
        builder.show()
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val deviceJSON = arguments?.getString("deviceDTO")
        val mapper = jacksonObjectMapper()
        // With no argument, deviceJSON.toString() is the text "null", which Jackson reads as null.
        // device then stays null and onResume shows the add title.
        device = mapper.readValue(deviceJSON.toString())
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        (activity as AppCompatActivity?)!!.supportActionBar?.setDisplayHomeAsUpEnabled(true)
        var view = inflater.inflate(R.layout.add_camera, container, false)
        val preferences = PreferenceManager.getDefaultSharedPreferences(requireContext())
        val token = preferences.getString("token", "")!!
        val deviceService = DeviceService(requireContext())
        val tribeSubscription = deviceService.getTribesSubscriptionOne(token)
        var rtsp = view.findViewById<TextInputEditText>(R.id.rtsp)
        val subscriptions = deviceService.getTribesSubscription(token)
        // Indexes every subscription by id so the tribe's available entries can be resolved by
        // subscriptionId; with duplicate ids the last one wins.
        val subs = mapOf<Int?, OrganizationSubscriptionsDTO?>(*subscriptions.map { Pair(it?.id, it) }.toTypedArray())
        val subTitles = ArrayList<String>()
        // Keys go in the same order as subTitles, so spinner position 0 is "no plan" mapping to a
        // null id, and position n is the nth available plan.
        val ids = linkedMapOf<String, Int?>()
        ids[getString(R.string.no_plan)]= null
        subTitles.add(getString(R.string.no_plan))
        tribeSubscription?.available?.forEach {
            // This throws a NullPointerException if an available subscriptionId has no match in
            // subs, or if the match lacks a name or id.
            val sub = subs?.get(it.subscriptionId)
            ids[sub!!.name!!]= sub.id!!
            subTitles.add(sub.name!!)
        }
        var subscription = view.findViewById<Spinner>(R.id.subscriptions)
        subscription.adapter = ArrayAdapter(view.context, R.layout.item_line, subTitles)
        subscription.setSelection(0)
        val camNumber = view.findViewById<TextInputEditText>(R.id.camNumber)
        val title = view.findViewById<TextInputEditText>(R.id.camTitle)
        val onlyAdmin = view.findViewById<SwitchMaterial>(R.id.onlyAdmin)
        val systemAdminHaveAccess = view.findViewById<SwitchMaterial>(R.id.systemAdminHaveAccess)
        val btnSave = view.findViewById<MaterialButton>(R.id.update)
        val progressBar = view.findViewById<ProgressBar>(R.id.progressBar)
        val rtmpPush = view.findViewById<SwitchMaterial>(R.id.rtmpPush)
        val motion_detection = view.findViewById<SwitchMaterial>(R.id.motion_detection)
        // Hidden on this form but still passed to the click listener.
        motion_detection.visibility = View.GONE
        btnSave.setOnClickListener(
            DeviceFormClickListener(
                progressBar,
                btnSave,
                camNumber,
                this,
                title,
                rtsp,
                ids,
                subscription,
                onlyAdmin,
                systemAdminHaveAccess,
                rtmpPush,
                motion_detection,
                view,
                deviceService,
                token
            )
        )
        return view
    }

    suspend fun submitCamera(deviceService: DeviceService, token: String, cameraDTO: CameraDTOCreate, view: View, progressBar: ProgressBar, btnSave: MaterialButton)
    {
        withContext(Dispatchers.Main) {
            val resp = deviceService.createCamera(token, cameraDTO)
            if (resp) {
                // The pop is posted to the main looper, so it runs after this block has hidden the
                // progress bar and shown the button again.
                Handler(Looper.getMainLooper()).post{
                    parentFragmentManager.popBackStack()
                }
            } else {
                showErrorDialog(view)
            }
            progressBar.visibility =  View.GONE
            btnSave.visibility =  View.VISIBLE
        }
    }
    override fun onResume() {
        super.onResume()
        // Without a parsed device the title reads as adding, otherwise as updating.
        val title = if (device === null) R.string.add_device else R.string.update_device
        (activity as MainActivity).setActionBarTitle(getString(title))
    }
}
