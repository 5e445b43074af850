/*
 * Checks the drawer's notifications screen against the Backend notifications table. With rows
 * present it lists them under the notifications title; with none it shows the empty text. Each
 * test starts the Backend, signs in through UserSteps and then opens nav_notifications.
 */
package br.tv.cdn.nvr.notification

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import br.com.francanetrc.nuv.mobile1.R
import br.tv.cdn.nvr.AppTest
import br.tv.cdn.nvr.stub.Backend
import br.tv.cdn.nvr.user.UserSteps
import br.tv.cdn.nvr.user.UserSteps.open
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NotificationsTest {

    @Before
    fun backend() = AppTest.startBackend()

    @Test
    fun theDrawerOpensTheNotificationsOfTheService() {
        val activity = UserSteps.signedInApp()
        activity.open(R.id.nav_notifications)
        val list = activity.findViewById<RecyclerView>(R.id.notifications_recycler_view)
        AppTest.waitUntil { list.adapter != null }
        // The Backend notifications table holds three rows here.
        assertEquals(3, list.adapter!!.itemCount)
        @Suppress("UNCHECKED_CAST")
        val adapter = list.adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>
        // The list is never laid out, so the first row is created and bound by hand to read its
        // title.
        val row = adapter.createViewHolder(list, 0).also { adapter.bindViewHolder(it, 0) }.itemView
        assertEquals("Camera offline", row.findViewById<TextView>(R.id.tvNotificationTitle).text.toString())
        assertEquals(activity.getString(R.string.notifications), activity.supportActionBar!!.title)
    }

    @Test
    fun noNotificationsShowsTheEmptyText() {
        val activity = UserSteps.signedInApp()
        // The table is emptied after sign-in but before the screen opens, so the screen's load
        // finds no notifications.
        Backend.table("notifications").removeAll { true }
        activity.open(R.id.nav_notifications)
        AppTest.waitUntil { activity.findViewById<TextView>(R.id.tvNoContent).visibility == View.VISIBLE }
    }
}
