/*
 * Feeds the two pages of the camera picker's ViewPager2: page 0 is a CamList and page 1 a
 * ThumbList. Both receive the mosaic slot position, spinner dialog, anchor view, this adapter and
 * the hosting SelectCamFragment. onCameraSelected leads from a chosen camera to its recordings. It
 * asks RecordService for the camera's valid dates, and only when some exist does it swap a
 * TimelineFragment into the activity's nav container.
 */
package br.tv.cdn.nvr.utils

import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.preference.PreferenceManager
import androidx.viewpager2.adapter.FragmentStateAdapter
import br.com.francanetrc.nuv.mobile1.R
import br.tv.cdn.nvr.device.CameraDTO
import br.tv.cdn.nvr.device.DeviceDTO
import br.tv.cdn.nvr.records.RecordService
import br.tv.cdn.nvr.records.TimelineFragment

class SelectCamAdapter(fm: Fragment, private val devices: Array<DeviceDTO>, private val camsList: List<CameraDTO>, private val selectCamFragment: SelectCamFragment, private val position: Int, private val view: View?, private val spinnerDialog: Dialog) : FragmentStateAdapter(fm) {

    override fun getItemCount(): Int = 2

    /**
     * The position parameter is the page index and shadows the slot index, hence this.position in
     * the branches.
     */
    override fun createFragment(position: Int): Fragment {
        return when (position) {
            0 -> CamList(this.position, spinnerDialog, view, this, selectCamFragment, camsList, devices)
            1 -> ThumbList(this.position, spinnerDialog, view, this, selectCamFragment, camsList, devices)
            else -> throw IllegalArgumentException("Invalid position: $position")
        }
    }

    fun onCameraSelected(it: View, selecteCamera: CameraDTO, devices: List<DeviceDTO>) {
        val bundle = Bundle()
        val timelineFragment = TimelineFragment()
        // The token comes from default shared preferences; with nothing stored it is an empty
        // string.
        var token: String = PreferenceManager.getDefaultSharedPreferences(it.context).getString("token", "")!!
        val validDates = RecordService.getValidDates(selecteCamera.id, token)
        // A null or empty result means no recordings, and a toast is shown instead.
        if (validDates?.isNotEmpty() == true) {
            var dialog = Dialog(it.context)
            dialog.setContentView(R.layout.spinner_layout)
            dialog.setCancelable(false)
            dialog.window?.setBackgroundDrawable(
                ColorDrawable(Color.TRANSPARENT)
            )
            dialog.show()
            //iniciar o fragment
            bundle.putString("cameraDTO", selecteCamera.toJson())
            // Only the first device in the list is passed to the timeline; an empty list throws
            // here.
            bundle.putString("deviceDTO", devices[0].toJson())
            timelineFragment.arguments = bundle
            // The view's context must be an AppCompatActivity, or this cast throws.
            val activity = it.context as AppCompatActivity
            val transaction = activity.supportFragmentManager.beginTransaction()
            transaction.replace(R.id.nav_container, timelineFragment, null)
            transaction.addToBackStack(null)
            transaction.commit()
            // Dismissal is posted to the view's queue, so the spinner and picker close after the
            // current click handling returns.
            it.post {
                dialog.dismiss()
                selectCamFragment.dismiss()
            }
        } else {
            Toast.makeText(
                it.context,
                "${it.context.getString(R.string.this_can_no_have_records)}",
                Toast.LENGTH_SHORT
            ).show()
        }
    }
}
