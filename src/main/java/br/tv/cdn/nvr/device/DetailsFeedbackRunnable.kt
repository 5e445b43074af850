/*
 * Turns the result code of a camera-details operation into visible feedback, as a Runnable that
 * can be posted to a view. actionId 2 shows a success toast and then leaves the screen, 0 shows an
 * error toast, and 1 or any other code opens an attention dialog with a different message. Every
 * string is read through details, so that fragment must still be attached when run executes.
 */
package br.tv.cdn.nvr.device

import android.text.Spanned
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.text.HtmlCompat
import br.com.francanetrc.nuv.mobile1.R
import br.tv.cdn.nvr.MainActivity

class DetailsFeedbackRunnable(val view: View, val details: CameraDetails, val actionId:Int): Runnable {
    override fun run() {
        when (actionId) {
            2 -> {
                Toast.makeText(
                    view.context,
                    details.getString(R.string.success_cam_update),
                    Toast.LENGTH_SHORT
                ).show()
                // Without a device, app data is refreshed through updateData and one back-stack
                // entry is popped; with a device, DeviceDvrDetails.updateAndBack receives it and
                // handles the return.
                if (details.device == null) {
                    MainActivity().updateData(view.context)
                    // The ?. chain skips the pop when activity or its fragment manager is null.
                    details.activity?.supportFragmentManager?.popBackStack()
                } else {
                    DeviceDvrDetails().updateAndBack(details.activity, view.context, view, details.device)
                }
            }

            // This dialog and the else one differ only in their message text.
            1 -> {
                val builder: AlertDialog.Builder = AlertDialog.Builder(view.context)
                builder.setTitle(HtmlCompat.fromHtml("${details.getString(R.string.atention)}", HtmlCompat.FROM_HTML_MODE_LEGACY))
                // Legacy mode turns the string's HTML tags into spans, so the message can carry
                // formatting.
                val message:Spanned = HtmlCompat.fromHtml(details.getString(R.string.error_record_period), HtmlCompat.FROM_HTML_MODE_LEGACY)

                builder.setMessage(message)
                builder.setPositiveButton(details.getString(R.string.ok), DialogButtonListener(0))
                builder.show()
            }

            0 -> Toast.makeText(
                view.context,
                details.getString(R.string.error_delete_cam),
                Toast.LENGTH_SHORT
            ).show()

            else -> {
                // Any actionId other than 0, 1 and 2 lands here, negative values included.
                val builder: AlertDialog.Builder = AlertDialog.Builder(view.context)
                builder.setTitle(HtmlCompat.fromHtml("${details.getString(R.string.atention)}", HtmlCompat.FROM_HTML_MODE_LEGACY))
                val message:Spanned = HtmlCompat.fromHtml(details.getString(R.string.obrigatory_fields), HtmlCompat.FROM_HTML_MODE_LEGACY)

                builder.setMessage(message)
                builder.setPositiveButton(details.getString(R.string.ok), DialogButtonListener(0))
                builder.show()
            }
        }

    }
}
