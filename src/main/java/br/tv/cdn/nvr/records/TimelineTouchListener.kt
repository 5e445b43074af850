/*
 * Touch handler for the timeline strip. Every event stops the shared countdown timer, records the
 * shown time and feeds the scale detector, and lifting the finger starts a seek and applies the
 * time range to the fragment's own start and end views.
 */
package br.tv.cdn.nvr.records

import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View
import br.tv.cdn.nvr.records.TimelineFragment.GlobalVariablesTimeline.countDownTimer
import br.tv.cdn.nvr.records.TimelineFragment.GlobalVariablesTimeline.currentTimeText
import java.time.format.DateTimeFormatter

class TimelineTouchListener(
    private val fragment: TimelineFragment,
    private val scaleGestureDetector: ScaleGestureDetector,
    private val startFormatter: DateTimeFormatter,
    private val endFormatter: DateTimeFormatter
) : View.OnTouchListener {

    override fun onTouch(view: View?, event: MotionEvent): Boolean {
        countDownTimer?.stop()
        // If timeTextView is null, Kotlin's nullable toString stores the text "null".
        currentTimeText = fragment.timeTextView?.text.toString()
        scaleGestureDetector.onTouchEvent(event)
        // Only ACTION_UP is consumed. Other events return false, so the view still handles them
        // (for example, scrolling).
        if (event.action == MotionEvent.ACTION_UP) {
            // This flag is read by ScrollToLastStartRunnable, which stops the player instead of
            // rescrolling while a seek is active.
            fragment.isSeeking = true
            // These must be set by the time the finger lifts, or !! throws.
            val startTextView = fragment.startTextView!!
            val endTextView = fragment.endTextView!!
            fragment.applyTimeRange(startFormatter, startTextView, endFormatter, endTextView)
            return true
        }
        return false
    }
}
