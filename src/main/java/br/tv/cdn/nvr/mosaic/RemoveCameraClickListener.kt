/*
 * Asks the user to confirm before a camera tile is removed. Nothing is stopped or cleared here:
 * the positive button hands the player, the position and the views to ConfirmRemoveClickListener,
 * which does the teardown.
 */
package br.tv.cdn.nvr.mosaic

import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.media3.exoplayer.ExoPlayer
import br.com.francanetrc.nuv.mobile1.R
import br.tv.cdn.nvr.device.DialogButtonListener

class RemoveCameraClickListener(
    private val player: ExoPlayer, private val position: Int, private val activeMenu: ActiveMenu,
    private val parentView: View, private val itemView: ZoomableTextureView
) : View.OnClickListener {
    override fun onClick(v: View) {
        v.also {
            player.also {
                parentView.context.run {
                    // The dialog is built on the parent view's context, which also supplies the
                    // title and message strings.
                    AlertDialog.Builder(
                        this
                    ).apply {
                        setTitle(getString(R.string.atention))
                        setMessage(getString(R.string.realy_remove_cam))
                        // The listener is built at click time, so it captures this player and
                        // position as they are now.
                        setPositiveButton(
                            parentView.context.getString(R.string.yes), ConfirmRemoveClickListener(
                                activeMenu, parentView, itemView, player, position
                            )
                        )
                        setNegativeButton(
                            parentView.context.getString(R.string.cancel),
                            DialogButtonListener(0)
                        )
                    }.show()
                }
            }
        }
    }
}
