/*
 * Handles a tap on the delete-user button by hiding the button, showing the progress bar and
 * opening a yes/no confirmation dialog. Confirming hands the button, progress bar, fragment and
 * user id to DeleteUserConfirmListener. Declining or cancelling passes the progress bar and button
 * to DialogActionListener or CancelVisibilityListener.
 */
package br.tv.cdn.nvr.user

import android.view.View
import android.widget.Button
import android.widget.ProgressBar

import androidx.appcompat.app.AlertDialog

import br.com.francanetrc.nuv.mobile1.R
import br.tv.cdn.nvr.device.DialogActionListener

class DeleteUserClickListener(
    private val deleteButton: Button,
    private val progressBar: ProgressBar,
    private val fragment: CreateUpdateUserFragment,
    private val userId: String
) :
    View.OnClickListener {
    override fun onClick(view: View) {
        // The button is gone before the dialog opens, so it cannot be tapped again to open a
        // second dialog while this one is pending.
        progressBar.visibility = View.VISIBLE
        deleteButton.visibility = View.GONE
        val builder = AlertDialog.Builder(fragment.requireContext())
        builder.setTitle(fragment.getString(R.string.delete_confirmation))
        val item = fragment.getString(R.string.realy_delete_user)
        builder.setMessage(item)
        builder.setPositiveButton(
            fragment.getText(R.string.yes),
            DeleteUserConfirmListener(deleteButton, progressBar, fragment, userId)
        )
        builder.setNegativeButton(
            "Não",
            DialogActionListener(progressBar, deleteButton, 3)
        )
        // Cancelling by back press or an outside tap triggers neither button, so it needs its own
        // listener.
        builder.setOnCancelListener(CancelVisibilityListener(progressBar, deleteButton))
        val deleteDialog = builder.create()
        deleteDialog.show()
    }
}
