/*
 * onDateSet wraps the device and camera from equipments in an EditControls and opens a 24-hour
 * TimePickerDialog. Its TimeSetListener keeps the picked year, month and day together with the
 * timeline's root view. equipments is read by key with casts: a missing key gives null, and a
 * value of another type throws ClassCastException.
 */
package br.tv.cdn.nvr.records

import br.tv.cdn.nvr.device.CameraDTO
import br.tv.cdn.nvr.device.DeviceDTO
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog

/**
 * The timeline's date picker: a picked day asks for the time (TimeSetListener then reopens the
 * timeline there). equipments holds the "camera" and "device" of the timeline.
 */
class DateSetListener(
    private val fragment: TimelineFragment,
    private val equipments: Map<*, *>
) : DatePickerDialog.OnDateSetListener {
    override fun onDateSet(view: DatePickerDialog?, year: Int, monthOfYear: Int, dayOfMonth: Int) {
        val controls = EditControls(equipments["device"] as DeviceDTO?, equipments["camera"] as CameraDTO?)
        val parentView = fragment.requireView()
        // No spinner dialog: nothing would dismiss it over the reopened timeline.
        val listener = TimeSetListener(controls, year, monthOfYear, dayOfMonth, parentView, null)
        TimePickerDialog.newInstance(listener, true).show(fragment.parentFragmentManager, "TimePickerDialog")
    }
}
