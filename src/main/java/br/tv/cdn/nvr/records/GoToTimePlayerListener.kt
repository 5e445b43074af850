/*
 * Drives the timeline screen's playback controls from player state changes and ignores every other
 * player event. Only onPlaybackStateChanged has a body. READY enables the play button, hides both
 * overlays and restarts the countdown. IDLE and BUFFERING grey out the button and stop the
 * countdown. ENDED stops the countdown, shows the date and time, resets speed to 1.0 and shows the
 * error view. State is shared through TimelineFragment.GlobalVariablesTimeline: isReady is written
 * here, isPlaying is read, and countDownTimer and player are driven.
 */
package br.tv.cdn.nvr.records

import android.view.View
import android.widget.LinearLayout
import androidx.annotation.OptIn
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.Metadata
import androidx.media3.common.PlaybackException
import androidx.media3.common.PlaybackParameters
import androidx.media3.common.Player
import androidx.media3.common.Timeline
import androidx.media3.common.TrackSelectionParameters
import androidx.media3.common.Tracks
import androidx.media3.common.VideoSize
import androidx.media3.common.text.Cue
import androidx.media3.common.text.CueGroup
import androidx.media3.common.util.UnstableApi
import com.google.android.material.floatingactionbutton.FloatingActionButton
import java.time.format.DateTimeFormatter

/**
 * Every view passed in may be null, and each use goes through ?., so a missing button or overlay
 * is just not updated. The two formatters are used only when playback ends, to print the date and
 * time through the fragment.
 */
