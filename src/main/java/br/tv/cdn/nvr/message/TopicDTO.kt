/*
 * Topic record read and written as JSON; the annotations map the keys created_at, updated_at and
 * owner_tribe_id to camelCase properties, and only id and title are non-nullable.
 */
package br.tv.cdn.nvr.message

import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper

data class TopicDTO(
    val id: String,
    var title: String,
    @JsonProperty("created_at")
    val createdAt: String?,
    @JsonProperty("updated_at")
    val updatedAt: String?,
    @JsonProperty("owner_tribe_id")
    val ownerTribeId: String?
) {
    fun toJson(): String {
        val mapper: ObjectMapper = jacksonObjectMapper()
        return mapper.writeValueAsString(this)
    }
}
