/*
 * Lists recorded videos for the records screen and loads the saved cameras and devices. onCreate
 * reads the camera and device lists from shared preferences as JSON. onCreateView inflates the
 * layout, shows the create button only when there is an internet connection, and fills the
 * recycler view with loadVideos() through FilesAdapter. onResume sets the action bar title each
 * time the fragment comes back.
 */
package br.tv.cdn.nvr.files

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import br.com.francanetrc.nuv.mobile1.R
import br.tv.cdn.nvr.MainActivity
import br.tv.cdn.nvr.device.ActionClickListener
import br.tv.cdn.nvr.device.CameraDTO
import br.tv.cdn.nvr.device.DeviceDTO
import br.tv.cdn.nvr.mosaic.MosaicFragment
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

@Suppress("DEPRECATION")
class FilesDevice : Fragment() {
    lateinit var cams: List<CameraDTO>
    var devices: List<DeviceDTO> = emptyList()

    /**
     * Returns only .mp4 files whose path contains "/Download/" or the clips' "/Movies/NUV/", newest first. The suffix match is
     * case-sensitive, so ".MP4" files are skipped.
     */
    fun loadVideos(): ArrayList<VideoDTO> {
        // Every MediaStore video row is read first, and the path filter runs in memory afterwards,
        // so the cost grows with the whole library. A null cursor gives an empty list.
        val videoList = mutableListOf<VideoDTO>()
        val videoUri: Uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI
        val projection = arrayOf(
            MediaStore.Video.Media._ID,
            MediaStore.Video.Media.DATA,
            MediaStore.Video.Media.DISPLAY_NAME,
            MediaStore.Video.Media.DATE_ADDED
        )
        val sortOrder = "${MediaStore.Video.Media.DATE_ADDED} DESC"

        // requireContext throws if the fragment is not attached, so this call is valid only
        // between attach and detach.
        val cursor = requireContext().contentResolver.query(
            videoUri,
            projection,
            null,
            null,
            sortOrder
        )
        cursor?.use {
            val idColumn = it.getColumnIndexOrThrow(MediaStore.Video.Media._ID)
            val dataColumn = it.getColumnIndexOrThrow(MediaStore.Video.Media.DATA)
            val nameColumn = it.getColumnIndexOrThrow(MediaStore.Video.Media.DISPLAY_NAME)
            val dateColumn = it.getColumnIndexOrThrow(MediaStore.Video.Media.DATE_ADDED)
            while (it.moveToNext()) {
                val id = it.getLong(idColumn)
                val data = it.getString(dataColumn)
                val name = it.getString(nameColumn)
                // DATE_ADDED is stored as text, which is the number of seconds since the epoch.
                val date = it.getString(dateColumn)
                val videoData = VideoDTO(name, data, date, id)
                videoList.add(videoData)
            }
        }
        val videosList = videoList
            .filter { (it.path.contains("/Download/") || it.path.contains("/Movies/NUV/")) && it.path.endsWith(".mp4") }
        return ArrayList(videosList)
    }

    @SuppressLint("SuspiciousIndentation")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This name matches the default preferences file, so the values are the ones
        // PreferenceManager's default preferences hold. With no context, prefs is null, the JSON
        // strings are null, Gson returns null, and both lists end up empty.
        val prefs = context?.let {
            it.getSharedPreferences(
                it.packageName + "_preferences",
                Context.MODE_PRIVATE
            )
        }
        val gson = Gson()

        val camsJson: String? = prefs?.getString("cams", "")
        val camsType = object : TypeToken<List<CameraDTO>>() {}.type
        // Both prefs entries hold JSON lists; a missing entry (before the first mosaic load) gives
        // an empty list.
        cams = gson.fromJson<List<CameraDTO>>(camsJson, camsType) ?: emptyList()

        val devicesJson: String? = prefs?.getString("devices", "")
        val devicesType = object : TypeToken<List<DeviceDTO>>() {}.type
        // Malformed JSON in either entry is not caught here, so the parse exception propagates out
        // of onCreate.
        devices = gson.fromJson<List<DeviceDTO>>(devicesJson, devicesType) ?: emptyList()



    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.files, container, false)
        val emptyText: TextView = view.findViewById(R.id.no_records_found)

        val createDevice: FloatingActionButton = view.findViewById(R.id.createRecord)
        val builder = AlertDialog.Builder(view.context)
        val mosaicFragment =  MosaicFragment()
        // Without a connection, the create button is hidden, so no ActionClickListener is attached
        // at all.
        if (!MainActivity().hasInternetConnection(view.context)){
            createDevice.visibility = View.GONE
            Toast.makeText(
                context,
                getString(R.string.no_internet_connection),
                Toast.LENGTH_SHORT
            ).show()

            val textView = view.findViewById<TextView>(android.R.id.message)
            // The ?. call skips the colour change when this layout has no view with that id.
            textView?.setBackgroundColor(Color.WHITE)

        }else{
            // The listener gets this fragment, a new MosaicFragment and the dialog builder, with
            // the code 6.
            createDevice.setOnClickListener(
                ActionClickListener(
                    this,
                    mosaicFragment,
                    builder,
                    view,
                    6
                )
            )
        }


        // The empty message starts hidden and is shown only once loading succeeds with no matches.
        emptyText.visibility = View.GONE


        try {
            val mLayoutManager = LinearLayoutManager(context)
            val videoList: ArrayList<VideoDTO> = loadVideos()
            val rvRecyclerView: RecyclerView = view.findViewById(R.id.recycler_view)
            if (videoList.isEmpty()) {
                emptyText.visibility = View.VISIBLE
            }

            val adapter = FilesAdapter(view,videoList)
            rvRecyclerView.layoutManager = mLayoutManager
            rvRecyclerView.adapter = adapter
        } catch (e: Exception) {
            // Any failure while loading or binding is only printed. The view is still returned,
            // with no adapter and with the empty message still hidden.
            println(e)
        }


        return view
    }

    override fun onResume() {
        super.onResume()
        // The cast throws if the fragment is hosted by another activity.
        val mainActivity = activity as MainActivity
        mainActivity.setActionBarTitle(getString(R.string.records))
    }


}
