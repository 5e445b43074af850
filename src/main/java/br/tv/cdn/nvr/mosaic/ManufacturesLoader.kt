package br.tv.cdn.nvr.mosaic

import br.tv.cdn.nvr.device.DeviceService

internal class ManufacturesLoader(
    private val deviceService: DeviceService,
    private val adapter: MosaicAdapter
) {

    /**
     * A null adapter token throws NullPointerException here, before any request is made.
     */
    suspend operator fun invoke() =
        deviceService.getDeviceManufactures(adapter.token!!)
}
