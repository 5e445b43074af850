/*
 * Carries camera ids as one string, serialized to JSON under the key camera_ids.
 */
package br.tv.cdn.nvr

import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper

data class GridDTO(
    @JsonProperty("camera_ids")
    val cameraIds: String?
) {
    fun toJson(): String {
        return jacksonObjectMapper().writeValueAsString(this)
    }
}
