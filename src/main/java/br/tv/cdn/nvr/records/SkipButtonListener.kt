/*
 * Skips playback ten seconds back for index 0 and ten seconds forward for any other index, moving
 * both the player position and the shared currentTime through the fragment.
 */
package br.tv.cdn.nvr.records

import android.view.View
import android.widget.HorizontalScrollView
import br.tv.cdn.nvr.records.TimelineFragment.GlobalVariablesTimeline
import java.time.format.DateTimeFormatter

class SkipButtonListener(
    private val fragment: TimelineFragment,
    private val horizontalScrollView: HorizontalScrollView,
    private val formatter: DateTimeFormatter,
    private val index: Int
): View.OnClickListener {
    override fun onClick(v: View?) {
        when(index){
            0 -> {
                // The player position is in milliseconds, so 10000 here matches the 10 seconds
                // subtracted from currentTime below.
                GlobalVariablesTimeline.player?.seekTo(GlobalVariablesTimeline.player!!.currentPosition - 10000)
                val newTime = GlobalVariablesTimeline.currentTime?.minusSeconds(10)
                // Receives the time before the skip and the time after it; with no currentTime
                // both are null.
                fragment.updateSkipTime(horizontalScrollView, GlobalVariablesTimeline.currentTime, newTime, formatter)
            }
            else -> {
                GlobalVariablesTimeline.player?.seekTo(GlobalVariablesTimeline.player!!.currentPosition + 10000)
                val newTime = GlobalVariablesTimeline.currentTime?.plusSeconds(10)
                fragment.updateSkipTime(horizontalScrollView, GlobalVariablesTimeline.currentTime, newTime, formatter)

            }
        }
    }

}
