package br.tv.cdn.nvr.user

import com.fasterxml.jackson.annotation.JsonProperty

/** Body of a new favourite. */
data class FavoritesAddDTO(@JsonProperty("camera_id") val cameraId: Int?)
