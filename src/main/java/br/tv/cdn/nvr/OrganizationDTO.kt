/*
 * Organization record mapped by Jackson. Snake_case JSON keys map to camelCase properties, and any
 * key not declared is kept in a side map and written back at top level, so unknown fields survive
 * a round trip.
 */
package br.tv.cdn.nvr

import com.fasterxml.jackson.annotation.JsonAnyGetter
import com.fasterxml.jackson.annotation.JsonAnySetter
import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper

data class OrganizationDTO(
    val name: String?,
    @JsonProperty("color_primary") val colorPrimary: String?,
    val id: Int,
    @JsonProperty("is_active") val isActive: Boolean?,
    @JsonProperty("domain") val domain: String?,
    @JsonProperty("created_at") val createdAt: String?,
    @JsonProperty("updated_at") val updatedAt: String?,
    private val additionalFields: MutableMap<String, Any?> = mutableMapOf()
) {
    @JsonAnyGetter
    fun getAdditionalFields(): Map<String, Any?> = additionalFields

    /**
     * Jackson calls this for each unmatched key. For example, {"logo":"x"} stores "logo" to "x",
     * and a repeated key overwrites the earlier value.
     */
    @JsonAnySetter
    fun setAdditionalField(name: String, value: Any?) {
        additionalFields[name] = value
    }

    fun toJson(): String {
        // A new mapper is built on every call.
        val mapper = jacksonObjectMapper()
        return mapper.writeValueAsString(this)
    }
}
