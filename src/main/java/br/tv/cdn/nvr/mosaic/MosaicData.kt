/*
 * Groups the camera, device and model lists with a grid response that may be null into one
 * immutable value.
 */
package br.tv.cdn.nvr.mosaic

import br.tv.cdn.nvr.ResponseGridDTO
import br.tv.cdn.nvr.device.CameraDTO
import br.tv.cdn.nvr.device.DeviceDTO
import br.tv.cdn.nvr.device.DeviceModelDTO

data class MosaicData(
    val cams: List<CameraDTO>,
    val devices: List<DeviceDTO>,
    val grids: ResponseGridDTO?,
    val models: List<DeviceModelDTO>
)
