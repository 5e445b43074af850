/*
 * Touch handler for the timestamp area. It does the same work on each event as the timeline touch
 * handler: it stops the countdown timer, records the shown time and feeds the scale detector. On
 * ACTION_UP it applies the time range to the text views passed in.
 */
package br.tv.cdn.nvr.records

import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View
import android.widget.TextView
import br.tv.cdn.nvr.records.TimelineFragment.GlobalVariablesTimeline.countDownTimer
import br.tv.cdn.nvr.records.TimelineFragment.GlobalVariablesTimeline.currentTimeText
import java.time.format.DateTimeFormatter

class TimestampTouchListener(
    private val fragment: TimelineFragment,
    private val scaleGestureDetector: ScaleGestureDetector,
    private val startFormatter: DateTimeFormatter,
    private val startText: TextView,
    private val endFormatter: DateTimeFormatter,
    private val endText: TextView
) : View.OnTouchListener {

    override fun onTouch(view: View?, event: MotionEvent): Boolean {
        countDownTimer?.stop()
        currentTimeText = fragment.timeTextView?.text.toString()
        scaleGestureDetector.onTouchEvent(event)
        if (event.action == MotionEvent.ACTION_UP) {
            // Unlike the timeline handler, this does not set isSeeking, so a later last-start
            // scroll may scroll again instead of stopping the player.
            fragment.applyTimeRange(startFormatter, startText, endFormatter, endText)
            return true
        }
        return false
    }
}
