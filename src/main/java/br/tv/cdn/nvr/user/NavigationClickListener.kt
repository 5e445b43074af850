/*
 * Routes a click from CreateUpdateUserFragment: action 0 opens UsersFragment, and any other action
 * value opens UpdatePassword, both through openFragmentWithUser.
 */
package br.tv.cdn.nvr.user

import android.view.View

class NavigationClickListener(
    private val fragment: CreateUpdateUserFragment,
    private val action: Int
) : View.OnClickListener {
    override fun onClick(v: View) {
        when (action) {
            0 -> {
                fragment.openFragmentWithUser(UsersFragment())
            }

            else -> {
                fragment.openFragmentWithUser(UpdatePassword())
            }
        }
    }
}
