/*
 * Holds one mural record for JSON with Jackson: the optional fields use snake_case keys through
 * @JsonProperty, and toJson gives the string form that PostDetails parses back from its arguments.
 */
package br.tv.cdn.nvr.message

import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper

data class MuralDTO(
    val id: String,
    var title: String,
    var description: String,
    var type: String,
    @JsonProperty("mural_category_id")
    val muralCategoryId: String?,
    @JsonProperty("updated_at")
    val updatedAt: String?,
    @JsonProperty("created_at")
    val createdAt: String?,
    @JsonProperty("created_by")
    val createdBy: String?,
    @JsonProperty("number_of_messages")
    val numberOfMessages: String?) {
    /**
     * Builds a new Kotlin-aware Jackson mapper on every call.
     */
    fun toJson():String{
        val mapper = jacksonObjectMapper()
        val json = mapper.writeValueAsString(this)
        return json
    }
}
