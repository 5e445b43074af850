/*
 * Shows a device list in a RecyclerView, either every device the caller passes or only the active
 * ones. It picks the list off the main thread, then switches to the main dispatcher to toggle the
 * empty-state views and attach a new adapter. Callers run it from a background coroutine, and it
 * must finish before the views it touches are destroyed.
 */
package br.tv.cdn.nvr.device

import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import br.com.francanetrc.nuv.mobile1.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun loadCheckedDevices (
    checked: Boolean,
    devicesFrom: MutableList<DeviceDTO>?,
    onCreate: Devices,
    rootView: View,
    noDevicesFound: LinearLayout,
    progressBar: ProgressBar,
    devicesType: Map<Int, String?>
) {
    // When checked, the caller's list is used unfiltered, so a null list means nothing is redrawn.
    // When unchecked, a device with a null isActive counts as inactive.
    val devices: MutableList<DeviceDTO>? = if (checked) devicesFrom
    else devicesFrom.orEmpty().filterTo(ArrayList()) { it.isActive == true }
    // devices is null only when checked is true and the caller passed a null list; in that case
    // the views keep whatever they already show.
    if (devices != null) {
        // Every view change happens on the main thread, since the function is called from an IO
        // coroutine.
        withContext(Dispatchers.Main) {
            val recyclerView: RecyclerView = rootView.findViewById(R.id.devices_recycler_view)
            // An empty result hides the list and shows the empty-state layout; a non-empty one
            // does the reverse.
            if(devices.isEmpty()) {
                rootView.findViewById<RecyclerView>(R.id.devices_recycler_view).visibility =
                    View.GONE
                noDevicesFound.visibility = View.VISIBLE
                progressBar.visibility = View.GONE
            } else {
                recyclerView.visibility = View.VISIBLE
                noDevicesFound.visibility = View.GONE
            }
            // Each call builds a fresh layout manager and adapter, replacing whatever the
            // RecyclerView held before.
            val layoutManager = LinearLayoutManager(recyclerView.context)
            val adapter = DeviceAdapter(
                devices,
                onCreate.parentFragmentManager,
                devicesType
            )
            recyclerView.layoutManager = layoutManager
            recyclerView.adapter = adapter
            // The progress bar is hidden on both branches, so it disappears once any list, even an
            // empty one, has been applied.
            progressBar.visibility = View.GONE
        }
    }
}
