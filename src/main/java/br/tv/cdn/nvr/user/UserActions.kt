/*
 * Suspend helpers and a dialog listener used by the user screens. deleteSelectedUser makes its
 * network call on the caller's dispatcher and switches to Main for all view work. The save and
 * password helpers pass their arguments unchanged to the fragment methods that do the work and
 * report the result.
 */
package br.tv.cdn.nvr.user

import android.content.DialogInterface
import android.widget.Button
import android.widget.ProgressBar
import android.widget.Toast
import androidx.preference.PreferenceManager
import br.com.francanetrc.nuv.mobile1.R
import com.google.android.material.button.MaterialButton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Deletes the user with this id (token from the preferences), then back to the list or a toast. */
suspend fun deleteSelectedUser(userId: String, fragment: CreateUpdateUserFragment, progressBar: ProgressBar, button: Button) {
    // A missing token becomes an empty string rather than null, so the repository can always be
    // built.
    val token = PreferenceManager.getDefaultSharedPreferences(fragment.requireContext()).getString("token", "") ?: ""
    val response = UserNetworkRepository(fragment.requireContext(), token).deleteUser(userId)
    // Views may only be touched on the main thread, so the button restore, navigation and toast
    // all run inside withContext(Main).
    withContext(Dispatchers.Main) {
        CreateUpdateUserFragment.showButtonHideProgress(progressBar, button)
        // Any non-null response counts as deleted; null is the only failure case.
        if (response != null) fragment.openFragmentWithUser(UsersFragment())
        else Toast.makeText(fragment.requireContext(), fragment.getString(R.string.not_possible_delete_user), Toast.LENGTH_LONG).show()
    }
}

/**
 * This and the next two helpers exist so callers can reach fragment methods through top-level
 * suspend functions.
 */
suspend fun saveUpdatedUser(repository: UserNetworkRepository, dto: UserCreationDTO, oldUser: User, fragment: CreateUpdateUserFragment, progressBar: ProgressBar, button: Button) =
    fragment.updateUserAndNotify(repository, dto, oldUser, fragment, progressBar, button)

suspend fun saveNewUser(repository: UserNetworkRepository, dto: UserCreationDTO, fragment: CreateUpdateUserFragment, progressBar: ProgressBar, button: Button) =
    fragment.createUserAndNotify(repository, dto, fragment, progressBar, button)

suspend fun sendPasswordUpdate(token: String?, fragment: UpdatePassword, dto: PassDTO, progressBar: ProgressBar, button: MaterialButton) =
    fragment.savePassword(token, dto, progressBar, button)

/** A cancelled confirmation puts the button back in place of the progress bar. */
class CancelVisibilityListener(private val progressBar: ProgressBar, private val button: Button) : DialogInterface.OnCancelListener {
    // Cancelling the dialog without a choice would otherwise leave the progress bar showing and
    // the button hidden.
    override fun onCancel(dialog: DialogInterface?) {
        progressBar.visibility = android.view.View.GONE
        button.visibility = android.view.View.VISIBLE
    }
}
