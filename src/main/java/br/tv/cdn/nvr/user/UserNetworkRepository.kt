/*
 * Sends user-account requests to two REST APIs through two Retrofit clients that share one OkHttp
 * client, which adds the access token as a bearer header. Listing users and fetching the current
 * user go to the edge API; creating, updating, changing a password, deleting and looking up one
 * user go to the origin API. Each method awaits its suspend call and returns the response body for
 * a 2xx status. A non-2xx status, a missing body or any thrown exception yields null, or an empty
 * list from listAll.
 */
package br.tv.cdn.nvr.user

import android.content.Context
import androidx.preference.PreferenceManager
import br.tv.cdn.nvr.utils.OAuthInterceptorBearer
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class UserNetworkRepository (context : Context , accessToken  : String): UserRepository {
    private val originClient: ROUserClient
    private val edgeClient: ROUserClient
    // Builds the Retrofit clients for the origin and edge APIs.
    init {
        PreferenceManager.getDefaultSharedPreferences(context)
        // Both Retrofit instances use this client, so every request carries the same token; the
        // token is fixed at construction.
        val client = OkHttpClient.Builder().addInterceptor(OAuthInterceptorBearer(accessToken))
            .build()
        val OriginRetrofit  = Retrofit.Builder()
            .baseUrl("https://nvr.provider.example/api/nvr-origin/v1/")
                .client(client)
            .addConverterFactory(GsonConverterFactory.create())
                .build()

        val EdgeRetrofit  = Retrofit.Builder()
            .baseUrl("https://nvr.provider.example/api/nvr-edge/v1/")
            .client(client)

            .addConverterFactory(GsonConverterFactory.create())
            .build()

        originClient = OriginRetrofit.create(
            ROUserClient::class.java
        )

        edgeClient = EdgeRetrofit.create(
            ROUserClient::class.java
        )

    }

    /**
     * With limit 20 and offset 40, this asks for the third page of 20. Errors also return an empty
     * list, so callers cannot tell a failure from an empty page.
     */
    suspend fun listAll(limit: Int, offset: Int): List<User> {

        return try {
            val response = edgeClient.getUsers(limit, offset)

            // isSuccessful holds only for HTTP status codes 200 to 299.
            if (!response.isSuccessful) {
                return emptyList()
            } else {
                return response.body() ?: emptyList()
            }
        } catch (e: Exception) {

            emptyList()
        }
    }

    suspend fun createUser(dto: UserCreationDTO): User? {

        try {
            val response = originClient.createUser(dto)

            if (!response.isSuccessful) {
                return null
            } else {
                return response.body()
            }
        } catch (e: Exception) {
            print(e)
            return null
        }
    }

    /**
     * A null id returns null without making a request.
     */
    suspend fun deleteUser(id: String?): User? {
        if (id == null) return null
        try {
            val response = originClient.deleteUser(
                id
            )
            if (!response.isSuccessful) {
                return null
            } else {
                return response.body()
            }
        } catch (e: Exception) {
            print(e)
            return null
        }
    }


    /**
     * Sends no id; the only caller-specific data on the request is the bearer header.
     */
    suspend fun getMe(): User? {
        try {
            val response = edgeClient.getMe()
            if (!response.isSuccessful) {
                return null
            } else {
                return response.body()
            }
        } catch (e: Exception) {
            print(e)
            return null
        }
    }
    suspend fun updateUser(dto: UserCreationDTO, id: String): User? {
        try {
            val response = originClient.updateUser(dto, id)
            if (!response.isSuccessful) {
                return null
            } else {
                return response.body()
            }
        } catch (e: Exception) {
            print(e)
            return null
        }
    }
    /**
     * A null result means either a failure or a successful response with no body.
     */
    suspend fun updatePassword(
        dto: PassDTO,
        id: String): User? {
        try {
            val response = originClient.updatePassword(dto, id)
            if (!response.isSuccessful) {
                return null
            } else {
                return response.body()
            }
        } catch (e: Exception) {
            print(e)
            return null
        }
    }
    suspend fun getUser(id : String?): User? {
        if (id == null) return null
        try {
            val response = originClient.getUser(
                id
            )
            if (!response.isSuccessful) {
                return null
            } else {
                return response.body()
            }
        } catch (e: Exception) {
            print(e)
            return null
        }
    }

}
