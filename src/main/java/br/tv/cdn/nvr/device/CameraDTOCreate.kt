/*
 * Holds the nullable fields of a camera to be created and writes them out as a JSON string through
 * Jackson's Kotlin mapper. Any field left null still appears in the output as a JSON null.
 */
package br.tv.cdn.nvr.device

import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper

data class CameraDTOCreate(
    val number: Int?,

    @JsonProperty("is_active")
    var isActive: Boolean?,
    var rtsp: String?,

    var title: String?,

    @JsonProperty("is_rtmp")
    var isRtmpSource: Boolean?,

    @JsonProperty("subscription_id")
    var subscriptionId: Int?,

    @JsonProperty("just_admins_can_access")
    var justAdminsCanAccess: Boolean?,

    @JsonProperty("system_admins_can_access")
    var systemAdminsCanAccess: Boolean?,

    @JsonProperty("device_id")
    var deviceId: Int?,

    @JsonProperty("is_movement_detection")
    var isMovementDetection: Boolean?,


    ) {
    /**
     * A new mapper is built on every call, and the serialized result includes every constructor
     * property of this instance.
     */
    fun toJson(): String {
        return jacksonObjectMapper().writeValueAsString(this)
    }
}
