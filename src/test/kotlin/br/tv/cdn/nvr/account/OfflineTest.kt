package br.tv.cdn.nvr.account

import android.net.ConnectivityManager
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import br.com.francanetrc.nuv.mobile1.R
import br.tv.cdn.nvr.AppTest
import br.tv.cdn.nvr.user.UserSteps
import br.tv.cdn.nvr.user.UserSteps.open
import br.tv.cdn.nvr.user.UserSteps.screen
import br.tv.cdn.nvr.utils.TryReconnect
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class OfflineTest {

    @Before
    fun backend() = AppTest.startBackend()

    @Test
    fun withoutConnectionASectionGivesWayToTryReconnectAndItsRetry() {
        val activity = UserSteps.signedInApp()
        shadowOf(activity.getSystemService(ConnectivityManager::class.java)).setDefaultNetworkActive(false)
        activity.open(R.id.nav_users)
        assertTrue(activity.screen is TryReconnect)
        activity.findViewById<Button>(R.id.retry_btn).performClick()
        assertEquals(View.GONE, activity.findViewById<Button>(R.id.retry_btn).visibility)
        assertEquals(View.VISIBLE, activity.findViewById<ProgressBar>(R.id.progress_circular).visibility)
    }
}
