/*
 * Fragment that lists active devices as rows, each with a nested list of its cameras and their
 * latest thumbnails. onCreateView filters the devices, attaches the outer DvcListAdapter,
 * registers itself in GlobalVariables and dismisses the loading dialog. Each device row builds a
 * CameraListAdapter over the cameras whose deviceId matches. Camera rows read the token from the
 * default preferences, mark favourites from GlobalVariables.favorites and fetch thumbnails on the
 * IO dispatcher within the view lifecycle. GlobalVariables.thumbList points at this fragment only
 * while its view exists.
 */
package br.tv.cdn.nvr.utils

import android.app.Dialog
import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import br.com.francanetrc.nuv.mobile1.R
import br.tv.cdn.nvr.device.ActionClickListener
import br.tv.cdn.nvr.device.CameraDTO
import br.tv.cdn.nvr.device.DeviceDTO
import br.tv.cdn.nvr.mosaic.GlobalVariables
import br.tv.cdn.nvr.user.FavoritesRepository
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The picker's second page: the active devices, each with its cameras shown by their last
 * thumbnail. A camera is picked, or starred, as in CamList.
 */
class ThumbList(
    val position: Int,
    private val spinnerDialog: Dialog,
    val anchorView: View?,
    val parentAdapter: SelectCamAdapter,
    val selectCamFragment: SelectCamFragment,
    val camsList: List<CameraDTO>,
    private val devices: Array<DeviceDTO>
) : Fragment() {

    lateinit var recyclerView: RecyclerView
    /**
     * Despite the name, this holds devices, not cameras: the active subset, in the order given.
     */
    lateinit var globalOrderedCameras: ArrayList<DeviceDTO>

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val rootView = inflater.inflate(R.layout.thumb_list, container, false)
        recyclerView = rootView.findViewById(R.id.recycler_view)
        // The comparison with true drops both false and null, so a device with an unknown state is
        // hidden.
        globalOrderedCameras = devices.filter { it.isActive == true }.toCollection(ArrayList())
        recyclerView.layoutManager = LinearLayoutManager(requireContext())
        recyclerView.adapter = DvcListAdapter(requireContext(), camsList, globalOrderedCameras)
        GlobalVariables.thumbList = this
        // The spinner closes only after the adapter is attached, so the list is ready when it
        // disappears.
        spinnerDialog.dismiss()
        return rootView
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The identity check stops a fragment that is being torn down from clearing a newer
        // ThumbList that has already registered itself.
        if (GlobalVariables.thumbList === this) GlobalVariables.thumbList = null
    }

    /** One row per device, with its cameras below. */
    inner class DvcListAdapter(
        private val context: Context,
        private val cams: List<CameraDTO>,
        private val devices: List<DeviceDTO>
    ) : RecyclerView.Adapter<DvcListAdapter.ViewHolder>() {
        inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            ViewHolder(LayoutInflater.from(context).inflate(R.layout.list_item_with_star, parent, false))

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val device = devices[position]
            holder.itemView.findViewById<TextView>(R.id.text1).text = device.name
            val sublist = holder.itemView.findViewById<RecyclerView>(R.id.sublist_view)
            sublist.layoutManager = LinearLayoutManager(context)
            /**
             * Each bind gives the sublist a fresh adapter filtered by device id; for example,
             * cameras with deviceId 3, 3 and 7 put two rows under device 3. The full device list
             * is passed on for the pick listener.
             */
            sublist.adapter = CameraListAdapter(cams.filter { it.deviceId == device.id }, devices)
        }

        override fun getItemCount() = devices.size
    }

    inner class CameraListAdapter(
        private val cameras: List<CameraDTO>,
        private val devices: List<DeviceDTO>
    ) : RecyclerView.Adapter<CameraListAdapter.CameraViewHolder>() {
        inner class CameraViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val thumbnail: ImageView = itemView.findViewById(R.id.thumbnail)
            val nameView: TextView = itemView.findViewById(R.id.text1)
            val starButton: ImageButton = itemView.findViewById(R.id.starButton)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            CameraViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.thumb_list_item, parent, false))

        override fun onBindViewHolder(holder: CameraViewHolder, position: Int) {
            val camera = cameras[position]
            // orEmpty turns a missing token into an empty string, which the favourite, pick and
            // thumbnail calls then receive.
            val token = PreferenceManager.getDefaultSharedPreferences(holder.itemView.context).getString("token", "").orEmpty()
            // A null or blank title falls back to the camera number; for example, title "  " with
            // number 4 shows "4".
            holder.nameView.text = if (camera.title.isNullOrBlank()) camera.number.toString() else camera.title
            // A null favourites list counts as not favourite, because the result is compared with
            // true.
            val favorite = GlobalVariables.favorites?.any { it.cameraId == camera.id } == true
            holder.starButton.isSelected = favorite
            // The drawable sits in a Ref.ObjectRef, a mutable holder, which is handed to
            // FavoriteClickListener together with the row's holder.
            val star = Ref.ObjectRef<Drawable?>().apply {
                element = ContextCompat.getDrawable(holder.itemView.context,
                    if (favorite) android.R.drawable.btn_star_big_on else android.R.drawable.btn_star_big_off)
            }
            holder.starButton.setImageDrawable(star.element)
            holder.starButton.setOnClickListener(FavoriteClickListener(holder, star,
                FavoritesRepository(holder.itemView.context, token), token, camera, this@ThumbList))
            // The thumbnail and the name share this one listener, so tapping either one picks the
            // camera.
            val pick = ActionClickListener(this@ThumbList, token, devices, camera, 5)
            holder.thumbnail.setOnClickListener(pick)
            holder.nameView.setOnClickListener(pick)
            // Holders are recycled, so without this clear a reused row would show another camera's
            // image until its own download ends.
            holder.thumbnail.setImageDrawable(null)
            // The job belongs to the view lifecycle and is cancelled when the view is destroyed.
            viewLifecycleOwner.lifecycleScope.launch(Dispatchers.IO) {
                // The bitmap is set only when both the download and the decode succeed; otherwise
                // the thumbnail stays empty.
                val bitmap = ThumbService.downloadThumbnail(camera.id, token)?.let { BitmapFactory.decodeFile(it.path) }
                withContext(Dispatchers.Main) { if (bitmap != null) holder.thumbnail.setImageBitmap(bitmap) }
            }
        }

        override fun getItemCount() = cameras.size
    }
}
