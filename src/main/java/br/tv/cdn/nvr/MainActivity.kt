/*
 * Hosts the app's single activity shell. attachBaseContext applies the saved language, and
 * onCreate sets the theme, wires the drawer and the bottom navigation, renews an expired session
 * and picks the login or mosaic screen as the first fragment. Screens are swapped into
 * nav_container by showFragment, which pushes onto the back stack, or by showDevicesFragment,
 * which clears it first. renewTokenRoutine stores the new access token and calls
 * scheduleTokenRenewal, which keeps a single pending job that runs runTokenRenewalJob later. All
 * shared state sits in the default SharedPreferences, under keys such as token, rToken, darkTheme
 * and the language keys.
 */
package br.tv.cdn.nvr

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Bundle
import android.os.StrictMode
import android.view.MenuItem
import android.widget.ImageView
import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.preference.PreferenceManager
import br.com.francanetrc.nuv.mobile1.R
import br.tv.cdn.nvr.auth.AuthService
import br.tv.cdn.nvr.auth.LoginFragment
import br.tv.cdn.nvr.device.CameraDTO
import br.tv.cdn.nvr.device.DeviceDTO
import br.tv.cdn.nvr.device.DeviceManufactureDTO
import br.tv.cdn.nvr.device.DeviceModelDTO
import br.tv.cdn.nvr.device.DeviceService
import br.tv.cdn.nvr.device.OrganizationSubscriptionsDTO
import br.tv.cdn.nvr.device.TribeSubscriptionDTO
import br.tv.cdn.nvr.mosaic.MosaicAdapter
import br.tv.cdn.nvr.notification.NotificationsFragment
import br.tv.cdn.nvr.records.RecordService
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.navigation.NavigationView
import java.util.Locale
import java.util.concurrent.Executors
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

/**
 * The app's only activity: it hosts every screen in nav_container, under the action bar, the
 * drawer and the bottom navigation. Members called on a bare MainActivity() use only their
 * Context argument.
 */
class MainActivity : AppCompatActivity() {

    /**
     * Both are assigned from the layout in onCreate; reading either before that throws
     * UninitializedPropertyAccessException.
     */
    lateinit var drawerLayout: DrawerLayout
    lateinit var navView: NavigationView
    /**
     * The one pending renewal coroutine. scheduleTokenRenewal cancels it before replacing it, so
     * renewals never pile up.
     */
    private var tokenRenewal: Job? = null

    /** What the mosaic refresh brings, in MosaicDataLoader's order. */
    data class MosaicDataUpdate(
        val cams: List<CameraDTO>,
        val devices: List<DeviceDTO>,
        val grids: ResponseGridDTO?,
        val models: List<DeviceModelDTO>,
        val manufactures: List<DeviceManufactureDTO>?,
        val subscriptionsTribe: TribeSubscriptionDTO?,
        val subscriptions: List<OrganizationSubscriptionsDTO>
    )

