/*
 * Declares the Retrofit endpoints of the authentication API, relative to the base URL of the
 * Retrofit that creates it. Each is a suspend call returning the raw Response, so callers inspect
 * status codes and error bodies themselves.
 */
package br.tv.cdn.nvr.auth

import br.tv.cdn.nvr.user.User
import retrofit2.Response
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.Header
import retrofit2.http.POST

interface AuthClient {
    @POST("access-token/")
    @FormUrlEncoded
    suspend fun requestAccessToken(@Field("") username: String): Response<AccessTokenDTO>

    @POST("login/test-token")
    suspend fun testToken(@Header("Authorization") auth: String): Response<User>

    @POST("login/refresh-token")
    @FormUrlEncoded
    suspend fun refreshToken(
        @Field("username") username: String,
        @Field("password") password: String
    ): Response<RefreshToken>
}
