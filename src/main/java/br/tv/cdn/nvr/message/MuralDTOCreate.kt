/*
 * Holds the fields of a new mural, without id, author, counts or timestamps; toJson serializes it
 * with the category under the mural_category_id key.
 */
package br.tv.cdn.nvr.message

import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper

data class MuralDTOCreate(
    var title: String,
    var description: String,
    var type: String,
    @JsonProperty("mural_category_id")
    val muralCategoryId: String?,
    )
{
    fun toJson():String{
        val mapper = jacksonObjectMapper()
        val json = mapper.writeValueAsString(this)
        return json
    }
}
