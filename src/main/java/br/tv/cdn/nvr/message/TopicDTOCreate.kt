/*
 * Request body holding only a topic title; toJson serializes it to an object with a single title
 * key.
 */
package br.tv.cdn.nvr.message

import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper

data class TopicDTOCreate(
    var title: String
) {
    fun toJson(): String {
        val mapper: ObjectMapper = jacksonObjectMapper()
        return mapper.writeValueAsString(this)
    }
}
