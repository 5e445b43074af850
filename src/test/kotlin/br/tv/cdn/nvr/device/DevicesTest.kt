/*
 * Drives the Devices tab under Robolectric against rows seeded in Backend. Each test opens the tab
 * through DeviceSteps, reads row titles from the RecyclerView, and flips switch1, which widens the
 * list from active devices to all of them. After every action it polls with AppTest.waitUntil,
 * because reloads and fragment changes finish asynchronously. Navigation is checked by the
 * fragment type DeviceSteps.screen reports. The create form is checked through its dialogs and the
 * rows it leaves in the devices and cameras tables. Two CreateUpdateDevice helpers are also called
 * directly.
 */
package br.tv.cdn.nvr.device

import android.view.View
import android.widget.Spinner
import android.widget.Switch
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import br.com.francanetrc.nuv.mobile1.R
import br.tv.cdn.nvr.AppTest
import br.tv.cdn.nvr.stub.Backend
import com.google.android.material.textfield.TextInputEditText
import com.google.gson.JsonNull
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog

/** The Devices tab: the list, and a new device from its "+" button. */
@RunWith(RobolectricTestRunner::class)
class DevicesTest {
    /**
     * JUnit 4 builds a new test-class instance for every test method, so each test gets its own
     * DeviceSteps and shares no state with the others.
     */
    private val steps = DeviceSteps()

    @Test
    fun listsActiveDevicesThenAllAndOpensEachByItsType() {
        // The seeded data has four devices, three of them active; the assertions below depend on
        // those counts.
        val devices = steps.openDevices()
        val list = devices.requireView().findViewById<RecyclerView>(R.id.devices_recycler_view)
        val active = steps.titles(list)
        assertEquals(3, active.size)
        assertTrue(active.containsAll(listOf("Portaria", "DVR Galpão")))
        // Switching to all reloads the list asynchronously, so the next step waits for the fourth
        // title instead of reading it at once.
        devices.requireView().findViewById<Switch>(R.id.switch1).isChecked = true
        AppTest.waitUntil { steps.titles(list).size == 4 }
        assertTrue("Depósito antigo" in steps.titles(list))

        // A DVR-type row opens DeviceDvrDetails, and a camera row opens DeviceCamDetails.
        steps.openRow(list, "DVR Galpão")
        AppTest.waitUntil { steps.screen() is DeviceDvrDetails }
        steps.activity.supportFragmentManager.popBackStack()
        // popBackStack is asynchronous. The wait also requires a view, because Devices rebuilds
        // its view on return.
        AppTest.waitUntil { steps.screen() is Devices && steps.screen()?.view != null }
        // The earlier list belongs to the destroyed view, so the RecyclerView is looked up again
        // on the current screen.
        steps.openRow(steps.screen()!!.requireView().findViewById(R.id.devices_recycler_view), "Portaria")
        AppTest.waitUntil { steps.screen() is DeviceCamDetails }
    }

    @Test
    fun showsTheListAgainWhenAllFollowsAnEmptyActiveList() {
        // The block runs on the Backend rows before the tab loads. With every device inactive, the
        // active list is empty and no_devices_found shows.
        val devices = steps.openDevices { Backend.rows("devices").forEach { it.addProperty("is_active", false) } }
        val view = devices.requireView()
        assertEquals(View.VISIBLE, view.findViewById<View>(R.id.no_devices_found).visibility)
        view.findViewById<Switch>(R.id.switch1).isChecked = true
        // Turning on all must bring the RecyclerView back and hide the empty-state view, with all
        // four devices listed.
        AppTest.waitUntil { view.findViewById<View>(R.id.devices_recycler_view).visibility == View.VISIBLE }
        assertEquals(View.GONE, view.findViewById<View>(R.id.no_devices_found).visibility)
        assertEquals(4, steps.titles(view.findViewById(R.id.devices_recycler_view)).size)
    }

