/*
 * Tests the device screens against the Backend's rows. One camera-type device is edited, favoured,
 * opened in recordings and deleted, and one DVR has its cameras listed, added to and deleted. The
 * map's place search and the location shared from a mosaic tile's menu are covered too. Each test
 * works through its own DeviceSteps, which signs in, launches and opens the Devices tab. The test
 * then taps views directly and polls Backend rows until the change shows. Device 1 is the camera
 * "Portaria" and device 2 is "DVR Galpão", and every edit must leave their password "cam12345"
 * unchanged.
 */
package br.tv.cdn.nvr.device

import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.SearchView
import android.widget.Switch
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import br.com.francanetrc.nuv.mobile1.R
import br.tv.cdn.nvr.AppTest
import br.tv.cdn.nvr.mosaic.MosaicAdapter
import br.tv.cdn.nvr.mosaic.MosaicFragment
import br.tv.cdn.nvr.records.TimelineFragment
import br.tv.cdn.nvr.stub.Backend
import com.google.android.material.textfield.TextInputEditText
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The device screens: a camera-type device, a DVR and its cameras, the address map. */
@RunWith(RobolectricTestRunner::class)
class DeviceDetailsTest {
    /**
     * JUnit builds one test object per test method, so each test gets its own DeviceSteps and
     * controller.
     */
    private val steps = DeviceSteps()

