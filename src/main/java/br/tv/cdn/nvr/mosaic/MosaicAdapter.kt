/*
 * Shows camera streams as a paged mosaic. onCreate loads cameras, devices and models, either from
 * the server when the initApp argument is true or from JSON saved in shared preferences.
 * onCreateView turns the saved grid's camera ids into one stream url per slot and indexes devices
 * and cameras by id and name. onViewCreated installs a PagerAdapter, whose init publishes that
 * state to GlobalVariables and splits the urls into MosaicFragment pages of pageSize tiles.
 * onDestroyView clears every index, because the mapping steps append to them and the next view
 * must start empty.
 */
package br.tv.cdn.nvr.mosaic

import android.app.Dialog
import android.content.Context
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.findFragment
import androidx.lifecycle.lifecycleScope
import androidx.media3.common.MediaItem
import androidx.preference.PreferenceManager
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2
import br.com.francanetrc.nuv.mobile1.R
import br.tv.cdn.nvr.MainActivity
import br.tv.cdn.nvr.ResponseGridDTO
import br.tv.cdn.nvr.auth.AuthService
import br.tv.cdn.nvr.device.CameraDTO
import br.tv.cdn.nvr.device.DeviceDTO
import br.tv.cdn.nvr.device.DeviceModelDTO
import br.tv.cdn.nvr.device.DeviceService
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.util.concurrent.Executors
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

/**
 * cams and models are lateinit and assigned only in onCreate, by loadTokens or initPersistence, so
 * the view code depends on onCreate having assigned them first.
 */
class MosaicAdapter : Fragment() {
    //Variables
    lateinit var deviceList : Array<String>
    lateinit var cams: List<CameraDTO>
    lateinit var models: List<DeviceModelDTO?>
    /**
     * Grid whose cameraIds holds a JSON array of camera ids, one per slot, with -1 for an empty
     * slot; onCreateView parses it.
     */
    var gridDto: ResponseGridDTO? = null
    var rootView: View? = null
    var token: String? = null
    var initApp: Boolean = false
    var spinnerDialog: Dialog? = null

    // Object properties
    val cameraUrls = ArrayList<String>()
    /**
     * Active cameras grouped under their device's name, filled by mapDevices; a device only gets a
     * key once one of its cameras is active.
     */
    val camsByDeviceName = LinkedHashMap<String, MutableList<CameraDTO>>()
    /**
     * Only active devices with a non-empty name, filled by mapTiles; mapDevices and mapStream look
     * up device names here.
     */
    val deviceNames = LinkedHashMap<Int?, String?>()
    /**
     * Device name to the id of the last camera in cams for that device; cameras whose device is
     * not in deviceNames collect under a null key.
     */
    val cameraIdsByDeviceName = LinkedHashMap<Any?, Int?>()
    /**
     * Grid slot index to the camera shown in that slot; slots without a playable camera have no
     * entry.
     */
    val cameraByPosition = LinkedHashMap<Int, CameraDTO>()
    val deviceById = LinkedHashMap<Int?, DeviceDTO>()
    /**
     * Device id to "camera" or "dvr" taken from its model, or null when its model id is not in
     * models.
     */
    val modelTypeByDeviceId = LinkedHashMap<Int?, Any?>()
    val modelTypeById = LinkedHashMap<Int?, String>()
    var devices: List<DeviceDTO> = emptyList()
    /**
     * Pages built by createPages and returned as-is by createFragment; cleared before each rebuild
     * so sets of pages do not pile up.
     */
    val pageFragments = ArrayList<Fragment>()

    companion object {
        // Does nothing for null or for any fragment that is not a MosaicFragment.
        fun stopPlayers(f: Fragment?) {
            if (f is MosaicFragment)
                f.players.forEach { it.stop() }
        }
    }//End companion object
    lateinit var viewPager: ViewPager2
    /**
     * Tiles per page, read from the camPage preference with a default of 2; createPages can lower
     * it in landscape, and updatePageLabel derives the page count from it.
     */
    var pageSize: Int = 2
    var currentPage = 0

