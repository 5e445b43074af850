/*
 * Assigns a camera stream to one mosaic slot. It builds the stream URL from the camera's hls path
 * plus the token, then checks whether that URL is already in GlobalVariables.cameraUrls. If it is,
 * a dialog asks for confirmation, and its positive button is DuplicateCamConfirmListener.
 * Otherwise it writes the slot, saves the grid and closes the picker directly.
 */
package br.tv.cdn.nvr.utils

import android.app.AlertDialog
import android.view.View
import br.com.francanetrc.nuv.mobile1.R
import br.tv.cdn.nvr.device.CameraDTO
import br.tv.cdn.nvr.device.DialogButtonListener
import br.tv.cdn.nvr.mosaic.GlobalVariables
import br.tv.cdn.nvr.mosaic.MosaicFragment

class AddToMosaic {
    fun addCameraToMosaic(camera: CameraDTO, token: String, view: View, posicao: Int, itemView: View, selectCamFragment: SelectCamFragment) {
        var newUri = "https://cameras.example${camera.hls}"
        newUri += "?t=${token}"
        // Scans every slot and matches by exact string, so the same camera under a different token
        // counts as new.
        var ifHasCam = false
        GlobalVariables.cameraUrls.forEach { cam ->
            if(cam == newUri){
                ifHasCam = true
            }
        }
        if(ifHasCam){
            val dialogBuilder = AlertDialog.Builder(view.context)
            dialogBuilder.setTitle(view.context.getString(R.string.atention))
            dialogBuilder.setMessage(view.context.getString(R.string.duplicate_cam))
                .setPositiveButton(view.context.getString(R.string.ok), DuplicateCamConfirmListener(this, posicao, newUri, view, itemView, selectCamFragment))
                .setNegativeButton(view.context.getString(R.string.cancel), DialogButtonListener(3))
            val alert = dialogBuilder.create()
            alert.show()
        }else{
            // posicao must be a valid index into cameraUrls, or the assignment throws.
            GlobalVariables.cameraUrls[posicao] = newUri
            view.context?.let {
                MosaicFragment().saveGrid(it, itemView, false)
            }
            selectCamFragment.dismiss()
        }
    }
}
