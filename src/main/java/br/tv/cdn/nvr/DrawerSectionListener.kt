/*
 * Opens one of three drawer sections, chosen by the index fixed at construction, then closes the
 * drawer. A section is swapped for TryReconnect only when there is no connection and text is
 * non-blank.
 */
package br.tv.cdn.nvr

import android.view.MenuItem
import br.tv.cdn.nvr.message.MessagesFragment
import br.tv.cdn.nvr.subscription.Subscriptions
import br.tv.cdn.nvr.user.UsersFragment
import br.tv.cdn.nvr.utils.TryReconnect

class DrawerSectionListener(
    private val activity: MainActivity,
    private val text: String?,
    private val index: Int
) : MenuItem.OnMenuItemClickListener {
    override fun onMenuItemClick(menuItem: MenuItem): Boolean {
        return when (index) {
            0 -> {
                // Offline with null or blank text still opens MessagesFragment, because both
                // conditions must hold.
                activity.showFragment(if (!hasInternetConnection(activity) && !text.isNullOrBlank()) TryReconnect() else MessagesFragment())
                activity.drawerLayout.closeDrawer(activity.navView, true)
                true
            }

            // Index 1 opens the users screen, with the same offline rule as index 0.
            1 -> {
                activity.showFragment(if (!hasInternetConnection(activity) && !text.isNullOrBlank()) TryReconnect() else UsersFragment())
                activity.drawerLayout.closeDrawer(activity.navView, true)
                true
            }

            else -> {
                // Every index other than 0 and 1 falls here and opens Subscriptions, with the same
                // offline rule.
                activity.showFragment(
                    if (!hasInternetConnection(activity) && !text.isNullOrBlank()
                    ) TryReconnect() else Subscriptions()
                )
                activity.drawerLayout.closeDrawer(activity.navView, true)
                true
            }
        }
    }
}
