/*
 * Switches the hosting activity in and out of fullscreen, hiding or showing the system bars, the
 * action bar and the bottom navigation view together. Both helpers cast the activity to
 * AppCompatActivity and look up R.id.bottom_nav_view, so the activity must be an AppCompatActivity
 * whose layout contains that view.
 */
package br.tv.cdn.nvr.mosaic

import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.fragment.app.FragmentActivity
import br.com.francanetrc.nuv.mobile1.R

object Utils {
    /**
     * Enters fullscreen mode and hides the navigation bar UI.
     */
    @JvmStatic
    fun hideSystemUi(activity: FragmentActivity) {
        val windowInsetsController = WindowInsetsControllerCompat(
            (activity as AppCompatActivity).window,
            activity.window.decorView
        )
        // Hidden bars reappear for a short time when the user swipes from a screen edge, then hide
        // again.
        windowInsetsController.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        // status, navigation and caption bars
        windowInsetsController.hide(WindowInsetsCompat.Type.systemBars())
        val bottomNav = activity.findViewById<View>(R.id.bottom_nav_view)
        activity.supportActionBar?.hide()
        // INVISIBLE keeps the bottom bar's layout space, so the content does not shift.
        bottomNav.visibility = View.INVISIBLE
    }

    /**
     * Exits fullscreen mode and shows the system bars again.
     */
    @JvmStatic
    fun showSystemUi(activity: FragmentActivity) {
        val windowInsetsController = WindowInsetsControllerCompat(
            (activity as AppCompatActivity).window,
            activity.window.decorView
        )
        // status, navigation and caption bars
        windowInsetsController.show(WindowInsetsCompat.Type.systemBars())
        val bottomNav = activity.findViewById<View>(R.id.bottom_nav_view)
        bottomNav.visibility = View.VISIBLE
        activity.supportActionBar?.show()
    }
}
