/*
 * The steps run strictly in order. setup must finish first because updateGridMap reads the cams it
 * sets, and OnCreateLoadJob then reuses the same editor, Gson and DeviceService. Without a context
 * the load ends before any request is made. Everything up to the final block runs on the caller's
 * dispatcher; only the fragment swap moves to the main thread.
 */
package br.tv.cdn.nvr.mosaic

import androidx.preference.PreferenceManager
import br.com.francanetrc.nuv.mobile1.R
import br.tv.cdn.nvr.MainActivity
import br.tv.cdn.nvr.auth.AuthService
import br.tv.cdn.nvr.device.DeviceService
import com.google.gson.Gson
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The start-up load of the mosaic, on a worker thread: the lists and the grid (cached in the
 * preferences), the recordings map, then the user's and the organization's data. The mosaic is
 * then shown again from the cache, now with the user's grid.
 */
class MosaicLoadCoroutine(
    private val adapter: MosaicAdapter,
    private val activity: MainActivity
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val context = adapter.context ?: return
        val deviceService = DeviceService(context)
        val editor = PreferenceManager.getDefaultSharedPreferences(context).edit()
        val gson = Gson()
        // The adapter's current gridDto is the fallback that gets cached when the service returns
        // no grid.
        adapter.setup(deviceService, editor, gson, adapter.gridDto)
        adapter.updateGridMap(activity)
        OnCreateLoadJob(AuthService(context), adapter.token, adapter, editor, "https://cdn.example", gson, deviceService).run()
        withContext(Dispatchers.Main) {
            // Only while this mosaic is still the screen: not over one opened in the meantime.
            val manager = if (adapter.isAdded) adapter.parentFragmentManager else return@withContext
            // Committing after the state is saved would throw, so the swap is skipped instead.
            if (manager.isStateSaved) return@withContext
            // Pending transactions run first, so the back-stack count and the container's fragment
            // reflect navigation that was already queued.
            manager.executePendingTransactions()
            // A new MosaicAdapter replaces this one only when nothing is stacked and this adapter
            // still fills nav_container.
            if (manager.backStackEntryCount == 0 && manager.findFragmentById(R.id.nav_container) === adapter) {
                manager.beginTransaction().replace(R.id.nav_container, MosaicAdapter(), null).commit()
            }
        }
    }
}
