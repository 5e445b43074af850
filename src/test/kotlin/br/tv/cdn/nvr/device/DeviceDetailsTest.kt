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
    private val s = DeviceSteps()

    private fun field(view: View, id: Int) = view.findViewById<TextInputEditText>(id)
    private fun confirm() = (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
    private fun shows(view: View, text: String): Boolean =
        (view is TextView && view.text.toString() == text) || (view is ViewGroup && (0 until view.childCount).any { shows(view.getChildAt(it), text) })

    /** Opens the camera "Doca" from the list of the DVR "DVR Galpão". */
    private fun openDoca(): CameraDetails {
        val dvr = (s.openDevice("DVR Galpão") as DeviceDvrDetails).requireView()
        val cameras = dvr.findViewById<RecyclerView>(R.id.cameras_recycler_view)
        AppTest.waitUntil { cameras.adapter != null }
        s.openRow(cameras, "Doca")
        AppTest.waitUntil { (s.screen() as? CameraDetails)?.view != null }
        return s.screen() as CameraDetails
    }

    /** Searches the map for a place and taps its one suggestion, as SearchView hands it to its listener. */
    private fun pickPlace(view: View, query: String) {
        val search = view.findViewById<SearchView>(R.id.autocompleteTextView)
        val listener = SearchView::class.java.getDeclaredField("mOnSuggestionListener").apply { isAccessible = true }
        // The map sets its search listeners once the lookup of its start point has answered.
        AppTest.waitUntil { listener.get(search) != null }
        search.setQuery(query, false)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100))
        AppTest.waitUntil { search.suggestionsAdapter?.count == 1 }
        (listener.get(search) as SearchView.OnSuggestionListener).onSuggestionClick(0)
    }

    @Test
    fun editsACameraDeviceThenItsCamera() {
        val view = (s.openDevice("Portaria") as DeviceCamDetails).requireView()
        assertEquals("10.0.0.11", field(view, R.id.host).text.toString())
        field(view, R.id.deviceName).setText("Portaria Norte")
        field(view, R.id.port).setText("8554")
        view.findViewById<View>(R.id.update).performClick()
        AppTest.waitUntil { s.screen() is Devices }
        assertEquals("Portaria Norte", s.device(1)!!["name"].asString)
        assertEquals("8554", s.device(1)!!["port"].asString)
        assertEquals("Portaria Norte", s.camera(1)!!["title"].asString)
        assertTrue("Portaria Norte" in s.listed())
        assertEquals("cam12345", s.device(1)!!["password"].asString)
        assertEquals(-23.5614, s.device(1)!!["latitude"].asDouble, 1e-6)
    }

    @Test
    fun cameraDeviceEditTakesThePointPickedOnTheMap() {
        val view = (s.openDevice("Portaria") as DeviceCamDetails).requireView()
        pickPlace(view, "Vargas")
        view.findViewById<View>(R.id.update).performClick()
        AppTest.waitUntil { s.screen() is Devices }
        assertEquals(-20.5352, s.device(1)!!["latitude"].asDouble, 1e-6)
    }

    @Test
    fun cameraDeviceFavouriteRecordingsAndDelete() {
        val view = (s.openDevice("Portaria") as DeviceCamDetails).requireView()
        view.findViewById<Button>(R.id.favorite).performClick()
        AppTest.waitUntil { Backend.rows("favorites").any { it["camera_id"].asInt == 1 } }
        assertEquals(s.activity.getString(R.string.favorite_btn_rm), view.findViewById<Button>(R.id.favorite).text.toString())
        view.findViewById<Button>(R.id.favorite).performClick()
        AppTest.waitUntil { Backend.rows("favorites").none { it["camera_id"].asInt == 1 } }
        assertEquals(s.activity.getString(R.string.favorite_btn), view.findViewById<Button>(R.id.favorite).text.toString())
        view.findViewById<View>(R.id.gravacao).performClick()
        AppTest.waitUntil { s.screen() is TimelineFragment }
        s.activity.supportFragmentManager.popBackStack()
        AppTest.waitUntil { (s.screen() as? DeviceCamDetails)?.view != null }

        s.screen()!!.requireView().findViewById<View>(R.id.delete).performClick()
        AppTest.waitUntil { s.screen() is Devices }
        assertNull(s.device(1))
        assertNull(s.camera(1))
        assertTrue("Portaria" !in s.listed())
    }

    @Test
    fun dvrListsItsCamerasAddsOneAndDeletesTheDvr() {
        val view = (s.openDevice("DVR Galpão") as DeviceDvrDetails).requireView()
        val cameras = view.findViewById<RecyclerView>(R.id.cameras_recycler_view)
        AppTest.waitUntil { cameras.adapter != null }
        assertEquals(listOf("Doca", "2", "Cofre"), s.titles(cameras))
        view.findViewById<Switch>(R.id.switch1).isChecked = true
        AppTest.waitUntil { s.titles(cameras).size == 4 }

        view.findViewById<View>(R.id.btnAddCamera).performClick()
        AppTest.waitUntil { (s.screen() as? AddCamera)?.view != null }
        val form = s.screen()!!.requireView()
        field(form, R.id.camNumber).setText("5")
        field(form, R.id.camTitle).setText("Rampa")
        field(form, R.id.rtsp).setText("rtsp://10.0.0.12:554/ch5")
        form.findViewById<View>(R.id.update).performClick()
        AppTest.waitUntil { s.screen() is DeviceDvrDetails }
        assertTrue(Backend.rows("cameras").any { it["title"].asString == "Rampa" && it["device_id"].asInt == 2 && it["number"].asInt == 5 })

        val dvr = s.screen()!!.requireView()
        dvr.findViewById<View>(R.id.delete).performClick()
        confirm()
        AppTest.waitUntil { s.screen() is Devices }
        assertNull(s.device(2))
        assertTrue(Backend.rows("cameras").none { it["device_id"].asInt == 2 })
        assertTrue("DVR Galpão" !in s.listed())
    }

    @Test
    fun dvrEditTakesTheAddressPickedOnTheMap() {
        val dvr = s.openDevice("DVR Galpão") as DeviceDvrDetails
        val view = dvr.requireView()
        pickPlace(view, "Vargas")
        field(view, R.id.deviceName).setText("DVR Franca")
        view.findViewById<View>(R.id.update).performClick()
        AppTest.waitUntil { s.device(2)!!["name"].asString == "DVR Franca" }
        assertEquals(-20.5352, s.device(2)!!["latitude"].asDouble, 1e-6)
        assertEquals(-47.4035, s.device(2)!!["longitude"].asDouble, 1e-6)
        assertEquals("cam12345", s.device(2)!!["password"].asString)
        assertEquals("cam12345", dvr.device!!.password)
    }

    @Test
    fun cameraOfADvrIsEditedAndDeleted() {
        val details = openDoca()
        val view = details.requireView()
        field(view, R.id.camTitle).setText("Doca Sul")
        view.findViewById<View>(R.id.update).performClick()
        AppTest.waitUntil { s.screen() is Devices }
        assertEquals("Doca Sul", s.camera(2)!!["title"].asString)
        assertEquals("cam12345", s.device(2)!!["password"].asString)
        assertEquals("cam12345", details.device!!.password)

        s.openRow(s.screen()!!.requireView().findViewById(R.id.devices_recycler_view), "DVR Galpão")
        AppTest.waitUntil { (s.screen() as? DeviceDvrDetails)?.view?.findViewById<RecyclerView>(R.id.cameras_recycler_view)?.adapter != null }
        s.openRow(s.screen()!!.requireView().findViewById(R.id.cameras_recycler_view), "Cofre")
        AppTest.waitUntil { (s.screen() as? CameraDetails)?.view != null }
        s.screen()!!.requireView().findViewById<View>(R.id.delete).performClick()
        confirm()
        AppTest.waitUntil { s.screen() is DeviceDvrDetails }
        assertNull(s.camera(8))
    }

    @Test
    fun cameraUpdateAsksForTheNumberAndKeepsThePasswordOfAnRtspWithoutCredentials() {
        val view = openDoca().requireView()
        field(view, R.id.number).setText("")
        view.findViewById<View>(R.id.update).performClick()
        AppTest.waitUntil { shows(s.activity.window.decorView, s.activity.getString(R.string.obrigatory_fields)) }
        assertTrue(s.screen() is CameraDetails)
        field(view, R.id.number).setText("3")
        field(view, R.id.rtsp).setText("rtsp://10.0.0.12:554/ch1")
        view.findViewById<View>(R.id.update).performClick()
        AppTest.waitUntil { s.screen() is Devices }
        assertEquals(3, s.camera(2)!!["number"].asInt)
        assertEquals("rtsp://10.0.0.12:554/ch1", s.camera(2)!!["rtsp"].asString)
        assertEquals("cam12345", s.device(2)!!["password"].asString)
    }

    @Test
    fun tileMenuSharesTheDeviceLocation() {
        AppTest.startBackend()
        AppTest.signedIn()
        s.controller = AppTest.launch()
        val mosaic = { s.screen() as? MosaicAdapter }
        AppTest.waitUntil(60_000) { (mosaic()?.pageFragments?.firstOrNull() as? MosaicFragment)?.players?.size == 2 }
        val tile = (mosaic()!!.pageFragments[0] as MosaicFragment).requireView().findViewById<View>(R.id.player_view)
        val t = SystemClock.uptimeMillis()
        tile.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 4f, 4f, 0))
        tile.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 4f, 4f, 0))
        s.activity.findViewById<View>(R.id.panicCam).performClick()
        val chooser = shadowOf(s.activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        val text = (chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT))!!.getStringExtra(Intent.EXTRA_TEXT)!!
        assertTrue(text.endsWith("http://maps.google.com/maps?saddr=-23.5614,-46.6559"))
    }
}
