/*
 * Drives the panic screen of a signed-in app through its two actions and the permission each one
 * needs. panic() selects the panic item in the bottom navigation and waits for the Panic fragment.
 * Each test taps once without the permission, checks the toast, grants the permission through the
 * shadow application, and taps again to check the intent the app starts. Started intents are
 * consumed in order from the shadow application's queue, one per nextStartedActivity call.
 */
package br.tv.cdn.nvr.account

import android.Manifest
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.widget.Button
import android.widget.LinearLayout
import br.com.francanetrc.nuv.mobile1.R
import br.tv.cdn.nvr.AppTest
import br.tv.cdn.nvr.MainActivity
import br.tv.cdn.nvr.Panic
import br.tv.cdn.nvr.user.UserSteps
import br.tv.cdn.nvr.user.UserSteps.screen
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class PanicTest {

    @Before
    fun backend() = AppTest.startBackend()

    private fun panic(): MainActivity {
        val activity = UserSteps.signedInApp()
        activity.findViewById<BottomNavigationView>(R.id.bottom_nav_view).selectedItemId = R.id.panicBtn
        AppTest.waitUntil { activity.screen is Panic }
        return activity
    }

    /**
     * A getter, so every use takes the shadow of the current application instead of one captured
     * when the test object was built.
     */
    private val app get() = shadowOf(RuntimeEnvironment.getApplication())

    @Test
    fun callsTheEmergencyNumberOnceCallsArePermitted() {
        val activity = panic()
        activity.findViewById<Button>(R.id.btnCallPolice).performClick()
        assertEquals(activity.getString(R.string.no_have_permission_to_calls), ShadowToast.getTextOfLatestToast())
        // The request must carry code 101. The permission prompt itself appears as the next
        // started activity, which the following assert consumes.
        assertEquals(101, shadowOf(activity).lastRequestedPermission.requestCode)
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", app.nextStartedActivity.action)
        // Once the shadow application holds CALL_PHONE, the second tap passes the permission check
        // and starts the call.
        app.grantPermissions(Manifest.permission.CALL_PHONE)
        activity.findViewById<Button>(R.id.btnCallPolice).performClick()
        val call = app.nextStartedActivity
        assertEquals(Intent.ACTION_CALL, call.action)
        assertEquals("tel:190", call.data.toString())
    }

    @Test
    fun sharesMyLocationOnlyWhenItIsKnown() {
        val activity = panic()
        activity.findViewById<LinearLayout>(R.id.btnPanic).performClick()
        assertEquals(activity.getString(R.string.no_have_permission_to_this_action), ShadowToast.getTextOfLatestToast())
        app.grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        val locations = shadowOf(activity.getSystemService(Context.LOCATION_SERVICE) as LocationManager)
        // The GPS provider must be enabled and hold a last known fix, or there is no known
        // location to share.
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        locations.setLastKnownLocation(LocationManager.GPS_PROVIDER,
            Location(LocationManager.GPS_PROVIDER).apply { latitude = -23.5; longitude = -46.25 })
        activity.findViewById<LinearLayout>(R.id.btnPanic).performClick()
        val chooser = app.nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // getParcelableExtra with a name only is deprecated from API 33, hence the suppression.
        @Suppress("DEPRECATION")
        val text = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)!!
        // Passing the text as the message makes a failing assert print what was actually shared.
        assertTrue(text, text.startsWith(activity.getString(R.string.this_is_my_location)))
        assertTrue(text, text.endsWith("http://maps.google.com/maps?saddr=-23.5,-46.25"))
    }
}
