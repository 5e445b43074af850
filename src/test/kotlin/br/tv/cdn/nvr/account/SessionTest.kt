package br.tv.cdn.nvr.account

import androidx.preference.PreferenceManager
import br.com.francanetrc.nuv.mobile1.R
import br.tv.cdn.nvr.AppTest
import br.tv.cdn.nvr.MainActivity
import br.tv.cdn.nvr.auth.LoginFragment
import br.tv.cdn.nvr.mosaic.MosaicAdapter
import br.tv.cdn.nvr.stub.Backend
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SessionTest {

    private val prefs get() = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())

    @Before
    fun backend() {
        AppTest.startBackend()
        prefs.edit().clear().commit()
    }

    @Test
    fun anExpiredAccessTokenIsRenewedFromTheRefreshToken() {
        AppTest.signedIn()
        val expired = prefs.getString("token", "")!!
        Backend.accessTokens.remove(expired)
        val app = AppTest.launch()
        AppTest.waitUntil { app.get().supportFragmentManager.findFragmentById(R.id.nav_container) is MosaicAdapter }
        AppTest.waitUntil { prefs.getString("token", "").let { it != expired && Backend.accessTokens.containsKey(it) } }
        // The mosaic's lists came with the renewed token.
        AppTest.waitUntil { prefs.getString("cams", null) != null }
        app.pause().stop().destroy()
    }

    @Test
    fun aSessionTheServiceNoLongerHonoursEndsOnTheLoginScreen() {
        AppTest.signedIn()
        Backend.accessTokens.clear()
        Backend.refreshTokens.clear()
        val app = AppTest.launch()
        AppTest.waitUntil { app.get().supportFragmentManager.findFragmentById(R.id.nav_container) is LoginFragment }
        app.pause().stop().destroy()
        assertNull(prefs.getString("rToken", null))
        assertEquals(MainActivity::class.java.name, shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity.component!!.className)
    }
}
