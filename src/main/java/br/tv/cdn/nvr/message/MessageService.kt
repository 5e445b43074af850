/*
 * Wraps the mural REST endpoints: topics (mural categories), murals and messages are read with
 * bearer-token GETs parsed by Jackson, and topics and messages are written as JSON bodies by POST
 * or PUT. Each call opens its own HttpURLConnection and blocks, so it has to run off the main
 * thread; MessagesFragment calls it on the IO dispatcher. Reads give an empty list and writes give
 * false on anything but a 200 answer. A 401 or 403 goes through logout, and a read that throws
 * sets requestError in the preferences this class holds.
 */
package br.tv.cdn.nvr.message

import android.content.Context
import android.content.Intent
import android.util.Log

import androidx.preference.PreferenceManager

import br.tv.cdn.nvr.MainActivity

import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.fasterxml.jackson.module.kotlin.readValue

import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL

class MessageService(private val context: Context) {
    /**
     * Opened by file name rather than through PreferenceManager; the read catch blocks write
     * requestError here, and logout reads rToken from here.
     */
    val preferences = context.getSharedPreferences(
        context.packageName + "_preferences", Context.MODE_PRIVATE
    )

    /**
     * Returns the parsed topics, or an empty list when the status is not 200, when the body fails
     * to parse or when the connection throws.
     */
    fun fetchTopics(token: String): List<TopicDTO> {
        var items = listOf<TopicDTO>()
        try {
            val url = URL("https://api.service.example/api/nvr-edge/v1/tribes/mural/category/")
            val conn = url.openConnection() as HttpURLConnection
            conn.requestMethod = "GET"
            conn.setRequestProperty("Content-Type", "application/json")
            conn.setRequestProperty("Authorization", "Bearer $token")

            // Reading responseCode sends the request; the input stream is opened only for 200,
            // since getInputStream throws for error statuses.
            when (conn.responseCode) {
                200 -> {
                    val br = BufferedReader(InputStreamReader(conn.inputStream))
                    br.use {
                        val response = StringBuffer()

                        // Reading line by line and appending drops the line breaks, which does not
                        // change the JSON Jackson parses.
                        var inputLine = it.readLine()
                        while (inputLine != null) {
                            response.append(inputLine)
                            inputLine = it.readLine()
                        }

                        val objectMapper = jacksonObjectMapper()
                        items = objectMapper.readValue<List<TopicDTO>>(response.toString())
                        Log.i("DeviceService:all", "Status: ${conn.responseCode}")
                    }
                }
                // logout clears the session only when no rToken is stored, and items stays empty
                // in both cases.
                401, 403 -> this.logout()
                else -> {
                    Log.i("DeviceService:all", "Status: ${conn.responseCode}")
                }
            }
        } catch (ex: Exception) {
            // Only the exception path sets requestError; a non-200 status leaves the flag
            // untouched.
            val editor = this.preferences.edit()
            editor.putBoolean("requestError", true)
            editor.apply()
            Log.i("DeviceService:all", ex.message.toString())
        }

        return items
    }

    /**
     * Returns true only on status 200; any other code, including other 2xx answers, gives false,
     * and an exception here is printed without setting requestError.
     */
    fun createMessage(token: String, messageCreate: MessageDTOCreate): Boolean{
        var result = false

        try {
            val url = URL("https://api.service.example/api/nvr-mural/v1/mural_message/")
            val conn = url.openConnection() as HttpURLConnection
            conn.requestMethod = "POST"
            conn.setRequestProperty("Content-Type", "application/json")
            conn.setRequestProperty("Authorization", "Bearer $token")

            // doOutput must be set before outputStream is taken, or the connection will not accept
            // a body; the flush pushes the JSON out before responseCode fires the request.
            conn.doOutput = true
            val outputStreamWriter = OutputStreamWriter(conn.outputStream)
            outputStreamWriter.write(messageCreate.toJson())
            outputStreamWriter.flush()

            when (conn.responseCode) {
                200 -> {
                    // The body is never read; the status alone decides the result.
                    val br = BufferedReader(InputStreamReader(conn.inputStream))
                    result = true
                    br.close()
                }
                401, 403 -> this.logout()
                else -> {
                    Log.i("DeviceService:create", "Status: ${conn.responseCode}")
                }
            }
        } catch (ex: Exception) {
            println(ex)
        }

        return result
    }

