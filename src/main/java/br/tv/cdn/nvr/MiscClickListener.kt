/*
 * Handles clicks that carry a single target and picks the action by mode: call from the panic
 * screen, show the profile dialog, pop the password screen, or open an empty user form. The target
 * is cast to a different type in each mode. Any mode outside 0 to 3 makes the click do nothing.
 */
package br.tv.cdn.nvr

import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.view.View
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentTransaction

import br.com.francanetrc.nuv.mobile1.R
import br.tv.cdn.nvr.profile.ProfileDialogFragment
import br.tv.cdn.nvr.profile.ProfileFragment
import br.tv.cdn.nvr.user.CreateUpdateUserFragment
import br.tv.cdn.nvr.user.UpdatePassword


class MiscClickListener(val target: Any?, val mode: Int) : View.OnClickListener {

    override fun onClick(v: View?) {
        when (mode) {
            0 -> {
                val panic = target as Panic
                // Without CALL_PHONE, the tap only shows a toast and requests the permission with
                // request code 101; no call is placed on this tap.
                if (ContextCompat.checkSelfPermission(
                        panic.requireContext(),
                        android.Manifest.permission.CALL_PHONE
                    ) != PackageManager.PERMISSION_GRANTED
                ) {
                    Toast.makeText(panic.context, panic.getString(R.string.no_have_permission_to_calls), Toast.LENGTH_LONG).show()
                    ActivityCompat.requestPermissions(
                        panic.requireActivity(),
                        arrayOf(
                            android.Manifest.permission.CALL_PHONE
                        ),101)
                }else{
                    // ACTION_CALL places the call directly instead of opening the dialer, which is
                    // why the permission check comes first.
                    val i = Intent(Intent.ACTION_CALL)
                    i.data = Uri.parse("tel:" + "190")
                    panic.startActivity(i)
                }
            }
            1 -> {
                val profileFragment = target as ProfileFragment
                val fragment = ProfileDialogFragment()
                fragment.show(profileFragment.parentFragmentManager, profileFragment.TAG)
            }
            2 -> {
                val updatePassword = target as UpdatePassword
                // Pops the top entry of the parent manager's back stack, returning to the previous
                // screen if there is one.
                updatePassword.parentFragmentManager.popBackStack()
            }
            3 -> {
                // The user form opens with no arguments, unlike the ActionClickListener branch
                // that passes a userDTO.
                val createUserFragment = CreateUpdateUserFragment()
                val activity: AppCompatActivity = (target as View).context as AppCompatActivity
                val transaction: FragmentTransaction =
                    activity.supportFragmentManager.beginTransaction()
                transaction.replace(R.id.nav_container, createUserFragment, null)
                transaction.addToBackStack(null)
                transaction.commit()
            }
        }

    }
}
