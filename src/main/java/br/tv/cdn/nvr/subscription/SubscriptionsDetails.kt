/*
 * Shows the details of one subscription, which arrives as JSON in the fragment arguments: its name
 * as the title, its duration as readable text, and a list of its active cameras. onCreate must run
 * first, because it parses the argument into subscription and onCreateView reads that field.
 * onCreateView saves the name to shared preferences under "deviceName" and turns value from
 * minutes into days, hours, minutes and seconds. It then loads devices and the subscription's
 * cameras through DeviceService and gives the active cameras to SubscriptionCamsAdapter on the
 * main thread.
 */
package br.tv.cdn.nvr.subscription

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import br.com.francanetrc.nuv.mobile1.R
import br.tv.cdn.nvr.device.DeviceService
import br.tv.cdn.nvr.device.SubscriptionDTO
import com.fasterxml.jackson.core.type.TypeReference
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.google.android.material.textfield.TextInputEditText
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.concurrent.TimeUnit

class SubscriptionsDetails : Fragment() {
    /**
     * Stays null until onCreate parses the arguments.
     */
    private var subscription: SubscriptionDTO? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // If the key is missing, this is null, and toString() below turns it into the text "null"
        // before parsing.
        val jsonString = arguments?.getString("subscriptionDTO")

        val mapper = jacksonObjectMapper()

        // The anonymous TypeReference subclass keeps the full target type for Jackson at runtime.
        this.subscription = mapper.readValue(jsonString.toString(), object : TypeReference<SubscriptionDTO>() {})
    }

    @SuppressLint("SuspiciousIndentation")
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // The cast allows null, but !! throws if the fragment is not attached to an
        // AppCompatActivity.
        val actionBar = (activity as AppCompatActivity?)!!.supportActionBar
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true)
        }

        val view = inflater.inflate(R.layout.subscription_details, container, false)

        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(requireContext())
        val editor = sharedPreferences.edit()
        val authToken = sharedPreferences.getString("token", "")

        actionBar?.title = getString(R.string.devices)

        val titleView = view.findViewById<TextView>(R.id.title)
        // A null subscription or a null name also passes this check, since null is not equal to
        // "".
        if (this.subscription?.name != "") {
            titleView.text = this.subscription?.name
            editor.putString("deviceName", this.subscription?.name)
            editor.apply()
        }

        val durationEditText = view.findViewById<TextInputEditText>(R.id.deviceName)
        val hasValue = (subscription?.value != null)
        if (hasValue) {
            // The value is given in minutes; split it into days, hours, minutes and seconds
            val timeInSeconds: Long = (subscription?.value!! * 60).toLong()

            // Example: a value of 1501 minutes gives 90060 seconds, which is 1 day, 1 hour, 1
            // minute and 0 seconds.
            val dias = TimeUnit.SECONDS.toDays(timeInSeconds)
            // The hours left after whole days are removed, always 0 to 23.
            val horas = TimeUnit.SECONDS.toHours(timeInSeconds) -
                    TimeUnit.DAYS.toHours(TimeUnit.SECONDS.toDays(timeInSeconds))
            val minutos = TimeUnit.SECONDS.toMinutes(timeInSeconds) -
                    TimeUnit.DAYS.toMinutes(TimeUnit.SECONDS.toDays(timeInSeconds)) -
                    TimeUnit.HOURS.toMinutes(TimeUnit.SECONDS.toHours(timeInSeconds) -
                            TimeUnit.DAYS.toHours(TimeUnit.SECONDS.toDays(timeInSeconds)))
            // This is non-zero only when value is not a whole number of minutes.
            val segundos = TimeUnit.SECONDS.toSeconds(timeInSeconds) -
                    TimeUnit.DAYS.toSeconds(TimeUnit.SECONDS.toDays(timeInSeconds)) -
                    TimeUnit.HOURS.toSeconds(TimeUnit.SECONDS.toHours(timeInSeconds) -
                            TimeUnit.DAYS.toHours(TimeUnit.SECONDS.toDays(timeInSeconds))) -
                    TimeUnit.MINUTES.toSeconds(minutos)

            // A count of 0 or 1 takes the singular string, and anything above 1 takes the plural.
            val dayRes  = getString(if (dias <= 1) R.string.day else R.string.days)
            val hourRes = getString(if (horas <= 1) R.string.hour else R.string.hours)
            val minRes  = getString(if (minutos <= 1) R.string.minute else R.string.minutes)
            val secRes  = getString(if (segundos <= 1) R.string.second else R.string.seconds)

            durationEditText.setText(
                buildString {
                    // Zero units are skipped, and each part ends with a space. A value of 0
                    // therefore leaves the text empty.
                    if (dias > 0) {
                        append("$dias").append(" ").append(dayRes).append(" ")
                    }
                    if (horas > 0) {
                        append("$horas").append(" ").append(hourRes).append(" ")
                    }
                    if (minutos > 0) {
                        append("$minutos").append(" ").append(minRes).append(" ")
                    }
                    if (segundos > 0) {
                        append("$segundos").append(" ").append(secRes).append(" ")
                    }
                }.toString()
            )
        }


        var durationText = durationEditText.text
        // The text is blank when value is null or when every unit is zero. In either case the
        // no-records panel replaces the field.
        if (durationText.isNullOrBlank()) {
            durationEditText.visibility = View.GONE
            view.findViewById<LinearLayout>(R.id.no_records).visibility = View.VISIBLE
        }

        val devicesNotFound = view.findViewById<LinearLayout>(R.id.no_devices_found)
        val progressBar = view.findViewById<ProgressBar>(R.id.progressBar)

        val deviceService = DeviceService(requireContext())
        // Maps each device id to its name so the adapter can label cameras. Both lookups run on
        // the calling thread, before the coroutine starts.
        val nameTribes = deviceService.all(authToken!!).associate { it.id to it.name }
        val cameras = subscription?.id?.let { deviceService.getSubscriptionsCams(authToken, it) }

        lifecycleScope.launch(Dispatchers.IO) {
            // orEmpty() gives an empty list when there is no subscription id. The !! throws if a
            // camera or its isActive is null.
            var activeCameras = cameras?.filter { camera -> camera?.isActive!! }.orEmpty()

            withContext(Dispatchers.Main) {
                // The empty-state panel is shown, but the list below is still attached, with an
                // empty adapter.
                if (activeCameras.isEmpty()) {
                    devicesNotFound.visibility = View.VISIBLE
                    progressBar.visibility = View.GONE
                }

                val devicesByTribeRecyclerView = view.findViewById<RecyclerView>(R.id.devices_recycler_view)
                val layoutManager = LinearLayoutManager(devicesByTribeRecyclerView.context)
                val adapter = SubscriptionCamsAdapter(activeCameras, parentFragmentManager, nameTribes)

                devicesByTribeRecyclerView.layoutManager = layoutManager
                devicesByTribeRecyclerView.adapter = adapter

                // The progress bar is hidden whether or not any cameras were found.
                progressBar.visibility = View.GONE
            }
        }
        return view
    }
}
