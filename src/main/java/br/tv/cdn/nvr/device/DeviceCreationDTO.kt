/*
 * Holds the fields sent to register a device and serializes itself to JSON with Jackson.
 */
package br.tv.cdn.nvr.device

import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper

/**
 * Data utilizada para cadastrar um device
 *
 */
data class DeviceCreationDTO(
    val name: String,
    val dDns: String,
    val host: String,
    val port: Int,
    val user: String,
    val password: String,
    val modelId: Int
) {

    fun toJson():String {
       // A new mapper is built on each call.
       return jacksonObjectMapper().writeValueAsString(this)
    }
}
