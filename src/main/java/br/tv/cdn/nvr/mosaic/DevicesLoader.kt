/*
 * Calls the device service's all with the adapter's token; a null token throws.
 */
package br.tv.cdn.nvr.mosaic

import br.tv.cdn.nvr.device.DeviceService

internal class DevicesLoader(
    private val deviceService: DeviceService,
    private val adapter: MosaicAdapter
) {

    suspend operator fun invoke() =
        deviceService.all(adapter.token!!)

}
