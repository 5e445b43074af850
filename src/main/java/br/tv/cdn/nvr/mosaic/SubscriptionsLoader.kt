/*
 * Fetches the tribes subscription with the adapter's token, and loadSubscriptions runs that
 * request on the IO dispatcher, suspending until it returns.
 */
package br.tv.cdn.nvr.mosaic

import br.tv.cdn.nvr.device.DeviceService
import kotlinx.coroutines.withContext
import kotlinx.coroutines.Dispatchers

internal class SubscriptionsLoader(
    private val deviceService: DeviceService,
    private val adapter: MosaicAdapter
) {

    /**
     * adapter.token must be set before this runs, or the !! throws NullPointerException.
     */
    suspend operator fun invoke() =
        deviceService.getTribesSubscription(adapter.token!!)
}

/** The organization's subscriptions, fetched off the main thread. */
internal suspend fun loadSubscriptions(deviceService: DeviceService, adapter: MosaicAdapter) =
    withContext(Dispatchers.IO) { SubscriptionsLoader(deviceService, adapter)() }
