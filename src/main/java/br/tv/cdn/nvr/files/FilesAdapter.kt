/*
 * Binds a list of VideoDTO entries to recycler rows that use the list_item_device layout. Each row
 * shows the video name, and tapping its container hands the entry, the holder and the hosting view
 * to DeviceActionClickListener with the code 8.
 */
package br.tv.cdn.nvr.files

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import br.com.francanetrc.nuv.mobile1.R
import br.tv.cdn.nvr.device.DeviceActionClickListener

@Suppress("DEPRECATION")
class FilesAdapter(
    view: View,
    videoList: ArrayList<VideoDTO>
) : RecyclerView.Adapter<FilesAdapter.MyViewHolder>() {

    private val parentView: View = view
    private val videoListData: ArrayList<VideoDTO> = videoList

    /**
     * A new click listener is built on every bind, so a recycled holder always acts on the entry
     * at its current position.
     */
    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        val videoData = videoListData[position]
        val linearLayout = holder.view.findViewById<LinearLayout>(R.id.container)
        val tvTitle = holder.view.findViewById<TextView>(R.id.tvTitle)

        linearLayout.setOnClickListener(DeviceActionClickListener(videoData, holder, parentView, 8))
        tvTitle.text = videoData.name
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val layoutInflater = LayoutInflater.from(parent.context)
        val view: View = layoutInflater.inflate(R.layout.list_item_device, parent, false)
        return MyViewHolder(view)
    }

    /**
     * This reads the list passed in at construction, which the adapter never changes.
     */
    override fun getItemCount(): Int {
        return videoListData.size
    }

    class MyViewHolder(val view: View) : RecyclerView.ViewHolder(view) {
        companion object {
            const val defaultType = 0
        }
    }
}
