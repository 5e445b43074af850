/*
 * Runs when the user confirms placing a camera that the mosaic already shows, doing the same slot
 * write, grid save and picker dismissal as AddToMosaic's non-duplicate branch, so the same URL
 * ends up in two slots.
 */
package br.tv.cdn.nvr.utils

import android.content.DialogInterface
import android.view.View
import br.tv.cdn.nvr.mosaic.GlobalVariables
import br.tv.cdn.nvr.mosaic.MosaicFragment

class DuplicateCamConfirmListener(private val addToMosaic: AddToMosaic, private val posicao:Int, private val newUri:String, private val view: View, private val itemView: View, private val selectCamFragment: SelectCamFragment) :
        DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        GlobalVariables.cameraUrls[posicao] = newUri
        view.context?.let {
            MosaicFragment().saveGrid(it, itemView, false)
        }
        selectCamFragment.dismiss()
    }
}
