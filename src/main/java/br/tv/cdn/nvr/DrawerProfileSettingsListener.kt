/*
 * Opens the profile screen or the settings screen, depending on the index fixed when the listener
 * is built, and closes the navigation drawer with animation.
 */
package br.tv.cdn.nvr

import android.view.MenuItem
import br.tv.cdn.nvr.profile.ProfileFragment
import br.tv.cdn.nvr.settings.SettingsFragment

class DrawerProfileSettingsListener(
    private val activity: MainActivity,
    private val index: Int
) : MenuItem.OnMenuItemClickListener {
    override fun onMenuItemClick(menuItem: MenuItem): Boolean {
        // Only index 0 opens the profile; every other value, negative ones included, opens the
        // settings.
        return when (index) {
            0 -> {
                activity.showFragment(ProfileFragment())
                activity.drawerLayout.closeDrawer(activity.navView, true)
                true
            }

            else -> {
                activity.showFragment(SettingsFragment())
                activity.drawerLayout.closeDrawer(activity.navView, true)
                true
            }
        }
    }
}
