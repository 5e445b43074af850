/*
 * Groups three mutable lists of ObjectSubscriptionDTO under total, available and used; toJson
 * writes each list as a JSON array.
 */
package br.tv.cdn.nvr.device

import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper

data class TribeSubscriptionDTO(
    val total: MutableList<ObjectSubscriptionDTO>,
    val available: MutableList<ObjectSubscriptionDTO>,
    val used: MutableList<ObjectSubscriptionDTO>
){
    fun toJson(): String {
        return jacksonObjectMapper().writeValueAsString(this)
    }
}