class GoToTimePlayerListener(private val playButton:FloatingActionButton?, private val loadingView: LinearLayout?,
                             private val playerError: LinearLayout?, private val fragment: TimelineFragment,
                             private val dateFormatter:DateTimeFormatter,  private val timeFormatter:DateTimeFormatter): Player.Listener {
    override fun onRepeatModeChanged(repeatMode: Int) {

    }

    /**
     * Maps the new state to a button look, overlay visibility and countdown action. The when has
     * no else branch, so a value other than these four Player states leaves everything unchanged.
     */
    override fun onPlaybackStateChanged(playbackState: Int) {

        when(playbackState) {
            Player.STATE_READY -> {
                // isReady is set true here and false on IDLE and BUFFERING; ENDED leaves it as it
                // was.
                TimelineFragment.GlobalVariablesTimeline.isReady = true
                playButton?.setEnabled(true)
                playButton?.setAlpha(1F)
                // The pause icon signals that tapping now pauses playback. Paused by the user, the play
                // icon and the stopped countdown stay.
                if (TimelineFragment.GlobalVariablesTimeline.isPlaying) playButton?.setImageResource(android.R.drawable.ic_media_pause)
                // Restart the countdown only if it is not already running and playback is not paused
                TimelineFragment.GlobalVariablesTimeline.countDownTimer?.run {
                    if(!this.running && TimelineFragment.GlobalVariablesTimeline.isPlaying) {
                        // A fresh CountDownTimerImpl starts from remainingMillis, not the full
                        // duration. Setting running stops a second timer from being created when
                        // READY fires again.
                        this.timer = CountDownTimerImpl(this.remainingMillis, this, this.tickInterval)
                        this.timer!!.start()
                        this.running = true
                    }
                }
                // Both overlays are hidden once ready, which clears an error or loading view left
                // by an earlier state.
                playerError?.setVisibility(View.INVISIBLE)
                loadingView?.setVisibility(View.INVISIBLE)
            }

            // IDLE shows the error view instead of the loading view. The button is disabled at 0.7
            // alpha and reset to the play icon, so a pause icon never stays on a disabled button.
            Player.STATE_IDLE -> {
                TimelineFragment.GlobalVariablesTimeline.isReady = false
                playButton?.setEnabled(false)
                playButton?.setAlpha(0.7F)
                playButton?.setImageResource(android.R.drawable.ic_media_play)
                // The countdown is stopped while nothing plays; READY builds a new timer only when
                // running is false and isPlaying is true.
                TimelineFragment.GlobalVariablesTimeline.countDownTimer?.run {
                    this.stop()
                }
                loadingView?.setVisibility(View.INVISIBLE)
                playerError?.setVisibility(View.VISIBLE)

            }
            // BUFFERING shows the loading overlay and hides the error, so a stall is not shown as a
            // failure.
            Player.STATE_BUFFERING-> {
                TimelineFragment.GlobalVariablesTimeline.isReady = false
                playButton?.setEnabled(false)
                playButton?.setAlpha(0.7F)
                playButton?.setImageResource(android.R.drawable.ic_media_play)
                TimelineFragment.GlobalVariablesTimeline.countDownTimer?.run {
                    this.stop()
                }
                loadingView?.setVisibility(View.VISIBLE)
                playerError?.setVisibility(View.INVISIBLE)
            }
            // ENDED stops the countdown but, unlike IDLE and BUFFERING, leaves isReady and the
            // play button as they are.
            Player.STATE_ENDED -> {
                TimelineFragment.GlobalVariablesTimeline.countDownTimer?.run {
                    this.stop()
                }
                fragment.run {
                    // x?.run { true } == true is true only when x is non-null. For a null dateView
                    // the left side is null, and null == true is false, so showDateTime runs only
                    // when both views exist.
                    if(dateView?.run { true } ==true && timeView?.run{true} ==true) {
                        fragment.showDateTime(this@GoToTimePlayerListener.dateFormatter, dateView!!, this@GoToTimePlayerListener.timeFormatter, timeView!!)
                    }
                }
                // Speed goes back to 1.0 on the shared player, if there is one, so the next
                // playback does not keep a changed rate.
                TimelineFragment.GlobalVariablesTimeline.player?.setPlaybackSpeed(1.0F)
                playerError?.setVisibility(View.VISIBLE)
                loadingView?.setVisibility(View.INVISIBLE)
            }

        }
    }
    /**
     * This and every later override have empty bodies, so those player events are received but
     * change nothing.
     */
    override fun onDeviceVolumeChanged(volume: Int, muted: Boolean) {

    }



    override fun onIsLoadingChanged(isLoading: Boolean) {

    }

    override fun onTracksChanged(tracks: Tracks) {

    }

    override fun onIsPlayingChanged(isPlaying: Boolean) {

    }

    override fun onShuffleModeEnabledChanged(shuffleModeEnabled: Boolean) {

    }

    override fun onPositionDiscontinuity(
        oldPosition: Player.PositionInfo,
        newPosition: Player.PositionInfo,
        reason: Int
    ) {
    }

    override fun onPlaylistMetadataChanged(mediaMetadata: MediaMetadata) {
    }

    override fun onPlaybackParametersChanged(playbackParameters: PlaybackParameters) {

    }

    override fun onRenderedFirstFrame() {

    }

    override fun onCues(cues: MutableList<Cue>) {

    }

    override fun onSkipSilenceEnabledChanged(skipSilenceEnabled: Boolean) {
    }

    override fun onMetadata(metadata: Metadata) {
    }

    override fun onTimelineChanged(timeline: Timeline, reason: Int) {
    }

    override fun onVolumeChanged(volume: Float) {

    }

    @OptIn(UnstableApi::class)
    override fun onCues(cueGroup: CueGroup) {

    }

    override fun onAudioSessionIdChanged(audioSessionId: Int) {

    }

    override fun onEvents(player: Player, events: Player.Events) {

    }

    override fun onVideoSizeChanged(videoSize: VideoSize) {

    }

    override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) {
    }

    override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {

    }

    override fun onTrackSelectionParametersChanged(parameters: TrackSelectionParameters) {

    }
    override fun onPlayerError(error: PlaybackException) {

    }

    override fun onPlayerErrorChanged(error: PlaybackException?) {
    }

    override fun onPlaybackSuppressionReasonChanged(playbackSuppressionReason: Int) {
    }

    override fun onAvailableCommandsChanged(availableCommands: Player.Commands) {

    }

    override fun onSurfaceSizeChanged(width: Int, height: Int) {

    }

    override fun onLoadingChanged(isLoading: Boolean) {

     }



   }
