/*
 * Fetches cameras from the device service with the adapter's token, which must be non-null.
 */
package br.tv.cdn.nvr.mosaic

import br.tv.cdn.nvr.device.DeviceService

internal class CamsLoader(
    private val deviceService: DeviceService,
    private val adapter: MosaicAdapter
) {

    suspend operator fun invoke() =
        deviceService.getAllCams(adapter.token!!)

}
