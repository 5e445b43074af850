/*
 * Shows a page of up to eight live camera tiles, each played by its own muted ExoPlayer onto a
 * ZoomableTextureView, and saves the tile layout to the server. onCreateView reads the display
 * mode, page offset and stream URIs from the arguments, starts a background favorites fetch,
 * inflates a layout for the mode and calls reloadMosaic, which builds one player per non-empty URI
 * and records each tile in the shared GlobalVariables maps. Playback only starts in
 * onSurfaceTextureAvailable, once a tile's surface exists; it is paused and resumed with the
 * fragment and released in onDestroyView. saveGrid and showCamSelectDialog take a tile view and
 * work off the same GlobalVariables state.
 */
package br.tv.cdn.nvr.mosaic

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.SurfaceTexture
import android.graphics.drawable.ColorDrawable
import android.media.MediaPlayer
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.ImageSpan
import android.util.Log
import android.view.LayoutInflater
import android.view.Surface
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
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
import androidx.media3.common.text.CueGroup
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer
import androidx.preference.PreferenceManager

import br.com.francanetrc.nuv.mobile1.R
import br.tv.cdn.nvr.GridDTO
import br.tv.cdn.nvr.ResponseGridDTO
import br.tv.cdn.nvr.device.CameraDTO
import br.tv.cdn.nvr.device.DeviceService
import br.tv.cdn.nvr.user.FavoriteDTO
import br.tv.cdn.nvr.user.FavoritesRepository
import br.tv.cdn.nvr.utils.SelectCamFragment

import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.fasterxml.jackson.module.kotlin.readValue
import com.google.gson.Gson

import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Acts as the surface listener for every tile it creates, so one callback serves all eight views
 * and has to work out which tile fired it.
 */
@Suppress("DEPRECATION")
open class MosaicFragment() : Fragment(), TextureView.SurfaceTextureListener, MediaPlayer.OnPreparedListener {
    /**
     * Set only by the secondary constructor; onCreateView and reloadMosaic use their own local
     * rootView, and only the menu objects read this field, so it stays null when the no-argument
     * constructor is used.
     */
    private var rootView: View? = null
    /**
     * Tiles per page, from the "display" argument; it picks the layout and is the stride when a
     * tile index is turned into an absolute grid position.
     */
    private var displayMode: Int = 0
    /**
     * Page index from the "offset" argument; position = displayMode * pageOffset + tile index, so
     * mode 4, page 2, tile 1 gives 9.
     */
    private var pageOffset: Int = 0
    /**
     * One player per non-empty URI, in tile order; index i here, in mediaItems and in textureViews
     * all name the same tile.
     */
    val players = mutableListOf<ExoPlayer>()
    /**
     * Appended in the same step as players, so mediaItems[i] is what players[i] will play.
     */
    private val mediaItems = mutableListOf<MediaItem>()

    /**
     * Holds only tiles that got a player, which keeps its indices in step with players.
     */
    val textureViews = mutableListOf<ZoomableTextureView>()
    /**
     * Lets a player's stream URI be found from the player alone.
     */
    val playerUris = mutableMapOf<ExoPlayer, String>()
    /**
     * Index of the tile bound by the latest onSurfaceTextureAvailable call; recomputed on every
     * call.
     */
    private var nextPlayerIndex = 0

    constructor(view: View) : this() {
        this.rootView = view
    }

