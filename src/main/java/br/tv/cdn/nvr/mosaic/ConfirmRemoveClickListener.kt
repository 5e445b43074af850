/*
 * Runs when the user confirms removing a camera: it frees the player, clears the tile's URL slot,
 * and saves the grid through the active menu with the parent view's context.
 */
package br.tv.cdn.nvr.mosaic

import android.content.DialogInterface
import android.view.View
import androidx.media3.exoplayer.ExoPlayer

class ConfirmRemoveClickListener(private val activeMenu: ActiveMenu, private val parentView: View, private val itemView: ZoomableTextureView, private val player: ExoPlayer, private val position: Int) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        // The player is stopped and released first and cannot be reused after this.
        player.stop()
        player.release()
        GlobalVariables.cameraUrls[position] = ""
        activeMenu.run {
            parentView.run {
                (dialog as DialogInterface).run {
                    dismiss().also { saveGrid(context, itemView, true) }
                }
            }
        }
    }
}
