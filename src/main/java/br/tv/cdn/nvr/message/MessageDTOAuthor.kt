/*
 * Carries the same fields and JSON keys as MessageDTO but as a separate type, written out by
 * toJson with a freshly built Jackson mapper.
 */
package br.tv.cdn.nvr.message

import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper

data class MessageDTOAuthor(
    val id: String,
    var message: String,
    @JsonProperty("response_to")
    val responseTo: String?,
    @JsonProperty("mural_id")
    val muralId: String?,
    @JsonProperty("number_of_responses")
    val numberOfResponses: Int?,
    @JsonProperty("created_at")
    val createdAt: String?,
    @JsonProperty("updated_at")
    val updatedAt: String?,
    @JsonProperty("created_by")
    val createdBy: String?
) {
    /**
     * Annotated fields appear under their snake_case names, such as created_by, in the output.
     */
    fun toJson(): String {
        return jacksonObjectMapper().writeValueAsString(this)
    }
}