    /**
     * Walks GlobalVariables.selectedList by index and fetches each tile's five views by fixed id;
     * a list longer than eight throws IllegalArgumentException at the ninth entry. Players are
     * built here but not started. Calling it again, as saveGrid does, appends to the lists rather
     * than replacing what is there, which is why the surface lookup takes the last match.
     */
    private fun reloadMosaic(rootView: View) {
        for ((index, uri) in GlobalVariables.selectedList.withIndex()) {
            val itemView: ZoomableTextureView? = when (index) {
                0 -> rootView.findViewById(R.id.player_view)
                1 -> rootView.findViewById(R.id.player_view2)
                2 -> rootView.findViewById(R.id.player_view3)
                3 -> rootView.findViewById(R.id.player_view4)
                4 -> rootView.findViewById(R.id.player_view5)
                5 -> rootView.findViewById(R.id.player_view6)
                6 -> rootView.findViewById(R.id.player_view7)
                7 -> rootView.findViewById(R.id.player_view8)
                else -> throw IllegalArgumentException("Invalid index")
            }
            val loadItemView: ProgressBar = when (index) {
                0 -> rootView.findViewById(R.id.load_camera)
                1 -> rootView.findViewById(R.id.load_camera2)
                2 -> rootView.findViewById(R.id.load_camera3)
                3 -> rootView.findViewById(R.id.load_camera4)
                4 -> rootView.findViewById(R.id.load_camera5)
                5 -> rootView.findViewById(R.id.load_camera6)
                6 -> rootView.findViewById(R.id.load_camera7)
                7 -> rootView.findViewById(R.id.load_camera8)
                else -> throw IllegalArgumentException("Invalid index")
            }
            val errorItemView: ImageView = when (index) {
                0 -> rootView.findViewById(R.id.error_camera)
                1 -> rootView.findViewById(R.id.error_camera2)
                2 -> rootView.findViewById(R.id.error_camera3)
                3 -> rootView.findViewById(R.id.error_camera4)
                4 -> rootView.findViewById(R.id.error_camera5)
                5 -> rootView.findViewById(R.id.error_camera6)
                6 -> rootView.findViewById(R.id.error_camera7)
                7 -> rootView.findViewById(R.id.error_camera8)
                else -> throw IllegalArgumentException("Invalid index")
            }
            val errorItemTextView: TextView = when (index) {
                0 -> rootView.findViewById(R.id.error_camera_text)
                1 -> rootView.findViewById(R.id.error_camera_text2)
                2 -> rootView.findViewById(R.id.error_camera_text3)
                3 -> rootView.findViewById(R.id.error_camera_text4)
                4 -> rootView.findViewById(R.id.error_camera_text5)
                5 -> rootView.findViewById(R.id.error_camera_text6)
                6 -> rootView.findViewById(R.id.error_camera_text7)
                7 -> rootView.findViewById(R.id.error_camera_text8)
                else -> throw IllegalArgumentException("Invalid index")
            }
            val addItemView: ImageView = when (index) {
                0 -> rootView.findViewById(R.id.add_camera)
                1 -> rootView.findViewById(R.id.add_camera2)
                2 -> rootView.findViewById(R.id.add_camera3)
                3 -> rootView.findViewById(R.id.add_camera4)
                4 -> rootView.findViewById(R.id.add_camera5)
                5 -> rootView.findViewById(R.id.add_camera6)
                6 -> rootView.findViewById(R.id.add_camera7)
                7 -> rootView.findViewById(R.id.add_camera8)
                else -> throw IllegalArgumentException("Invalid index")
            }
            // The empty string marks a free tile, which shows the add icon instead of a player.
            if (uri != "") {
                loadItemView.visibility = View.VISIBLE
                addItemView.visibility = View.GONE
                // 1. Create a MediaItem with the stream URI
                // The MediaItem has all the info about what to play and how.
                val mediaItem = MediaItem.fromUri(uri);
                mediaItems.add(mediaItem)

// 2. Create a DefaultRenderersFactory
                val renderersFactory = DefaultRenderersFactory(requireContext()).apply {
                    // Allows the renderer to fall back to another decoder when the preferred one
                    // fails to initialise.
                    setEnableDecoderFallback(true)
                }

// 3. Create the ExoPlayer instance
// Pass the context and the renderers factory.
                val context = rootView.context
                val player = ExoPlayer.Builder(context)
                    .setRenderersFactory(renderersFactory)
                    .build()

// 4. Listen for player state changes
                player.addListener(object : Player.Listener {
                    // Buffering clears any error shown earlier on this tile and marks its alarm
                    // entry false.
                    override fun onPlaybackStateChanged(playbackState: Int) {
                        if (playbackState == Player.STATE_BUFFERING) {
                            loadItemView.visibility = View.VISIBLE
                            addItemView.visibility = View.GONE
                            errorItemView.visibility = View.GONE
                            errorItemTextView.visibility = View.GONE
                            errorItemTextView.text = ""
                            GlobalVariables.alarmMap[player] = false
                        }
                    }

                    // A playback error hides the loader, shows the error icon with the exception
                    // message and marks the tile's alarm entry true.
                    override fun onPlayerError(error: PlaybackException) {
                        loadItemView.visibility = View.GONE
                        addItemView.visibility = View.GONE
                        errorItemView.visibility = View.VISIBLE
                        errorItemTextView.visibility = View.VISIBLE
                        errorItemTextView.text = error.message
                        GlobalVariables.alarmMap[player] = true
                    }
                })
                // players, playerUris, mediaItems and textureViews are all filled in this one
                // branch, keeping their indices aligned.
                players.add(player)
                playerUris[player] = uri
                if (itemView != null) {
                    textureViews.add(itemView)
                }
                // This fragment becomes the view's surface listener, so playback begins only when
                // the surface is ready.
                itemView!!.setSurfaceTextureListener(this)

                val menuObjects = ActiveMenuObjects()
                // Absolute grid position across pages, e.g. mode 6, page 1, tile 2 gives 8; it is
                // the key into streamMap.
                val posInt = displayMode * pageOffset + index
                // camera is null when streamMap has no entry for the position, and device is then
                // looked up with a null key.
                val camera = GlobalVariables.streamMap[posInt]
                val device = GlobalVariables.deviceById[camera?.deviceId]
                menuObjects.view = this.rootView
                menuObjects.itemView = itemView
                menuObjects.player = player
                menuObjects.mediaItem = mediaItem
                menuObjects.camera = camera
                menuObjects.device = device
                menuObjects.index = index
                menuObjects.position = posInt
                menuObjects.uriString = uri
                // Keyed by the tile view, so handlers working from a view can find its player,
                // camera and position.
                GlobalVariables.loadedMap[itemView] = menuObjects
            } else {
                loadItemView.visibility = View.GONE
                addItemView.visibility = View.VISIBLE
                // An empty tile stores only its absolute position, e.g. mode 8, page 0, tile 5
                // stores 5.
                GlobalVariables.cacheMap[itemView!!] = displayMode * pageOffset + index
            }
        }
    }

