/*
 * Shows a modal alert with the attention title and the size_error message, closed by a single OK
 * button; the given view only supplies the context that builds the dialog.
 */
package br.tv.cdn.nvr.message

import android.view.View

import androidx.appcompat.app.AlertDialog

import br.com.francanetrc.nuv.mobile1.R
import br.tv.cdn.nvr.device.DialogButtonListener

object UtilsMessage {
    fun showSizeErrorDialog(view: View) {
        val dialogBuilder = AlertDialog.Builder(view.context)
        dialogBuilder.setTitle(view.context.getString(R.string.atention).toHtml())
        dialogBuilder.setMessage(view.context.getString(R.string.size_error).toHtml())
        dialogBuilder.setPositiveButton(view.context.getString(R.string.ok), DialogButtonListener(0))
        dialogBuilder.show()
    }
}
