package br.tv.cdn.nvr.profile

import android.view.View

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment

import br.com.francanetrc.nuv.mobile1.R
import br.tv.cdn.nvr.user.UserNetworkRepository

/**
 * flag 0 opens the profile editor, and any other value asks to confirm deleting the user; f and s
 * must suit that branch's casts or onClick throws ClassCastException.
 */
class ProfileActionListener(private val f:Fragment, private val s:Any, private val flag:Int):View.OnClickListener {
    override fun onClick(v: View?) {
        when(flag) {
            0 -> {
                f as ProfileFragment
                s as AppCompatActivity
                val newFragment = ProfileUpdateFragment()
                // Kept on the back stack so Back returns to the profile view.
                s.supportFragmentManager.beginTransaction()
                    .replace(R.id.nav_container, newFragment)
                    .addToBackStack(null)
                    .commit()
            }
            else -> {
                f as ProfileUpdateFragment
                s as UserNetworkRepository
                val builder = AlertDialog.Builder(f.requireContext())
                builder.setTitle(f.getString(R.string.delete_confirmation))
                builder.setMessage(f.getString(R.string.realy_delete_user))
                builder.setPositiveButton(f.getString(R.string.yes), DeleteConfirmListener(f, s))
                builder.setNegativeButton(f.getString(R.string.no),
                    br.tv.cdn.nvr.device.DialogButtonListener(2))

                val alertDialog = builder.create()
                alertDialog.show()
            }
        }
    }

}
