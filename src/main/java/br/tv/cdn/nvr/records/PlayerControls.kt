/*
 * Holds optional references to the playback buttons and detaches their click handlers in one call.
 * Its companion changes the player's speed and rebuilds the shared countdown timer so that its
 * ticks scale with that speed.
 */
package br.tv.cdn.nvr.records

import android.widget.Button
import androidx.annotation.RequiresApi
import androidx.media3.exoplayer.ExoPlayer
import com.google.android.material.floatingactionbutton.FloatingActionButton

@RequiresApi
class PlayerControls : TimelineFragment() {
    var playFab: FloatingActionButton? = null
    var pauseFab: FloatingActionButton? = null
    var rewindFab: FloatingActionButton? = null
    var muteFab: FloatingActionButton? = null
    var speedUpButton:Button? = null
    var speedDownButton:Button? = null
    var skipBackButton: Button? = null
    var skipForwardButton: Button? = null
    var previousButton: Button? = null
    var nextButton:Button? = null
    var actionMap:Map<Any,Any>? = null

    companion object {
        fun setPlaybackSpeed(
            speed: Float,
            player: ExoPlayer?
        ): Unit {
            // Ticks come faster as speed rises: speed 2 gives 500 ms, and speed 0.5 gives 2000 ms.
            val adjustedInterval = (1000 / speed).toLong()
            player?.setPlaybackSpeed(speed);
            TimelineFragment.GlobalVariablesTimeline.countDownTimer?.apply {
                this.tickInterval = adjustedInterval
                // Cancelled before replacement so the old timer stops firing; the new one resumes
                // from the remaining time stored by the last tick.
                this.timer?.cancel()
                this.timer = CountDownTimerImpl(
                    this.remainingMillis,
                    this,
                    this.tickInterval
                )
                // A stopped countdown gets the new timer without starting it.
                if (this.running) {
                    this.timer?.start()
                }
            }

        }
    }

    /**
     * Buttons that were never set are skipped by the safe calls.
     */
    fun clearClickListeners(): Unit {
        playFab?.setOnClickListener(null);
        pauseFab?.setOnClickListener(null);
        rewindFab?.setOnClickListener(null);
        muteFab?.setOnClickListener(null);
        speedUpButton?.setOnClickListener(null);
        speedDownButton?.setOnClickListener(null);
        skipBackButton?.setOnClickListener(null);
        skipForwardButton?.setOnClickListener(null);
        previousButton?.setOnClickListener(null);
        nextButton?.setOnClickListener(null);
    }
}
