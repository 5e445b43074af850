/*
 * Dialog button handler whose behaviour is fixed by the constructor code: code 0 does nothing,
 * code 1 only writes an info log entry, and every other code dismisses the dialog.
 */
package br.tv.cdn.nvr.device

import android.content.DialogInterface
import android.util.Log

class DialogButtonListener(code :Int) : DialogInterface.OnClickListener {
    val code: Int
    init {
        this.code = code
    }
    private fun handleClick(dialogInterface: DialogInterface, i: Int) {

    }

    override fun onClick(dialogInterface: DialogInterface, i: Int) {
        when (this.code) {
            1 -> Log.i("a","a")
            2 -> dialogInterface.dismiss()
            3 -> dialogInterface.dismiss()
            0 -> return
            4 -> {
                dialogInterface.dismiss()
            }
            else -> {
                dialogInterface.dismiss()
            }
        }
    }
}