    /** Every mural of the tribe, across all topics. */
    fun getAllMural(token: String): List<MuralDTO> =
        fetchList("https://api.service.example/api/nvr-edge/v1/tribes/mural/mural/", token) ?: listOf()

    /** The murals of one topic (mural category). */
    fun getAllMessages(token: String, topicId: String): List<MuralDTO> =
        fetchList("https://api.service.example/api/nvr-edge/v1/tribes/mural/category/$topicId/murals", token) ?: listOf()

    /** The top-level messages of a mural, those that answer no other message. */
    fun getAllResponses(muralId: String, token: String): List<MessageDTO> =
        fetchList("https://api.service.example/api/nvr-edge/v1/tribes/mural/mural/$muralId/messages", token) ?: listOf()

    /**
     * POSTs a new topic to the collection path.
     */
    fun create(token: String, topic: TopicDTOCreate): Boolean =
        sendTopic("https://api.service.example/api/nvr-mural/v1/mural_category/", "POST", token, topic)

    /**
     * PUTs the topic to its own id path, replacing the stored one.
     */
    fun update(token: String, topic: TopicDTOCreate, id: String): Boolean =
        sendTopic("https://api.service.example/api/nvr-mural/v1/mural_category/$id", "PUT", token, topic)

    /** A GET of a JSON array, parsed like fetchTopics: only 200 is read, 401/403 log out. */
    private inline fun <reified T> fetchList(address: String, token: String): List<T>? {
        try {
            val conn = URL(address).openConnection() as HttpURLConnection
            conn.requestMethod = "GET"
            conn.setRequestProperty("Content-Type", "application/json")
            conn.setRequestProperty("Authorization", "Bearer $token")
            when (conn.responseCode) {
                200 -> BufferedReader(InputStreamReader(conn.inputStream)).use {
                    // reified T lets Jackson see the element type; without it the elements would
                    // come back as maps, not T. Returning inside use closes the reader first.
                    return jacksonObjectMapper().readValue<List<T>>(it.readText())
                }
                401, 403 -> this.logout()
                else -> Log.i("MessageService:list", "Status: ${conn.responseCode}")
            }
        } catch (ex: Exception) {
            this.preferences.edit().putBoolean("requestError", true).apply()
            Log.i("MessageService:list", ex.toString())
        }
        // Every path except a parsed 200 ends here, and the public callers turn null into an empty
        // list.
        return null
    }

    /** Writes a topic; true only for a 200 answer, as createMessage. */
    private fun sendTopic(address: String, method: String, token: String, topic: TopicDTOCreate): Boolean {
        try {
            val conn = URL(address).openConnection() as HttpURLConnection
            conn.requestMethod = method
            conn.setRequestProperty("Content-Type", "application/json")
            conn.setRequestProperty("Authorization", "Bearer $token")
            conn.doOutput = true
            // use closes the writer, which flushes the JSON before responseCode sends the request.
            OutputStreamWriter(conn.outputStream).use { it.write(topic.toJson()) }
            when (conn.responseCode) {
                200 -> return true
                401, 403 -> this.logout()
                else -> Log.i("MessageService:topic", "Status: ${conn.responseCode}")
            }
        } catch (ex: Exception) {
            println(ex)
        }
        return false
    }

    /**
     * Acts only when rToken is missing or blank: it wipes the default preferences except logoUrl,
     * which is read first and written back, then restarts MainActivity as a new task.
     */
    fun logout() {
        val token = this.preferences.getString("rToken", "")
        if (token.isNullOrBlank()) {
            try {
                val preferences = PreferenceManager.getDefaultSharedPreferences(this.context)
                val logoUrl = preferences.getString("logoUrl", "")
                // Two editors each call apply in turn; the in-memory clear lands before the
                // re-put, so logoUrl survives.
                preferences.edit().clear().apply()

                val editor = preferences.edit()
                editor.putString("logoUrl", logoUrl)
                editor.apply()

                val intent = Intent(this.context, MainActivity::class.java)
                // NEW_TASK lets a non-Activity context start the screen, and CLEAR_TASK drops
                // every screen already on the stack.
                intent.addFlags(
                    Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                )
                context.startActivity(intent)
            } catch (ex: Exception) {
                println(ex)
            }
        }
    }
}
