package br.tv.cdn.nvr.user

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty

/** One of the user's favourite cameras. */
@JsonIgnoreProperties(ignoreUnknown = true)
data class FavoriteDTO(
    val id: Int?,
    @JsonProperty("camera_id") val cameraId: Int?
)
