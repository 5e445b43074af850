/*
 * Checks the profile screen and its editor against the Backend users. It covers showing the user's
 * data, logout, saving with CPF validation, navigation to the password and users screens, and
 * account deletion. profile signs in, by default as admin, and opens nav_profile. editor opens the
 * edit form and waits for the user's data to fill it. confirm presses the positive button of
 * either dialog class and drains the main looper, so the work it posts runs before the assertions.
 */
package br.tv.cdn.nvr.profile

import android.app.AlertDialog
import android.content.DialogInterface
import android.widget.Button
import android.widget.EditText
import android.widget.Switch
import android.widget.TextView
import androidx.preference.PreferenceManager
import br.com.francanetrc.nuv.mobile1.R
import br.tv.cdn.nvr.AppTest
import br.tv.cdn.nvr.MainActivity
import br.tv.cdn.nvr.user.UpdatePassword
import br.tv.cdn.nvr.user.UserSteps
import br.tv.cdn.nvr.user.UserSteps.open
import br.tv.cdn.nvr.user.UserSteps.screen
import br.tv.cdn.nvr.user.UsersFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class ProfileTest {

    @Before
    fun backend() = AppTest.startBackend()

    private fun profile(username: String = "admin", password: String = "admin123"): MainActivity {
        val activity = UserSteps.signedInApp(username, password)
        activity.open(R.id.nav_profile)
        return activity
    }

    private fun editor(activity: MainActivity): MainActivity {
        activity.findViewById<Button>(R.id.btn_user_edit).performClick()
        // A non-empty username field shows that the user's data has reached the form.
        AppTest.waitUntil { activity.findViewById<EditText>(R.id.etUsername)?.text?.isNotEmpty() == true }
        return activity
    }

    private fun confirm(dialog: android.app.Dialog) {
        (dialog as? AlertDialog)?.getButton(DialogInterface.BUTTON_POSITIVE)?.performClick()
            ?: (dialog as androidx.appcompat.app.AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Idling the main looper runs whatever the button posted before the caller asserts.
        shadowOf(android.os.Looper.getMainLooper()).idle()
    }

    /** Clears the field and types the digits one by one, as on the phone's keyboard. */
    private fun type(field: EditText, digits: String) {
        field.setText("")
        digits.forEach { field.append(it.toString()) }
    }

    @Test
    fun showsMyDataAndLogsOutAfterConfirming() {
        val activity = profile()
        assertEquals("Ana Admin", activity.findViewById<TextView>(R.id.tvUsernameProfile).text.toString())
        assertEquals("admin@nvr.example", activity.findViewById<TextView>(R.id.tvEmailProfile).text.toString())
        activity.findViewById<Button>(R.id.btnLogout).performClick()
        // The confirmation dialog is shown through the looper, so the looper is idled before the
        // dialog is fetched.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        confirm(ShadowDialog.getLatestDialog())
        val prefs = PreferenceManager.getDefaultSharedPreferences(activity)
        // After confirming, the stored token is gone and MainActivity is started again.
        assertNull(prefs.getString("token", null))
        val restart = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(MainActivity::class.java.name, restart.component!!.className)
    }

    @Test
    fun savesMyProfileOnlyWithAValidCpfKeepingEachSwitchOnItsField() {
        val activity = editor(profile())
        activity.findViewById<EditText>(R.id.etName).setText("Ana Maria Admin")
        type(activity.findViewById(R.id.etCpf), "52998224724")
        // Only admin_cam_access is switched off; is_active and is_adminuser must stay true in the
        // saved row.
        activity.findViewById<Switch>(R.id.switch_admin_cam_access).isChecked = false
        activity.findViewById<Button>(R.id.btn_save_profile).performClick()
        // The first number is rejected with invalid_document and nothing is saved; the second
        // differs only in its last digit and is saved in dotted form.
        assertEquals(activity.getString(R.string.invalid_document), activity.findViewById<EditText>(R.id.etCpf).error)
        type(activity.findViewById(R.id.etCpf), "52998224725")
        activity.findViewById<Button>(R.id.btn_save_profile).performClick()
        AppTest.waitUntil { activity.screen is ProfileFragment }
        val saved = UserSteps.user("admin")!!
        assertEquals("Ana Maria Admin", saved["name"].asString)
        assertEquals("529.982.247-25", saved["cpf"].asString)
        assertTrue(saved["is_active"].asBoolean)
        assertTrue(saved["is_adminuser"].asBoolean)
        assertFalse(saved["admin_cam_access"].asBoolean)
        assertEquals("Ana Maria Admin", activity.findViewById<TextView>(R.id.tvUsernameProfile).text.toString())
    }

    @Test
    fun opensThePasswordScreenForMeAndTheUsersList() {
        val activity = editor(profile())
        activity.findViewById<Button>(R.id.change_pass).performClick()
        AppTest.waitUntil { activity.screen is UpdatePassword }
        // The password screen opens for the signed-in user, id "1".
        assertEquals("1", (activity.screen as UpdatePassword).user!!.id)
        activity.findViewById<Button>(R.id.btn_cancel_user).performClick()
        AppTest.waitUntil { activity.screen is ProfileUpdateFragment }
        activity.findViewById<Button>(R.id.btn_users).performClick()
        AppTest.waitUntil { activity.screen is UsersFragment }
    }

    @Test
    fun deletingMyAccountEndsTheSession() {
        // Signs in as bruno, so the account being deleted is the signed-in one.
        val activity = editor(profile("bruno", "bruno123"))
        activity.findViewById<Button>(R.id.btn_delete_profile).performClick()
        shadowOf(android.os.Looper.getMainLooper()).idle()
        confirm(ShadowDialog.getLatestDialog())
        AppTest.waitUntil { UserSteps.user("bruno") == null }
        // After deletion, the user row is gone and the stored token is cleared.
        AppTest.waitUntil { PreferenceManager.getDefaultSharedPreferences(activity).getString("token", null) == null }
    }
}
