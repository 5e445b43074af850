/*
 * Holds one notification's title, text and read flag; toJson serializes it with Jackson.
 */
package br.tv.cdn.nvr.notification

import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper

data class NotificationDTO (
    val read: Boolean,
    val text: String,
    val title: String,
){
    fun toJson(): String{
        return jacksonObjectMapper().writeValueAsString(this)
    }

}
