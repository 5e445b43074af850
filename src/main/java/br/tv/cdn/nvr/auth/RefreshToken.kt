/*
 * Gson-mapped refresh token and its token type; only the token has a getter.
 */
package br.tv.cdn.nvr.auth

import com.google.gson.annotations.SerializedName

data class RefreshToken(
    @SerializedName("refresh_token") private var refreshToken: String,
    @SerializedName("token_type") private var tokenType: String,

    ){
    fun getRefreshToken(): String {
        return refreshToken
    }
}
