/*
 * Binds a list of devices to rows showing an icon and a name. Each device's type comes from
 * deviceModelsMap, keyed by device id, and picks the icon. Blank names are filled in from the
 * model and manufacturer maps in GlobalVariables. Tapping a row hands the holder, type and device
 * to DeviceActionClickListener. The companion helper opens a details fragment with the device
 * serialized as JSON.
 */
package br.tv.cdn.nvr.device

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.RecyclerView
import br.com.francanetrc.nuv.mobile1.R
import br.tv.cdn.nvr.mosaic.GlobalVariables

class DeviceAdapter(private val devices:List<DeviceDTO>, private val fragmentManager: FragmentManager, private val deviceModelsMap:Map<Int,String?> ) :
    RecyclerView.Adapter<DeviceAdapter.MyViewHolder>() {


    override fun getItemCount(): Int {
        return devices.size
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {

        val device = devices[position]
        val view = holder.view
        val tv = view.findViewById<TextView>(R.id.tvTitle)
        val ivImagem = view.findViewById<ImageView>(R.id.imageView)

        // Only "camera" and "dvr" are handled. Any other value, or a missing id, leaves the icon
        // and name as they are.
        val type = deviceModelsMap[device.id]


        if (type=="camera") {
            ivImagem.setImageResource(R.drawable.ic_baseline_videocam_24)
        } else if(type=="dvr") {
            ivImagem.setImageResource(R.drawable.ic_baseline_fiber_dvr_24)
        }

        var name = device.name

        if(type=="camera") {

            // Covers names stored as the literal text "null". For example, modelId 5 with
            // modelManufacturers[5] = 2 gives "manufacturerNames[2] - modelNames[5]". A null map
            // prints "null" in its place.
            if(name == "null" || device.name.isBlank()) {
                name = "${GlobalVariables.manufacturerNames?.get(GlobalVariables.modelManufacturers?.get(device.modelId))} - ${
                    GlobalVariables.modelNames?.get(device.modelId)
                }"
            }
        } else if(type=="dvr") {

            if(name == "null" || device.name.isBlank()) {
                // DVRs show only the manufacturer name, with no model part.
                name ="${GlobalVariables.manufacturerNames?.get(GlobalVariables.modelManufacturers?.get(device.modelId))}"
            }

        }
        tv.text = name

        val llContainer = view.findViewById<LinearLayout>(R.id.container)

        llContainer.setOnClickListener(
            DeviceActionClickListener(holder,type, device, 1)
        )

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {

        val layoutInflater = LayoutInflater.from(parent.context)
        val view = layoutInflater.inflate(R.layout.list_item_device,parent,false)

        return MyViewHolder(view,fragmentManager)

    }

    class MyViewHolder(val view: View,fragment: FragmentManager) : RecyclerView.ViewHolder(view) {

        companion object {
            const val viewType = 0

            fun openDeviceDetails(fragment: Fragment, view:View, deviceDTO:DeviceDTO) {

                // Resets "secondsStart" to 0 before the details screen opens.
                val prefs = PreferenceManager.getDefaultSharedPreferences(view.context).edit()
                prefs.putLong("secondsStart", 0).apply()

                val bundle = Bundle()


                // The receiving fragment must parse this JSON back into a DeviceDTO.
                bundle.putString("deviceDTO",deviceDTO.toJson())

                fragment.arguments = bundle
                (view.context as AppCompatActivity).supportFragmentManager.beginTransaction()
                    .replace(R.id.nav_container,fragment,null)
                    .addToBackStack(null)
                    .commit()
            }
        }

    }
}
