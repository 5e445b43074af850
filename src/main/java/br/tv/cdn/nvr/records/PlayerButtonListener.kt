/*
 * Handles the player control buttons, with each listener instance fixed to one action by its
 * index. Indexes 0 to 5 set a playback speed and show it through showSpeedLabel, 6 toggles mute,
 * and any other index toggles play and pause. Play state, the player and the countdown timer live
 * in GlobalVariablesTimeline, so these buttons and the rest of the timeline share them.
 */
package br.tv.cdn.nvr.records

import android.view.View
import br.tv.cdn.nvr.records.TimelineFragment.GlobalVariablesTimeline

class PlayerButtonListener(
    private val controls: PlayerControls,
    private val index: Int
): View.OnClickListener {

    override fun onClick(view: View?) {
        when(index) {
            0 -> {
                // actionMap must be set on the controls before any speed button is tapped, because
                // the !! throws otherwise.
                TimelineFragment.showSpeedLabel("0.2x", controls.actionMap!!)
                PlayerControls.setPlaybackSpeed(0.2f, GlobalVariablesTimeline.player)
            }
            1 -> {
                TimelineFragment.showSpeedLabel("0.5x", controls.actionMap!!)
                PlayerControls.setPlaybackSpeed(0.5f, GlobalVariablesTimeline.player)
            }
            2 -> {
                TimelineFragment.showSpeedLabel("1.0x", controls.actionMap!!)
                PlayerControls.setPlaybackSpeed(1.0f, GlobalVariablesTimeline.player)
            }
            3 -> {
                TimelineFragment.showSpeedLabel("2.0x", controls.actionMap!!)
                PlayerControls.setPlaybackSpeed(2.0f, GlobalVariablesTimeline.player)
            }
            4 -> {
                TimelineFragment.showSpeedLabel("4.0x", controls.actionMap!!)
                PlayerControls.setPlaybackSpeed(4.0f, GlobalVariablesTimeline.player)
            }
            5 -> {
                TimelineFragment.showSpeedLabel("8.0x", controls.actionMap!!)
                PlayerControls.setPlaybackSpeed(8.0f, GlobalVariablesTimeline.player)
            }
            6 -> {
                // With no player, the mute button does nothing and its icon stays as it is.
                GlobalVariablesTimeline.player?.let {
                    val fab = controls.muteFab
                    // Any volume below full counts as muted, so a volume of 0.5 is raised to 1
                    // rather than silenced.
                    if (it.volume < 1) {
                        fab?.setImageResource(android.R.drawable.ic_lock_silent_mode_off)
                        it.volume = 1F
                    } else {
                        fab?.setImageResource(android.R.drawable.ic_lock_silent_mode)
                        it.volume = 0F
                    }
                }
            }
            else -> {
                // isPlaying is flipped before the player call, so it reflects the request even
                // when the player is null.
                if (!GlobalVariablesTimeline.isPlaying) {
                    GlobalVariablesTimeline.isPlaying = true
                    GlobalVariablesTimeline.player?.play()
                    this.controls.playFab?.setImageResource(android.R.drawable.ic_media_pause)
                    // Continue the timer
                    if (GlobalVariablesTimeline.countDownTimer != null && !GlobalVariablesTimeline.countDownTimer!!.running) {
                        // A stopped timer is resumed by building a new one from the milliseconds
                        // it had left and the same tick interval, then marking it running.
                        val remainingMillis = GlobalVariablesTimeline.countDownTimer!!.remainingMillis
                        val tickInterval = GlobalVariablesTimeline.countDownTimer!!.tickInterval
                        GlobalVariablesTimeline.countDownTimer!!.timer = GlobalVariablesTimeline.countDownTimer!!.createTimer(remainingMillis, tickInterval)
                        GlobalVariablesTimeline.countDownTimer!!.timer!!.start()
                        GlobalVariablesTimeline.countDownTimer!!.running = true
                    }
                } else {
                    GlobalVariablesTimeline.isPlaying = false
                    GlobalVariablesTimeline.player?.pause()
                    this.controls.playFab?.setImageResource(android.R.drawable.ic_media_play)
                    // Pause the timer
                    GlobalVariablesTimeline.countDownTimer?.stop()
                }
            }
        }
    }
}
