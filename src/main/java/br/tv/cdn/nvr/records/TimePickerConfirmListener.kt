/*
 * Applies the hour, minute and second chosen in a picker dialog to the crop range, then closes the
 * dialog. For the start it writes the start label, proposes an end one minute later and scrolls
 * the timeline to the new start. For the end it accepts the value only if the range stays between
 * 30 seconds and 30 minutes, reading the start back from its label's text.
 */
package br.tv.cdn.nvr.records

import android.app.Dialog
import android.view.View
import android.widget.HorizontalScrollView
import android.widget.NumberPicker
import android.widget.TextView
import android.widget.Toast
import br.com.francanetrc.nuv.mobile1.R
import br.tv.cdn.nvr.records.TimelineFragment.GlobalVariablesTimeline
import java.time.Duration
import java.time.Instant
import java.time.LocalTime
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.Calendar

class  TimePickerConfirmListener(
    private val hourNp: NumberPicker,
    private val minuteNp: NumberPicker,
    private val secondsNp: NumberPicker,
    private val isStart: Boolean,
    private val startDateTime: TextView,
    private val calendar: Calendar,
    private val endDateTime: TextView,
    private val fragment: TimelineFragment,
    private val time: ZonedDateTime,
    private val formatter: DateTimeFormatter,
    private val parentView: View,
    private val scrollView: HorizontalScrollView,
    private val dialog: Dialog
) : View.OnClickListener {
    override fun onClick(v: View?) {
        val hour = hourNp.value
        val minute = minuteNp.value
        val seconds = secondsNp.value
        var selectedTime = String.format("%02d:%02d:%02d", hour, minute, seconds)
        if (isStart) {
            startDateTime.text = selectedTime
            calendar.set(Calendar.HOUR_OF_DAY, hour)
            calendar.set(Calendar.MINUTE, minute)
            calendar.set(Calendar.SECOND, seconds)
            // Adding a minute and then taking it away again leaves the calendar at the chosen
            // start; a start of 23:59:30 gives an end label of 00:00:30.
            calendar.add(Calendar.MINUTE, 1)
            val endHour = calendar.get(Calendar.HOUR_OF_DAY)
            val endMinute = calendar.get(Calendar.MINUTE)
            val endSec = calendar.get(Calendar.SECOND)
            val endCalendarTime = String.format("%02d:%02d:%02d", endHour, endMinute, endSec)
            endDateTime.text = endCalendarTime
            calendar.add(Calendar.MINUTE, -1)
            // Read after the minute is undone, so currentTime is the chosen start in the GMT zone.
            val selectedTimeInstant =  java.time.Instant.ofEpochMilli(calendar.timeInMillis)
            val selectedDateTime = selectedTimeInstant.atZone(RecordTimeUtils.gmtZone())
            GlobalVariablesTimeline.currentTime = selectedDateTime
            fragment.scrollToTime(time, formatter, parentView, scrollView, selectedDateTime)

        } else {
            var startTime: LocalTime =
                LocalTime.parse(startDateTime.text, DateTimeFormatter.ofPattern("HH:mm:ss"))
            var endTime: LocalTime =
                LocalTime.parse(selectedTime, DateTimeFormatter.ofPattern("HH:mm:ss"))
            val sec = Duration.between(startTime, endTime).seconds
            // Both times are clock times without a date, so a range across midnight, such as
            // 23:50:00 to 00:10:00, counts as an end before the start.
            if (endTime.isBefore(startTime)) {
                Toast.makeText(parentView.context, parentView.context.getString(R.string.select_equal_value), Toast.LENGTH_SHORT).show()
            } else if (sec < 30) {
                // The limits are inclusive: 30 and 1800 seconds pass, while 10:00:00 to 10:00:20
                // is refused here.
                Toast.makeText(parentView.context ,parentView.context.getString(R.string.min_30_sec), Toast.LENGTH_SHORT).show()
            } else if (sec > 1800) {
                Toast.makeText(parentView.context ,parentView.context.getString(R.string.half_hour), Toast.LENGTH_SHORT).show()
            } else {
                endDateTime.text = selectedTime
            }
        }
        // Runs in every case, so a refused end closes the picker and keeps the old end label.
        dialog.dismiss()
    }
}
