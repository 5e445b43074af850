/*
 * Grid response record mapped by Jackson. All fields are nullable strings, with snake_case keys
 * such as "camera_ids" mapped to cameraIds, and toJson writes them back using the same keys.
 */
package br.tv.cdn.nvr

import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper

data class ResponseGridDTO(
    @JsonProperty("camera_ids") val cameraIds: String?,
    val id: String?,
    @JsonProperty("type_of_player") val typeOfPlayer: String?,
    @JsonProperty("user_id") val userId: String?,
    @JsonProperty("created_at") val createdAt: String?,
    @JsonProperty("updated_at") val updatedAt: String?
) {
    fun toJson(): String {
        val mapper = jacksonObjectMapper()
        return mapper.writeValueAsString(this)
    }
}