    /** The saved language (spinner coding 0 pt, 1 es, 2 en, 3 system) applies to every screen. */
    override fun attachBaseContext(base: Context) {
        val prefs = PreferenceManager.getDefaultSharedPreferences(base)
        // The device's own language: Locale's default follows the app's last choice (LocaleHelper).
        val system = android.content.res.Resources.getSystem().configuration.locales[0].language
        prefs.edit().putInt("systemDefaultLanguage", when (system) { "en" -> 1; "es" -> 2; else -> 0 }).apply()
        /**
         * Example: languageSet true with languageSelected 2 gives "en", and 3 gives the device
         * language. With languageSet false the selection is ignored and the device language is
         * used.
         */
        val language = if (prefs.getBoolean("languageSet", false)) {
            when (prefs.getInt("languageSelected", 0)) { 1 -> "es"; 2 -> "en"; 3 -> system; else -> "pt" }
        } else system
        super.attachBaseContext(LocaleHelper.createLocalizedContext(base, language))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        val prefs = PreferenceManager.getDefaultSharedPreferences(this)
        // Set before super.onCreate so AppCompat applies the chosen night mode to the first
        // inflation instead of recreating the activity afterwards.
        AppCompatDelegate.setDefaultNightMode(
            if (prefs.getBoolean("darkTheme", false)) AppCompatDelegate.MODE_NIGHT_YES else AppCompatDelegate.MODE_NIGHT_NO
        )
        super.onCreate(savedInstanceState)
        // Several screens make their network calls on the main thread.
        StrictMode.setThreadPolicy(StrictMode.ThreadPolicy.Builder().permitAll().build())
        setContentView(R.layout.activity_main)
        drawerLayout = findViewById(R.id.drawerLayout)
        navView = findViewById(R.id.navView)
        supportActionBar?.setDisplayShowCustomEnabled(true)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // Built here but not shown; it is handed to BottomNavListener together with the bar.
        val spinnerDialog = Dialog(this)
        spinnerDialog.setContentView(R.layout.spinner_layout)
        spinnerDialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        val bottomNav = findViewById<BottomNavigationView>(R.id.bottom_nav_view)
        bottomNav.setOnItemSelectedListener(BottomNavListener(spinnerDialog, this, bottomNav))

        val menu = navView.menu
        // Each of the three sections gets its own title text and index (0, 1, 2), so one listener
        // class serves them all.
        menu.findItem(R.id.nav_messages).setOnMenuItemClickListener(DrawerSectionListener(this, menu.findItem(R.id.nav_messages).title?.toString(), 0))
        menu.findItem(R.id.nav_users).setOnMenuItemClickListener(DrawerSectionListener(this, menu.findItem(R.id.nav_users).title?.toString(), 1))
        menu.findItem(R.id.nav_subscriptions).setOnMenuItemClickListener(DrawerSectionListener(this, menu.findItem(R.id.nav_subscriptions).title?.toString(), 2))
        // Notifications is opened directly and the drawer is closed; returning true consumes the
        // click.
        menu.findItem(R.id.nav_notifications).setOnMenuItemClickListener { showFragment(NotificationsFragment()); drawerLayout.closeDrawer(navView, true); true }
        menu.findItem(R.id.nav_profile).setOnMenuItemClickListener(DrawerProfileSettingsListener(this, 0))
        menu.findItem(R.id.nav_settings).setOnMenuItemClickListener(DrawerProfileSettingsListener(this, 1))

        // A token that expired while the app was closed is renewed before the first screen uses it;
        // a refresh token the service refuses ends the session, so the login screen comes first.
        if (!prefs.getString("rToken", "").isNullOrBlank() && hasInternetConnection(this)) runBlocking { runTokenRenewalJob(this@MainActivity) }
        // Only on a fresh start. After recreation the FragmentManager restores the current screen
        // itself, and replacing it here would discard that screen.
        if (savedInstanceState == null) {
            // A blank access token means there is no session, so login comes first; otherwise the
            // mosaic opens with initApp set.
            val first = if (prefs.getString("token", "").isNullOrBlank()) LoginFragment()
            else MosaicAdapter().apply { arguments = Bundle().apply { putBoolean("initApp", true) } }
            supportFragmentManager.beginTransaction().replace(R.id.nav_container, first, null).commit()
        }
    }

    /** Home pops the back stack, or opens the drawer on a top screen. */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            if (supportFragmentManager.backStackEntryCount > 0) supportFragmentManager.popBackStack()
            else drawerLayout.openDrawer(GravityCompat.START)
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    fun setActionBarTitle(title: String?) {
        supportActionBar?.title = title
    }

    /** The header logo in the action bar, until the organisation's own logo is loaded. */
    fun setupHeaderLogo(actionBar: ActionBar?) {
        val logo = ImageView(this)
        logo.setImageResource(R.drawable.logo_nuv_rect)
        actionBar?.setDisplayShowCustomEnabled(true)
        actionBar?.customView = logo
    }

    /** A section on the back stack; a no-op on an instance that was never started. */
    fun showFragment(fragment: Fragment) {
        if (!lifecycle.currentState.isAtLeast(Lifecycle.State.CREATED)) return
        runOnUiThread {
            // A commit after the state is saved would throw IllegalStateException, so the
            // transaction is dropped instead. The check runs on the UI thread, right before the
            // commit.
            if (!supportFragmentManager.isStateSaved) {
                supportFragmentManager.beginTransaction().replace(R.id.nav_container, fragment, null)
                    .addToBackStack(null).commit()
            }
        }
    }

