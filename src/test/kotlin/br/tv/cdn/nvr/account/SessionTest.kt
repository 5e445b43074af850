package br.tv.cdn.nvr.account

import androidx.preference.PreferenceManager
import br.com.francanetrc.nuv.mobile1.R
import br.tv.cdn.nvr.AppTest
import br.tv.cdn.nvr.MainActivity
import br.tv.cdn.nvr.auth.LoginFragment
import br.tv.cdn.nvr.mosaic.MosaicAdapter
import br.tv.cdn.nvr.user.UserSteps
import br.tv.cdn.nvr.stub.Backend
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SessionTest {

    private val prefs get() = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())

    /** A returning user: a session and the mosaic's lists cached by an earlier run. */
    @Before
    fun backend() {
        AppTest.startBackend()
        prefs.edit().clear().putString("cams", "[]").putString("devices", "[]").putString("models", "[]").commit()
        AppTest.signedIn()
        AppTest.online(RuntimeEnvironment.getApplication())
    }

    @Test
    fun anExpiredAccessTokenIsRenewedFromTheRefreshToken() {
        val expired = prefs.getString("token", "")!!
        Backend.accessTokens.remove(expired)
        val app = AppTest.launch()
        assertTrue(Backend.accessTokens.containsKey(prefs.getString("token", "")))
        assertTrue(app.get().supportFragmentManager.findFragmentById(R.id.nav_container) is MosaicAdapter)
        // The mosaic's start, on the renewed token, stores the signed-in user's data.
        AppTest.waitUntil { prefs.getString("userData", null) != null }
        app.pause().stop().destroy()
    }

    @Test
    fun aSessionTheServiceNoLongerHonoursEndsOnTheLoginScreen() {
        Backend.accessTokens.clear()
        Backend.refreshTokens.clear()
        val app = AppTest.launch()
        assertTrue(app.get().supportFragmentManager.findFragmentById(R.id.nav_container) is LoginFragment)
        app.pause().stop().destroy()
        assertNull(prefs.getString("rToken", null))
        assertEquals(MainActivity::class.java.name, shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity.component!!.className)
    }
}
