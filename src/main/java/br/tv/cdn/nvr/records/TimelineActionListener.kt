/*
 * onClick checks the typed times with clipError first. It then places them on one day, taken from
 * the timeline's current time (or defaultDate) in the device zone, builds the export URL with
 * TimelineFragment.clipUrl and requires a single record to span the whole range. Only then does it
 * swap the crop button for the progress bar and start the download into app storage. The dialog is
 * dismissed when CropAlert shows and when the download starts, but it stays open after a clipError
 * toast.
 */
package br.tv.cdn.nvr.records

import android.app.AlertDialog
import android.os.Bundle
import android.os.Environment
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import br.com.francanetrc.nuv.mobile1.R
import br.tv.cdn.nvr.cropalert.CropAlert
import br.tv.cdn.nvr.records.TimelineFragment.GlobalVariablesTimeline
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.textfield.TextInputEditText
import com.liulishuo.filedownloader.FileDownloader
import java.io.File
import java.time.Duration
import java.time.LocalTime
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter

/**
 * The crop dialog's button: downloads the clip between the two times (on the day shown by the
 * timeline) with FileDownloader; DownloadVideoListener then copies it to the movies and offers to
 * share it. A clip must last 30 s to 30 min; a range no record covers shows CropAlert.
 */
class TimelineActionListener(
    private val fragment: TimelineFragment,
    private val cropButton: FloatingActionButton,
    private val startEdit: TextInputEditText,
    private val endEdit: TextInputEditText,
    private val label: String,
    private val startTs: TextView,
    private val endFormatter: DateTimeFormatter,
    private val endTs: TextView,
    private val dialog: AlertDialog
) : View.OnClickListener {

    companion object {
        /** The message that rejects a clip from start to end, or null when it can be cropped. */
        fun clipError(start: LocalTime, end: LocalTime): Int? {
            val seconds = Duration.between(start, end).seconds
            return when {
                end.isBefore(start) -> R.string.select_equal_value
                seconds < 30 -> R.string.min_30_sec
                seconds > 1800 -> R.string.half_hour
                else -> null
            }
        }
    }

    override fun onClick(v: View?) {
        val context = fragment.requireActivity()
        val hms = DateTimeFormatter.ofPattern("HH:mm:ss")
        // Both fields must hold text such as 09:05:00; anything else makes parse throw.
        val startTime = LocalTime.parse(startEdit.text.toString(), hms)
        val endTime = LocalTime.parse(endEdit.text.toString(), hms)
        val error = clipError(startTime, endTime)
        if (error != null) {
            Toast.makeText(context, context.getString(error), Toast.LENGTH_SHORT).show()
            return
        }
        val zone = ZoneId.systemDefault()
        // Example: a currentTime of 02:00 GMT in a device zone at -03:00 gives the previous
        // calendar day, because the date is taken after converting to the device zone.
        val day = (GlobalVariablesTimeline.currentTime ?: fragment.defaultDate).withZoneSameInstant(zone).toLocalDate()
        val start = day.atTime(startTime).atZone(zone)
        val end = day.atTime(endTime).atZone(zone)
        val url = TimelineFragment.clipUrl(context, fragment.camera, fragment.device, start, end)
        // The clip must lie inside one record: with records 10:00-10:30 and 10:30-11:00, a clip
        // from 10:25 to 10:35 counts as uncovered.
        if (url == null || fragment.records.none { covers(it, start, end) }) {
            dialog.dismiss()
            // CropAlert only needs an arguments bundle; it goes back to the cameras.
            CropAlert().apply { arguments = Bundle().apply { putInt("gridId", 0) } }
                .show(fragment.parentFragmentManager, "CropAlert")
            return
        }
        FileDownloader.setup(context)
        // App storage: no permission needed; the listener copies the clip to the shared movies.
        val outputDir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) ?: context.filesDir
        // Example: label "Gate 1" gives "Gate_1_" plus the start as yyyyMMdd_HHmmss plus ".mp4";
        // every character other than letters, digits, dot, underscore and hyphen becomes an
        // underscore.
        val fileName = "${label}_${start.format(DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss"))}.mp4"
            .replace(Regex("[^A-Za-z0-9._-]"), "_")
        val progressBar = fragment.requireView().findViewById<ProgressBar>(R.id.download_progress)
        cropButton.visibility = View.GONE
        progressBar.visibility = View.VISIBLE
        FileDownloader.getImpl().create(url)
            .setPath(File(outputDir, fileName).path)
            .setListener(DownloadVideoListener(progressBar, outputDir, fileName, DownloadVideo(), context, cropButton, label))
            .start()
        dialog.dismiss()
    }

    private fun covers(record: RecordsDTO, start: ZonedDateTime, end: ZonedDateTime): Boolean {
        // A record missing either bound never covers. Bounds are inclusive and compared as
        // instants, so a GMT record of 13:00-13:30 covers a 10:00-10:30 clip at -03:00.
        val recordStart = RecordTimeUtils.parse(record.start ?: return false)
        val recordEnd = RecordTimeUtils.parse(record.end ?: return false)
        return !start.isBefore(recordStart) && !end.isAfter(recordEnd)
    }
}
