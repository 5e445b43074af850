/*
 * Carries a device name and model id and turns them into a JSON body.
 */
package br.tv.cdn.nvr.device

import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper

/**
 * A null field is left out of the JSON rather than written as null.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
data class DeviceDTOGenericCreate(
    var name: String?,
    @JsonProperty("model_id")
    var modelId: Int?
) {
    fun toJson(): String = jacksonObjectMapper().writeValueAsString(this)
}
