/*
 * Handles a click in the crop-editing dialog by opening an EditControls time picker for either the
 * start or the end field. The picker starts at the time shown in the fragment's time text, read
 * back with the same formatter, and gets the fragment's device, camera, current start and scroll
 * view.
 */
package br.tv.cdn.nvr.records

import android.view.View
import android.widget.TextView
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter

class CropEditClickListener(
    private val fragment: TimelineFragment,
    private val formatter: DateTimeFormatter,
    private val startText: TextView,
    private val endText: TextView,
    private val dialogView: View,
    private val mode: Int
) : View.OnClickListener {
    override fun onClick(view: View?) {
        // Both branches are the same except for the third argument to showTimePicker: mode 0
        // passes true (start field), and any other mode passes false.
        when (mode) {
            0 -> {
                // The shown text must match formatter, including a zone, or parse throws and the
                // picker does not open.
                val selectedTime = ZonedDateTime.parse(fragment.timeTextView?.text, formatter)
                EditControls(fragment.device, fragment.camera).showTimePicker(
                    startText,
                    endText,
                    true,
                    fragment.currentStart,
                    formatter,
                    selectedTime,
                    dialogView,
                    fragment.scrollView
                )
            }

            else -> {
                val selectedTime = ZonedDateTime.parse(fragment.timeTextView?.text, formatter)
                EditControls(fragment.device, fragment.camera).showTimePicker(
                    startText,
                    endText,
                    false,
                    fragment.currentStart,
                    formatter,
                    selectedTime,
                    dialogView,
                    fragment.scrollView
                )
            }
        }
    }
}
