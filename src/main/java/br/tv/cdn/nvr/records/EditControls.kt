/*
 * Timeline fragment whose device and camera live in its own fields, with a dialog for picking a
 * start or end time. The pickers are seeded from a calendar built from the selected time.
 * TimePickerConfirmListener receives that same calendar along with the pickers, the text views,
 * the formatter and the dialog, and applies the choice.
 */
package br.tv.cdn.nvr.records

import android.app.Dialog
import android.view.View
import android.widget.Button
import android.widget.HorizontalScrollView
import android.widget.NumberPicker
import android.widget.TextView
import androidx.annotation.RequiresApi
import br.com.francanetrc.nuv.mobile1.R
import br.tv.cdn.nvr.device.CameraDTO
import br.tv.cdn.nvr.device.DeviceDTO
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.Calendar
import java.util.GregorianCalendar

@RequiresApi
open class EditControls(
    private var device: DeviceDTO?,
    private var camera: CameraDTO?
) : TimelineFragment() {

    /**
     * The getter and setter overrides read and write the constructor's fields, so a set replaces
     * what later gets return.
     */
    override fun getCamera(): CameraDTO? {
        return camera
    }

    override fun getDevice(): DeviceDTO? {
        return device
    }

    override fun setCamera(camera: CameraDTO?) {
        this.camera = camera
    }

    override fun setDevice(device: DeviceDTO?) {
        this.device = device
    }

    /**
     * Opens an hour, minute and second picker seeded from selectedTime in the system zone. The
     * confirm listener receives the pickers, the calendar and the dialog so it can apply the
     * choice.
     */
    fun showTimePicker(startTime: TextView, endTime: TextView, isStart: Boolean, zonedStartDate: ZonedDateTime, startFormatter: DateTimeFormatter, selectedTime: ZonedDateTime, view: View, videoContainer: HorizontalScrollView) {

        // The start picker shows selectedTime itself, and the end picker shows one minute later.
        // For example, a selected 10:15:30 opens as 10:15:30 or as 10:16:30.
        val initialTime = (if (isStart) selectedTime.toInstant() else selectedTime.plusMinutes(1).toInstant())

            ?.atZone(ZoneId.systemDefault()) ?: defaultDate
        // The calendar takes the zone of initialTime, so the fields below are system-zone wall
        // time; for example, 13:15:30 UTC in a zone at UTC−3 gives hour 10.
        val init = GregorianCalendar.from(initialTime)
        val hourOfDay = init.get(Calendar.HOUR_OF_DAY)
        val minute = init.get(Calendar.MINUTE)
        val second = init.get(Calendar.SECOND)

        val dialog = Dialog(view.context)
        dialog.setContentView(R.layout.time_picker_dialog)

        val hourPicker = dialog.findViewById<NumberPicker>(R.id.numpicker_hours)
        val minutePicker = dialog.findViewById<NumberPicker>(R.id.numpicker_minutes)
        val secondsPicker = dialog.findViewById<NumberPicker>(R.id.numpicker_seconds)
        val confirmButton = dialog.findViewById<Button>(R.id.confirmButton)

        // These ranges match the Calendar fields read above, so the seeded values always lie
        // within them.
        hourPicker.minValue = 0
        hourPicker.maxValue = 23
        hourPicker.value = hourOfDay

        minutePicker.minValue = 0
        minutePicker.maxValue = 59
        minutePicker.value = minute

        secondsPicker.minValue = 0
        secondsPicker.maxValue = 59
        secondsPicker.value = second

        // init is the same calendar the pickers were seeded from, so the listener sees its date as
        // well as its time.
        confirmButton.setOnClickListener(
            TimePickerConfirmListener(
                hourPicker,
                minutePicker,
                secondsPicker,
                isStart,
                startTime,
                init,
                endTime,
                this,
                zonedStartDate,
                startFormatter,
                view,
                videoContainer,
                dialog
        )
        )

        // Shown last, after every picker's range and value is set.
        dialog.show()
    }
}
