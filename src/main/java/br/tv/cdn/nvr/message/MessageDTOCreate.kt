/*
 * Holds only a message's text, reply target and mural, with no id, count or timestamps, and writes
 * them as JSON.
 */
package br.tv.cdn.nvr.message

import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper

data class MessageDTOCreate(
    var message: String,
    @JsonProperty("response_to")
    val responseTo: String?,
    @JsonProperty("mural_id")
    val muralId: String?,
) {
    /**
     * Output keys are message, response_to and mural_id.
     */
    fun toJson(): String {
        return jacksonObjectMapper().writeValueAsString(this)
    }
}
