/*
 * Centres a chosen time on the timeline and syncs the shared time text, the controls and the
 * scroll state with it. It also attaches a player listener that is given the floating button,
 * loading alert and no-records alert from the passed view.
 */
package br.tv.cdn.nvr.records

import android.view.View
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import br.com.francanetrc.nuv.mobile1.R
import br.tv.cdn.nvr.records.TimelineFragment.GlobalVariablesTimeline.currentTimeText
import br.tv.cdn.nvr.records.TimelineFragment.GlobalVariablesTimeline.player
import br.tv.cdn.nvr.records.TimelineFragment.GlobalVariablesTimeline.selectedIndex
import com.google.android.material.floatingactionbutton.FloatingActionButton
import java.time.Duration
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter

/**
 * Centres endTime on the timeline, measured from startTime. It then refreshes the time text and
 * controls and adds a GoToTimePlayerListener to the player.
 */
class ScrollToTimeRunnable(
    private val startTime: ZonedDateTime?,
    private val endTime: ZonedDateTime?,
    private val fragment: TimelineFragment,
    private val scrollView: HorizontalScrollView,
    private val timeFormatter: DateTimeFormatter,
    private val view: View?,
    private val rangeFormatter: DateTimeFormatter
) : Runnable {
    override fun run() {
        // Nothing here is guarded, so a null startTime or endTime throws out of run.
        val duration = Duration.between(startTime, endTime)
        // Scroll so that the target time sits in the middle of the viewport
        val targetScrollX = (duration.seconds * fragment.pixelsPerSecond - fragment.viewportWidth / 2).toInt()
        // For example, 120 s at 5 px/s in a 300 px viewport scrolls to 600 − 150 = 450.
        scrollView.scrollTo(targetScrollX, 0)

        // Unlike the last-start scroll, the time is converted to the device's default zone before
        // formatting.
        val formattedTime = endTime?.withZoneSameInstant(ZoneId.systemDefault())?.format(timeFormatter)
        if (formattedTime != null) {
            currentTimeText = formattedTime
        }
        // The view shows formattedTime even when it is null, while the shared currentTimeText
        // keeps its previous value.
        fragment.timeTextView?.text = formattedTime
        // Controls are refreshed only when a view exists and the fragment reports the player as
        // ready.
        if (view != null && fragment.isPlayerReady) {
            fragment.updateControls(selectedIndex, view)
        }

        fragment.updateScrollPosition(scrollView, selectedIndex, startTime, timeFormatter)
        // With a null view, these three lookups are null and the listener is built with nulls.
        val floatingActionButton = view?.findViewById<FloatingActionButton>(R.id.floatingActionButton4)
        val noRecordsFound = view?.findViewById<LinearLayout>(R.id.no_records_found_alert)
        val loadingAlert = view?.findViewById<LinearLayout>(R.id.loading)
        // Each run adds another GoToTimePlayerListener to the shared player.
        player?.addListener(
            GoToTimePlayerListener(
                floatingActionButton,
                loadingAlert,
                noRecordsFound,
                fragment,
                timeFormatter,
                rangeFormatter
            )
        )
    }
}
