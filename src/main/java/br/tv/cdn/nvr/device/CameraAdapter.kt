/*
 * RecyclerView adapter that gives each of the given cameras one list_item_camera row, labelled
 * with its title or else its number. Tapping a row's container hands the holder, the camera, the
 * shared device and 0 to DeviceActionClickListener.
 */
package br.tv.cdn.nvr.device

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.RecyclerView
import br.com.francanetrc.nuv.mobile1.R

class CameraAdapter(private val cameras: List<CameraDTO>, private val dataDevice: DeviceDTO, private val fragmentManager: FragmentManager) :
    RecyclerView.Adapter<CameraAdapter.MyViewHolder>() {

    class MyViewHolder(itemView: View, fragment: FragmentManager) : RecyclerView.ViewHolder(itemView) {}

    override fun getItemCount() = cameras.size

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        val camera = cameras[position]
        val title = holder.itemView.findViewById<TextView>(R.id.tvTitle)
        title.text= camera.number.toString()
        // The title replaces the number only if it is non-null, non-empty and not the literal text
        // "null". A null title gives "null" from toString, so the check fails and camera 5 stays
        // labelled "5".
        if (camera.title.toString() != "" && camera.title != null && camera.title != "null"){
            title.text = camera.title.toString()
        }
        val container =  holder.itemView.findViewById<LinearLayout>(R.id.container)
        container.setOnClickListener(DeviceActionClickListener(holder, camera, dataDevice, 0))
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CameraAdapter.MyViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val view = inflater.inflate(R.layout.list_item_camera, parent, false)
        return MyViewHolder(view, this.fragmentManager)
    }
}
