package br.tv.cdn.nvr.mosaic

import android.content.pm.ActivityInfo
import android.graphics.SurfaceTexture
import android.media.MediaPlayer
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Surface
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer
import br.com.francanetrc.nuv.mobile1.R

/**
 * Plays one stream full screen in landscape on a texture view. Orientation and the mosaic are
 * restored when the fragment is destroyed, unless its activity is being torn down.
 */
open class Fullscreen : Fragment(),
    TextureView.SurfaceTextureListener,
    MediaPlayer.OnPreparedListener {

    private lateinit var playerView: ZoomableTextureView
    lateinit var player: ExoPlayer
    private var mediaItem: MediaItem? = null

    /**
     * Orientation is reset on the passed activity, while Utils receives this fragment's own
     * activity.
     */
    fun exitFullscreen(activity: FragmentActivity?) {
        GlobalVariables.mosaicEnabled = false
        activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        getActivity()?.let { Utils.showSystemUi(it) }
        activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        activity?.supportFragmentManager?.beginTransaction()?.replace(R.id.nav_container, MosaicAdapter(), null)
            ?.addToBackStack(null)
            ?.commit()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        viewGroup: ViewGroup?,
        bundle: Bundle?
    ): View? {
        GlobalVariables.mosaicEnabled = true
        val activity = getActivity()
        // The "fullscreen" argument is required. A missing URL throws here, before orientation or
        // fullscreen change.
        val url = arguments?.getString("fullscreen")!!
        activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        getActivity()?.let { Utils.hideSystemUi(it) }

        val view = inflater.inflate(
            R.layout.fullscreen_cam, viewGroup, false)

        mediaItem = MediaItem.fromUri(url)
        playerView = view.findViewById(R.id.player_view)
        val renderersFactory = DefaultRenderersFactory(requireContext())
        renderersFactory.setEnableDecoderFallback(true)
        val playerBuilder = ExoPlayer.Builder(requireContext())
        playerBuilder.setRenderersFactory(renderersFactory)
        // The player is built here, but no Surface exists yet; playback waits for
        // onSurfaceTextureAvailable. A view made again from the back stack gets a new player, so the
        // one of the view before is released.
        if (::player.isInitialized) player.release()
        player = playerBuilder.build()
        playerView.surfaceTextureListener = this
        val closeFullscreen = view.findViewById<LinearLayout>(R.id.closeFullscreen)
        closeFullscreen.setOnClickListener(
            ViewActionClickListener(
                this,
                activity,
                3
            )
        )
        return view
    }

    /**
     * Playback setup happens here because the Surface wrapping the texture only exists once this
     * callback fires.
     */
    override fun onSurfaceTextureAvailable(surfaceTexture: SurfaceTexture, width: Int, height: Int) {
        player.setVideoSurface(Surface(surfaceTexture))
        if (mediaItem != null) {
            player.setMediaItem(mediaItem!!)
        }
        player.setPlayWhenReady(true)
        player.prepare()
    }

    /**
     * The player is lateinit, so this relies on onCreateView having run. It is stopped and
     * released before fullscreen is exited.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        // Leaving by the close button keeps this fragment on the back stack: the stream stops here.
        player.stop()
    }

    override fun onDestroy() {
        super.onDestroy()
        player.stop()
        player.release()
        // While the activity is torn down no transaction may follow (after its state is saved it
        // throws), and no mosaic is needed.
        if (!parentFragmentManager.isDestroyed) exitFullscreen(getActivity())
    }

    override fun onSurfaceTextureSizeChanged(surfaceTexture: SurfaceTexture, width: Int, height: Int) {}

    /**
     * Returning false leaves releasing the SurfaceTexture to the caller rather than to the view.
     */
    override fun onSurfaceTextureDestroyed(surfaceTexture: SurfaceTexture): Boolean {
        return false
    }

    override fun onSurfaceTextureUpdated(surfaceTexture: SurfaceTexture) {}

    override fun onPrepared(mp: MediaPlayer?) {
        mp?.start()
    }
}