    /**
     * Saves the grid, with one entry per URI in GlobalVariables.cameraUrls. Each GlobalVariables.cams
     * entry whose hls equals the URI, with the host prefix and everything from "?t" removed, adds
     * its id. An empty URI, or one that no entry matches, adds -1.
     */
    fun saveGrid(context:Context, itemView: View, justSave: Boolean) {
        // The dialog is not cancelable, so it stays until dismissed on failure or when the back
        // stack changes.
        val spinner = createSpinnerDialog(context)
        spinner.show()
        // Clears the tile's click handler while the save runs; nothing in this method sets it
        // back.
        itemView.setOnClickListener(null)
        // Starts on the main dispatcher but moves straight to IO, so the network call and
        // preference reads leave the UI thread.
        CoroutineScope(Dispatchers.Main).launch {
            withContext(Dispatchers.IO) {
                val sharedPref = PreferenceManager.getDefaultSharedPreferences(itemView.context)
                val token = sharedPref.getString("token", "")
                val deviceService = DeviceService(context)
                val tilesByUri = mutableListOf<Int>()
                for (uri in GlobalVariables.cameraUrls) {
                    if (uri != "") {
                        // Remembers the list size before matching, so a larger size afterwards
                        // means at least one camera matched; several matching cameras add several
                        // ids.
                        val matched = tilesByUri.size
                        GlobalVariables.cams.forEach { cam ->
                            if (cam.hls == uri.replace("https://cameras.example", "")
                                    .split("?t").firstOrNull()
                            )
                                tilesByUri.add(cam.id)
                        }
                        // The slot stays, empty, so the later cameras keep their places.
                        if (tilesByUri.size == matched) tilesByUri.add(-1)
                    } else {
                        tilesByUri.add(-1)
                    }
                }
                // Pads to a fixed width: with 3 entries, i runs 3 through 16 and adds 14 entries,
                // giving 17, of which subList keeps 16.
                if (tilesByUri.size < 16) {
                    for (i in tilesByUri.size..<17) {
                        tilesByUri.add(-1)
                    }
                }
                // A list with more than 16 entries is cut to its first 16; the result reads like
                // "[12,-1,-1,...]" with the spaces removed.
                val grid = GridDTO(tilesByUri.subList(0, 16).toString().replace(" ", ""))

                var success = false
                if (token != null) {
                    try {
                        // Sends the grid with a PUT; the body is the DTO's JSON.
                        val connection = deviceService.createConnection(
                            token,
                            "/api/nvr-origin/v1/tribes/user/grids/?type_of_player=mobile_android",
                            null,
                            "PUT",
                            null
                        )
                        connection.doOutput = true
                        val writer =
                            OutputStreamWriter(connection.outputStream)
                        writer.write(grid.toJson())
                        writer.flush()
                        when (connection.responseCode) {
                            200 -> {
                                // Only opens and closes the response stream; the body is not read,
                                // and success is set inside.
                                BufferedReader(
                                    InputStreamReader(connection.inputStream)
                                ).use {
                                    success = true
                                }
                                // The next mosaic reads the grid from the cache, so it gets the saved one.
                                val cached = Gson().fromJson(sharedPref.getString("grids", null), ResponseGridDTO::class.java)
                                // With no cached "grids" value Gson yields null, so a new DTO
                                // holding only the camera ids is stored; otherwise only cameraIds
                                // is replaced and the other fields kept.
                                sharedPref.edit().putString("grids", Gson().toJson(cached?.copy(cameraIds = grid.cameraIds)
                                    ?: ResponseGridDTO(grid.cameraIds, null, null, null, null, null))).apply()
                            }

                            401, 403 -> {
                                // A refused token logs the user out, and success stays false.
                                deviceService.logout()
                            }

                            else -> {
                                Log.i("DeviceService:updGrid", "Status: ${connection.responseCode}")
                            }
                        }
                    } catch (e: Exception) {
                        Log.i("DeviceService:updGrid", e.message.toString())
                    }
                }
                // success is true only after a 200 response; any other status or an exception ends
                // in dismissing the spinner.
                if (success) {
                    // Make sure it's on the main thread
                    Handler(Looper.getMainLooper()).post {
                        Toast.makeText(context, "Grid saved", Toast.LENGTH_SHORT).show()
                    }
                    // Only reload the mosaic if we are not just saving
                    if (!justSave) {
                        // We need to use the fragment's root view, so we call reload directly on the fragment instance,
                        // on the main thread, as it changes views and creates players
                        withContext(Dispatchers.Main) {
                            // view is null once the fragment's view is destroyed, and the reload
                            // is then skipped.
                            this@MosaicFragment.view?.let {
                                this@MosaicFragment.reloadMosaic(it)
                            }
                        }
                    }
                    // context must be an AppCompatActivity, or the cast throws ClassCastException.
                    val fragmentManager = (context as AppCompatActivity).supportFragmentManager
                    val transaction = fragmentManager.beginTransaction()
                    val mosaicAdapter = MosaicAdapter()
                    // Show the MosaicAdapter in the navigation container
                    transaction.replace(R.id.nav_container, mosaicAdapter, null)
                    transaction.addToBackStack(null)
                    transaction.commit()
                    // The spinner stays up until the back stack changes, which committing this
                    // transaction causes.
                    fragmentManager.addOnBackStackChangedListener {
                        spinner.dismiss()
                    }
                } else Handler(Looper.getMainLooper()).post { spinner.dismiss() }
            }
        }
    }

