/*
 * Declares the Retrofit endpoints for listing, reading, creating, updating and deleting users
 * under tribes/users. Every call is a suspend function that returns a Response, so callers check
 * the HTTP status themselves instead of receiving only a body.
 */
package br.tv.cdn.nvr.user

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query

interface ROUserClient {
    /**
     * Sends limit and offset as query parameters to page through the user list.
     */
    @GET("tribes/users/")
    suspend fun getUsers(@Query("limit") limit: Int,
                         @Query("offset") offset: Int): Response<List<User>>

    @GET("tribes/users/{id}/")
    suspend fun getUser(@Path("id") id: String): Response<User>


    @GET("tribes/users/me")
    suspend fun getMe() : Response<User>

    @PUT("tribes/users/{id}")
    suspend fun updateUser(@Body userCreationDTO: UserCreationDTO, @Path("id") id: String): Response<User>

    /**
     * Uses the same PUT path as updateUser; only the body differs, and it carries just the
     * password field.
     */
    @PUT("tribes/users/{id}")
    suspend fun updatePassword(@Body passDTO: PassDTO, @Path("id") id: String): Response<User>

    @POST("tribes/users/")
    suspend fun createUser(@Body userCreationDTO: UserCreationDTO): Response<User>

    @DELETE("tribes/users/{id}")
    suspend fun deleteUser(@Path("id") id: String): Response<User>
}