    // InnerClass PagerAdapter
    inner class PagerAdapter(fragment: Fragment) : FragmentStateAdapter(fragment) {

        /**
         * Runs on every construction, so each new PagerAdapter republishes the current state to
         * GlobalVariables and appends a fresh set of pages to pageFragments; devices is converted
         * to a new array.
         */
        init {
            GlobalVariables.cams = cams
            GlobalVariables.cameraUrls = cameraUrls
            GlobalVariables.camsByDeviceName = camsByDeviceName
            GlobalVariables.devices = devices.toTypedArray()
            GlobalVariables.cameraIdsByDeviceName = cameraIdsByDeviceName
            GlobalVariables.streamMap = cameraByPosition
            GlobalVariables.deviceById = deviceById
            GlobalVariables.modelTypeByDeviceId = modelTypeByDeviceId
            // Create fragments for each page
            createPages()
        }//End init

        fun createPages() {
            val orientation = rootView?.context?.resources?.configuration?.orientation
            val menu = rootView?.findViewById<LinearLayout>(R.id.menu_cams)
            val spacer = rootView?.findViewById<LinearLayout>(R.id.spacer)
            // Landscape rewrites the pageSize field itself, so later page counts use the mapped
            // value; for example, a stored 2 becomes 1, which gives 16 pages. Portrait also shows
            // the camera menu and the spacer again.
            if (orientation == Configuration.ORIENTATION_LANDSCAPE)
            {
                // Landscape keeps 4 or 6 tiles per page, 8 falls back to 4, anything else shows one
                pageSize = when (pageSize) {
                    4 -> 4
                    6 -> 6
                    8 -> 4
                    else -> 1
                }
                spacer?.visibility  = View.GONE; menu?.visibility  = View.GONE
            } else { spacer?.visibility = View.VISIBLE; menu?.visibility  = View.VISIBLE }
            // Each chunk becomes one page, and its offset is the page index, not the index of its
            // first url. With 16 urls and pageSize 6, the chunks hold 6, 6 and 4 urls at offsets
            // 0, 1 and 2.
            cameraUrls.chunked(pageSize).forEachIndexed { start, items ->
                pageFragments.add(MosaicFragment(rootView!!).apply {
                    arguments = Bundle().apply {
                        putInt("display", pageSize)
                        putInt("offset", start)
                        putStringArrayList("uris", ArrayList(items))
                    }
                })
            }
         }//End createPages

        override fun getItemCount(): Int = pageFragments.size
        override fun createFragment(position: Int): Fragment {
            // Pages are prebuilt, so a position outside pageFragments throws
            // IllegalArgumentException instead of creating a page.
            require(position in 0..<pageFragments.size) { "Invalid position: $position" }
            return pageFragments[position]
        }
    }//End PagerAdapter InnerClass

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)

        val mainActivity = view?.context
        val sharedPrefs = mainActivity?.let { PreferenceManager.getDefaultSharedPreferences(it) }
        val offsetLabel = view?.findViewById<TextView>(R.id.offset)
        // Reloads the stored size, so the landscape mapping starts from the chosen size and not
        // from one createPages already reduced; a 2 that became 1 in landscape is 2 again in
        // portrait.
        pageSize = sharedPrefs?.getInt("camPage", 2)!!

        val hostFragment = requireView().findFragment<Fragment>()
        val adapter = PagerAdapter(hostFragment)
        // The constructor already called createPages, so clearing here drops the old pages and the
        // constructor's pages alike before exactly one set is built.
        pageFragments.clear()
        adapter.createPages()
        adapter.notifyDataSetChanged()
        viewPager.adapter = adapter
        // A rebuild always returns to the first page and labels it as page 1.
        viewPager.setCurrentItem(0, true)
        offsetLabel?.let { updatePageLabel(it, 0) }

        val orientation = resources.configuration.orientation
        // Drops any fixed orientation request so the system chooses the orientation again.
        activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        if (orientation == Configuration.ORIENTATION_LANDSCAPE)
            activity?.let { Utils.hideSystemUi(it) }
        else
            activity?.let { Utils.showSystemUi(it) }
    }//End onConfigurationChanged

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        GlobalVariables.mosaicEnabled = false
        val authService = context?.let { AuthService(it) }
        val deviceService = DeviceService(requireContext())
        val sharedPrefs = context?.let { PreferenceManager.getDefaultSharedPreferences(it) }
        val editor = sharedPrefs?.edit()
        val gson = Gson()
        val refreshToken = sharedPrefs?.getString("rToken", "")
        token = sharedPrefs?.getString("token", "")
        initApp = false
        //Get argument from bundle and save into the boolean
        val bundelArg = this.arguments
        if (bundelArg != null)
            initApp = bundelArg.getBoolean("initApp")
        // Default grid, -1 marks an empty slot
        val defaultGrid = ResponseGridDTO("[-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1]", null, null, null, null, null)
        // Only launches the renewal, and onCreate goes on at once, so loadTokens below uses the
        // token read from preferences. On success both new tokens are stored and handed to
        // deviceService; if either returned token is null, the user is logged out.
        fun loadSession() {
            val baseUrl = "https://cameras.example"
            lifecycleScope.launch(Dispatchers.IO) {
                // Realiza a operação de rede em um segundo plano
                val renewed = authService?.renewSession(baseUrl, refreshToken)

                // Atualiza a UI na thread principal após a conclusão da operação de rede
                withContext(Dispatchers.Main) {
                    if (renewed?.token != null && renewed.refreshToken != null) {
                        token = renewed.token
                        deviceService.token = token
                        editor?.putString("token", token)
                        editor?.putString("rToken", renewed.refreshToken)
                        editor?.apply()
                    } else
                        MainActivity().logout(context)
                }//End onMainThread
            }//End lifecycleScope
        }//End loadSession

        // Makes three server calls in order and then resets gridDto to the empty default, so a
        // server start ignores any saved grid.
        suspend fun loadTokens() {
             cams = deviceService.getAllCams(token!!)
             models = deviceService.getDeviceModels(token!!)
             devices = deviceService.all(token!!)
             gridDto = defaultGrid
        }//End loadTokens

        // A missing cams, devices or models key reads as an empty string, for which Gson returns
        // null and the !! throws, so this path needs those lists saved beforehand. Only the grid
        // has a fallback: when absent, it is parsed from the default grid's JSON.
        fun initPersistence() {
            cams = sharedPrefs?.getString("cams", "")?.let {
                gson.fromJson<List<CameraDTO>>(it, object : TypeToken<List<CameraDTO>>() {}.type)
            }!!
            devices = sharedPrefs!!.getString("devices", "")?.let {
                gson.fromJson<List<DeviceDTO>>(it, object : TypeToken<List<DeviceDTO>>() {}.type)
            }!!
            models = sharedPrefs.getString("models", "")?.let {
                gson.fromJson<List<DeviceModelDTO?>>(it, object : TypeToken<List<DeviceModelDTO?>>() {}.type)
            }!!
            gridDto = sharedPrefs.getString("grids", gson.toJson(defaultGrid))?.let {
                gson.fromJson<ResponseGridDTO>(it, object : TypeToken<ResponseGridDTO>() {}.type)
            } ?: defaultGrid
        }//End initPersistence

        // shutdown lets the one submitted task run to completion and then releases the thread.
        fun runTask() {
            val executor = Executors.newSingleThreadExecutor()
            val mainActivity = MainActivity()
            executor.submit(MosaicLoadRunnable(this@MosaicAdapter, mainActivity))
            executor.shutdown()
        }//End runTask

        // The server path runs loadTokens inside runBlocking, so onCreate waits for the device
        // calls before returning.
        if (initApp) {
            if (authService != null) loadSession()
            if (token != null) runBlocking { loadTokens() }
            runTask()
        } else initPersistence()
    }//End onCreate

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        rootView = inflater.inflate(R.layout.mosaic, container, false)
        val sharedPrefs = PreferenceManager.getDefaultSharedPreferences(rootView?.context!!)
        val editor = sharedPrefs.edit()
        pageSize = sharedPrefs.getInt("camPage", 2)
        var offset = ""
        val offsetLabel = rootView?.findViewById<TextView>(R.id.offset)!!
        val b2 = rootView?.findViewById<Button>(R.id.b2)!!
        val b6 = rootView?.findViewById<Button>(R.id.b6)!!
        val b8 = rootView?.findViewById<Button>(R.id.b8)!!

        // Enable every display mode button first
        b2.apply { isClickable = true; isEnabled = true; alpha = 0.7f }
        b6.apply { isClickable = true; isEnabled = true; alpha = 0.7f }
        b8.apply { isClickable = true; isEnabled = true; alpha = 0.7f }
        // Disable the button of the current display mode
        when (pageSize) {
               6 -> {
                   b6.apply { isClickable = false; isEnabled = false; alpha = 1f }
                   offset = "1/3 \u25BA"
                 }
                8 -> {
                    b8.apply { isClickable = false; isEnabled = false; alpha = 1f }
                    offset = "1/2 \u25BA"
                  }
             else -> {
                     b2.apply { isClickable = false; isEnabled = false; alpha = 1f }
                    offset = "1/8 \u25BA"  }
        }//End when
        offsetLabel.text = offset
        // Build spinner_layout
        spinnerDialog = Dialog(rootView!!.context).apply {
            setContentView(R.layout.spinner_layout)
            setCancelable(false)
            window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT)) }
        // Set a ClickListener for each button
        b2.setOnClickListener(MosaicModeClickListener(this, editor, b2, 0))
        b6.setOnClickListener(MosaicModeClickListener(this, editor, b6, 1))
        b8.setOnClickListener(MosaicModeClickListener(this, editor, b8, 2))
        // Map the grid positions to the stream urls of the cams loaded in onCreate
        val token = sharedPrefs.getString("token", "")
        val names = mutableListOf<String>()
        // A null grid gives an empty string to parse; a parse failure is caught below and adds no
        // urls, so no pages are built.
        val camIds = gridDto?.cameraIds ?: ""
        val mapper = jacksonObjectMapper()
        val baseUrl = "https://cameras.example"

        // Each grid position maps to one url. A -1 slot, or an id with no matching camera or no
        // hls, adds an empty string, so the page layout keeps that slot and later urls keep
        // theirs.
        fun mapCameras(positions: List<*>) {
            // An empty list yields sixteen empty slots, the size of the default grid.
            if (positions.isNotEmpty())
                positions.forEachIndexed { i, f ->
                           if (f != -1) {
                           cams.forEach {
                               if (it.id == f)
                                   it.hls?.let { s ->
                                       cameraUrls.add("$baseUrl$s?t=$token")
                                       cameraByPosition[i] = it
                                   } //end let
                             }//end forEach
                           // Slot i enters cameraByPosition only when a matching camera has an hls
                           // path, so this check adds the placeholder. Example: [5, -1, 9], where
                           // camera 5 has hls and no camera 9 exists, gives one url and then two
                           // empty strings.
                           if (!cameraByPosition.containsKey(i)) cameraUrls.add("")
                           }
                    else cameraUrls.add("")
                }//end forEachIndexed
            else repeat(16) {cameraUrls.add("") }
        }//end mapCameras

        fun mapTiles() {
            for (m in models) {
                // Any model type other than "camera", including null, counts as "dvr".
                val type = if (m?.type == "camera") "camera" else "dvr"
                if (m != null) modelTypeById[m.id] = type
            }
            devices.forEach {
                // Inactive or unnamed devices are skipped, so mapDevices groups no cameras under
                // them.
                if (it.isActive == true && it.name != "") {
                    deviceNames[it.id] = it.name
                    names.add(it.name)
                    deviceById[it.id] = it
                    modelTypeByDeviceId[it.id] = modelTypeById[it.modelId]
                }
            }
    }//end mapTiles

        fun mapDevices() {
            // deviceList keeps the order in which mapTiles met the active devices.
            deviceList = Array(names.size) { "" }
            for (i in names.indices) deviceList[i] = names[i]
            for (cam in cams) {
                if (cam.isActive == true) {
                    val deviceName = deviceNames[cam.deviceId]
                    if (deviceName != null)
                        if (camsByDeviceName.containsKey(deviceName))
                            camsByDeviceName[deviceName]?.add(cam)
                        else camsByDeviceName[deviceName] = mutableListOf(cam)
            }//end if cam.isActive
        }//end forEach
    }//end mapDevices

        fun mapStream() {
          for (cam in cams) {
            val deviceName = deviceNames[cam.deviceId]
            // Active and inactive cameras are both visited, and a later camera overwrites an
            // earlier one for the same device name.
            cameraIdsByDeviceName[deviceName] = cam.id
        }//end forEach
    }//end mapStream

        try {
            // Read the grid positions, -1 marks an empty slot
            val cameraPositions = mapper.readValue(camIds, List::class.java)
            mapCameras(cameraPositions)
        } catch (e: Exception) {
          println("Error JSON: $e")
        }
        // mapTiles must run first, because mapDevices reads names and deviceNames, and mapStream
        // reads deviceNames, which mapTiles fills.
        mapTiles()
        mapDevices()
        mapStream()
        viewPager = rootView?.findViewById(R.id.viewPager)!!
        // Published so that onViewCreated and other classes reach the pager through
        // GlobalVariables.
        GlobalVariables.viewPager = viewPager
        return rootView
    }//end onCreateView

     override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val sharedPrefs = PreferenceManager.getDefaultSharedPreferences(view.context)
        val editor = sharedPrefs.edit()
        val offsetLabel = view.findViewById<TextView>(R.id.offset)

        // The label is set from the saved page before the pager moves there.
        val pageOffset = sharedPrefs.getInt("pageOffset", 0)
        updatePageLabel(offsetLabel, pageOffset)
         // Set the pager adapter and move to the saved page
         GlobalVariables.viewPager?.adapter = PagerAdapter(view.findFragment())
         // Posted so the runnable runs on a later main-thread pass, after the adapter is attached.
         GlobalVariables.viewPager?.post(MosaicPageRunnable(this, pageOffset, editor, offsetLabel))
        spinnerDialog?.dismiss()
    }//End onViewCreated

    override fun onDestroyView() {
        super.onDestroyView()
        spinnerDialog?.dismiss()
        pageFragments.clear()
        // The mapping steps in onCreateView append to these collections, so clearing them keeps
        // the next view from doubling urls and pages.
        cameraUrls.clear()
        camsByDeviceName.clear()
        deviceNames.clear()
        cameraIdsByDeviceName.clear()
        deviceById.clear()
        cameraByPosition.clear()
        modelTypeByDeviceId.clear()
        modelTypeById.clear()
    } //End onDestroyView

    override fun onResume() {
        super.onResume()
        (activity as MainActivity).setActionBarTitle(getString(R.string.app_name))
    }

    fun updatePageLabel(offsetLabel: TextView, index: Int) {
        // The fragments are chosen by the currentPage field, not by index; index only affects the
        // label.
        val oldFragment = pageFragments.getOrNull(currentPage)
        val prevFragment = pageFragments.getOrNull(currentPage - 1)
        val nextFragment = pageFragments.getOrNull(currentPage + 1)
        // Reload the streams of the current page and stop the neighbouring pages
        if (oldFragment is MosaicFragment) {
            for (i in oldFragment.players.indices) {
                val player = oldFragment.players[i]
                oldFragment.textureViews[i]
                val uri = oldFragment.playerUris[player]
                // An empty uri marks an empty slot and is skipped; a null uri skips setMediaItem
                // but still calls prepare.
                if (uri != "") {
                    val item = uri?.let { MediaItem.fromUri(it) }
                    if (item != null) player.setMediaItem(item)
                    player.prepare()
                }
            }
        }
        stopPlayers(prevFragment)
        stopPlayers(nextFragment)

        // With 16 slots, pageSize 1, 2, 4 and 8 give 16, 8, 4 and 2 pages; 16 / 6 is 2, but chunks
        // of 6 need 3 pages, so the count is overridden.
        var pages = 16 / pageSize
        if (pageSize == 6) pages = 3
        // The first page shows only a right arrow and the last only a left arrow; for example,
        // index 2 with 3 pages gives a left arrow and 3/3.
        when (index) {
            0 -> offsetLabel.text = "1/$pages \u25BA"
            pages - 1 -> offsetLabel.text = "\u25C4 ${index + 1}/$pages"
            else -> offsetLabel.text = "\u25C4 ${index + 1}/$pages \u25BA"
        }
    }

}//End class
