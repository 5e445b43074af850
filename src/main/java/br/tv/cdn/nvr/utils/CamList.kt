/*
 * Shows a two-level picker: each device row holds a nested list of its cameras, and a synthetic
 * favorites row sits at the top. onCreateView builds the ordered device list and installs a
 * DvcListAdapter. It also wires a SearchView that builds a fresh adapter on every query change.
 * DvcListAdapter sizes each device row from its camera count and calls bindCameraList, which puts
 * a CameraListAdapter into that row's nested RecyclerView. Most row decisions read shared state in
 * GlobalVariables (favorites, model types, name maps). CameraListAdapter also reads
 * globalOrderedCameras, so onCreateView must run before any row is bound.
 */
package br.tv.cdn.nvr.utils

import android.app.Dialog
import android.content.Context
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.content.res.Resources
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.widget.SearchView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import br.com.francanetrc.nuv.mobile1.R
import br.tv.cdn.nvr.device.ActionClickListener
import br.tv.cdn.nvr.device.CameraDTO
import br.tv.cdn.nvr.device.DeviceActionClickListener
import br.tv.cdn.nvr.device.DeviceDTO
import br.tv.cdn.nvr.mosaic.GlobalVariables
import br.tv.cdn.nvr.user.FavoritesRepository

import java.util.Locale
import kotlin.jvm.internal.Ref

/**
 * camsList holds every camera that may be shown, and devices holds every candidate row. The dialog
 * passed in is dismissed once the view is built.
 */
