/*
 * Holds the fields for creating a device, and toJson writes them with the same snake_case keys as
 * DeviceDTO.
 */
package br.tv.cdn.nvr.device

import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper

/**
 * Null properties are left out of the JSON, but longitude and latitude are non-null, so they
 * always appear.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
data class DeviceDTOCreate(
    var name: String?,
    @JsonProperty("host_v6")
    val hostV6: String?,
    @JsonProperty("model_id")
    var modelId: Int?,
    @JsonProperty("is_active")
    var isActive: Boolean?,
    val host: String?,
    val port: String?,
    val dDns: String?,
    val user: String?,
    var password: String?,
    val longitude: Double,
    val latitude: Double
) {
    fun toJson(): String {
        return jacksonObjectMapper().writeValueAsString(this)
    }
}
