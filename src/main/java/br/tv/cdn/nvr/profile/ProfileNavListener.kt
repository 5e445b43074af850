/*
 * Sends a ProfileUpdateFragment to the users list when flag is 0, and to UpdatePassword for any
 * other flag, each through the fragment's replaceWithFragment.
 */
package br.tv.cdn.nvr.profile

import android.view.View

import br.tv.cdn.nvr.user.UpdatePassword
import br.tv.cdn.nvr.user.UsersFragment

class ProfileNavListener(private val fragment:ProfileUpdateFragment, private val flag:Int) : View.OnClickListener {
    override fun onClick(v: View?) {
        when(flag) {
            0 -> fragment.replaceWithFragment(UsersFragment())

            else -> fragment.replaceWithFragment(UpdatePassword())
        }
    }
}
