/*
 * Dismisses the dialog when run; every mode, including the default 0, takes the same path.
 */
package br.tv.cdn.nvr

import android.app.Dialog

class DismissDialogRunnable(val spinnerDialog: Dialog, val mode: Int = 0) : Runnable {
    override fun run() {
        return when (mode) {
            0 -> spinnerDialog.dismiss()
            1 -> spinnerDialog.dismiss()
            2 -> spinnerDialog.dismiss()
            3 -> spinnerDialog.dismiss()
            else -> spinnerDialog.dismiss()
        }
    }

}
