/*
 * Holds one recording period of a camera, read from and written to JSON with Jackson, using
 * snake_case names for the camera and timestamp fields.
 */
package br.tv.cdn.nvr.records

import com.fasterxml.jackson.annotation.JsonAnySetter
import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper

data class RecordsDTO(
    val id: Int,
    @JsonProperty("camera_id") val cameraId: String?,
    var start: String?,
    var end: String?,
    @JsonProperty("created_at") val createdAt: String?,
    @JsonProperty("updated_at") val updatedAt: String?
) {
    // Accepts and ignores any unknown JSON properties
    @JsonAnySetter
    fun set (name: String, value: Any?) {

    }

    /**
     * Builds a new Kotlin-aware mapper on every call.
     */
    fun toJson(): String {
        val objectMapper = jacksonObjectMapper()
        return objectMapper.writeValueAsString(this)
    }
}
