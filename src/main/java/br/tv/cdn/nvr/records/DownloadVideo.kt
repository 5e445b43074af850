/*
 * Shows the share prompt for a saved video. The yes option gets an ActionClickListener holding
 * this object, the video URI, the context and the dialog, and the no option gets a
 * TimelineClickListener holding the dialog.
 */
package br.tv.cdn.nvr.records

import android.app.Dialog
import android.content.Context
import android.net.Uri
import android.view.ViewGroup
import android.widget.TextView
import br.com.francanetrc.nuv.mobile1.R
import br.tv.cdn.nvr.device.ActionClickListener

class DownloadVideo {

    /**
     * DownloadVideoListener calls this with the gallery URI after it copies the file.
     */
    fun showShareDialog(context: Context, videoLocation: Uri) {
        val dialog = Dialog(context)
        dialog.setContentView(R.layout.sharevideo)
        dialog.window?.setLayout(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )

        val yesButton: TextView = dialog.findViewById(R.id.yes_opt)
        val noButton: TextView = dialog.findViewById(R.id.no_opt)

        yesButton.setOnClickListener(
            ActionClickListener(
                this,
                videoLocation,
                context,
                dialog,
                3
            )
        )
        noButton.setOnClickListener(
            TimelineClickListener(
                dialog,
                6
            )
        )

        dialog.show()
    }
}
