/*
 * Scrolls the timeline so that the time in lastStartDateRef sits in the middle of the viewport,
 * then publishes that time as the current time text. Until the fragment reports that this time is
 * the latest, it either schedules another scroll through TimelineFragment.scrollToLastStart or,
 * during a seek, stops the shared player. Once the time is the latest, it ends the seek.
 */
package br.tv.cdn.nvr.records

import android.widget.HorizontalScrollView
import br.tv.cdn.nvr.records.TimelineFragment.GlobalVariablesTimeline.currentTimeText
import br.tv.cdn.nvr.records.TimelineFragment.GlobalVariablesTimeline.player
import java.time.Duration
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import kotlin.jvm.internal.Ref

class ScrollToLastStartRunnable(
    private val scrollView: HorizontalScrollView,
    private val fragment: TimelineFragment,
    private val startDate: ZonedDateTime?,
    private val fallbackTime: ZonedDateTime?,
    private val formatter: DateTimeFormatter,
    private val lastStartDateRef: Ref.ObjectRef<ZonedDateTime?>
) : Runnable {
    override fun run() {
        try {
            // A null startDate or ref value makes Duration.between throw; the catch below absorbs
            // it, and nothing else in run happens.
            val duration = Duration.between(startDate, lastStartDateRef.element)
            // Scroll so that the last start time sits in the middle of the viewport
            val lastPosition =
                (duration.seconds * fragment.pixelsPerSecond - fragment.viewportWidth / 2).toInt()
            // For example, 300 s at 2 px/s in a 400 px viewport gives 600 − 200 = 400.
            scrollView.scrollTo(lastPosition, 0)
            val formattedTime = lastStartDateRef.element?.format(formatter)
            // When the ref is empty, the previous shared text is kept and shown again.
            if (formattedTime != null) {
                currentTimeText = formattedTime
            }
            fragment.timeTextView?.text = currentTimeText
            // While the time is not the latest and no seek is active, this retries with
            // fallbackTime.
            if (!TimelineFragment.isAtLatest(fragment, lastStartDateRef.element)) {
                if (!fragment.isSeeking) {
                    TimelineFragment.scrollToLastStart(fragment, fallbackTime, scrollView)
                } else {
                    player?.stop()
                }
            } else {
                fragment.isSeeking = false
            }
        } catch (e: Exception) {
            // Any failure is only printed to standard output and the runnable returns normally.
            print(e)
        }
    }
}
