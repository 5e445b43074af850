/*
 * Holds an optional subscription id and quantity; toJson serializes them using a new Jackson
 * Kotlin mapper on each call.
 */
package br.tv.cdn.nvr.device

import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper

class ObjectSubscriptionDTO (
    @JsonProperty("subscription_id")
    val subscriptionId: Int?=null,
    val quantity: Int?=null
) {
    fun toJson():String{
        return jacksonObjectMapper().writeValueAsString(this)
    }
}