    /**
     * An empty device list or no active camera shows an alert and ends the loader on OK. Otherwise
     * it builds an icon-and-name label per device and, when posInt is given, opens
     * SelectCamFragment for that position; spinner must then be non-null, or spinner!! throws.
     */
    fun showCamSelectDialog(context: Context, itemView: View, posInt: Int?, spinner: Dialog?) {
        val srcDevices = GlobalVariables.devices
        val srcCameras = GlobalVariables.cams
        // allCamsInactive also returns true for an empty camera list, so that case gets the alert
        // too.
        if (srcDevices.isEmpty() || allCamsInactive(srcCameras)) {
            AlertDialog.Builder(context)
                .setTitle(getString(R.string.atention))
                .setMessage(getString(R.string.no_have_cams_to_show))
                .setPositiveButton(
                    getString(R.string.ok)
                ) { _, _ -> spinner?.dismiss() }
                .show()
            // End loading when user does not have cameras to show
        } else {
            val playbackItems: MutableMap<Int, String> = mutableMapOf()
            val list = GlobalVariables.deviceById.values.mapIndexed { index, playbackItem ->
                val ssb = SpannableStringBuilder()
                // The first of these two spaces is later covered by the icon span; the second pads
                // it from the name.
                ssb.append("  ")
                // Any modelTypeByDeviceId value other than "camera", including a missing one, gets the DVR
                // icon and the "dvr" label.
                val iconType = GlobalVariables.modelTypeByDeviceId[playbackItem?.id]
                val drawable = if (iconType == "camera") {
                    ContextCompat.getDrawable(
                        itemView.context,
                        R.drawable.ic_baseline_videocam_24
                    )
                } else {
                    ContextCompat.getDrawable(
                        itemView.context,
                        R.drawable.ic_baseline_fiber_dvr_24
                    )
                }
                if (drawable != null) {
                    drawable.setBounds(0, 0, drawable.intrinsicWidth, drawable.intrinsicHeight)
                    val prefs = PreferenceManager.getDefaultSharedPreferences(itemView.context)
                    // The icon is tinted white only when the "darkTheme" preference is set;
                    // otherwise it keeps the drawable's own colour.
                    if (prefs != null  && prefs.getBoolean("darkTheme", false)) {
                        DrawableCompat.setTint(drawable, Color.WHITE)
                    }
                    val span =
                        ImageSpan(drawable, ImageSpan.ALIGN_BOTTOM)
                    // Spans character 0 to 1, so the icon replaces the first leading space.
                    ssb.setSpan(span, 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                }
                ssb.append("  ")
                ssb.append(playbackItem?.name)
                // Records, by label index, whether the device is a "camera" or a "dvr", using the
                // same rule as the icon choice.
                playbackItems[index] =
                    if (GlobalVariables.modelTypeByDeviceId[playbackItem?.id] == "camera") "camera" else "dvr"
                return@mapIndexed ssb
            }

            val playbackArray = list.toTypedArray()
            // Needs GlobalVariables.activity to be set, which onCreateView does; if it is still
            // null, the !! throws.
            val activity = GlobalVariables.activity!!
            val selectCamFragment = posInt?.let {
                SelectCamFragment(srcDevices, srcCameras, it, itemView, spinner!!)
            }
            val fragmentManager = activity.supportFragmentManager
            // Only call show() if selectCamFragment is not null
            if (fragmentManager != null && selectCamFragment != null) {
                selectCamFragment.show(
                    fragmentManager,
                    "SelectCamDialog"
                )
            } else spinner?.dismiss()
        }
    }

    /**
     * Sets GlobalVariables.activity and selectedList before reloadMosaic reads them; the favorites
     * fetch runs alongside and does not block the layout.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        GlobalVariables.activity = requireActivity()
        displayMode = arguments?.getInt("display", 0) ?: 0
        pageOffset = arguments?.getInt("offset", 0) ?: 0
        // A missing "uris" argument gives an empty list, and the page then builds no tiles.
        GlobalVariables.selectedList = arguments?.getStringArrayList("uris") ?: ArrayList()
        val sharedPref = PreferenceManager.getDefaultSharedPreferences(requireContext())
        val token = sharedPref.getString("token", "")
        // getString with a "" default returns a string when the key is absent, so this repository
        // is created even without a stored token.
        val favRepository: FavoritesRepository? = token?.let { FavoritesRepository(requireContext(), it) }

        // This may finish after onCreateView has returned. GlobalVariables.favorites stays unset
        // until then, and becomes null on a non-200 status, an exception, or a missing token.
        lifecycleScope.launch(Dispatchers.IO) {
            val order: List<FavoriteDTO>? = if (favRepository != null && token != null) {
                try {
                    // GET request carrying the stored token as a bearer token.
                    val connection = URL("https://nvr.example/api/nvr-edge/v1/tribes/user/favorites/").openConnection() as HttpURLConnection
                    connection.requestMethod = "GET"
                    connection.setRequestProperty("Content-Type", "application/json")
                    connection.setRequestProperty("Authorization", "Bearer $token")
                    when (connection.responseCode) {
                        200 -> {
                            val reader = BufferedReader(
                                InputStreamReader(connection.inputStream)
                            )
                            // Using .use {} ensures the reader is automatically closed
                            reader.use { br ->
                                val response = StringBuffer()
                                var inputLine: String?
                                while (br.readLine().also { inputLine = it } != null) {
                                    // Lines are joined without separators, which still leaves
                                    // valid JSON.
                                    response.append(inputLine)
                                }
                                // 1. Create a Jackson ObjectMapper instance.
                                val homeMapper = jacksonObjectMapper()

                                // 2. Perform the parsing.
                                val responseBody = response.toString()
                                // Jackson reads the body as a JSON array into a list of
                                // FavoriteDTO; a body of another shape throws and lands in the
                                // catch.
                                val tiles: List<FavoriteDTO> = homeMapper.readValue(responseBody)
                                (tiles)
                            }
                        }

                        // An expired or refused token logs the user out, and favorites becomes
                        // null.
                        401, 403 -> {
                            favRepository.logout()
                            null
                        }

                        else -> {
                            Log.i("DeviceService:all", "Status: ${connection.responseCode}")
                            null
                        }
                    }
                } catch (e: Exception) {
                    // A failed request also stores requestError = true in the repository's
                    // preferences.
                    val editor = favRepository.preferences?.edit()
                    editor!!.putBoolean("requestError", true)
                    editor.apply()
                    Log.i("DeviceService:all", e.message.toString())
                    null
                }
            } else {
                null
            }
            GlobalVariables.favorites = order
        }

        // Display modes 1, 4, 6 and 8 have their own layouts; 0 and any other value fall back to
        // the default layout.
        val layoutId = when (displayMode) {
            1 -> R.layout.list_item_abs_landscape
            4 -> R.layout.list_item_abs_4_landscape
            6 -> R.layout.list_item_abs_6
            8 -> R.layout.list_item_abs_8
            else -> R.layout.list_item_abs
        }
        // Page 2 in mode 6 uses the four-tile layout instead of the six-tile one.
        val rootView = inflater.inflate(
            if (pageOffset == 2 && displayMode == 6) R.layout.list_item_abs_4 else layoutId,
            container,
            false
        )
        // Runs before the view is returned, so every tile has its player and surface listener set
        // before the surfaces are created.
        reloadMosaic(rootView)

        return rootView
    }

    companion object {
        /**
         * Builds a modal spinner: it ignores Back and outside touches, and the transparent window
         * background leaves only the spinner layout visible; callers must dismiss it.
         */
        fun createSpinnerDialog(context: Context): Dialog {
            val dialog = Dialog(context)
            dialog.setContentView(R.layout.spinner_layout)
            dialog.setCancelable(false)
            dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            return dialog
        }

        /**
         * Returns true for an empty list, and a null isActive counts as inactive; only an explicit
         * true returns false.
         */
        fun allCamsInactive(cams: List<CameraDTO>): Boolean {
            for (device in cams) {
                if (device.isActive == true) {
                    return false
                }
            }
            return true
        }
    }

