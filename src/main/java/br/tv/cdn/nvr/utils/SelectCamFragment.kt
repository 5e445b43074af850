/*
 * Dialog that hosts the camera picker. It inflates cam_dialog and puts a SelectCamAdapter on its
 * ViewPager2 for the list and thumbnail tabs, passing itself so the pages can close it after a
 * choice. Its size is set in onStart. On dismiss it deletes every file in
 * GlobalVariables.pendingList, which is where ThumbService registers downloaded thumbnails.
 */
package br.tv.cdn.nvr.utils

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.DialogFragment
import androidx.viewpager2.widget.ViewPager2
import br.com.francanetrc.nuv.mobile1.R
import br.tv.cdn.nvr.device.CameraDTO
import br.tv.cdn.nvr.device.DeviceDTO
import br.tv.cdn.nvr.mosaic.GlobalVariables
import java.io.File

class SelectCamFragment(private val devices: Array<DeviceDTO>, private val camsList: List<CameraDTO>, private val position: Int, private val view: View?, private val spinnerDialog: Dialog) : DialogFragment() {

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        // The files are deleted but the list is not cleared, so later dismissals call delete on
        // them again.
        GlobalVariables.pendingList.forEach { pending: File -> pending.delete() }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        dialog.setTitle(getString(R.string.select_device_2))
        return dialog
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val dialogView = inflater.inflate(R.layout.cam_dialog, container, false)
        val mViewPager = dialogView.findViewById<ViewPager2>(R.id.viewPager)
        val adapter = SelectCamAdapter(this, devices, camsList, this, position, view, spinnerDialog)
        mViewPager.adapter = adapter

        return dialogView
    }

    override fun onStart(){
        super.onStart();
        val displayMetrics = resources.displayMetrics
        // On a display 2000 pixels tall, for example, the dialog is 1400 pixels high and full
        // width.
        val height = (displayMetrics.heightPixels * 0.7).toInt()
        dialog?.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, height)
    }
}
