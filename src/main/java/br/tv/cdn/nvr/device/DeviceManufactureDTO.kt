/*
 * Holds a manufacturer record and writes it as JSON.
 */
package br.tv.cdn.nvr.device

import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper

class DeviceManufactureDTO(
    val id: Int?,
    val name: String?,
    @JsonProperty("created_at")
    val createdAt: String?,
    @JsonProperty("updated_at")
    val updatedAt: String?
) {
    /**
     * Timestamp keys come out in snake_case, and null fields are kept as null.
     */
    fun toJson() : String = jacksonObjectMapper().writeValueAsString(this)
}
