/*
 * Handles bottom navigation taps by showing a spinner dialog, opening the screen for the tapped
 * item on the host activity, then queuing the spinner's dismissal. A connectivity check decides
 * whether live and history open their real screens or TryReconnect. Panic and files open the same
 * screens either way.
 */
package br.tv.cdn.nvr

import android.app.Dialog
import android.view.MenuItem
import br.com.francanetrc.nuv.mobile1.R
import br.tv.cdn.nvr.device.Devices
import br.tv.cdn.nvr.files.FilesDevice
import br.tv.cdn.nvr.mosaic.MosaicAdapter
import br.tv.cdn.nvr.utils.TryReconnect
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.navigation.NavigationBarView

class BottomNavListener(
    private val spinnerDialog: Dialog,
    private val activity: MainActivity,
    private val bottomNav: BottomNavigationView
) : NavigationBarView.OnItemSelectedListener {
    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        spinnerDialog.show()
        if (hasInternetConnection(activity)) {
            when (item.itemId) {
                R.id.panicBtn -> activity.showFragment(Panic())

                R.id.live -> activity.showDevicesFragment(
                    MosaicAdapter()
                )

                R.id.history -> activity.showDevicesFragment(
                    Devices()
                )

                R.id.files -> activity.showFragment(FilesDevice())
            }
        } else {
            // When offline, only live and history change: both go through showDevicesFragment with
            // TryReconnect instead of MosaicAdapter or Devices.
            when (item.itemId) {
                R.id.panicBtn -> activity.showFragment(Panic())
                R.id.files -> activity.showFragment(FilesDevice())
                R.id.live -> activity.showDevicesFragment(TryReconnect())
                R.id.history -> activity.showDevicesFragment(TryReconnect())
            }
        }
        // Posting to the view's queue runs DismissDialogRunnable after this handler returns.
        // Returning true marks the item as selected, even for ids that no branch handles.
        bottomNav.post(DismissDialogRunnable(spinnerDialog))
        return true
    }
}