    @Test
    fun aDeviceWithoutAnActiveFlagIsListedOnlyUnderAll() {
        // A JSON null is_active is treated as not active. Device 2 disappears from the active
        // list, which drops from three to two.
        val devices = steps.openDevices { Backend.find("devices", "2")!!.add("is_active", JsonNull.INSTANCE) }
        val view = devices.requireView()
        val list = view.findViewById<RecyclerView>(R.id.devices_recycler_view)
        assertTrue("DVR Galpão" !in steps.titles(list))
        assertEquals(2, steps.titles(list).size)
        view.findViewById<Switch>(R.id.switch1).isChecked = true
        AppTest.waitUntil { steps.titles(list).size == 4 }
        // Switching back off must filter again, so the switch is checked in both directions.
        view.findViewById<Switch>(R.id.switch1).isChecked = false
        AppTest.waitUntil { steps.titles(list).size == 2 }
    }

    @Test
    fun createsACameraDeviceThenItsFirstCamera() {
        val devices = steps.openDevices()
        devices.requireView().findViewById<View>(R.id.btnAddDevice).performClick()
        AppTest.waitUntil { (steps.screen() as? CreateUpdateDevice)?.view != null }
        val form = steps.screen()!!.requireView()
        val model = form.findViewById<Spinner>(R.id.model)
        // The model is chosen by its spinner label. first throws if no entry has that label.
        val position = (0 until model.count).first { model.getItemAtPosition(it) == "VIP 1230 B - Intelbras (Camera)" }
        model.setSelection(position)
        // The listener is invoked by hand with the chosen position so the form switches to the
        // camera fields before the visibility checks.
        model.onItemSelectedListener!!.onItemSelected(model, null, position, 0)
        form.findViewById<TextInputEditText>(R.id.deviceName).setText("Garagem")
        assertEquals(View.VISIBLE, form.findViewById<View>(R.id.cameraContainer).visibility)
        assertEquals(View.GONE, form.findViewById<View>(R.id.rtspContainer).visibility)
        // Saving without an address must stop at a dialog whose message is need_ip_address.
        form.findViewById<View>(R.id.update).performClick()
        // The latest dialog is re-read on every poll, because it appears asynchronously.
        val missing = { ShadowDialog.getLatestDialog() as? AlertDialog }
        AppTest.waitUntil { missing()?.findViewById<TextView>(android.R.id.message)?.text?.toString() == steps.activity.getString(R.string.need_ip_address) }
        missing()!!.dismiss()
        form.findViewById<TextInputEditText>(R.id.address).setText("10.0.0.20")
        form.findViewById<TextInputEditText>(R.id.port).setText("554")
        form.findViewById<TextInputEditText>(R.id.user).setText("admin")
        form.findViewById<View>(R.id.update).performClick()

        // A valid save returns to Devices. The new device is stored with the typed host and
        // model_id 1, and a cameras row points at its id.
        AppTest.waitUntil { steps.screen() is Devices }
        assertTrue("Garagem" in steps.listed())
        val created = Backend.rows("devices").single { it["name"].asString == "Garagem" }
        assertEquals("10.0.0.20", created["host"].asString)
        assertEquals(1, created["model_id"].asInt)
        assertTrue(Backend.rows("cameras").any { it["device_id"].asString == created["id"].asString })
    }

    @Test
    fun addressKindsAndThePortLimit() {
        // addressOfType returns the address only when it matches the named kind, so an IPv4
        // literal is null as a Domain. A blank string is null too.
        assertEquals("10.0.0.1", CreateUpdateDevice.addressOfType("IPv4", "10.0.0.1"))
        assertEquals(null, CreateUpdateDevice.addressOfType("Domain", "10.0.0.1"))
        assertEquals("fe80::1", CreateUpdateDevice.addressOfType("IPv6", "fe80::1"))
        assertEquals("cam.example", CreateUpdateDevice.addressOfType("Domain", "cam.example"))
        assertEquals(null, CreateUpdateDevice.addressOfType("IPv4", " "))
        val port = TextView(RuntimeEnvironment.getApplication())
        // The filter reads its own TextView, so the view is created first and then given to the
        // filter.
        port.filters = arrayOf(CreateUpdateDevice().inputFilterMaxPortNumber(port))
        port.text = "65535"
        // Appending 0 would make 655350, which is over 65535, so the filter rejects the edit and
        // the text stays 65535.
        port.append("0")
        assertEquals("65535", port.text.toString())
    }
}
