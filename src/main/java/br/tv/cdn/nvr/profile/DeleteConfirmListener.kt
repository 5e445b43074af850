package br.tv.cdn.nvr.profile

import android.content.DialogInterface

import androidx.lifecycle.lifecycleScope

import br.tv.cdn.nvr.user.UserNetworkRepository

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class DeleteConfirmListener(private val f:ProfileUpdateFragment, private val s:UserNetworkRepository) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        // Deletion runs off the main thread in the fragment's lifecycle scope and is cancelled if
        // the fragment is destroyed.
        f.lifecycleScope.launch(Dispatchers.IO) {
            f.deleteUserRoutine(s)
        }
    }

}
