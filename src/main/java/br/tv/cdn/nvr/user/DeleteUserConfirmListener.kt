/*
 * Confirms a user deletion from a dialog by launching deleteSelectedUser on the IO dispatcher,
 * which then restores the button and either returns to the user list or shows a toast.
 */
package br.tv.cdn.nvr.user

import android.content.DialogInterface
import android.widget.Button
import android.widget.ProgressBar
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * The button and progress bar are carried through so deleteSelectedUser can swap them back when
 * the request ends, since the coroutine is tied to the fragment's lifecycle.
 */
class DeleteUserConfirmListener(
    private val button: Button,
    private val progressBar: ProgressBar,
    private val fragment: CreateUpdateUserFragment,
    private val userId: String
) : DialogInterface.OnClickListener {
    /**
     * dialog and which are ignored, so any dialog button wired to this listener starts the
     * deletion.
     */
    override fun onClick(dialog: DialogInterface?, which: Int) {
        // Executar a exclusão com coroutine
        fragment.lifecycleScope.launch(Dispatchers.IO) {
            // Runs on Dispatchers.IO in the fragment's lifecycleScope.
            deleteSelectedUser(
                userId,
                fragment,
                progressBar,
                button
            )
        }
    }
}
