/*
 * Gathers the steps the app tests repeat, all sharing the default SharedPreferences of the
 * Robolectric application. startBackend resets the Backend and clears those preferences. signedIn
 * fetches a token pair over HTTP and stores it under the keys the app reads. online shapes
 * Robolectric's network, launch builds MainActivity, and waitUntil pumps the main looper while
 * background threads finish. The order is startBackend first, then signedIn when a session is
 * wanted, then launch, because startBackend wipes any saved tokens.
 */
package br.tv.cdn.nvr

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import androidx.preference.PreferenceManager
import br.tv.cdn.nvr.stub.Backend
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowNetworkCapabilities
import java.net.HttpURLConnection
import java.net.URL

/** Shared steps of the app's tests: the backend stand-in, a session, the app's start, waiting. */
object AppTest {

    /** Starts the backend stand-in (once per JVM) with its seed data restored, and no session. */
    fun startBackend() {
        Backend.start()
        Backend.reset()
        // commit writes synchronously, so the cleared preferences are already empty when the next
        // step reads them.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().clear().commit()
    }

    /** Signs in through the stand-in's own endpoints and saves the tokens as the app does. */
    fun signedIn(username: String = "admin", password: String = "admin123") {
        // The refresh token is cut out of the JSON body by plain text search, taking what follows
        // the key up to the next quote. If the key is missing, substringAfter returns the whole
        // body, which would then be stored as the token.
        val refresh = post("https://nvr.example/api/nvr-aa/v1/login/refresh-token", "username=$username&password=$password", null)
            .substringAfter("\"refresh_token\":\"").substringBefore('"')
        // The refresh token travels as the bearer in the Authorization header, not in the form
        // body.
        val access = post("https://nvr.example/api/nvr-aa/v1/access-token/", "=", refresh)
            .substringAfter("\"access_token\":\"").substringBefore('"')
        // SessionTest and the app read the access token from "token" and the refresh token from
        // "rToken".
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
            .putString("token", access).putString("rToken", refresh).commit()
    }

    /** Robolectric's default network lacks the INTERNET capability the app checks: give it, or no network. */
    fun online(context: Context, online: Boolean = true) {
        val cm = context.getSystemService(ConnectivityManager::class.java)
        // The new capabilities carry only INTERNET. Passing null instead removes the active
        // network's capabilities, which fails the app's check.
        val caps = ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) }
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, if (online) caps else null)
    }

    /** Starts the app as the launcher does. */
    fun launch(): ActivityController<MainActivity> = Robolectric.buildActivity(MainActivity::class.java).setup()

    /** Runs the main looper until the condition holds (background work runs on real threads). */
    fun waitUntil(timeoutMs: Long = 15_000, condition: () -> Boolean) {
        // With the default of 15_000 ms and 10 ms sleeps, the loop makes at most about 1500
        // passes. A condition that already holds returns at once.
        val deadline = System.currentTimeMillis() + timeoutMs
        while (!condition() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        // The looper is idled once more so posted work is flushed before the final check. After a
        // timeout, the assert fails with the limit in its message.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue("condition not met in $timeoutMs ms", condition())
    }

    /**
     * Sends a URL-encoded form POST and returns the response body as text. Reading inputStream
     * throws on an error status, so a rejected sign-in fails the test at this call.
     */
    private fun post(url: String, form: String, bearer: String?): String {
        val conn = URL(url).openConnection() as HttpURLConnection
        conn.requestMethod = "POST"
        conn.doOutput = true
        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
        bearer?.let { conn.setRequestProperty("Authorization", "Bearer $it") }
        conn.outputStream.use { it.write(form.toByteArray()) }
        return conn.inputStream.use { it.readBytes().decodeToString() }
    }
}
