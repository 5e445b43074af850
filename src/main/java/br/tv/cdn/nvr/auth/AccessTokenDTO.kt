package br.tv.cdn.nvr.auth

import com.google.gson.annotations.SerializedName

/**
 * refreshToken is var so login can copy the original refresh token onto it.
 */
data class AccessTokenDTO(
    @field:SerializedName("refresh_token")
    var refreshToken: String,
    @field:SerializedName("access_token")
    val accessToken: String,
    @field:SerializedName("token_type")
    val tokenType: String,
    @field:SerializedName("expiration_time")
    val expirationTime: Int
) {
    /** The access token under the name the session renewal reads. */
    val token: String get() = accessToken
}
