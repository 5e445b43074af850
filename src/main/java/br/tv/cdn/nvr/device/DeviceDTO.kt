/*
 * Carries one device record as JSON: Jackson maps the snake_case keys in @JsonProperty onto
 * camelCase properties, with the model nested as a ModelDTO, and toJson writes the record back
 * out.
 */
package br.tv.cdn.nvr.device

import br.tv.cdn.nvr.model.ModelDTO
import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper

data class DeviceDTO(
    val id: Int,
    var name: String,
    val model: ModelDTO?,
    val hls: String?,
    @JsonProperty("host_v6")
    var hostV6: String?,
    @JsonProperty("hls_range")
    val hlsRange: String?,
    @JsonProperty("mp4_export")
    val mp4Export: String?,
    @JsonProperty("model_id")
    var modelId: Int?,
    @JsonProperty("is_active")
    var isActive: Boolean?,
    @JsonProperty("created_at")
    val createdAt: String?,
    @JsonProperty("updated_at")
    val updatedAt: String?,
    @JsonProperty("owner_tribe_id")
    val ownerTribeId: String?,
    var rtsp: String?,
    var host: String?,
    var port: String?,
    var dDns: String?,
    var user: String?,
    var password: String?,
    var longitude: Double?,
    var latitude: Double?
) {
    /**
     * A new Kotlin-aware mapper is built on each call, and null properties are written as JSON
     * null rather than dropped.
     */
    fun toJson(): String {
        return jacksonObjectMapper().writeValueAsString(this)
    }
}
