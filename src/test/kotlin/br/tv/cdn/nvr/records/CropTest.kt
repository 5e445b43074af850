/*
 * Checks the clip crop dialog opened from the timeline. A valid range is downloaded as an MP4 into
 * Movies/NUV and offered for sharing. End times are limited to between thirty seconds and thirty
 * minutes after the start. A range without recording raises CropAlert, which leads back to the
 * mosaic. openCrop starts the app, opens the timeline, waits until it is ready and taps crop_fab,
 * returning the timeline and the dialog that appears.
 */
package br.tv.cdn.nvr.records

import android.content.Intent
import android.provider.MediaStore
import android.widget.Button
import android.widget.NumberPicker
import android.widget.TextView
import br.com.francanetrc.nuv.mobile1.R
import br.tv.cdn.nvr.AppTest
import br.tv.cdn.nvr.cropalert.CropAlert
import br.tv.cdn.nvr.records.RecordsKit.click
import br.tv.cdn.nvr.records.TimelineFragment.GlobalVariablesTimeline
import com.google.android.material.textfield.TextInputEditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.LocalTime
import java.time.format.DateTimeFormatter

/** Crop and download a clip, and the crop error. */
@RunWith(RobolectricTestRunner::class)
class CropTest {
    @After fun restoreZone() = RecordsKit.finish()

    /**
     * The same pattern the crop dialog uses for its time fields, so formatted times can be
     * compared as text.
     */
    private val hms = DateTimeFormatter.ofPattern("HH:mm:ss")

    private fun openCrop(): Pair<TimelineFragment, android.app.Dialog> {
        val timeline = RecordsKit.open(RecordsKit.start())
        RecordsKit.ready()
        click(timeline.view, R.id.crop_fab)
        return timeline to ShadowDialog.getLatestDialog()
    }

    @Test
    fun aCroppedClipIsDownloadedToTheMoviesAndOfferedForSharing() {
        val (timeline, crop) = openCrop()
        val start = crop.findViewById<TextInputEditText>(R.id.startTS).text.toString()
        assertEquals(GlobalVariablesTimeline.currentTime!!.format(hms), start)
        // By default, the end field is the start plus one minute.
        assertEquals(LocalTime.parse(start).plusMinutes(1).format(hms), crop.findViewById<TextInputEditText>(R.id.endTS).text.toString())
        crop.findViewById<Button>(R.id.crop_button).performClick()
        // The download runs asynchronously, so the test advances until the share prompt with its
        // yes option appears.
        RecordsKit.advanceUntil { ShadowDialog.getLatestDialog()?.findViewById<TextView>(R.id.yes_opt) != null }
        // The file name joins the camera title, the recording day and the start time with its
        // colons removed.
        val saved = File(android.os.Environment.getExternalStorageDirectory(), "Movies/NUV/Entrada_20261215_${start.replace(":", "")}.mp4")
        // Bytes 4 to 7 of an MP4 file hold the "ftyp" box type, which shows that a real MP4 was
        // written.
        assertEquals("ftyp", String(saved.readBytes().copyOfRange(4, 8)))
        ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.yes_opt).performClick()
        val share = shadowOf(timeline.requireActivity()).nextStartedActivity
        assertEquals(Intent.ACTION_SEND_MULTIPLE, share.action)
        val uri = share.getParcelableArrayListExtra<android.net.Uri>(Intent.EXTRA_STREAM)!!.single()
        // Yes sends a single MediaStore video URI on primary external storage.
        assertTrue(uri.toString().startsWith(MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY).toString()))
    }

    @Test
    fun aClipEndsThirtySecondsToThirtyMinutesAfterItsStart() {
        val (_, crop) = openCrop()
        val end = crop.findViewById<TextInputEditText>(R.id.endTS)
        val before = end.text.toString()
        end.performClick()
        val picker = ShadowDialog.getLatestDialog()
        val start = LocalTime.parse(crop.findViewById<TextInputEditText>(R.id.startTS).text.toString())
        // Sets the three number pickers of the time dialog and confirms it.
        fun pick(t: LocalTime) {
            picker.findViewById<NumberPicker>(R.id.numpicker_hours).value = t.hour
            picker.findViewById<NumberPicker>(R.id.numpicker_minutes).value = t.minute
            picker.findViewById<NumberPicker>(R.id.numpicker_seconds).value = t.second
            picker.findViewById<Button>(R.id.confirmButton).performClick()
        }
        pick(start.plusSeconds(20))
        assertEquals(crop.context.getString(R.string.min_30_sec), ShadowToast.getTextOfLatestToast())
        // A 20-second clip is refused with the min_30_sec toast, and the end field keeps its old
        // value.
        assertEquals(before, end.text.toString())
        pick(start.plusMinutes(10))
        assertEquals(start.plusMinutes(10).format(hms), end.text.toString())
        // The crop button applies the same limits.
        assertEquals(R.string.half_hour, TimelineActionListener.clipError(start, start.plusSeconds(1801)))
        assertEquals(R.string.select_equal_value, TimelineActionListener.clipError(start, start.minusSeconds(40)))
        // Example: 1801 seconds returns half_hour, an end 40 seconds before the start returns
        // select_equal_value, and exactly 30 seconds returns null, meaning no error.
        assertNull(TimelineActionListener.clipError(start, start.plusSeconds(30)))
    }

    @Test
    fun aRangeWithoutRecordingShowsTheCropErrorThatLeadsBackToTheCameras() {
        val (timeline, crop) = openCrop()
        // 09:40 to 09:41 is a range without recording.
        crop.findViewById<TextInputEditText>(R.id.startTS).setText("09:40:00")
        crop.findViewById<TextInputEditText>(R.id.endTS).setText("09:41:00")
        crop.findViewById<Button>(R.id.crop_button).performClick()
        val activity = timeline.requireActivity()
        AppTest.waitUntil { activity.supportFragmentManager.findFragmentByTag("CropAlert") != null }
        val alert = (activity.supportFragmentManager.findFragmentByTag("CropAlert") as CropAlert).dialog as android.app.AlertDialog
        // The alert's positive button leads to the camera mosaic.
        alert.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick()
        AppTest.waitUntil { activity.supportFragmentManager.findFragmentById(R.id.nav_container) is br.tv.cdn.nvr.mosaic.MosaicAdapter }
    }
}
