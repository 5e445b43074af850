/*
 * Handles the two profile buttons. With flag 0 it swaps the profile screen for the profile editor.
 * Any other flag shows a yes/no dialog: yes passes the repository to DeleteConfirmListener, and no
 * goes to DialogButtonListener(2).
 */
package br.tv.cdn.nvr.profile

import android.view.View

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment

import br.com.francanetrc.nuv.mobile1.R
import br.tv.cdn.nvr.user.UserNetworkRepository

/**
 * flag 0 opens the profile editor, and any other value asks to confirm deleting the user; fragment
 * and target must suit that branch's casts or onClick throws ClassCastException.
 */
class ProfileActionListener(private val fragment:Fragment, private val target:Any, private val flag:Int):View.OnClickListener {
    override fun onClick(v: View?) {
        when(flag) {
            0 -> {
                // These casts act as checks and smart casts, so a mismatched fragment or target
                // throws before any screen or dialog change.
                fragment as ProfileFragment
                target as AppCompatActivity
                val newFragment = ProfileUpdateFragment()
                // The editor replaces whatever is in nav_container, and addToBackStack(null) lets
                // Back return to the profile screen.
                target.supportFragmentManager.beginTransaction()
                    .replace(R.id.nav_container, newFragment)
                    .addToBackStack(null)
                    .commit()
            }
            else -> {
                fragment as ProfileUpdateFragment
                target as UserNetworkRepository
                // The dialog uses the update fragment's context, so that fragment must be attached
                // when the button is clicked.
                val builder = AlertDialog.Builder(fragment.requireContext())
                builder.setTitle(fragment.getString(R.string.delete_confirmation))
                builder.setMessage(fragment.getString(R.string.realy_delete_user))
                builder.setPositiveButton(fragment.getString(R.string.yes), DeleteConfirmListener(fragment, target))
                builder.setNegativeButton(fragment.getString(R.string.no),
                    br.tv.cdn.nvr.device.DialogButtonListener(2))

                // Building and showing the dialog deletes nothing; deletion starts only from the
                // positive button's DeleteConfirmListener.
                val alertDialog = builder.create()
                alertDialog.show()
            }
        }
    }

}
