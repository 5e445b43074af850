/*
 * Jackson-mapped record of an organization's subscription: snake_case JSON keys map to camelCase
 * properties, unknown keys are skipped on read, and every field is nullable, so missing keys come
 * back as null.
 */
package br.tv.cdn.nvr.device

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper

@JsonIgnoreProperties(ignoreUnknown = true)
data class OrganizationSubscriptionsDTO(val value : Int?, val name : String?, val id : Int?,
                                        @JsonProperty("created_at")
                                        val createdAt : String?,
                                            @JsonProperty("updated_at")
                                        val updatedAt : String?,
                                        @JsonProperty("organization_id")
                                        val organizationID : Int?) {
    /**
     * Builds a new Kotlin-aware mapper on each call; with default settings, null fields are
     * written as JSON null.
     */
    fun toJson(): String {
        return jacksonObjectMapper().writeValueAsString(this)
    }
}