    /**
     * Stops and releases every player, then empties the lists so no released player is used again.
     */
    override fun onDestroyView() {
        super.onDestroyView() // Always call super first

        // 2. CLEANUP: Destroy the ExoPlayer instances
        players.forEach { player ->
            player.stop()  // Stop playback
            // Releasing frees the player's decoders and network resources; it cannot be played
            // after this.
            player.release() // CRITICAL: Release resources
        }
        players.clear()

        // 3. CLEANUP: Clear all maps and lists
        textureViews.clear()
        playerUris.clear()
        mediaItems.clear()

        // 4. CLEANUP: Clean up GlobalVariables for this fragment instance
        GlobalVariables.loadedMap.clear()
        GlobalVariables.cacheMap.clear()
        GlobalVariables.alarmMap.clear()
    }

    /**
     * Each call binds the player of the view whose surface just became available. textureViews and
     * players are appended together, so the view's last index is its current player's.
     */
    override fun onSurfaceTextureAvailable(surfaceTexture: SurfaceTexture, width: Int, height: Int) {
        // Compares surface textures by identity; with no matching view it returns -1, and the
        // players lookup below then throws IndexOutOfBoundsException.
        nextPlayerIndex = textureViews.indexOfLast { it.surfaceTexture === surfaceTexture }
        // Create a new Surface from the SurfaceTexture
        val surface = Surface(surfaceTexture)
        // Connects the player's video output to this tile's surface before preparing, so the first
        // frames go to the view.
        players[nextPlayerIndex].setVideoSurface(surface)
        // With playWhenReady set, playback starts on its own once prepare finishes loading.
        players[nextPlayerIndex].setPlayWhenReady(true)
        if (mediaItems[nextPlayerIndex] != null) {
            players[nextPlayerIndex].setMediaItem(mediaItems[nextPlayerIndex])
        }
        if (mediaItems[nextPlayerIndex] != null) {
            players[nextPlayerIndex].prepare()
        }

        // Every tile is muted, so several streams never play sound at once.
        players[nextPlayerIndex].setVolume(0f)
    }

    override fun onSurfaceTextureSizeChanged(surfaceTexture: SurfaceTexture, width: Int, height: Int) {
        // Handle surface texture size changes if needed
    }

    /**
     * Returning false tells TextureView that the texture is not released for it when the view goes
     * away.
     */
    override fun onSurfaceTextureDestroyed(surfaceTexture: SurfaceTexture): Boolean {
        // The SurfaceTexture is not released here
        return false
    }

    override fun onSurfaceTextureUpdated(surfaceTexture: SurfaceTexture) {
        // Handle surface texture updates if needed
    }

    /**
     * Pauses every player before the fragment is paused; each keeps its media and surface for
     * onResume.
     */
    override fun onPause() {
        // Pause the players when the fragment is paused
        players.forEach { player ->
            player.pause()
        }
        super.onPause()
    }

    override fun onPrepared(mediaPlayer: MediaPlayer?) {
        // MediaPlayer is prepared, start playback
        mediaPlayer?.start()
    }

    /**
     * play() sets playWhenReady, so a player still preparing starts as soon as it is ready.
     */
    override fun onResume() {
        super.onResume()
        players.forEach { player ->
            player.play()
        }
    }
}
