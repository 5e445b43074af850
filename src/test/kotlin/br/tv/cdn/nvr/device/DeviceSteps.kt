/*
 * Holds one test's running app and the helpers that move through the device screens. openDevices
 * resets the Backend, lets a test seed it, signs in and launches. It then waits until every cache
 * the app writes to preferences is present, and only after that marks the network online and
 * selects the Devices tab. controller must be set, by openDevices or directly, before activity or
 * screen is used. titles and openRow force a layout pass so a RecyclerView's rows exist as
 * children. device and camera look rows up in the Backend by id.
 */
package br.tv.cdn.nvr.device

import android.view.View
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.RecyclerView
import br.com.francanetrc.nuv.mobile1.R
import br.tv.cdn.nvr.AppTest
import br.tv.cdn.nvr.MainActivity
import br.tv.cdn.nvr.stub.Backend
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController

/** Steps shared by the device tests: the app signed in as admin, on the Devices tab. */
class DeviceSteps {
    lateinit var controller: ActivityController<MainActivity>
    /**
     * A getter over the lateinit controller, so it throws until a controller has been assigned.
     */
    val activity: MainActivity get() = controller.get()

    fun screen(): Fragment? = activity.supportFragmentManager.findFragmentById(R.id.nav_container)

    /** Starts the app after sign-in, waits for the cached lists, then opens the Devices tab. */
    fun openDevices(seed: () -> Unit = {}): Devices {
        AppTest.startBackend()
        seed()
        AppTest.signedIn()
        controller = AppTest.launch()
        val prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
        // The first cache written after launch is "devices"; the test waits up to 60 s for it.
        AppTest.waitUntil(60_000) { !prefs.getString("devices", "").isNullOrBlank() }
        // The background refresh (as MainActivity runs it) caches the plans and manufacturers too.
        activity.updateData(activity)
        AppTest.waitUntil(30_000) {
            listOf("devices", "cams", "models", "manufactures", "grids", "subscriptionsTribe", "subscriptions")
                .all { !prefs.getString(it, "").isNullOrBlank() } && prefs.contains("is_admin")
        }
        AppTest.online(activity)
        // R.id.history is the bottom navigation item that opens Devices, as the wait below
        // confirms.
        activity.findViewById<BottomNavigationView>(R.id.bottom_nav_view).selectedItemId = R.id.history
        AppTest.waitUntil(30_000) { (screen() as? Devices)?.view?.findViewById<RecyclerView>(R.id.devices_recycler_view)?.adapter != null }
        return screen() as Devices
    }

    /** The titles of a list's rows, after a layout pass. */
    fun titles(list: RecyclerView): List<String> {
        // Measuring at exactly 1000 by 4000 px lays out every row that fits in that height. Only
        // those rows become children, so a longer list would be cut short.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1000, 4000)
        return (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.tvTitle).text.toString() }
    }

    /** The titles of the Devices screen now shown. */
    fun listed() = titles(screen()!!.requireView().findViewById(R.id.devices_recycler_view))

    /** Taps the row with that title; the next screen opens. */
    fun openRow(list: RecyclerView, title: String) {
        // The layout pass makes the rows children of the list, so they can be searched.
        titles(list)
        val row = (0 until list.childCount).map { list.getChildAt(it) }
            .first { it.findViewById<TextView>(R.id.tvTitle).text.toString() == title }
        row.findViewById<View>(R.id.container).performClick()
    }

    fun openDevice(title: String): Fragment {
        val devices = openDevices()
        openRow(devices.requireView().findViewById(R.id.devices_recycler_view), title)
        // Waits until another fragment has replaced Devices and its view exists.
        AppTest.waitUntil { screen() !is Devices && screen()?.view != null }
        return screen()!!
    }

    /**
     * Backend.find takes the id as a string and gives null when no such row exists, which the
     * delete tests assert.
     */
    fun device(id: Int) = Backend.find("devices", id.toString())
    fun camera(id: Int) = Backend.find("cameras", id.toString())
}
