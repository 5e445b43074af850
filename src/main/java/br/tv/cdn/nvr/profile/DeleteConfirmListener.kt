/*
 * Runs ProfileUpdateFragment.deleteUserRoutine with the given repository when the delete dialog's
 * button is clicked.
 */
package br.tv.cdn.nvr.profile

import android.content.DialogInterface

import androidx.lifecycle.lifecycleScope

import br.tv.cdn.nvr.user.UserNetworkRepository

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class DeleteConfirmListener(private val fragment:ProfileUpdateFragment, private val repository:UserNetworkRepository) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        // The launch is tied to the fragment's lifecycleScope on Dispatchers.IO, and neither the
        // dialog nor which button was pressed is checked.
        fragment.lifecycleScope.launch(Dispatchers.IO) {
            fragment.deleteUserRoutine(repository)
        }
    }

}
