/*
 * Jackson model of one camera event. Snake_case keys map through JsonProperty, and the empty
 * any-setter accepts unknown keys and drops them instead of failing the read.
 */
package br.tv.cdn.nvr.records

import com.fasterxml.jackson.annotation.JsonAnySetter
import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper

data class EventsDTO(
    val id : Int,
    @JsonProperty("event_type") val eventType : String?,
    @JsonProperty("camera_id") val cameraId : String?,
    var start : String?,
    var end : String?,
    @JsonProperty("created_at") val createdAt : String?,
    @JsonProperty("updated_at") val updatedAt : String?,
) {
    @JsonAnySetter
    fun set(name: String, value: Any?) {
    }

    /**
     * Serializes with a new mapper on each call.
     */
    fun toJson(): String {
        return jacksonObjectMapper().writeValueAsString(this)
    }
}
