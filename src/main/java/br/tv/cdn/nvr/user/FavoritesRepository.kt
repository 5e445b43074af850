/*
 * Reads and changes the signed-in user's favourite cameras over blocking HttpURLConnection calls
 * to a REST endpoint. open builds every request with a JSON content type and a bearer token, send
 * performs a write and reports success as a boolean, and getFavorites reads and parses the list.
 * On success each write reads the list again, so callers always get the current state, and any 401
 * or 403 signs the user out through DeviceService.
 */
package br.tv.cdn.nvr.user

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import androidx.preference.PreferenceManager
import br.tv.cdn.nvr.device.DeviceService
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.fasterxml.jackson.module.kotlin.readValue
import java.net.HttpURLConnection
import java.net.URL

/**
 * The user's favourite cameras. Adding or deleting one answers the new list (null on failure);
 * the calls block, as the click handlers that make them expect.
 */
class FavoritesRepository(private val context: Context, private val token: String) {
    val preferences: SharedPreferences? = PreferenceManager.getDefaultSharedPreferences(context)
    /**
     * This is the collection URL; a single favourite is addressed by appending its camera id, as
     * deleteFavorites does.
     */
    private val baseUrl = "https://nvr.example/api/nvr-edge/v1/tribes/user/favorites/"

    /**
     * Jackson serializes the body, for example cameraId 12 becomes {"camera_id":12}; a failed
     * re-fetch after a good POST also yields null.
     */
    fun addFavorite(token: String?, favorite: FavoritesAddDTO): List<FavoriteDTO>? =
        if (send(token, baseUrl, "POST", jacksonObjectMapper().writeValueAsString(favorite))) getFavorites(token) else null

    fun deleteFavorites(token: String?, cameraId: Int?): List<FavoriteDTO>? =
        if (send(token, "$baseUrl$cameraId", "DELETE", null)) getFavorites(token) else null

    /**
     * Only a 200 body is parsed; any other status or any exception gives null, and 401 or 403 also
     * sign out.
     */
    fun getFavorites(token: String? = this.token): List<FavoriteDTO>? = try {
        val conn = open(token, baseUrl, "GET")
        when (conn.responseCode) {
            200 -> conn.inputStream.bufferedReader().use { jacksonObjectMapper().readValue<List<FavoriteDTO>>(it.readText()) }
            401, 403 -> { logout(); null }
            else -> null
        }
    } catch (e: Exception) {
        Log.i("FavoritesRepository", e.message.toString())
        null
    }

    /** Without a refresh token to renew the session, the user signs in again. */
    fun logout() = DeviceService(context).logout()

    /**
     * The body is written before responseCode is read, because reading the code is what completes
     * the request.
     */
    private fun send(token: String?, url: String, method: String, body: String?): Boolean = try {
        val conn = open(token, url, method)
        if (body != null) {
            conn.doOutput = true
            conn.outputStream.use { it.write(body.toByteArray()) }
        }
        when (conn.responseCode) {
            200, 201, 204 -> true
            401, 403 -> { logout(); false }
            else -> { Log.i("FavoritesRepository", "$method status: ${conn.responseCode}"); false }
        }
    } catch (e: Exception) {
        Log.i("FavoritesRepository", e.message.toString())
        false
    }

    /**
     * A null token falls back to the constructor's token, so every request carries a bearer
     * header.
     */
    private fun open(token: String?, url: String, method: String): HttpURLConnection =
        (URL(url).openConnection() as HttpURLConnection).apply {
            requestMethod = method
            setRequestProperty("Content-Type", "application/json")
            setRequestProperty("Authorization", "Bearer ${token ?: this@FavoritesRepository.token}")
        }
}
