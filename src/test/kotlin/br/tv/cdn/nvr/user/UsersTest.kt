/*
 * Drives the users screens against the backend: listing with paging and the show-all switch, and
 * read-only viewing by a non-admin. It also covers creating, updating, deactivating and deleting
 * users, changing passwords, and leaving while requests are pending. Each test starts the backend,
 * signs in through UserSteps.signedInApp and opens the users list from the drawer. openRow opens a
 * row by its title after scrolling it into view. Outcomes are checked on screen (errors, toasts,
 * visibility) and in the backend's users rows read through UserSteps.user.
 */
package br.tv.cdn.nvr.user

import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.Switch
import androidx.recyclerview.widget.RecyclerView
import br.com.francanetrc.nuv.mobile1.R
import br.tv.cdn.nvr.AppTest
import br.tv.cdn.nvr.MainActivity
import br.tv.cdn.nvr.stub.Backend
import br.tv.cdn.nvr.user.UserSteps.open
import br.tv.cdn.nvr.user.UserSteps.screen
import kotlin.jvm.internal.Ref
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class UsersTest {

    @Before
    fun backend() = AppTest.startBackend()

    /**
     * Waits only for the adapter to be set; the rows may still be arriving.
     */
    private fun usersList(username: String = "admin", password: String = "admin123"): MainActivity {
        val activity = UserSteps.signedInApp(username, password)
        activity.open(R.id.nav_users)
        AppTest.waitUntil { list(activity).adapter != null }
        return activity
    }

    private fun list(activity: MainActivity) = activity.findViewById<RecyclerView>(R.id.users_recycler_view)

    /** Taps the row showing this title, as a user would. */
    private fun openRow(activity: MainActivity, title: String) {
        // indexOf gives -1 when no row has this title, and the !! below then fails.
        val index = UserSteps.titles(list(activity)).indexOf(title)
        // Scrolling first makes sure the row has a bound view holder to click.
        list(activity).scrollToPosition(index)
        shadowOf(Looper.getMainLooper()).idle()
        list(activity).findViewHolderForAdapterPosition(index)!!.itemView.performClick()
        AppTest.waitUntil { activity.screen is CreateUpdateUserFragment }
    }

    /** Scrolls to the end of the list and lets it come to rest, which asks for the next page. */
    private fun scrollToEnd(activity: MainActivity) {
        val rv = list(activity)
        // Scrolls to the last loaded row.
        rv.scrollToPosition(rv.adapter!!.itemCount - 1)
        shadowOf(Looper.getMainLooper()).idle()
        @Suppress("UNCHECKED_CAST")
        val listeners = RecyclerView::class.java.getDeclaredField("mScrollListeners").apply { isAccessible = true }
            .get(rv) as List<RecyclerView.OnScrollListener>
        // toList copies the listeners first, so a listener that adds or removes listeners does not
        // disturb the loop.
        listeners.toList().forEach { it.onScrollStateChanged(rv, RecyclerView.SCROLL_STATE_IDLE) }
    }

    @Test
    fun listPagesByTenKeepingOnlyActiveUsersUntilShowAll() {
        val activity = usersList()
        // First page: ids 1-10, of which Diego (4) and Hugo (8) are inactive.
        assertEquals(8, UserSteps.titles(list(activity)).size)
        scrollToEnd(activity)
        // More than the eight active rows means the second page has been appended.
        AppTest.waitUntil { UserSteps.titles(list(activity)).size > 8 }
        // Second page (offset 10): Karen and Marta; Lucas is inactive.
        assertEquals(listOf("Karen Dias", "Marta Gomes"), UserSteps.titles(list(activity)).drop(8))
        // With show all on, the list restarts with every user of the first page, giving ten rows.
        activity.findViewById<Switch>(R.id.showAll).performClick()
        AppTest.waitUntil { "Diego Lima" in UserSteps.titles(list(activity)) }
        assertEquals(10, UserSteps.titles(list(activity)).size)
    }

    @Test
    fun aFailedListShowsNoUsersUntilAListArrives() {
        val activity = UserSteps.signedInApp()
        // The token stored at sign-in; removing it from the backend's accessTokens gets the list
        // request refused while the app still holds the token.
        val token = androidx.preference.PreferenceManager.getDefaultSharedPreferences(activity).getString("token", "")!!
        // The !! checks the token was known; the user id is kept to restore it.
        val userId = Backend.accessTokens.remove(token)!!
        activity.open(R.id.nav_users)
        val empty = activity.findViewById<LinearLayout>(R.id.no_users_found)
        AppTest.waitUntil { empty.visibility == View.VISIBLE }
        // The token is restored, and toggling show all sends a new request that now succeeds and
        // hides the empty view.
        Backend.accessTokens[token] = userId
        activity.findViewById<Switch>(R.id.showAll).performClick()
        AppTest.waitUntil { UserSteps.titles(list(activity)).size == 10 }
        assertEquals(View.GONE, empty.visibility)
    }

    @Test
    fun aNonAdminOpensAUserReadOnly() {
        // Signs in as a non-admin user, for whom the add button is hidden.
        val activity = usersList("bruno", "bruno123")
        assertEquals(View.GONE, activity.findViewById<View>(R.id.btn_user_add).visibility)
        openRow(activity, "Ana Admin")
        // A non-admin gets no save button and disabled fields.
        AppTest.waitUntil { activity.findViewById<Button>(R.id.btn_create_update_user).visibility == View.GONE }
        assertFalse(activity.findViewById<EditText>(R.id.etName).isEnabled)
        assertEquals("Ana Admin", activity.findViewById<EditText>(R.id.etName).text.toString())
        assertEquals(activity.getString(R.string.user_details), activity.supportActionBar!!.title)
    }

    @Test
    fun adminCreatesAUserWithMaskedCpfAndCepAfterFixingThePasswords() {
        val activity = usersList()
        activity.findViewById<View>(R.id.btn_user_add).performClick()
        AppTest.waitUntil { activity.screen is CreateUpdateUserFragment }
        activity.findViewById<EditText>(R.id.etName).setText("Nina Prado")
        activity.findViewById<EditText>(R.id.etEmail).setText("nina@nvr.example")
        activity.findViewById<EditText>(R.id.etUsername).setText("nina")
        // Raw digits; the masks turn them into the formatted strings that the backend is checked
        // to store below.
        activity.findViewById<EditText>(R.id.etCpf).setText("52998224725")
        activity.findViewById<EditText>(R.id.etCep).setText("01310100")
        activity.findViewById<EditText>(R.id.etPassword).setText("nina123")
        // The confirmation differs, so the save is refused locally: the error goes on the password
        // field, the button stays and no user is created.
        activity.findViewById<EditText>(R.id.etConfirmPassword).setText("nina124")
        val save = activity.findViewById<Button>(R.id.btn_create_update_user)
        save.performClick()
        assertEquals(activity.getString(R.string.password_must_be_equals), activity.findViewById<EditText>(R.id.etPassword).error)
        assertEquals(View.VISIBLE, save.visibility)
        assertNull(UserSteps.user("nina"))
        activity.findViewById<EditText>(R.id.etConfirmPassword).setText("nina123")
        save.performClick()
        // A successful save returns to the users list.
        AppTest.waitUntil { activity.screen is UsersFragment }
        val nina = UserSteps.user("nina")!!
        assertEquals("529.982.247-25", nina["cpf"].asString)
        assertEquals("01310-100", nina["cep"].asString)
        assertTrue(nina["is_active"].asBoolean)
        // The password is stored as sent, and the new user is active.
        assertEquals("nina123", nina["password"].asString)
    }

    @Test
    fun adminSwitchesAUserInactive() {
        val activity = usersList()
        openRow(activity, "Bruno Silva")
        // Set directly rather than tapped; the save below sends the new state.
        activity.findViewById<Switch>(R.id.switch_is_active).isChecked = false
        activity.findViewById<Button>(R.id.btn_create_update_user).performClick()
        AppTest.waitUntil { activity.screen is UsersFragment }
        assertEquals(activity.getString(R.string.user_suceful_updated), ShadowToast.getTextOfLatestToast())
        assertFalse(UserSteps.user("bruno")!!["is_active"].asBoolean)
        // Updating without touching the password leaves the stored one as it was.
        assertEquals("bruno123", UserSteps.user("bruno")!!["password"].asString)
    }

    @Test
    fun adminDeletesAUser() {
        val activity = usersList()
        openRow(activity, "Carla Souza")
        // The delete container shows only once the user has loaded, so the wait comes before the
        // tap.
        AppTest.waitUntil { activity.findViewById<View>(R.id.btn_delete_user_container).visibility == View.VISIBLE }
        activity.findViewById<Button>(R.id.btn_delete_user).performClick()
        AppTest.waitUntil { activity.screen is UsersFragment }
        assertNull(UserSteps.user("carla"))
    }

    @Test
    fun adminChangesAPasswordOnlyWhenBothFieldsMatch() {
        val activity = usersList()
        openRow(activity, "Bruno Silva")
        activity.findViewById<Button>(R.id.change_pass).performClick()
        AppTest.waitUntil { activity.screen is UpdatePassword }
        val save = activity.findViewById<Button>(R.id.btn_create_update_user)
        activity.findViewById<EditText>(R.id.etPassword).setText("novaSenha1")
        activity.findViewById<EditText>(R.id.etConfirmPassword).setText("novaSenha2")
        save.performClick()
        // The mismatch is rejected with a toast before any request, and the button stays visible.
        assertEquals(activity.getString(R.string.password_not_match), ShadowToast.getTextOfLatestToast())
        assertEquals(View.VISIBLE, save.visibility)
        activity.findViewById<EditText>(R.id.etConfirmPassword).setText("novaSenha1")
        save.performClick()
        // On success the app returns to the user form.
        AppTest.waitUntil { activity.screen is CreateUpdateUserFragment }
        assertEquals("novaSenha1", UserSteps.user("bruno")!!["password"].asString)
    }

    @Test
    fun aRefusedPasswordChangeGivesTheButtonBack() {
        val activity = usersList()
        openRow(activity, "Bruno Silva")
        activity.findViewById<Button>(R.id.change_pass).performClick()
        AppTest.waitUntil { activity.screen is UpdatePassword }
        // Clearing every token makes the backend refuse the password request.
        Backend.accessTokens.clear()
        activity.findViewById<EditText>(R.id.etPassword).setText("novaSenha1")
        activity.findViewById<EditText>(R.id.etConfirmPassword).setText("novaSenha1")
        activity.findViewById<Button>(R.id.btn_create_update_user).performClick()
        // After the error toast, the button must be back and the progress bar hidden, so the user
        // can retry.
        AppTest.waitUntil { ShadowToast.getTextOfLatestToast() == activity.getString(R.string.error_update_password) }
        assertEquals(View.VISIBLE, activity.findViewById<Button>(R.id.btn_create_update_user).visibility)
        assertEquals(View.GONE, activity.findViewById<ProgressBar>(R.id.progressBarUpdate).visibility)
        assertEquals("bruno123", UserSteps.user("bruno")!!["password"].asString)
    }

    /**
     * Opens an empty form and fills name, username, e-mail and matching passwords; CPF, CEP and
     * address stay blank.
     */
    private fun fillNewUser(activity: MainActivity) {
        activity.findViewById<View>(R.id.btn_user_add).performClick()
        AppTest.waitUntil { activity.screen is CreateUpdateUserFragment }
        mapOf(R.id.etName to "Nina Prado", R.id.etUsername to "nina", R.id.etEmail to "nina@nvr.example",
            R.id.etPassword to "nina123", R.id.etConfirmPassword to "nina123")
            .forEach { (id, text) -> activity.findViewById<EditText>(id).setText(text) }
    }

    @Test
    fun leavingWhileADeleteOrASaveIsPendingKeepsTheAppRunning() {
        // Exceptions that escape any thread are collected here instead of ending the run, then
        // checked at the end.
        val crashes = mutableListOf<Throwable>()
        val handler = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { _, e -> crashes += e }
        try {
            val activity = usersList()
            openRow(activity, "Carla Souza")
            AppTest.waitUntil { activity.findViewById<View>(R.id.btn_delete_user_container).visibility == View.VISIBLE }
            activity.findViewById<Button>(R.id.btn_delete_user).performClick()
            // Back is pressed while the delete request is still out.
            activity.onBackPressedDispatcher.onBackPressed()
            AppTest.waitUntil { activity.screen is UsersFragment }
            fillNewUser(activity)
            activity.findViewById<Button>(R.id.btn_create_update_user).performClick()
            // Cancel comes right after save, so the form is gone before the answer arrives.
            activity.findViewById<Button>(R.id.btn_cancel_user).performClick()
            AppTest.waitUntil { activity.screen is UsersFragment }
            // Time for both answers to come back
            repeat(200) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10) }
            // Neither late answer may throw once its screen is gone.
            assertEquals(emptyList<Throwable>(), crashes)
        } finally {
            // The earlier handler is restored even when an assertion fails.
            Thread.setDefaultUncaughtExceptionHandler(handler)
        }
    }

    @Test
    fun aUserSavedWithABlankCepAndCpfHasNoneRatherThanEmptyOnes() {
        val activity = usersList()
        fillNewUser(activity)
        val form = activity.screen as CreateUpdateUserFragment
        val v = form.requireView()
        val token = androidx.preference.PreferenceManager.getDefaultSharedPreferences(activity).getString("token", "")!!
        // The listener is built from the form's own views, a fresh BooleanRef (false) and a
        // repository for the session token, then clicked directly. The blank CPF and CEP must
        // reach the backend as JSON null.
        SaveUserClickListener(v.findViewById(R.id.progressBarUpdate), v.findViewById(R.id.btn_create_update_user), Ref.BooleanRef(),
            v.findViewById(R.id.etPassword), form, v.findViewById(R.id.etConfirmPassword), v.findViewById(R.id.etUsername),
            v.findViewById(R.id.etName), v.findViewById(R.id.etEmail), v.findViewById(R.id.etCpf), v.findViewById(R.id.etCep),
            v.findViewById(R.id.switch_is_active), v.findViewById(R.id.switch_is_admin_user), v.findViewById(R.id.etAddress),
            v.findViewById(R.id.switch_admin_cam_access), UserNetworkRepository(activity, token)).onClick(v)
        AppTest.waitUntil { UserSteps.user("nina") != null }
        assertTrue(UserSteps.user("nina")!!["cep"].isJsonNull)
        assertTrue(UserSteps.user("nina")!!["cpf"].isJsonNull)
    }
}
