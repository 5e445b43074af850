/*
 * Prepares the app for the recordings tests and then drives it. start switches the default time
 * zone to UTC, starts the backend and signs in. It then registers a MediaStore provider, binds
 * FileDownloader's separate-process service, launches MainActivity and waits for the mosaic. open
 * passes a camera and the device to a new TimelineFragment as JSON arguments and shows it; ready
 * and advanceUntil step Robolectric's main looper until the player's ready flag is set. The
 * default zone is process-wide and saved when the object first loads, so every test that calls
 * start must call finish afterwards.
 */
package br.tv.cdn.nvr.records

import android.content.ComponentName
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.view.View
import br.tv.cdn.nvr.AppTest
import br.tv.cdn.nvr.MainActivity
import br.tv.cdn.nvr.device.CameraDTO
import br.tv.cdn.nvr.device.DeviceDTO
import br.com.francanetrc.nuv.mobile1.R
import br.tv.cdn.nvr.files.FakeMediaStore
import br.tv.cdn.nvr.mosaic.MosaicAdapter
import br.tv.cdn.nvr.records.TimelineFragment.GlobalVariablesTimeline
import com.liulishuo.filedownloader.services.FileDownloadService
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import java.util.TimeZone

/** Shared steps of the records and files tests. */
object RecordsKit {
    /**
     * Camera 1 of device 1 with an HLS path; its recordings are the ones the timeline tests
     * expect.
     */
    val camera = CameraDTO(1, true, null, "Entrada", 1, 1, true, "/hls/camera/1/index.m3u8", null, null, null, false, false, 1, false, false, null, null)
    /**
     * copy keeps every other field, so only id 2, title and device 2 differ, and the timeline test
     * expects no records for it.
     */
    val cameraWithoutRecords = camera.copy(id = 2, title = "Doca", deviceId = 2)
    /**
     * Carries the mp4 export path; open always passes this device, whichever camera is given.
     */
    val device = DeviceDTO(1, "Portaria", null, null, null, null, "/api/nvr-edge/v1/devices/1/mp4_export", null, true,
        null, null, "1", null, null, null, null, null, null, null, null)

    /**
     * Initialised when the object is first touched, which happens before start's body replaces the
     * zone with UTC; finish puts this value back.
     */
    private val zone: TimeZone = TimeZone.getDefault()

    /** Signed in, the app started (its mosaic loaded), the device's MediaStore and FileDownloader's service in place; times in UTC. */
    fun start(): MainActivity {
        // UTC makes the printed times and the compared clip start seconds independent of the
        // machine's zone.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"))
        AppTest.startBackend()
        AppTest.signedIn()
        val app = RuntimeEnvironment.getApplication()
        // Registers FakeMediaStore under "media", the MediaStore authority, so the app's media
        // content resolver calls reach it.
        Robolectric.setupContentProvider(FakeMediaStore::class.java, "media")
        val service = FileDownloadService.SeparateProcessService::class.java
        // Tells the shadow application which binder to return when the app binds
        // FileDownloadService's separate-process service, created and bound here once.
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, service),
            Robolectric.setupService(service).onBind(Intent(app, service)))
        val activity = AppTest.launch().get()
        // The mosaic's first load ends by showing the mosaic again: the screens opened here come after.
        AppTest.waitUntil(60_000) {
            (activity.supportFragmentManager.findFragmentById(R.id.nav_container) as? MosaicAdapter)?.let { !it.initApp && it.view != null } == true
        }
        return activity
    }

    /** The machine's time zone again, for the tests that follow. */
    fun finish() = TimeZone.setDefault(zone)

    /** The recordings of a camera, opened as the callers open them. */
    fun open(activity: MainActivity, camera: CameraDTO = this.camera): TimelineFragment {
        // The arguments must be set before showFragment so the fragment finds them when it builds
        // its view.
        val fragment = TimelineFragment()
        fragment.arguments = Bundle().apply {
            putString("cameraDTO", camera.toJson()); putString("deviceDTO", device.toJson())
        }
        activity.showFragment(fragment)
        // Returns as soon as the view exists; the player may still be loading, which ready waits
        // for.
        AppTest.waitUntil(60_000) { fragment.view != null }
        return fragment
    }

    /** Runs the main looper, the clock moving on, until the condition holds (the player needs time). */
    fun advanceUntil(condition: () -> Boolean) {
        // A real wall-clock limit of 60 s, separate from the looper clock that idleFor moves.
        val deadline = System.currentTimeMillis() + 60_000
        while (!condition() && System.currentTimeMillis() < deadline) {
            // Each round moves the looper clock 50 ms and runs what fell due; the 5 ms real sleep
            // lets background threads progress between rounds.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(5)
        }
        // Checked once more after the loop, so a timeout fails with this message instead of
        // returning quietly.
        assertTrue("condition not met", condition())
    }

    fun ready() = advanceUntil { GlobalVariablesTimeline.isReady }


    /**
     * The !! fails at once when there is no view; idle runs the work the click posted, so callers
     * see its effect immediately.
     */
    fun click(view: View?, id: Int) { view!!.findViewById<View>(id).performClick(); shadowOf(Looper.getMainLooper()).idle() }
}
