/*
 * Fetches the signed-in user's organization over HTTPS on the IO dispatcher and parses the JSON
 * body with Jackson. Any non-200 status or thrown exception is logged and returned as null.
 */
package br.tv.cdn.nvr

import android.util.Log
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class CustomizeService {
    /** The organization of the signed-in user (its name picks the logos); null on any failure. */
    suspend fun getOrganization(token: String): OrganizationDTO? = withContext(Dispatchers.IO) {
        try {
            val conn = URL("https://api.example/api/nvr-edge/v1/tribes/organization/").openConnection() as HttpURLConnection
            conn.setRequestProperty("Content-Type", "application/json")
            conn.setRequestProperty("Authorization", "Bearer $token")
            // Only status 200 is parsed, and any other status is logged and yields null.
            if (conn.responseCode == 200) {
                // The whole body is read as text and then mapped through the type reference, and
                // use closes the reader afterwards.
                conn.inputStream.bufferedReader().use { jacksonObjectMapper().readValue(it.readText(), OrganizationDTOTypeReference()) }
            } else {
                Log.i("CustomizeService", "Status: ${conn.responseCode}")
                null
            }
        } catch (e: Exception) {
            // If the exception has no message, toString logs the text "null".
            Log.i("CustomizeService", e.message.toString())
            null
        }
    }
}
