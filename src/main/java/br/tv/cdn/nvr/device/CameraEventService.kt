/*
 * Asks the remote API whether a device has event monitoring and adds a bearer token to every
 * request. The token is read once from default shared preferences when the service is built. The
 * Retrofit client is built per instance. hasEvent creates the API proxy on each call and turns any
 * thrown error or unsuccessful reply into false.
 */
package br.tv.cdn.nvr.device

import android.content.Context
import androidx.preference.PreferenceManager
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class CameraEventService(context: Context) {
    /**
     * Read only at construction, so a token saved later is not seen by this instance.
     */
    private val token: String? = PreferenceManager.getDefaultSharedPreferences(context)
        ?.getString("token", "")
    // Configura Retrofit com baseURL e interceptor de autenticação
    private val retrofit = Retrofit.Builder()
        .baseUrl("https://cloud.example/api/nvr-edge/v1/")
        .addConverterFactory(GsonConverterFactory.create())
        .client(
            OkHttpClient.Builder()
                .addInterceptor { chain ->
                    val original = chain.request()
                    val request = original.newBuilder()
                        .addHeader("Authorization", "Bearer $token")
                        .build()
                    chain.proceed(request)
                }
                .build()
        )
        .build()
    suspend fun hasEvent(deviceId: Int) :Boolean {
        val cameraEventAPI = retrofit.create(CameraEventAPI::class.java)

        // An exception from the call returns false at once, so callers cannot tell a network error
        // from a plain "no".
        val response= try {
             cameraEventAPI.checkEventMonitoring(deviceId)
        } catch (e:Exception) {
            return false;
        }

        // Verifica se a resposta foi bem-sucedida
        return try {
            if (response.isSuccessful) {
                // The body may be null. Comparing with true maps both null and false to false.
                response.body() == true
            } else {
                false
            }
        } catch (e: Exception) {
            false
        }
    }


}
