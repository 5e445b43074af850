package br.tv.cdn.nvr.mosaic

import br.tv.cdn.nvr.device.DeviceService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

internal class MosaicDataLoader(
    private val deviceService: DeviceService,
    private val adapter: MosaicAdapter
) {

    /**
     * The requests run as children of the given scope, not of this call, so a failed request
     * follows that scope's cancellation rules and its exception is rethrown at await.
     */
    suspend operator fun invoke(scope: CoroutineScope): MosaicData {
        // All four requests are started first so they run in parallel, then awaited in order.
        val camsAsync = scope.async { CamsLoader(deviceService, adapter)() }
        val devicesAsync = scope.async { DevicesLoader(deviceService, adapter)() }
        val gridsAsync = scope.async { GridsLoader(deviceService, adapter)() }
        val modelsAsync = scope.async { ModelsLoader(deviceService, adapter)() }
        return MosaicData(
            cams = camsAsync.await(),
            devices = devicesAsync.await(),
            grids = gridsAsync.await(),
            models = modelsAsync.await()
        )
    }
}

/** Cameras, devices, grid and models of the signed-in user, loaded in parallel. */
suspend fun MosaicAdapter.getMosaicData(service: DeviceService): MosaicData =
    coroutineScope { MosaicDataLoader(service, this@getMosaicData)(this) }