    /** A top screen (live mosaic, devices): the back stack is cleared first. */
    fun showDevicesFragment(fragment: Fragment) {
        if (supportFragmentManager.isStateSaved) return
        // A null name with POP_BACK_STACK_INCLUSIVE pops every entry, so the new screen becomes
        // the root with nothing behind it.
        supportFragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
        supportFragmentManager.beginTransaction().replace(R.id.nav_container, fragment, null).commit()
    }

    fun hasInternetConnection(context: Context): Boolean = br.tv.cdn.nvr.hasInternetConnection(context)

    /** Re-downloads the cached lists and the recordings map on a worker thread. */
    fun updateData(context: Context) {
        val executor = Executors.newSingleThreadExecutor()
        // get() blocks the calling thread until UpdateDataTask finishes and rethrows any failure
        // wrapped in ExecutionException. A fresh single-thread executor is created for each call
        // and shut down afterwards.
        executor.submit(UpdateDataTask(this, context, Ref.ObjectRef<Any>())).get()
        executor.shutdown()
    }

    fun refreshData(context: Context) = updateData(context)

    /** Clears the session (the logo URL stays) and restarts on the login screen. */
    fun logout(context: Context?) {
        val ctx = context ?: return
        val prefs = PreferenceManager.getDefaultSharedPreferences(ctx)
        val url = prefs.getString("logoUrl", "")
        // SharedPreferences applies clear() before the other edits of the same editor, whatever
        // their order, so logoUrl is written back after everything else is removed.
        prefs.edit().clear().putString("logoUrl", url).apply()
        // CLEAR_TASK with NEW_TASK replaces the whole task with a new MainActivity. That activity
        // finds no token or rToken, skips renewal and opens LoginFragment.
        ctx.startActivity(Intent(ctx, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        })
    }

    /**
     * coroutineScope returns only when every coroutine that MosaicDataLoader.load starts in it has
     * finished, and a failure in one cancels the others.
     */
    suspend fun getMosaicData(deviceService: DeviceService, nvrURL: String): MosaicDataUpdate =
        coroutineScope { MosaicDataLoader(deviceService, nvrURL).load(this) }

    /** Camera id -> whether it has recordings. */
    suspend fun getRecordData(context: Context, cams: List<CameraDTO>): MutableMap<Int, Boolean> {
        val token = PreferenceManager.getDefaultSharedPreferences(context).getString("token", "") ?: ""
        val result = mutableMapOf<Int, Boolean>()
        // loadRecordAvailability fills result from inside the scope, and the map is returned only
        // after all of that scope's children are done.
        coroutineScope { loadRecordAvailability(cams, result, RecordService(context), token) }
        return result
    }

    /** Trades the refresh token for a new access token; forced or not, a session is needed. */
    suspend fun renewTokenRoutine(isForceRenew: Boolean) {
        val prefs = PreferenceManager.getDefaultSharedPreferences(this)
        val rToken = prefs.getString("rToken", "") ?: ""
        // Example: a forced call with a refresh token but no access token still renews. An
        // unforced call with no access token (session ended) does nothing, and without a refresh
        // token nothing ever renews.
        if (rToken.isBlank() || (!isForceRenew && prefs.getString("token", "").isNullOrBlank())) return
        // A response without data leaves the stored token as it is and schedules nothing, so the
        // renewal chain stops there.
        AuthService(this).getAccessToken(rToken).data?.let {
            prefs.edit().putString("token", it.accessToken).apply()
            scheduleTokenRenewal(it.expirationTime)
        }
    }

    /** The scheduled renewal runs again at nine tenths of the new token's expiration_time (seconds); it ends with the activity. */
    fun scheduleTokenRenewal(expirationTime: Int) {
        tokenRenewal?.cancel()
        // Example: expirationTime 3600 waits 3,240,000 ms, which is 54 minutes. The Int times Long
        // product is a Long, so large values do not overflow. lifecycleScope cancels the job when
        // the activity is destroyed.
        tokenRenewal = lifecycleScope.launch { delay(expirationTime * 900L); runTokenRenewalJob(this@MainActivity) }
    }
}

/** Whether the device has a network that reaches the internet. */
fun hasInternetConnection(context: Context): Boolean {
    val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    // No active network, or one with no reported capabilities, counts as offline.
    val caps = cm.getNetworkCapabilities(cm.activeNetwork) ?: return false
    // Only the declared internet capability is checked, not whether the connection was validated.
    return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
}
