/*
 * Carries a camera's complete state for an update, including its stream addresses, access flags
 * and creation and update timestamps, and serializes it to JSON with Jackson's Kotlin mapper.
 */
package br.tv.cdn.nvr.device

import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper

data class CameraDTOUpdate(
    var number: Int,

    @JsonProperty("is_active")
    var isActive: Boolean?,
    var rtsp: String?,

    var title: String?,

    @JsonProperty("subscription_id")
    var subscriptionId: Int?,

    val id: Int,

    val live: Boolean?,

    var hls: String?,

    @JsonProperty("hls_shift")
    val hlsShift: String?,

    var mp4: String?,

    @JsonProperty("is_movement_detection")
    var isMovementDetection: Boolean?,

    @JsonProperty("is_rtmp")
    var isRtmpSource: Boolean?,

    @JsonProperty("device_id")
    var deviceId: Int?,

    @JsonProperty("just_admins_can_access")
    var justAdminsCanAccess: Boolean?,

    @JsonProperty("system_admins_can_access")
    var systemAdminsCanAccess: Boolean?,

    @JsonProperty("created_at")
    val createdAt: String?,

    @JsonProperty("updated_at")
    val updatedAt: String?,

) {
    /**
     * A fresh mapper is used per call, and null properties such as hls or mp4 are written as JSON
     * nulls rather than left out.
     */
    fun toJson(): String {
        return jacksonObjectMapper().writeValueAsString(this)
    }
}
