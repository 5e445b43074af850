/*
 * Fetches the signed-in user's data with the bearer token and hands the result to ResourceJob on
 * the main dispatcher. A CustomizeService is built only while the adapter has a context. Otherwise
 * ResourceJob gets null and skips the organization lookup.
 */
package br.tv.cdn.nvr.mosaic

import android.content.SharedPreferences
import br.tv.cdn.nvr.CustomizeService
import br.tv.cdn.nvr.auth.AuthService
import br.tv.cdn.nvr.device.DeviceService
import com.google.gson.Gson
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class OnCreateLoadJob(
    private val authService: AuthService,
    private val token: String?,
    private val adapter: MosaicAdapter,
    private val editor: SharedPreferences.Editor,
    private val baseUrl: String,
    private val gson: Gson,
    private val deviceService: DeviceService
) {
    suspend fun run() {
        val response = authService.getUserData("Bearer $token")
        val customizeService = if (adapter.context != null) {
            CustomizeService()
        } else {
            null
        }
        // ResourceJob touches views and fragment transactions, so it runs on Main. The request
        // above runs on the caller's dispatcher.
        withContext(Dispatchers.Main) {
            ResourceJob(
                response,
                adapter,
                editor,
                baseUrl,
                customizeService,
                gson,
                deviceService
            ).run()
        }
    }
}
