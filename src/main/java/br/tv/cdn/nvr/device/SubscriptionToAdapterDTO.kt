/*
 * Subscription count record whose subscription_id key maps to subscriptionId; toJson serializes it
 * with a newly built Kotlin-aware mapper.
 */
package br.tv.cdn.nvr.device

import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper

data class SubscriptionToAdapterDTO(
    @JsonProperty("subscription_id")
    val subscriptionId: Int?,
    val total: Int?,
    val available: Int?,
    val used: Int?
) {
    fun toJson(): String {
        return jacksonObjectMapper().writeValueAsString(this)
    }
}
