/*
 * Checks how the app keeps, renews and drops a session, measured against the Backend's
 * accessTokens and refreshTokens. Before each test the preferences are reset to a returning user's
 * state. That means empty cached camera, device and model lists, a token pair from
 * AppTest.signedIn, and a network with internet. Each test then alters the backend's token maps or
 * clock, launches, and reads "token" and "rToken" back to see which renewal was kept.
 */
package br.tv.cdn.nvr.account

import android.os.Looper
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.RecyclerView
import br.com.francanetrc.nuv.mobile1.R
import br.tv.cdn.nvr.AppTest
import br.tv.cdn.nvr.MainActivity
import br.tv.cdn.nvr.auth.LoginFragment
import br.tv.cdn.nvr.mosaic.MosaicAdapter
import br.tv.cdn.nvr.user.UserSteps
import br.tv.cdn.nvr.stub.Backend
import br.tv.cdn.nvr.subscription.Subscriptions
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class SessionTest {

    /**
     * A getter, so each read goes through PreferenceManager again after startBackend has cleared
     * the file.
     */
    private val prefs get() = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())

    /** A returning user: a session and the mosaic's lists cached by an earlier run. */
    @Before
    fun backend() {
        AppTest.startBackend()
        // Each list is an empty JSON array, which is enough for it to be present as cached data.
        prefs.edit().clear().putString("cams", "[]").putString("devices", "[]").putString("models", "[]").commit()
        AppTest.signedIn()
        AppTest.online(RuntimeEnvironment.getApplication())
    }

    @Test
    fun anExpiredAccessTokenIsRenewedFromTheRefreshToken() {
        val expired = prefs.getString("token", "")!!
        // The saved access token becomes unknown to the backend, while its refresh token is still
        // honoured.
        Backend.accessTokens.remove(expired)
        val app = AppTest.launch()
        // The saved token must now be one the backend issued, so the launch renewed it before
        // showing the mosaic.
        assertTrue(Backend.accessTokens.containsKey(prefs.getString("token", "")))
        assertTrue(app.get().supportFragmentManager.findFragmentById(R.id.nav_container) is MosaicAdapter)
        // The mosaic's start, on the renewed token, stores the signed-in user's data.
        AppTest.waitUntil { prefs.getString("userData", null) != null }
        // The mosaic's own start-up renewal comes after the app's and its token is the one kept.
        AppTest.waitUntil { Backend.accessTokens.size == 2 && prefs.getString("token", "") == Backend.accessTokens.keys.last() }
        app.pause().stop().destroy()
    }

    @Test
    fun aSessionTheServiceNoLongerHonoursEndsOnTheLoginScreen() {
        // With both maps empty, neither saved token is honoured and renewal cannot succeed.
        Backend.accessTokens.clear()
        Backend.refreshTokens.clear()
        val app = AppTest.launch()
        assertTrue(app.get().supportFragmentManager.findFragmentById(R.id.nav_container) is LoginFragment)
        app.pause().stop().destroy()
        // Ending the refused session also removes the refresh token from the preferences.
        assertNull(prefs.getString("rToken", null))
        // The app started MainActivity again, which appears in the shadow application's queue of
        // started activities.
        assertEquals(MainActivity::class.java.name, shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity.component!!.className)
    }

    @Test
    fun theScheduledRenewalReplacesTheTokenBeforeItExpires() {
        // This property sets the lifetime, in seconds, of the tokens the stub grants. The finally
        // block removes it so later tests get the default.
        System.setProperty("stub.tokenLifetime", "60")
        try {
            val app = AppTest.launch()
            AppTest.waitUntil { prefs.getString("userData", null) != null }
            val current = prefs.getString("token", "")
            // Nine tenths of the 60 s that the start-up renewal's token lasts
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(54))
            // idleFor only triggers the scheduled renewal; its request still runs on a background
            // thread, so the new token is awaited.
            AppTest.waitUntil { prefs.getString("token", "") != current }
            // tokenUser finds a user for the new token, so it is one the backend issued and still
            // honours.
            assertNotNull(Backend.tokenUser(prefs.getString("token", "")))
            app.pause().stop().destroy()
        } finally {
            System.clearProperty("stub.tokenLifetime")
        }
    }

    @Test
    fun aRefusedTokenIsRenewedSoTheScreensNextLoadSucceeds() {
        val app = AppTest.launch()
        val activity = app.get()
        AppTest.waitUntil { prefs.getString("userData", null) != null }
        val refused = prefs.getString("token", "")!!
        Backend.accessTokens.remove(refused)
        // Yields null until the Subscriptions fragment, its view and its list adapter all exist,
        // then the number of rows.
        val plans = { (activity.supportFragmentManager.findFragmentById(R.id.nav_container) as? Subscriptions)?.view
            ?.findViewById<RecyclerView>(R.id.subscription_recycler_view)?.adapter?.itemCount }
        activity.navView.menu.performIdentifierAction(R.id.nav_subscriptions, 0)
        // The first load, made with the refused token, shows no plans, and by then the app has
        // saved a different token.
        AppTest.waitUntil { plans() == 0 }
        assertNotEquals(refused, prefs.getString("token", ""))
        activity.navView.menu.performIdentifierAction(R.id.nav_subscriptions, 0)
        // The second load uses the renewed token and lists both plans.
        AppTest.waitUntil { plans() == 2 }
        app.pause().stop().destroy()
    }
}
