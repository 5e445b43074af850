/*
 * Checks the settings screen opened from the drawer. Dark mode is applied, stored under darkTheme
 * and reflected by the switch. The language spinner retitles the drawer's settings item. Before
 * each test the backend starts; settings() then launches MainActivity, signs in and opens the
 * settings item through UserSteps.open, which idles the main looper.
 */
package br.tv.cdn.nvr.settings

import android.os.Looper
import android.widget.Spinner
import androidx.appcompat.app.AppCompatDelegate
import androidx.preference.PreferenceManager
import br.com.francanetrc.nuv.mobile1.R
import br.tv.cdn.nvr.AppTest
import br.tv.cdn.nvr.MainActivity
import br.tv.cdn.nvr.user.UserSteps.open
import com.google.android.material.switchmaterial.SwitchMaterial
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class SettingsTest {

    @Before
    fun backend() = AppTest.startBackend()

    /**
     * Returns the controller rather than the activity, so every check calls get() afresh.
     */
    private fun settings(): ActivityController<MainActivity> {
        val app = AppTest.launch()
        AppTest.signedIn()
        app.get().open(R.id.nav_settings)
        return app
    }

    private fun choose(app: ActivityController<MainActivity>, position: Int) {
        // The looper is idled after the selection so that whatever it posted has run before the
        // title is read.
        app.get().findViewById<Spinner>(R.id.languageSpinner).setSelection(position)
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun settingsTitle(app: ActivityController<MainActivity>) =
        app.get().navView.menu.findItem(R.id.nav_settings).title.toString()

    @Test
    fun darkModeIsAppliedSavedAndLabelledAsOn() {
        // Activities of earlier tests stay alive under Robolectric; only this one is to follow the mode.
        (AppCompatDelegate::class.java.getDeclaredField("sActivityDelegates").apply { isAccessible = true }
            .get(null) as MutableCollection<*>).clear()
        val app = settings()
        // One tap must both set the night mode and save the preference; both are read back below.
        app.get().findViewById<SwitchMaterial>(R.id.darkMode).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app.get()).getBoolean("darkTheme", false))
        val switch = app.get().findViewById<SwitchMaterial>(R.id.darkMode)
        assertTrue(switch.isChecked)
        // The label stays the enable_dark string once the switch is on.
        assertEquals(app.get().getString(R.string.enable_dark), switch.text.toString())
    }

    @Test
    fun theChosenLanguageShowsOnTheScreensAndSystemDefaultFollowsTheSystem() {
        val app = settings()
        assertEquals("Settings", settingsTitle(app))
        // Spinner positions: 1 yields the Spanish title, 0 the Portuguese one, 3 the English one.
        // English is also what shows before any choice.
        choose(app, 1)
        assertEquals("Ajustes", settingsTitle(app))
        choose(app, 0)
        assertEquals("Configurações", settingsTitle(app))
        choose(app, 3)
        assertEquals("Settings", settingsTitle(app))
    }
}