class CamList(
    val index: Int,
    private val spinnerDialog: Dialog,
    val anchorView: View?,
    val parentAdapter: SelectCamAdapter,
    val selectCamFragment: SelectCamFragment,
    val camsList: List<CameraDTO>,
    private val devices: Array<DeviceDTO>
) : Fragment() {

    private lateinit var rootView: View
    lateinit var recyclerView: RecyclerView
    /**
     * The active devices in display order, with the favorites placeholder first. CameraListAdapter
     * reads it to find each camera's owning device, so it must be assigned before the adapters
     * bind.
     */
    lateinit var globalOrderedCameras: ArrayList<DeviceDTO>
    lateinit var search: SearchView
    private lateinit var mainTitle: TextView

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        rootView = inflater.inflate(R.layout.cam_list, container, false)
        recyclerView = rootView.findViewById(R.id.recycler_view)
        mainTitle = rootView.findViewById(R.id.mainTitle)
        search = rootView.findViewById(R.id.search)

        // Filtra os dispositivos que possuem câmeras favoritas
        val registeredCameras = devices
            .filter { device ->
                GlobalVariables.modelTypeByDeviceId[device.id] == "camera" &&
                        camsList.any { camera ->
                            camera.deviceId == device.id &&
                                    GlobalVariables.favorites?.any { it.cameraId == camera.id } == true
                        }
            }

        // Reorderna a sub list do botão para colocar as câmeras que são favoritas no topo
        val orderedCameras = devices
            .filter { device ->
                !(GlobalVariables.modelTypeByDeviceId[device.id] == "camera" &&
                        camsList.any { camera ->
                            camera.deviceId == device.id &&
                                    GlobalVariables.favorites?.any { it.cameraId == camera.id } == true
                        })
            }
            .toCollection(ArrayList())
            .apply {
                // The devices that are camera-type and own a favorite camera go first, then the
                // placeholder goes before them. For example, devices [A, B, C], where only B is
                // such a device, become [favorites, B, A, C].
                addAll(0, registeredCameras)
                // Id -1 marks this entry as the favorites row, and DvcListAdapter checks for that
                // id. It still passes through the isActive filter below like every other entry.
                add(0, DeviceDTO(
                    -1,
                    getString(R.string.favorites),
                    null, null, null, null,
                    null, null, true, null,
                    null, null, null, null,
                    null, null, null, null,
                    null, null
                ))
            }
            .filter { it.isActive == true }

        // The result is copied into a new list, so the search filters read a list this method
        // owns.
        globalOrderedCameras = ArrayList(orderedCameras)

        mainTitle.text = getString(R.string.select_cam_right)

        val adapter = DvcListAdapter(
            camsList,
            globalOrderedCameras
        )
        recyclerView.layoutManager = LinearLayoutManager(requireContext())
        recyclerView.adapter = adapter

        search.queryHint = getString(R.string.search_cam)

        search.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            // These persist across keystrokes, but every branch below reassigns both before they
            // are used.
            var filteredDevices: List<DeviceDTO> = arrayListOf()
            var filteredCameras: List<CameraDTO> = arrayListOf()

            override fun onQueryTextSubmit(query: String?): Boolean {
                return false
            }

            override fun onQueryTextChange(newText: String?): Boolean {
                // An empty or blank query restores the full device and camera lists.
                if (newText.isNullOrBlank()) {
                    filteredDevices = globalOrderedCameras
                    filteredCameras = camsList
                } else {
                    // The query and every name go through the same removeAccents and lowercase
                    // steps, so both sides are compared in one form.
                    val normalizedSearch = newText.removeAccents().lowercase(Locale.getDefault())

                    filteredDevices = globalOrderedCameras.filter {
                        it.name.removeAccents().lowercase(Locale.getDefault()).contains(normalizedSearch)
                    }

                    // A camera matches on its title, or on its number as text. For example, number
                    // 12 matches the query "1".
                    filteredCameras = camsList.filter {
                        it.title?.let { title ->
                            title.removeAccents().lowercase(Locale.getDefault()).contains(normalizedSearch)
                        } == true
                                || it.number.toString().contains(normalizedSearch)
                    }

                    // When only device names matched, all cameras of those devices are shown.
                    if (filteredCameras.isEmpty() && filteredDevices.isNotEmpty()) {
                        filteredCameras = camsList.filter { camera ->
                            filteredDevices.any { it.id == camera.deviceId }
                        }
                    }

                    // When only cameras matched, their owning devices are shown so the cameras
                    // have rows to appear under. Cameras with a null deviceId are ignored here.
                    if (filteredCameras.isNotEmpty() && filteredDevices.isEmpty()) {
                        filteredDevices = globalOrderedCameras.filter { device ->
                            filteredCameras.any { it.deviceId != null && it.deviceId == device.id }
                        }
                    }

                    val relatedCameras = filteredCameras.filter { camera ->
                        filteredDevices.any { it.id == camera.deviceId }
                    }

                    // When no matched camera belongs to a matched device, the cameras of matched
                    // devices are put in front, and so are the devices of matched cameras. These
                    // concatenations do not drop entries that are already in the list.
                    if (relatedCameras.isEmpty()) {
                        filteredCameras = camsList.filter { camera ->
                            filteredDevices.any { it.id == camera.deviceId }
                        } + filteredCameras

                        filteredDevices = globalOrderedCameras.filter { device ->
                            filteredCameras.any { it.deviceId != null && it.deviceId == device.id }
                        } + filteredDevices
                    }
                }
                // A new adapter is built for each change instead of updating the current one.
                val adapter = DvcListAdapter(
                    filteredCameras,
                    filteredDevices
                )
                recyclerView.adapter = adapter
                return false
            }
        })

        // The fragment is published globally once its views exist. The spinner is dismissed only
        // after that.
        GlobalVariables.camList = this
        spinnerDialog.dismiss()

        return rootView
    }

    /**
     * A non-blank camName replaces the label of every row. The camera flag is true only for the
     * favorites list, and it allows a camera-type device's name to be used as the label.
     */
    inner class CameraListAdapter(
        val context: Context,
        private val cameras: List<CameraDTO>,
        private val camName: String,
        private val camera: Boolean
    ) :
        RecyclerView.Adapter<CameraListAdapter.CameraViewHolder>() {

        inner class CameraViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val nameView = itemView.findViewById<TextView>(R.id.text1)
            val starButton: Button = itemView.findViewById(R.id.starButton)
            val typeIcon: ImageView = itemView.findViewById(R.id.camType)
            val referenceView = itemView.findViewById<TextView>(R.id.reference)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CameraViewHolder {
            val view = android.view.LayoutInflater.from(context)
                .inflate(R.layout.sublist_item, parent, false)
            return CameraViewHolder(view)
        }

        override fun onBindViewHolder(holder: CameraViewHolder, position: Int) {
            val camera = cameras[position]

            holder.typeIcon.setImageResource(R.drawable.ic_baseline_videocam_24)
            tintIcon(context, holder.typeIcon)

            var starDrawable = ContextCompat.getDrawable(
                holder.starButton.context,
                android.R.drawable.btn_star_big_off
            )

            // The star starts off and turns on only if some favorite entry has a non-null cameraId
            // equal to this camera's id.
            if (GlobalVariables.favorites?.any { it.cameraId != null && it.cameraId == camera.id } == true) {
                holder.starButton.isSelected = true
                starDrawable = ContextCompat.getDrawable(
                    holder.starButton.context,
                    android.R.drawable.btn_star_big_on
                )
            }

            holder.starButton.setCompoundDrawablesWithIntrinsicBounds(starDrawable, null, null, null)

            // Empty when the camera has no deviceId, or when its device was left out of
            // globalOrderedCameras (for example, because it is inactive).
            val reference = globalOrderedCameras.filter {
                camera.deviceId != null && it.id == camera.deviceId
            }

            // The owning device's name in parentheses, or "()" when there is no reference.
            val apenasNumeros = "(${reference.firstOrNull()?.name.orEmpty()})"
            holder.referenceView.text = apenasNumeros

            var camName = this.camName

            // With camName blank and the flag set, a camera-type device with a reference shows the
            // device name and clears the reference. Otherwise the row shows the title, falling
            // back to the number. For example, a null title with number 3 shows "3".
            if (camName.isBlank()) {
                if (this.camera) {
                    if (GlobalVariables.modelTypeByDeviceId[camera.deviceId] == "camera" && reference.isNotEmpty()) {
                        holder.referenceView.text = ""
                        camName = reference[0].name
                        holder.nameView.text = camName
                    } else {
                        if (this.camera) holder.referenceView.visibility = View.VISIBLE
                        holder.nameView.text = camera.title

                        if (camera.title.isNullOrBlank()) {
                            camName = camera.number.toString()
                            holder.nameView.text = camName
                        }
                    }
                } else {
                    if (this.camera) holder.referenceView.visibility = View.VISIBLE
                    holder.nameView.text = camera.title

                    if (camera.title.isNullOrBlank()) {
                        camName = camera.number.toString()
                        holder.nameView.text = camName
                    }
                }
            } else {
                holder.nameView.text = camName
            }

            // The token defaults to an empty string. The repository is created only when the token
            // is non-null.
            val token = PreferenceManager.getDefaultSharedPreferences(context).getString("token", "")
            val favoritesRepository = token?.let { FavoritesRepository(context, it) }

            // The current star drawable is passed in a mutable Ref holder, together with the
            // holder, repository, camera, fragment and adapter.
            holder.starButton.setOnClickListener (
                FavoriteToggleListener(
                    holder,
                    Ref.ObjectRef<Drawable?>().apply { element = starDrawable },
                    favoritesRepository,
                    token.orEmpty(),
                    camera,
                    this@CamList,
                    this)
            )

            // Tapping the name and tapping the reference go to two different listeners, each built
            // with the camera and the token.
            holder.nameView.setOnClickListener(
                ActionClickListener(
                    this@CamList,
                    token,
                    reference,
                    camera,
                    4
                )
            )

            holder.referenceView.setOnClickListener(
                DeviceActionClickListener(
                    this@CamList,
                    camera,
                    token,
                    6
                )
            )
        }

        override fun getItemCount() = cameras.size

        /**
         * The night mode is read from the fragment's resources, not from the context passed in.
         * The context is used only to resolve the color.
         */
        fun tintIcon(context: Context, imageView: ImageView) {
            val currentNightMode =
                resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK

            val tintColor = if (currentNightMode == Configuration.UI_MODE_NIGHT_YES) {
                ContextCompat.getColor(context, R.color.white)
            } else {
                ContextCompat.getColor(context, R.color.black)
            }

            imageView.imageTintList = ColorStateList.valueOf(tintColor)
        }
    }

    /**
     * One row per device. Each row hosts a nested RecyclerView of that device's cameras.
     */
    inner class DvcListAdapter(
        private var cameras: List<CameraDTO>,
        private var devices: List<DeviceDTO>
    ) : RecyclerView.Adapter<DvcListAdapter.ViewHolder>() {

        inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(context)
                .inflate(R.layout.list_item_with_star, parent, false)

            return ViewHolder(view)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            var camName = ""

            val device = devices[position]
            val deviceId = device.id
            val itemView = holder.itemView

            // With no favorites, the placeholder row collapses to zero height and its nested list
            // is left unbound. Recycled holders get a real height again on the next bind.
            if (deviceId == -1 && GlobalVariables.favorites.isNullOrEmpty()) {

                itemView.layoutParams.height = 0

                return
            }

            val camsFiltradas = cameras.filter {
                it.deviceId != null && it.deviceId == deviceId
            }

            // Within a device, cameras that are not favorites come first and favorites come last.
            val registeredCameras = camsFiltradas.filter { camera ->
                GlobalVariables.favorites?.any {
                    it.cameraId != null && it.cameraId == camera.id
                } == true
            }

            val orderedCameras = camsFiltradas.filter { camera ->
                GlobalVariables.favorites?.any {
                    it.cameraId != null && it.cameraId == camera.id
                } != true
            }

            val reorderedCameras = orderedCameras + registeredCameras

            val recyclerView = itemView.findViewById<RecyclerView>(R.id.sublist_view)

            // The row gets 90dp per camera plus 85dp, converted with the system display metrics.
            // For example, 3 cameras give 355dp.
            var height = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                (90.0f * reorderedCameras.size) + 85.0f,
                Resources.getSystem().displayMetrics
            )

            if (deviceId == -1 && GlobalVariables.favorites?.isNotEmpty() == true) {
                val favoriteIds = GlobalVariables.favorites?.mapNotNull { tile ->
                    tile.cameraId
                }.orEmpty()
                // The favorites row takes its cameras from the full camsList, not from the
                // adapter's filtered cameras, so search does not narrow it.
                val reorderedCams = camsList.filter {
                    it.id in favoriteIds
                }

                height = TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP,
                    (90.0f * reorderedCams.size) + 85.0f,
                    Resources.getSystem().displayMetrics
                )

                bindCameraList(this@CamList, reorderedCams, recyclerView, "", true)
            } else {
                // For a camera-type device, its own name (or its model name) becomes the label of
                // every nested row.
                if (GlobalVariables.modelTypeByDeviceId[device.id] == "camera") {
                    // Sub lista de câmeras quando um botão contendo uma câmera é clicado
                    camName = device.name
                    // device.name may hold the literal text "null". The model-name fallback can
                    // also produce "null" when the map or the key is missing.
                    if (camName == "null" || camName.isBlank()) {
                        camName = GlobalVariables.modelNames?.get(device.modelId).toString()
                    }
                }
                bindCameraList(this@CamList, reorderedCameras, recyclerView, camName, false)
            }

            val textView = itemView.findViewById<TextView>(R.id.text1)

            // A leading space is added, so a missing name shows up here as " null".
            var name = " ${device.name}"

            // Sub lista de câmeras quando um botão contendo um dispositivo é clicado
            if (name == " null" || device.name.isBlank()) {
                // Falls back to the manufacturer name, found through the model-to-manufacturer
                // map. toString turns a missing entry into "null".
                name = GlobalVariables.manufacturerNames?.get(GlobalVariables.modelManufacturers?.get(device.modelId)).toString()
            }

            textView.text = name

            // Altera o tamanho do botão quando a sub lista de ser aberta ou fechada
            val layoutParams = itemView.layoutParams
            // The height is set on every bind, which resets the size of holders that are being
            // reused.
            layoutParams?.height = height.toInt()
            itemView.requestLayout()
        }

        override fun getItemCount(): Int {
            return devices.count()
        }
    }

    companion object {
        /**
         * This lives in the companion object, so the fragment is passed in explicitly. It reads
         * rootView, so it needs onCreateView to have run first.
         */
        fun bindCameraList(
            camListFragment: CamList,
            formattedCams: List<CameraDTO>,
            recyclerView: RecyclerView,
            camName: String,
            isCamera: Boolean
        ) {
            val context = camListFragment.rootView.context
            val cameraAdapter = camListFragment.CameraListAdapter(
                context,
                formattedCams,
                camName,
                isCamera
            )
            recyclerView.layoutManager = LinearLayoutManager(camListFragment.requireContext())
            recyclerView.adapter = cameraAdapter
        }
    }
}
