/*
 * Loads seven data sets for one site at the same time and bundles them into one MosaicDataUpdate.
 * Every request starts before any await, so the requests run in parallel.
 */
package br.tv.cdn.nvr

import br.tv.cdn.nvr.MainActivity.MosaicDataUpdate
import br.tv.cdn.nvr.device.DeviceService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

class MosaicDataLoader(
    private val deviceService: DeviceService,
    private val siteId: String
) {
    /**
     * The caller's scope owns the child jobs. If any request fails, its await rethrows the
     * exception and no update is returned.
     */
    suspend fun load(scope: CoroutineScope): MosaicDataUpdate {
        val cams = scope.async { deviceService.getAllCams(siteId) }
        val devices = scope.async { deviceService.all(siteId) }
        val grids = scope.async { deviceService.getGrid(siteId) }
        val models = scope.async { deviceService.getDeviceModels(siteId) }
        val manufactures = scope.async { deviceService.getDeviceManufactures(siteId) }
        val subscriptionsTribe = scope.async { deviceService.getTribesSubscriptionOne(siteId) }
        val subscriptions = scope.async { deviceService.getTribesSubscription(siteId) }

        // Arguments are passed by position, so their order must match the constructor's parameter
        // order.
        return MainActivity.MosaicDataUpdate(
            cams.await(),
            devices.await(),
            grids.await(),
            models.await(),
            manufactures.await(),
            subscriptionsTribe.await(),
            subscriptions.await()
        )
    }
}
