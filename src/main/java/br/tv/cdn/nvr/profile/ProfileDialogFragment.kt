/*
 * Builds the logout confirmation dialog: yes goes to DialogActionClickListener with this fragment
 * and action 2, and cancel goes to DialogButtonListener(1).
 */
package br.tv.cdn.nvr.profile

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle

import androidx.fragment.app.DialogFragment

import br.com.francanetrc.nuv.mobile1.R
import br.tv.cdn.nvr.device.DialogActionClickListener

class ProfileDialogFragment : DialogFragment() {
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // activity is null when the fragment is not attached, so creation then fails with
        // IllegalStateException and no dialog is built without a context.
        return activity?.let {
            val builder = AlertDialog.Builder(it)
            builder.setMessage(getString(R.string.realy_logout))
                .setPositiveButton(getString(R.string.yes), DialogActionClickListener(this, 2))
                .setNegativeButton(getString(R.string.cancel), br.tv.cdn.nvr.device.DialogButtonListener(1))
            // Create the AlertDialog object and return it
            builder.create()
        } ?: throw IllegalStateException("Activity cannot be null")
    }
}
