/*
 * Wraps the app's device, camera, grid and subscription endpoints in blocking HTTP calls that take
 * a bearer token and return parsed DTOs. The methods share one path: createConnection builds the
 * request, write methods send the DTO's JSON, the status code picks a branch, and a 200 body is
 * read and parsed with Jackson. Status 401 or 403 goes to logout, which either clears the stored
 * session or asks the hosting MainActivity to renew the token. The calling method still returns
 * its empty, null, false or error value afterwards. Every call does network I/O on the calling
 * thread.
 */
package br.tv.cdn.nvr.device

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.util.Log
import androidx.preference.PreferenceManager
import br.com.francanetrc.nuv.mobile1.R
import br.tv.cdn.nvr.MainActivity
import br.tv.cdn.nvr.ResponseGridDTO
import br.tv.cdn.nvr.renewTokenForced
import br.tv.cdn.nvr.utils.Resource
import br.tv.cdn.nvr.utils.Status
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.fasterxml.jackson.module.kotlin.readValue
import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.runBlocking

/**
 * Holds the Android context used for preferences, localized strings and starting activities;
 * logout can renew the token only when this context is a MainActivity.
 */
class DeviceService(private val context: Context) {
    /**
     * Default shared preferences: logout reads "rToken" from them, and all writes the
     * "requestError" flag into them.
     */
    private val prefs: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)


    /**
     * Builds the URL by plain string joining of path, id and query, so path must end where the id
     * belongs and query must carry its own leading "?" or "/". Only the method and headers are set
     * here; the request goes out when the caller opens the output stream or reads responseCode.
     */
    fun createConnection(token:String, path: String, id: Int?, method: String, query: String?): HttpURLConnection {

        // The query is used only together with an id; a query given with a null id is dropped. For
        // id 5 and query "?force=true", the path gains "5?force=true".
        val url = when {
            id != null && query != null -> URL("https://api.example" + path + id + query)
            id != null -> URL("https://api.example" + path + id)
            else -> URL("https://api.example" + path)
        }

        val conn = url.openConnection() as HttpURLConnection
        conn.setRequestMethod(method)
        // The JVM's HttpURLConnection hands out a request body stream only with doOutput set.
        conn.doOutput = method == "POST" || method == "PUT"
        // Every request, GET and DELETE included, declares a JSON content type and sends the token
        // as a Bearer credential.
        conn.setRequestProperty("Content-Type", "application/json")
        conn.setRequestProperty("Authorization", "Bearer " + token)

        return conn
    }

    internal fun readAll(`in`: BufferedReader?): StringBuffer? {
        // Appends each line with no separator between them, so a body spread over several lines
        // comes back as one string. A stream with no lines gives an empty buffer.
        val response = StringBuffer()

        var inputLine: String?

        while ((`in`!!.readLine().also { inputLine = it }) != null) {
            response.append(inputLine)
        }

        return response
    }

    /**
     * Lists the tribe's devices and starts from an empty list. That empty list is also what comes
     * back on any non-200 status or thrown failure, so the result alone does not tell "no devices"
     * from an error.
     */
    fun all(token: String): List<DeviceDTO> {
        var result = emptyList<DeviceDTO>()

        try {
            val conn = createConnection(token, "/api/nvr-edge/v1/tribes/devices/", null, "GET", null)
            // Reading responseCode sends the request and waits for the reply.
            when(conn.responseCode) {
                200 -> {
                    BufferedReader(InputStreamReader(conn.inputStream)).use {
                        val response: StringBuffer? = readAll(it)
                        val jsonString = response.toString()

                        val mapper = jacksonObjectMapper()
                        result = mapper.readValue<List<DeviceDTO>>(jsonString)

                        print(response.toString())
                        Log.i("DeviceService:all", "Status: ${conn.responseCode}")
                    }
                }
                // After logout the method falls through and returns the still-empty list.
                401, 403 -> logout()
                else -> Log.i("DeviceService:all", "Status: ${conn.responseCode}")
            }
            return result
        } catch (e: Exception){
            // Only this method records a thrown failure in preferences; the other methods only log
            // it.
            val editor = prefs.edit()
            editor.putBoolean("requestError", true);
            editor.apply()
            Log.i("DeviceService:all", e.message!!)
            return result
        }
    }

    /**
     * Posts a new device and returns the server's parsed copy of it. Returns null on 401/403, on
     * any other status, and on any exception.
     */
    fun create(token:String, deviceCreationDTO: DeviceDTOCreate): DeviceDTO? {
        try {
            val conn = createConnection(token, "/api/nvr-origin/v1/tribes/devices/", null, "POST", null)
            // Getting the output stream needs doOutput, which createConnection sets for POST and
            // PUT.
            val wr = OutputStreamWriter(conn.outputStream)

            wr.write(deviceCreationDTO.toJson())
            // Flushing pushes the JSON into the connection before responseCode sends the request.
            wr.flush()

            when (conn.responseCode) {
                200 -> {
                    BufferedReader(InputStreamReader(conn.inputStream)).use {
                        val response: StringBuffer? = readAll(it)

                        val jsonString = response.toString()

                        val mapper = jacksonObjectMapper()
                        val deviceDTO = mapper.readValue<DeviceDTO>(jsonString)

                        Log.i("DeviceService:create", "Created")
                        return deviceDTO
                    }
                }

                401, 403 -> logout()
                else -> {
                    Log.i("DeviceService:create", "Status: ${conn.responseCode}")
                    // On other statuses the body comes from errorStream and is only logged; the
                    // method returns null either way.
                    BufferedReader(InputStreamReader(conn.errorStream)).use {
                        val errorResponse: StringBuffer? = readAll(it)
                        Log.i("DeviceService:create", "Error Response: $errorResponse")
                        return null
                    }
                }
            }
           // Reached only after the 401/403 branch, since the other branches return.
           return null;
        } catch (e: Exception){
            Log.i("DeviceService:create", e.message.toString())
            return null;
        }
    }

    /**
     * Posts a camera and returns true only on status 200; the success body is opened but never
     * read.
     */
    fun createCamera(token:String, camera: CameraDTOCreate): Boolean {
        try {
            val conn = createConnection(token, "/api/nvr-origin/v1/devices/cameras/", null, "POST", null)
            val wr = OutputStreamWriter(conn.outputStream)

            wr.write(camera.toJson())
            wr.flush()

            when (conn.responseCode) {
                200 -> {
                    BufferedReader(InputStreamReader(conn.inputStream))
                        .use {
                            Log.i("DeviceService:create", "Created")
                            return true
                        }
                }

                // After logout this branch falls through to the false below.
                401, 403 -> logout()
                else -> {
                    Log.i("DeviceService:create", "Status: ${conn.responseCode}")
                    return false
                }
            }
            return false;
        } catch (e: Exception){
            Log.i("DeviceService:create", "Error create")
            return false;
        }
    }

    @Suppress("unused")
    fun deleteDevice(id: Int, token: String): Boolean {
        try {
            // The id and the query follow the path directly, so id 5 gives
            // ".../devices/5?force=true".
            val conn = createConnection(token, "/api/nvr-origin/v1/tribes/devices/", id, "DELETE", "?force=true")

            // Only 200 counts as deleted; the body is read just so it can be logged with the
            // status.
            when(conn.responseCode) {
                200 -> {
                    BufferedReader(InputStreamReader(conn.inputStream))
                            .use {

                                val response: StringBuffer? = readAll(it)

                                Log.i("DeviceService:delDev", "Status: ${conn.responseCode}" + " $response")
                                return true
                            }
                }
                401, 403 -> logout()
                else -> {
                    Log.i("DeviceService:delDev", "Status: ${conn.responseCode}")
                    return false
                }
            }
            return false;
        } catch (e: Exception){
            Log.i("DeviceService:delDev", e.message!!)
            return false;
        }
    }

    /**
     * Lists cameras with no device filter. An empty list stands for no cameras, for any non-200
     * status and for a thrown failure alike.
     */
    fun getAllCams(token: String): List<CameraDTO> {
        try {
            val conn = createConnection(token, "/api/nvr-edge/v1/devices/cameras/", null, "GET", null)

            when(conn.responseCode) {
                200 -> {
                    BufferedReader(InputStreamReader(conn.inputStream))
                            .use {

                                val response: StringBuffer? = readAll(it)

                                val jsonString = response.toString()

                                val mapper = jacksonObjectMapper()
                                val result = mapper.readValue<List<CameraDTO>>(jsonString)
                                Log.i("DeviceService:all", "Status: ${conn.responseCode}")
                                return result
                            }
                }
                401, 403 -> logout()
                else -> {
                    Log.i("DeviceService:all", "Status: ${conn.responseCode}")
                    return emptyList()
                }
            }
            return emptyList()
        } catch (e: Exception){
            Log.i("DeviceService:all", e.message!!)
            return emptyList()
        }
    }

    /**
     * Returns one device's cameras, or null when the status is not 200, the body is empty, the
     * body fails to parse, or something throws.
     */
    fun getCams(id: Int, token: String): List<CameraDTO>? {
        try {
            // The query string is part of the path, so the id lands right after "device_id=": id 7
            // gives "?device_id=7".
            val conn = createConnection(token, "/api/nvr-edge/v1/devices/cameras/?device_id=", id, "GET", null)

            when(conn.responseCode) {
                200 -> {
                    BufferedReader(InputStreamReader(conn.inputStream))
                            .use {
                                val response: StringBuffer? = readAll(it)
                                val mapper = jacksonObjectMapper()
                                Log.i("DeviceService:getCams", "Status: ${conn.responseCode}")
                                // An empty 200 body gives null without parsing. A body that fails
                                // to parse is printed and also gives null, handled by the inner
                                // catch rather than the outer one.
                                return if (response!!.isNotEmpty()) {
                                    try {
                                        val jsonString = response.toString()

                                        mapper.readValue<List<CameraDTO>>(jsonString)
                                    } catch (e: Exception) {
                                        print(e)
                                        null
                                    }
                                } else {
                                    null
                                }
                            }
                }
                401, 403 -> logout()
                else -> {
                    Log.i("DeviceService:getCams", "Status: ${conn.responseCode}")
                    return null
                }
            }
            return null;
        } catch (e: Exception){
            Log.i("DeviceService:getCams", e.message!!)
            return null;
        }
    }

    /** The cameras of one subscription, read as getCams reads a device's. */
    fun getSubscriptionsCams(token: String, subscriptionId: Int): List<CameraDTO?>? {
        try {
            // The id sits between two path parts: subscription 12 gives
            // ".../subscriptions/12/cameras/".
            val conn = createConnection(token, "/api/nvr-edge/v1/organizations/subscriptions/", subscriptionId, "GET", "/cameras/")
            when (conn.responseCode) {
                200 -> BufferedReader(InputStreamReader(conn.inputStream)).use {
                    // Returns from inside use, so the reader is closed on the way out; a parse
                    // failure goes to the catch below.
                    return jacksonObjectMapper().readValue<List<CameraDTO>>(readAll(it).toString())
                }
                401, 403 -> logout()
                else -> Log.i("DeviceService:getSubscriptionsCams", "Status: ${conn.responseCode}")
            }
        } catch (e: Exception) {
            Log.i("DeviceService:getSubscriptionsCams", e.toString())
        }
        // Reached on 401/403, on any other status, and after an exception.
        return null
    }

    /**
     * Lists device manufacturers; returns null on any non-200 status or thrown failure.
     */
    fun getDeviceManufactures(token: String): List<DeviceManufactureDTO>? {
        try {
            val conn = createConnection(token, "/api/nvr-edge/v1/devices/manufacturer/", null, "GET", null)

            when(conn.responseCode) {
                200 -> {
                    BufferedReader(InputStreamReader(conn.inputStream))
                            .use {

                                val response: StringBuffer? = readAll(it)

                                val jsonString = response.toString()

                                val mapper = jacksonObjectMapper()
                                val result = mapper.readValue<List<DeviceManufactureDTO>>(jsonString)
                                Log.i("DeviceService:allManu", "Status: ${conn.responseCode}")
                                return result
                            }
                }
                401, 403 -> logout()
                else -> {
                    Log.i("DeviceService:allManu", "Status: ${conn.responseCode}")
                    return null
                }
            }
            return null;
        } catch (e: Exception){
            Log.i("DeviceService:allManu", e.message!!)
            return null;
        }
    }

    /**
     * Lists device models. It starts from an empty list, and every failure path returns that list
     * unchanged.
     */
    fun getDeviceModels(token: String): List<DeviceModelDTO> {
        var result: List<DeviceModelDTO> = mutableListOf()
        try {
            val conn = createConnection(token, "/api/nvr-edge/v1/devices/model/", null, "GET", null)

            when(conn.responseCode) {
                200 -> {
                    BufferedReader(InputStreamReader(conn.inputStream))
                            .use {

                                val response: StringBuffer? = readAll(it)

                                val jsonString = response.toString()

                                val mapper = jacksonObjectMapper()
                                result = mapper.readValue<List<DeviceModelDTO>>(jsonString)

                                Log.i("DeviceService:getModels", "Status: ${conn.responseCode}")
                                return result
                            }
                }
                401, 403 -> logout()
                else -> {
                    Log.i("DeviceService:getModels", "Status: ${conn.responseCode}")
                    return result
                }
            }
            return result;
        } catch (e: Exception){
            Log.i("DeviceService:getModels", e.message!!)
            return result;
        }
    }

    fun getGrid(token: String): ResponseGridDTO? {
        var result: ResponseGridDTO? = null;
        try {
            // The query string is part of the path and always asks for
            // type_of_player=mobile_android.
            val conn = createConnection(token, "/api/nvr-edge/v1/tribes/grids/?type_of_player=mobile_android", null, "GET", null)

            when(conn.responseCode) {
                200 -> {
                    BufferedReader(InputStreamReader(conn.inputStream))
                            .use {

                                val response: StringBuffer? = readAll(it)

                                val jsonString = response.toString()

                                val mapper = jacksonObjectMapper()
                                // Parses one grid object, not a list. Every failure path returns
                                // the initial null.
                                result = mapper.readValue<ResponseGridDTO>(jsonString)

                                Log.i("DeviceService:getGrid", "Status: ${conn.responseCode}" + " $response")
                                return result
                            }
                }
                401, 403 -> logout()
                else -> {
                    Log.i("DeviceService:getGrid", "Status: ${conn.responseCode}")
                    return result
                }
            }
            return result;
        } catch (e: Exception){
            Log.i("DeviceService:getGrid", e.message!!)
            return result;
        }
    }

    @Suppress("unused")
    fun getTribesSubscription(token: String): List<OrganizationSubscriptionsDTO> {
        // Lists organization subscriptions. It starts from an empty list, and every failure path
        // returns that list unchanged.
        var result: List<OrganizationSubscriptionsDTO> = mutableListOf()
        try {
            val conn = createConnection(token, "/api/nvr-edge/v1/organizations/subscriptions/", null, "GET", null)

            when(conn.responseCode) {
                200 -> {
                    BufferedReader(InputStreamReader(conn.inputStream))
                            .use {

                                val response: StringBuffer? = readAll(it)

                                val jsonString = response.toString()

                                val mapper = jacksonObjectMapper()
                                result = mapper.readValue<List<OrganizationSubscriptionsDTO>>(jsonString)

                                Log.i("DeviceService:all", "Status: ${conn.responseCode}")
                                return result
                            }
                }
                401, 403 -> logout()
                else -> {
                    Log.i("DeviceService:all", "Status: ${conn.responseCode}")
                    return result
                }
            }
            return result;
        } catch (e: Exception){
            Log.i("DeviceService:all", e.message!!)
            return result;
        }
    }

    /**
     * Reads one tribe subscription object, not a list. Returns the initial null on 401/403, on any
     * other status, and on a thrown failure.
     */
    fun getTribesSubscriptionOne(token: String): TribeSubscriptionDTO? {
        var result: TribeSubscriptionDTO? = null
        try {
            val conn = createConnection(token, "/api/nvr-edge/v1/tribes/subscriptions/", null, "GET", null)

            when(conn.responseCode) {
                200 -> {
                    BufferedReader(InputStreamReader(conn.inputStream))
                            .use {

                                val response: StringBuffer? = readAll(it)

                                val jsonString = response.toString()

                                val mapper = jacksonObjectMapper()
                                result = mapper.readValue<TribeSubscriptionDTO>(jsonString)

                                Log.i("DeviceService:getTribe", "Status: ${conn.responseCode}" + " $response")
                                return result
                            }
                }
                401, 403 -> logout()
                else -> {
                    Log.i("DeviceService:getTribe", "Status: ${conn.responseCode}")
                    return result
                }
            }
            return result;
        } catch (e: Exception){
            Log.i("DeviceService:getTribe", e.message!!)
            return result;
        }
    }

    // Without a refresh token, clears the stored session (keeping the logo) and restarts at the main screen
    fun logout() {
        // A non-blank "rToken" keeps the session and renews the refused access token, so the next
        // request carries a valid one. Callers still return their failure value afterwards.
        val token = prefs.getString("rToken", "")
        // In the else branch, runBlocking holds the calling thread until renewTokenForced
        // finishes. When a refresh token exists but the context is not a MainActivity, nothing
        // happens at all.
        if (token.isNullOrBlank()) {
            try {
                // This reads the same default preferences file that prefs points to.
                val currentPrefs = PreferenceManager.getDefaultSharedPreferences(context)
                val logoUrl = currentPrefs.getString("logoUrl", "")
                // Clearing and restoring use two edits applied in order, so logoUrl is the one
                // value this method writes back.
                currentPrefs.edit().clear().apply()
                val editor = currentPrefs.edit()
                editor.putString("logoUrl", logoUrl)
                editor.apply()
                val intent = Intent(context, MainActivity::class.java)
                // NEW_TASK lets a context that is not an activity start one. CLEAR_TASK replaces
                // the existing task's activities with a fresh MainActivity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                context.startActivity(intent)
            } catch (e: java.lang.Exception) {
                // A failure here is only printed, and the caller carries on to its own return.
                println(e)
            }
        } else (context as? MainActivity)?.let { runBlocking { it.renewTokenForced() } }
    }

    /**
     * Sends the whole device with PUT to the device path plus id; a null id adds nothing and sends
     * the PUT to the bare collection path. The returned Resource carries data true only on status
     * 200.
     */
    fun update(token: String, deviceCreationDTO: DeviceDTO, id: Int?): Resource<Boolean> {
        try {
            val conn = createConnection(token, "/api/nvr-origin/v1/tribes/devices/", id, "PUT", null)
            val wr = OutputStreamWriter(conn.outputStream)

            wr.write(deviceCreationDTO.toJson());
            wr.flush()


            when(conn.responseCode) {
                200 -> {

                    BufferedReader(InputStreamReader(conn.inputStream))
                            .use {
                                Log.i("DeviceService:update", "Created")
                                return Resource(status = Status.SUCCESS, data = true, message = null)
                            }
                }
                // Unlike the read methods, this branch returns a localized error message after
                // logout.
                401, 403 -> {
                    logout()
                    return Resource(status = Status.ERROR, data = false, message = this.context.getString(R.string.unexpected_error))
                }
                else -> {
                    // readText reads the whole error body at once and keeps its line breaks,
                    // unlike readAll.
                    val errorBody  = BufferedReader(InputStreamReader(conn.errorStream))
                            .use { it.readText() }


                    // If the error body does not parse as ErrorResponse, the exception goes to the
                    // catch and the generic unexpected-error Resource is returned.
                    val errorResponse: ErrorResponse = jacksonObjectMapper().readValue(errorBody)


                    Log.i("DeviceService:update", "Error Response: $errorBody")

                    Log.i("DeviceService:update", "Status: ${conn.responseCode}")

                    // detail defaults to null when the server omits it, so the message can be null
                    // on this path.
                    return Resource(status = Status.ERROR, data = false, message = errorResponse.detail)
                }
            }


        } catch (e: Exception){
            Log.i("DeviceService:update", "Error updating")
        }

        // Reached only after an exception, since every branch of the when returns.
        return Resource(status = Status.ERROR, data = false, message = this.context.getString(R.string.unexpected_error))
    }

    /**
     * Follows the same flow as update but with the camera path and a required id. On 401/403 and
     * on thrown failures the message is null, not the localized text update uses.
     */
    fun updateCamera(token: String, update: CameraDTOUpdate?, id: Int): Resource<Boolean> {
        try {
            val conn = createConnection(token, "/api/nvr-origin/v1/devices/cameras/", id, "PUT", null)

            val wr = OutputStreamWriter(conn.outputStream)

            wr.write(update?.toJson());
            wr.flush()

            when(conn.responseCode) {
                200 -> {
                    BufferedReader(InputStreamReader(conn.inputStream))
                            .use {
                                Log.i("DeviceService:update", "updated")
                                // Success carries an empty message here, where update passes null.
                                return Resource(status = Status.SUCCESS, data = true, message = "")
                            }
                }
                401, 403 -> {
                    logout()
                    return Resource(status = Status.ERROR, data = false, message = null)
                }
                else -> {
                    val errorBody  = BufferedReader(InputStreamReader(conn.errorStream))
                            .use { it.readText() }

                    val errorResponse: ErrorResponse = jacksonObjectMapper().readValue(errorBody)
                    Log.i("DeviceService:update", "Status: $errorBody")

                    return Resource(status = Status.ERROR, data = false, message = errorResponse.detail)
                }
            }
        } catch (e: Exception){
            Log.i("DeviceService:update", "Error updating")
        }

        return Resource(status = Status.ERROR, data = false, message = null)
    }

    /**
     * Shape of the error body that update and updateCamera parse; detail is null when the field is
     * absent. The default Jackson mapper fails on properties it does not know, so a body with
     * other fields goes to the caller's catch.
     */
    data class ErrorResponse(val detail: String? = null)

    /** The session's access token, as last renewed by the mosaic. */
    var token: String? = null
}
