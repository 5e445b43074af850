/*
 * Same fields and key mapping as the organization record, but without ignoreUnknown, so extra keys
 * are rejected unless the reading mapper disables that check.
 */
package br.tv.cdn.nvr.device

import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper

data class SubscriptionDTO(
    val value: Int?,
    val name: String?,
    val id : Int?,
    @JsonProperty("created_at")
    val createdAt: String?,
    @JsonProperty("updated_at")
    val updatedAt: String?,
    @JsonProperty("organization_id")
    val organizationID: Int?
) {
    fun toJson(): String {
        return jacksonObjectMapper().writeValueAsString(this)
    }
}