    private fun field(view: View, id: Int) = view.findViewById<TextInputEditText>(id)
    /**
     * Taps the positive button of the most recent AlertDialog, the confirmation that some deletes
     * ask for.
     */
    private fun confirm() = (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
    /**
     * Searches the view tree depth first and is true when any TextView shows exactly that text,
     * wherever it sits in the window.
     */
    private fun shows(view: View, text: String): Boolean =
        (view is TextView && view.text.toString() == text) || (view is ViewGroup && (0 until view.childCount).any { shows(view.getChildAt(it), text) })

    /** Opens the camera "Doca" from the list of the DVR "DVR Galpão". */
    private fun openDoca(): CameraDetails {
        val dvr = (steps.openDevice("DVR Galpão") as DeviceDvrDetails).requireView()
        val cameras = dvr.findViewById<RecyclerView>(R.id.cameras_recycler_view)
        // The list only gets an adapter once the DVR's cameras have loaded; rows read before then
        // would be empty.
        AppTest.waitUntil { cameras.adapter != null }
        steps.openRow(cameras, "Doca")
        AppTest.waitUntil { (steps.screen() as? CameraDetails)?.view != null }
        return steps.screen() as CameraDetails
    }

    /** Searches the map for a place and taps its one suggestion, as SearchView hands it to its listener. */
    private fun pickPlace(view: View, query: String) {
        val search = view.findViewById<SearchView>(R.id.autocompleteTextView)
        // The framework SearchView offers no getter for this listener, so the private field is
        // read by reflection.
        val listener = SearchView::class.java.getDeclaredField("mOnSuggestionListener").apply { isAccessible = true }
        // The map sets its search listeners once the lookup of its start point has answered.
        AppTest.waitUntil { listener.get(search) != null }
        search.setQuery(query, false)
        // Moves the looper clock forward 1.1 s so work the query posted with a delay gets to run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100))
        // The query must produce exactly one suggestion, so position 0 is the place picked below.
        AppTest.waitUntil { search.suggestionsAdapter?.count == 1 }
        (listener.get(search) as SearchView.OnSuggestionListener).onSuggestionClick(0)
    }

    @Test
    fun editsACameraDeviceThenItsCamera() {
        val view = (steps.openDevice("Portaria") as DeviceCamDetails).requireView()
        // The form shows the device's stored host before any edit.
        assertEquals("10.0.0.11", field(view, R.id.host).text.toString())
        field(view, R.id.deviceName).setText("Portaria Norte")
        field(view, R.id.port).setText("8554")
        view.findViewById<View>(R.id.update).performClick()
        AppTest.waitUntil { steps.screen() is Devices }
        // The device's name and port follow the form. Its camera 1 takes the new name as its
        // title, while the password and latitude keep their stored values.
        assertEquals("Portaria Norte", steps.device(1)!!["name"].asString)
        assertEquals("8554", steps.device(1)!!["port"].asString)
        assertEquals("Portaria Norte", steps.camera(1)!!["title"].asString)
        assertTrue("Portaria Norte" in steps.listed())
        assertEquals("cam12345", steps.device(1)!!["password"].asString)
        assertEquals(-23.5614, steps.device(1)!!["latitude"].asDouble, 1e-6)
    }

    @Test
    fun cameraDeviceEditTakesThePointPickedOnTheMap() {
        val view = (steps.openDevice("Portaria") as DeviceCamDetails).requireView()
        // The one suggestion for "Vargas" carries latitude -20.5352, which replaces the stored
        // -23.5614 on update.
        pickPlace(view, "Vargas")
        view.findViewById<View>(R.id.update).performClick()
        AppTest.waitUntil { steps.screen() is Devices }
        assertEquals(-20.5352, steps.device(1)!!["latitude"].asDouble, 1e-6)
    }

    @Test
    fun cameraDeviceFavouriteRecordingsAndDelete() {
        val view = (steps.openDevice("Portaria") as DeviceCamDetails).requireView()
        view.findViewById<Button>(R.id.favorite).performClick()
        // The first tap adds a favorites row for camera 1 and flips the button text; the second
        // removes the row and flips it back.
        AppTest.waitUntil { Backend.rows("favorites").any { it["camera_id"].asInt == 1 } }
        assertEquals(steps.activity.getString(R.string.favorite_btn_rm), view.findViewById<Button>(R.id.favorite).text.toString())
        view.findViewById<Button>(R.id.favorite).performClick()
        AppTest.waitUntil { Backend.rows("favorites").none { it["camera_id"].asInt == 1 } }
        assertEquals(steps.activity.getString(R.string.favorite_btn), view.findViewById<Button>(R.id.favorite).text.toString())
        view.findViewById<View>(R.id.gravacao).performClick()
        AppTest.waitUntil { steps.screen() is TimelineFragment }
        // Popping the back stack returns to the device screen, whose view is rebuilt, hence the
        // wait for it.
        steps.activity.supportFragmentManager.popBackStack()
        AppTest.waitUntil { (steps.screen() as? DeviceCamDetails)?.view != null }

        // Here no confirmation dialog is tapped, unlike the DVR delete below.
        steps.screen()!!.requireView().findViewById<View>(R.id.delete).performClick()
        AppTest.waitUntil { steps.screen() is Devices }
        assertNull(steps.device(1))
        assertNull(steps.camera(1))
        assertTrue("Portaria" !in steps.listed())
    }

    @Test
    fun dvrListsItsCamerasAddsOneAndDeletesTheDvr() {
        val view = (steps.openDevice("DVR Galpão") as DeviceDvrDetails).requireView()
        val cameras = view.findViewById<RecyclerView>(R.id.cameras_recycler_view)
        AppTest.waitUntil { cameras.adapter != null }
        // The DVR starts with three cameras, one of them titled "2". Turning switch1 on lists one
        // more.
        assertEquals(listOf("Doca", "2", "Cofre"), steps.titles(cameras))
        view.findViewById<Switch>(R.id.switch1).isChecked = true
        AppTest.waitUntil { steps.titles(cameras).size == 4 }

        view.findViewById<View>(R.id.btnAddCamera).performClick()
        AppTest.waitUntil { (steps.screen() as? AddCamera)?.view != null }
        val form = steps.screen()!!.requireView()
        field(form, R.id.camNumber).setText("5")
        field(form, R.id.camTitle).setText("Rampa")
        field(form, R.id.rtsp).setText("rtsp://10.0.0.12:554/ch5")
        form.findViewById<View>(R.id.update).performClick()
        AppTest.waitUntil { steps.screen() is DeviceDvrDetails }
        // The new camera must belong to device 2 with number 5 and the entered title.
        assertTrue(Backend.rows("cameras").any { it["title"].asString == "Rampa" && it["device_id"].asInt == 2 && it["number"].asInt == 5 })

        val dvr = steps.screen()!!.requireView()
        dvr.findViewById<View>(R.id.delete).performClick()
        // Confirming removes the DVR and every camera row whose device_id is 2.
        confirm()
        AppTest.waitUntil { steps.screen() is Devices }
        assertNull(steps.device(2))
        assertTrue(Backend.rows("cameras").none { it["device_id"].asInt == 2 })
        assertTrue("DVR Galpão" !in steps.listed())
    }

    @Test
    fun dvrEditTakesTheAddressPickedOnTheMap() {
        val dvr = steps.openDevice("DVR Galpão") as DeviceDvrDetails
        val view = dvr.requireView()
        pickPlace(view, "Vargas")
        field(view, R.id.deviceName).setText("DVR Franca")
        view.findViewById<View>(R.id.update).performClick()
        AppTest.waitUntil { steps.device(2)!!["name"].asString == "DVR Franca" }
        assertEquals(-20.5352, steps.device(2)!!["latitude"].asDouble, 1e-6)
        assertEquals(-47.4035, steps.device(2)!!["longitude"].asDouble, 1e-6)
        assertEquals("cam12345", steps.device(2)!!["password"].asString)
        // The fragment's own device object also keeps the password after the save, not just the
        // backend row.
        assertEquals("cam12345", dvr.device!!.password)
    }

    @Test
    fun cameraOfADvrIsEditedAndDeleted() {
        val details = openDoca()
        val view = details.requireView()
        field(view, R.id.camTitle).setText("Doca Sul")
        view.findViewById<View>(R.id.update).performClick()
        AppTest.waitUntil { steps.screen() is Devices }
        // Doca is camera 2; the save leaves the DVR's password untouched both in the backend and
        // in the fragment.
        assertEquals("Doca Sul", steps.camera(2)!!["title"].asString)
        assertEquals("cam12345", steps.device(2)!!["password"].asString)
        assertEquals("cam12345", details.device!!.password)

        // The update returned to Devices, so the DVR is reopened to reach its camera "Cofre",
        // which is camera 8.
        steps.openRow(steps.screen()!!.requireView().findViewById(R.id.devices_recycler_view), "DVR Galpão")
        AppTest.waitUntil { (steps.screen() as? DeviceDvrDetails)?.view?.findViewById<RecyclerView>(R.id.cameras_recycler_view)?.adapter != null }
        steps.openRow(steps.screen()!!.requireView().findViewById(R.id.cameras_recycler_view), "Cofre")
        AppTest.waitUntil { (steps.screen() as? CameraDetails)?.view != null }
        steps.screen()!!.requireView().findViewById<View>(R.id.delete).performClick()
        confirm()
        AppTest.waitUntil { steps.screen() is DeviceDvrDetails }
        assertNull(steps.camera(8))
    }

    @Test
    fun cameraUpdateAsksForTheNumberAndKeepsThePasswordOfAnRtspWithoutCredentials() {
        val view = openDoca().requireView()
        // Clearing the number makes the update show the required-fields message and stay on
        // CameraDetails.
        field(view, R.id.number).setText("")
        view.findViewById<View>(R.id.update).performClick()
        AppTest.waitUntil { shows(steps.activity.window.decorView, steps.activity.getString(R.string.obrigatory_fields)) }
        assertTrue(steps.screen() is CameraDetails)
        field(view, R.id.number).setText("3")
        // This RTSP URL carries no user or password, and the DVR's stored password must still
        // survive the save.
        field(view, R.id.rtsp).setText("rtsp://10.0.0.12:554/ch1")
        view.findViewById<View>(R.id.update).performClick()
        AppTest.waitUntil { steps.screen() is Devices }
        assertEquals(3, steps.camera(2)!!["number"].asInt)
        assertEquals("rtsp://10.0.0.12:554/ch1", steps.camera(2)!!["rtsp"].asString)
        assertEquals("cam12345", steps.device(2)!!["password"].asString)
    }

    @Test
    fun tileMenuSharesTheDeviceLocation() {
        // This test skips openDevices: it signs in and launches by itself, then assigns controller
        // so that steps.activity and steps.screen work.
        AppTest.startBackend()
        AppTest.signedIn()
        steps.controller = AppTest.launch()
        val mosaic = { steps.screen() as? MosaicAdapter }
        // Waits up to 60 s for the first mosaic page to have two players.
        AppTest.waitUntil(60_000) { (mosaic()?.pageFragments?.firstOrNull() as? MosaicFragment)?.players?.size == 2 }
        val tile = (mosaic()!!.pageFragments[0] as MosaicFragment).requireView().findViewById<View>(R.id.player_view)
        val downTime = SystemClock.uptimeMillis()
        tile.dispatchTouchEvent(MotionEvent.obtain(downTime, downTime, MotionEvent.ACTION_DOWN, 4f, 4f, 0))
        // A down and an up 40 ms apart at the same point make a tap on the tile. The tap brings up
        // panicCam, which the next line clicks.
        tile.dispatchTouchEvent(MotionEvent.obtain(downTime, downTime + 40, MotionEvent.ACTION_UP, 4f, 4f, 0))
        steps.activity.findViewById<View>(R.id.panicCam).performClick()
        val chooser = shadowOf(steps.activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        val text = (chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT))!!.getStringExtra(Intent.EXTRA_TEXT)!!
        // The shared location is device 1's, with latitude -23.5614 and longitude -46.6559.
        assertTrue(text.endsWith("http://maps.google.com/maps?saddr=-23.5614,-46.6559"))
    }
}
