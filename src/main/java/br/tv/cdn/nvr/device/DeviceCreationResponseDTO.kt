/*
 * Holds a device with its model and its hls and rtsp strings, none of them nullable.
 */
package br.tv.cdn.nvr.device

import br.tv.cdn.nvr.model.ModelDTO

data class DeviceCreationResponseDTO(
    val id: Int,
    val name: String,
    val model: ModelDTO,
    val hls: String,
    val rtsp: String
)
