/*
 * Checks the subscriptions list and a plan's details screen. Each test launches MainActivity,
 * signs in, marks the app online and opens subscriptions from the drawer, then waits for two plan
 * rows. Rows are read from the RecyclerView's child views, so only rows laid out on screen count;
 * the h1200dp qualifier makes the screen tall. Some tests edit a subscription row in the backend
 * before opening the screen, to drive what the details show.
 */
package br.tv.cdn.nvr.subscription

import android.view.View
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.view.children
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.RecyclerView
import br.com.francanetrc.nuv.mobile1.R
import br.tv.cdn.nvr.AppTest
import br.tv.cdn.nvr.MainActivity
import br.tv.cdn.nvr.stub.Backend
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The subscription screens, opened from the drawer after sign-in, against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1200dp")
class SubscriptionsTest {
    /**
     * Set by openSubscriptions, which each test must call before rows or texts.
     */
    private lateinit var activity: MainActivity

    @Before
    fun backend() = AppTest.startBackend()

    /**
     * Gives an empty list while the RecyclerView is absent, so waits can poll before the screen
     * exists.
     */
    private fun rows(id: Int): List<View> = activity.findViewById<RecyclerView>(id)?.children?.toList() ?: listOf()

    /**
     * Texts come in on-screen order; a row lacking the text view throws.
     */
    private fun texts(id: Int, textId: Int) = rows(id).map { it.findViewById<TextView>(textId).text.toString() }

    private fun openSubscriptions() {
        activity = AppTest.launch().get()
        AppTest.signedIn()
        AppTest.online(activity)
        // Runs the drawer item's handler as a tap would.
        activity.navView.menu.performIdentifierAction(R.id.nav_subscriptions, 0)
        // Two rows is the number of plans in the backend, so the wait ends only once both are
        // bound.
        AppTest.waitUntil(60_000) { activity.supportFragmentManager.findFragmentById(R.id.nav_container) is Subscriptions && rows(R.id.subscription_recycler_view).size == 2 }
    }

    @Test
    fun theListShowsEachPlanWithItsUseAndTotal() {
        openSubscriptions()
        assertEquals(listOf("Gravação 7 dias", "Gravação 30 dias"), texts(R.id.subscription_recycler_view, R.id.tvTitle))
        // The admin's tribe has 7 cameras on the first plan, of 10 bought, and none of 2 on the second
        assertEquals(listOf("7/10", "0/2"), texts(R.id.subscription_recycler_view, R.id.percentage))
        // 7 used of 10 bought gives 70 on the progress bar.
        assertEquals(70, rows(R.id.subscription_recycler_view)[0].findViewById<ProgressBar>(R.id.total).progress)
        assertEquals(activity.getString(R.string.subscriptions), activity.supportActionBar?.title)
    }

    @Test
    fun aPlanShowsItsDurationAndItsActiveCameras() {
        // The plan's value is a number of minutes: 7 days, 1 hour and 30 minutes
        Backend.find("subscriptions", "1")!!.addProperty("value", 7 * 24 * 60 + 90)
        // The row is edited before opening, so the details screen reads the new value.
        openSubscriptions()
        // container is the row's tappable area.
        rows(R.id.subscription_recycler_view)[0].findViewById<View>(R.id.container).performClick()
        AppTest.waitUntil(60_000) { activity.supportFragmentManager.findFragmentById(R.id.nav_container) is SubscriptionsDetails && rows(R.id.devices_recycler_view).isNotEmpty() }
        assertEquals("Gravação 7 dias", activity.findViewById<TextView>(R.id.title).text)
        // 7 * 24 * 60 + 90 = 10170 minutes, shown as 7 days, 1 hour and 30 minutes; each part is
        // followed by a space, hence the trailing one.
        assertEquals("7 days 1 hour 30 minutes ", activity.findViewById<EditText>(R.id.deviceName).text.toString())
        // Opening the details also stores the plan title under the deviceName preference.
        assertEquals("Gravação 7 dias", PreferenceManager.getDefaultSharedPreferences(activity).getString("deviceName", null))
        // The inactive camera 3 of "DVR Galpão" (Estacionamento) is left out; an untitled camera shows its number
        assertEquals(
            listOf("Entrada - Portaria", "Doca - DVR Galpão", "2 - DVR Galpão", "Caixa - ", "Arquivo - Depósito antigo", "Cofre - DVR Galpão"),
            texts(R.id.devices_recycler_view, R.id.tvTitle)
        )
    }

    @Test
    fun aPlanWithoutDurationShowsNoRecordingTime() {
        // A JSON null value stands for a plan without a duration.
        Backend.find("subscriptions", "2")!!.add("value", com.google.gson.JsonNull.INSTANCE)
        openSubscriptions()
        rows(R.id.subscription_recycler_view)[1].findViewById<View>(R.id.container).performClick()
        AppTest.waitUntil(60_000) { activity.supportFragmentManager.findFragmentById(R.id.nav_container) is SubscriptionsDetails }
        // Waits for the empty-devices view before checking the other parts.
        AppTest.waitUntil(60_000) { activity.findViewById<View>(R.id.no_devices_found).visibility == View.VISIBLE }
        // With no value, the duration field is hidden and no_records is shown instead.
        assertEquals(View.GONE, activity.findViewById<View>(R.id.deviceName).visibility)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.no_records).visibility)
    }
}
