/*
 * Fetches device manufacturers with the adapter's token, and loadManufactures wraps this loader so
 * the request runs on the IO dispatcher.
 */
package br.tv.cdn.nvr.mosaic

import br.tv.cdn.nvr.device.DeviceService
import kotlinx.coroutines.withContext
import kotlinx.coroutines.Dispatchers

internal class ManufacturesLoader(
    private val deviceService: DeviceService,
    private val adapter: MosaicAdapter
) {

    /**
     * Throws NullPointerException if the adapter has no token yet.
     */
    suspend operator fun invoke() =
        deviceService.getDeviceManufactures(adapter.token!!)
}

/** The manufacturers, fetched off the main thread. */
internal suspend fun loadManufactures(deviceService: DeviceService, adapter: MosaicAdapter) =
    withContext(Dispatchers.IO) { ManufacturesLoader(deviceService, adapter)() }
