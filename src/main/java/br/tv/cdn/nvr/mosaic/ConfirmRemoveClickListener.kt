package br.tv.cdn.nvr.mosaic

import android.content.DialogInterface
import android.view.View

class ConfirmRemoveClickListener(private val activeMenu: ActiveMenu, private val parentView: View, private val itemView: ZoomableTextureView) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        activeMenu.run {
            parentView.run {
                (dialog as DialogInterface).run {
                    // The confirmation closes before the grid is saved for itemView.
                    dismiss().also { saveGrid(context, itemView, true) }
                }
            }
        }
    }
}
