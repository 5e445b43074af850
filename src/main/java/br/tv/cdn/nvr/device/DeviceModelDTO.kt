/*
 * Holds a device model record tied to a manufacturer by id and writes it as JSON.
 */
package br.tv.cdn.nvr.device

import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper

/**
 * Only type can be reassigned after construction.
 */
class DeviceModelDTO(
    val id: Int?,
    val name: String?,
    @JsonProperty("manufacturer_id")
    val manufacturerId: Int?,
    var type: String?,
    @JsonProperty("created_at")
    val createdAt: String?,
    @JsonProperty("updated_at")
    val updatedAt: String?
) {
    fun toJson() : String = jacksonObjectMapper().writeValueAsString(this)
}
