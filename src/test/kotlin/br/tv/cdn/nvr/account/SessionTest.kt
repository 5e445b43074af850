package br.tv.cdn.nvr.account

import androidx.preference.PreferenceManager
import br.tv.cdn.nvr.AppTest
import br.tv.cdn.nvr.MainActivity
import br.tv.cdn.nvr.stub.Backend
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SessionTest {

    @Before
    fun backend() = AppTest.startBackend()

    private val prefs get() = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())

    @Test
    fun anExpiredAccessTokenIsRenewedFromTheRefreshToken() {
        AppTest.signedIn()
        val expired = prefs.getString("token", "")!!
        Backend.accessTokens.remove(expired)
        val app = AppTest.launch()
        AppTest.waitUntil { prefs.getString("token", "").let { it != expired && Backend.accessTokens.containsKey(it) } }
        app.pause().stop().destroy()
    }

    @Test
    fun aSessionTheServiceNoLongerHonoursEndsOnTheLoginScreen() {
        AppTest.signedIn()
        Backend.accessTokens.clear()
        Backend.refreshTokens.clear()
        val app = AppTest.launch()
        AppTest.waitUntil { prefs.getString("rToken", null) == null }
        app.pause().stop().destroy()
        assertEquals(MainActivity::class.java.name, shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity.component!!.className)
    }
}
