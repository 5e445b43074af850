/*
 * Calls getTribesSubscriptionOne with the adapter's token, and loadSubscriptionsTribe moves that
 * call onto the IO dispatcher, suspending the caller until it returns.
 */
package br.tv.cdn.nvr.mosaic

import br.tv.cdn.nvr.device.DeviceService
import kotlinx.coroutines.withContext
import kotlinx.coroutines.Dispatchers

internal class SubscriptionsTribeLoader(
    private val deviceService: DeviceService,
    private val adapter: MosaicAdapter
) {


    /**
     * A null adapter token throws NullPointerException here, inside the IO context.
     */
    suspend operator fun invoke() =
        deviceService.getTribesSubscriptionOne(adapter.token!!)
}

/** The tribe's subscription counts, fetched off the main thread. */
internal suspend fun loadSubscriptionsTribe(deviceService: DeviceService, adapter: MosaicAdapter) =
    withContext(Dispatchers.IO) { SubscriptionsTribeLoader(deviceService, adapter)() }
