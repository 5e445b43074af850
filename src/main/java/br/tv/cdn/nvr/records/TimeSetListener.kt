/*
 * Once a time is picked, saves the chosen date and start time to the default shared preferences
 * and opens a TimelineFragment for the camera and device held by the EditControls. The dialog
 * passed in becomes a non-cancelable spinner while the new fragment replaces whatever is in
 * nav_container.
 */
package br.tv.cdn.nvr.records

import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.preference.PreferenceManager
import br.com.francanetrc.nuv.mobile1.R
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog
import java.util.Calendar

class TimeSetListener(
    private val controls: EditControls,
    private val year: Int,
    private val month: Int,
    private val day: Int,
    private val parentView: View,
    private val dialog: Dialog?
): TimePickerDialog.OnTimeSetListener {
    override fun onTimeSet(view: TimePickerDialog?, hourOfDay: Int, minute: Int, second: Int) {
        val prefs = PreferenceManager.getDefaultSharedPreferences(parentView.context)
        // Starts from the current moment in the default time zone; only the date, hour and minute
        // are replaced, so seconds and milliseconds come from the current moment.
        val calendar = Calendar.getInstance()
        calendar.set(Calendar.YEAR, year)
        calendar.set(Calendar.MONTH, month)
        calendar.set(Calendar.DAY_OF_MONTH, day)
        calendar.set(Calendar.HOUR_OF_DAY, hourOfDay)
        calendar.set(Calendar.MINUTE, minute)
        val editor = prefs.edit()
        editor.putBoolean("isCalendar", true)
        editor.putInt("yearCal", year)
        editor.putInt("monthCal", month)
        editor.putInt("dayCal", day)
        // Saved as the epoch milliseconds of the chosen moment.
        editor.putLong("secondsStart", calendar.timeInMillis)
        editor.putBoolean("isCalendar", true)
        editor.apply()

        // Open the timeline for the selected camera and device
        val timelineFragment: Fragment = TimelineFragment()
        var bundle = Bundle()
        bundle.putString("cameraDTO", controls.camera?.toJson())
        bundle.putString("deviceDTO", controls.device?.toJson())
        timelineFragment.arguments = bundle

        // Replace the current fragment with the TimelineFragment
        val fragmentManager = (parentView.context as AppCompatActivity).supportFragmentManager
        // If dialog is null, no spinner is shown and the fragment still opens.
        dialog?.setContentView(R.layout.spinner_layout)
        dialog?.setCancelable(false)
        dialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog?.show()
        val transaction = fragmentManager.beginTransaction()
        transaction.replace(R.id.nav_container, timelineFragment)
        transaction.commit()
    }
}
