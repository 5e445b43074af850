/*
 * Works the login form of a freshly started app with no saved session. signIn fills the user and
 * password fields and taps the button, and each test checks what follows. Right credentials store
 * both tokens and show the mosaic, while blank fields get field errors and no request. A wrong
 * password shows the service's message and brings the button back, and AuthService on its own
 * turns a refused bearer token into an error result. Waits are needed because the request
 * completes off the main thread.
 */
package br.tv.cdn.nvr.auth

import android.view.View
import android.widget.Button
import android.widget.EditText
import androidx.preference.PreferenceManager
import br.com.francanetrc.nuv.mobile1.R
import br.tv.cdn.nvr.AppTest
import br.tv.cdn.nvr.mosaic.GlobalVariables
import br.tv.cdn.nvr.mosaic.MosaicAdapter
import br.tv.cdn.nvr.utils.Status
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SignInTest {

    @Before
    fun backend() = AppTest.startBackend()

    /**
     * MainActivity is written out in full because it lives in another package and is not imported
     * here.
     */
    private fun signIn(user: String, password: String): br.tv.cdn.nvr.MainActivity {
        val activity = AppTest.launch().get()
        assertTrue(activity.supportFragmentManager.findFragmentById(R.id.nav_container) is LoginFragment)
        activity.findViewById<EditText>(R.id.editTextTextPersonName).setText(user)
        activity.findViewById<EditText>(R.id.editTextTextPassword).setText(password)
        activity.findViewById<Button>(R.id.login).performClick()
        return activity
    }

    @Test
    fun rightCredentialsStoreTheTokensAndOpenTheMosaic() {
        val activity = signIn("admin", "admin123")
        AppTest.waitUntil { activity.supportFragmentManager.findFragmentById(R.id.nav_container) is MosaicAdapter }
        // The mosaic's start-up load ends by showing the mosaic again from what it cached.
        AppTest.waitUntil { (activity.supportFragmentManager.findFragmentById(R.id.nav_container) as? MosaicAdapter)?.arguments == null }
        val prefs = PreferenceManager.getDefaultSharedPreferences(activity)
        assertTrue(prefs.getString("token", "")!!.isNotBlank())
        assertTrue(prefs.getString("rToken", "")!!.isNotBlank())
        // The start-up load has marked camera 1, which has recordings at the backend.
        assertEquals(true, GlobalVariables.gridMap[1])
    }

    @Test
    fun blankFieldsShowTheirErrorWithoutARequest() {
        // A single space counts as blank, so only the user field is flagged on this tap.
        val activity = signIn(" ", "x")
        assertEquals(activity.getString(R.string.put_user), activity.findViewById<EditText>(R.id.editTextTextPersonName).error)
        activity.findViewById<EditText>(R.id.editTextTextPersonName).setText("admin")
        // The user name is filled in first so the password's own check can be reached.
        activity.findViewById<EditText>(R.id.editTextTextPassword).setText("")
        activity.findViewById<Button>(R.id.login).performClick()
        assertEquals(activity.getString(R.string.put_pass), activity.findViewById<EditText>(R.id.editTextTextPassword).error)
        // The button stays visible because the form was not submitted.
        assertEquals(View.VISIBLE, activity.findViewById<Button>(R.id.login).visibility)
    }

    @Test
    fun wrongPasswordShowsTheServiceMessageAndTheButtonAgain() {
        val activity = signIn("admin", "wrong")
        AppTest.waitUntil { ShadowToast.getTextOfLatestToast() != null }
        // The toast shows the service's error text exactly as it was returned.
        assertEquals("Incorrect username or password", ShadowToast.getTextOfLatestToast())
        assertEquals(View.VISIBLE, activity.findViewById<Button>(R.id.login).visibility)
        assertNull(PreferenceManager.getDefaultSharedPreferences(activity).getString("token", null))
    }

    @Test
    fun aTokenTheServiceRefusesGivesNoUserDataButAnError() {
        // getUserData suspends, hence runBlocking. "Bearer expired" names no token the backend
        // issued.
        val res = runBlocking { AuthService(RuntimeEnvironment.getApplication()).getUserData("Bearer expired") }
        assertEquals(Status.ERROR, res.status)
        assertNull(res.data)
    }
}
