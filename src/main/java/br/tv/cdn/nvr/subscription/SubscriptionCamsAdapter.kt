/*
 * Binds camera rows in a RecyclerView. Each row shows the camera's title, or its number when the
 * title is missing, then " - " and the devicesMap value for the camera's deviceId. Tapping a row
 * triggers a listener that carries the holder and the CameraDTO.
 */
package br.tv.cdn.nvr.subscription

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.RecyclerView
import br.com.francanetrc.nuv.mobile1.R
import br.tv.cdn.nvr.ActionClickListener
import br.tv.cdn.nvr.device.CameraDTO

class SubscriptionCamsAdapter(private val cameras: List<*>, private val fragmentManager: FragmentManager,private val devicesMap: Map<*, *>) :
    RecyclerView.Adapter<SubscriptionCamsAdapter.MyViewHolder>() {

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        // Each element of cameras must be a CameraDTO, or this cast throws ClassCastException.
        val cameraDTO = cameras[position] as CameraDTO
        val rowView = holder.rowView

        val tvTitle = rowView.findViewById<TextView>(R.id.tvTitle)

        // toString turns a null title into the text "null", so the check below compares against
        // that string as well as against blank titles.
        val cameraTitle = cameraDTO.title.toString()
        val cTitle = if (cameraTitle.isNullOrBlank() || cameraTitle == "null") {
            cameraDTO.number.toString()
        } else {
            cameraTitle
        }

        // A deviceId missing from the map appends "null", as in "3 - null".
        tvTitle.text = cTitle + " - " + devicesMap[cameraDTO.deviceId]

        rowView.findViewById<LinearLayout>(R.id.container).setOnClickListener(ActionClickListener(6,holder,cameraDTO))
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        // inflate/create view/display layout
        val rowView = LayoutInflater.from(parent.context).inflate(
            R.layout.list_item_camera,
            parent, false
        )
        return MyViewHolder(rowView,fragmentManager)
    }

    override fun getItemCount(): Int {
        // return list size
        return cameras.size
    }

    // viewholder class holding the row view of a list item
    class MyViewHolder(val rowView: View,fragmentManager: FragmentManager) : RecyclerView.ViewHolder(rowView)
}
