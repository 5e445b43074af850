/*
 * Holds one camera record read from JSON, mapping snake_case keys onto Kotlin properties, and can
 * write itself back out as a JSON string.
 */
package br.tv.cdn.nvr.device

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper

/**
 * Unknown keys in the incoming JSON are skipped instead of making parsing fail.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
data class CameraDTO(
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
    var rtmp: String?,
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
    val updatedAt: String?
) {

    fun toJson(): String {

        // A new Kotlin-aware mapper is built on every call, so repeated calls pay its setup cost
        // each time.
        val objectMapper = jacksonObjectMapper()
        // Serializes all of this instance's properties into one JSON string.
        val json = objectMapper.writeValueAsString(this)
        return json
    }
}
