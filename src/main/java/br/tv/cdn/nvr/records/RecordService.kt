/*
 * Fetches a camera's merged recording ranges and its events over HTTPS with a bearer token, and
 * parses the JSON with Jackson. The instance method only delegates to the companion. Each fetch
 * returns an empty list on a non-200 status or any exception, so callers cannot tell a failure
 * from no data. The calls block on the network; on Android's main thread the connection throws,
 * and that also ends as an empty list.
 */
package br.tv.cdn.nvr.records

import android.content.Context
import android.util.Log
import androidx.preference.PreferenceManager
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL

class RecordService(context:Context){
    private val sharedPreference = PreferenceManager.getDefaultSharedPreferences(context)

    /** The camera's merged recording ranges; an empty list on any failure (see getValidDates). */
    fun fetchValidDates(cameraId: Int, token: String): List<RecordsDTO> = getValidDates(cameraId, token)

    companion object {
        fun getValidDates(camera_id: Int, token: String): List<RecordsDTO> {
            try {
                val url = URL("https://nvr.example/api/nvr-edge/v1/devices/camera_records/$camera_id/merged")
                val conn = url.openConnection() as HttpURLConnection
                conn.requestMethod = "GET"
                conn.setRequestProperty("Content-Type", "application/json")
                conn.setRequestProperty("Authorization", "Bearer $token")
                // Reading responseCode sends the request; any status other than 200 is logged and
                // yields an empty list.
                if (conn.responseCode != HttpURLConnection.HTTP_OK) {
                    Log.i("DeviceService:remove", "Status: " +conn.responseCode)
                    return listOf()

                }
                BufferedReader(InputStreamReader(conn.inputStream)).use { inp ->
                    var inputLine: String?
                    val content = StringBuffer()

                    // Lines are joined without separators, which leaves the JSON content intact.
                    while (inp.readLine().also { inputLine = it } != null) {
                        content.append(inputLine)
                    }
                    val mapper = jacksonObjectMapper()
                    // The type token keeps the element type, so Jackson builds RecordsDTO objects.
                    val records = mapper.readValue(content.toString(), RecordsListTypeReference())

                    Log.i("DeviceService:remove", "Created")
                    return records

                }
            } catch (e: Exception) {
                Log.i("DeviceService:remove", "Error updating")
                return listOf()

            }
        }

        // The camera's movement events, in the same way; an empty list on any failure.
        fun getEvents(camera_id: Int, token: String): List<EventsDTO> {
            try {
                val url = URL("https://nvr.example/api/nvr-edge/v1/devices/camera_events/$camera_id")
                val conn = url.openConnection() as HttpURLConnection
                // Uses the default GET without a Content-Type header, unlike getValidDates.
                conn.setRequestProperty("Authorization", "Bearer $token")
                if (conn.responseCode != HttpURLConnection.HTTP_OK) {
                    return listOf()
                }
                return conn.inputStream.use { jacksonObjectMapper().readValue(it, EventsListTypeReference()) }
            } catch (e: Exception) {
                return listOf()
            }
        }
    }
}
