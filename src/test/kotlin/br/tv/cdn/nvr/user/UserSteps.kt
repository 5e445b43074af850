/*
 * Helpers for the account-side tests. signedInApp clears stored preferences, launches MainActivity
 * and signs in. It then copies the user's name, e-mail and admin flag from the backend's users
 * rows into the default preferences. open taps a drawer item and idles the looper, and screen
 * reads the fragment in nav_container. titles binds every adapter position to read rows off screen
 * too; user looks a backend user up by username and returns null once the user is deleted.
 */
package br.tv.cdn.nvr.user

import android.os.Looper
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.RecyclerView
import br.com.francanetrc.nuv.mobile1.R
import br.tv.cdn.nvr.AppTest
import br.tv.cdn.nvr.MainActivity
import br.tv.cdn.nvr.stub.Backend
import com.google.gson.JsonObject
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Steps shared by the account-side tests (users, profile, settings, panic, notifications). */
object UserSteps {

    /**
     * The app on its login screen, then a session for this user with the keys the sign-in stores
     * about the user (name, e-mail, admin flag), so the drawer's screens work without the mosaic.
     */
    fun signedInApp(username: String = "admin", password: String = "admin123"): MainActivity {
        // No session left from an earlier test: the app starts on its login screen.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().clear().commit()
        val activity = AppTest.launch().get()
        AppTest.online(activity)
        AppTest.signedIn(username, password)
        // first throws unless a backend user has this username, so only seeded usernames work.
        val user = Backend.rows("users").first { it["username"].asString == username }
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
            .putString("username", username).putString("name", user["name"].asString)
            .putString("email", user["email"].asString).putBoolean("is_admin", user["is_adminuser"].asBoolean).commit()
        return activity
    }

    /** Taps a drawer item, as the user would. */
    fun MainActivity.open(itemId: Int) {
        navView.menu.performIdentifierAction(itemId, 0)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Null before any screen is shown.
     */
    val MainActivity.screen: Fragment? get() = supportFragmentManager.findFragmentById(R.id.nav_container)

    /** The row titles (tvTitle) a list would show, bound through its own adapter. */
    @Suppress("UNCHECKED_CAST")
    fun titles(list: RecyclerView): List<String> {
        // The cast lets any holder be created and bound; with no adapter yet, the result is an
        // empty list.
        val adapter = list.adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>? ?: return emptyList()
        return (0 until adapter.itemCount).map { i ->
            val holder = adapter.createViewHolder(list, adapter.getItemViewType(i))
            adapter.bindViewHolder(holder, i)
            holder.itemView.findViewById<TextView>(R.id.tvTitle).text.toString()
        }
    }

    fun user(username: String): JsonObject? = Backend.rows("users").firstOrNull { it["username"].asString == username }
}
