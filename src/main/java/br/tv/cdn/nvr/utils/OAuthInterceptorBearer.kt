/*
 * OkHttp interceptor that stamps one fixed bearer token on every outgoing request.
 */
package br.tv.cdn.nvr.utils

import okhttp3.Interceptor
import okhttp3.Response

/**
 * Adds the access token as "Authorization: Bearer <token>" to every request of the client.
 */
class OAuthInterceptorBearer(private val accessToken: String) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        // header replaces any existing Authorization value instead of adding a second one.
        return chain.proceed(chain.request().newBuilder().header("Authorization", "Bearer $accessToken").build())
    }
}
