// Backend stand-in: a small in-memory copy of the NVR cloud service that the app calls under its
// placeholder hosts. It is not the real service; it serves tests and the start command over HTTPS
// on this machine, seeded from stubs/backend/data/*.json. Each area registers its routes from a
// *Routes object; everything answered is computed from the data.
package br.tv.cdn.nvr.stub

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.io.FileInputStream
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.util.UUID
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

class Request(
    val method: String,
    val path: String,
    val query: Map<String, String>,
    val headers: Map<String, String>,
    val body: ByteArray,
    val match: MatchResult
) {
    val text: String get() = String(body, Charsets.UTF_8)
    fun form(): Map<String, String> = parseParams(text)
    fun json(): JsonElement = JsonParser.parseString(text.ifBlank { "null" })
    fun group(i: Int): String = match.groupValues[i]
    fun bearer(): String? = headers["authorization"]?.removePrefix("Bearer ")?.trim()
}

class Reply(val status: Int, val body: ByteArray, val type: String = "application/json")

class HttpError(val status: Int, val detail: String) : RuntimeException(detail)

fun parseParams(s: String): Map<String, String> = s.split('&').filter { it.isNotEmpty() }.associate {
    val k = it.substringBefore('=')
    val v = if ('=' in it) it.substringAfter('=') else ""
    URLDecoder.decode(k, "UTF-8") to URLDecoder.decode(v, "UTF-8")
}

object Backend {
    val gson: Gson = GsonBuilder().serializeNulls().create()
    private val routes = mutableListOf<Triple<String, Regex, (Request) -> Reply>>()
    private var server: HttpsServer? = null
    lateinit var data: JsonObject
    /** access token -> user id; refresh token -> user id */
    val accessTokens = mutableMapOf<String, String>()
    val refreshTokens = mutableMapOf<String, String>()
    /** access token -> when it expires (ms); one without an entry does not expire */
    val accessExpiry = mutableMapOf<String, Long>()

    /** Seconds an access token lasts (its expiration_time): -Dstub.tokenLifetime, else an hour. */
    fun tokenLifetime(): Int = Integer.getInteger("stub.tokenLifetime", 3600)

    /** The user id of an access token that was issued and has not expired yet. */
    fun tokenUser(token: String?): String? {
        val t = token ?: return null
        if ((accessExpiry[t] ?: Long.MAX_VALUE) <= System.currentTimeMillis()) accessTokens.remove(t)
        return accessTokens[t]
    }

    fun route(method: String, pattern: String, handler: (Request) -> Reply) {
        routes += Triple(method, Regex(pattern), handler)
    }

    fun ok(value: Any?, status: Int = 200) = Reply(status, gson.toJson(value).toByteArray())

    fun table(name: String): JsonArray = data.getAsJsonArray(name) ?: JsonArray().also { data.add(name, it) }

    fun rows(name: String): List<JsonObject> = table(name).map { it.asJsonObject }

    fun find(name: String, id: String): JsonObject? = rows(name).firstOrNull { it["id"]?.asString == id }

    fun nextId(name: String): Int = (rows(name).mapNotNull { it["id"]?.asString?.toIntOrNull() }.maxOrNull() ?: 0) + 1

    /** The signed-in user of a request with a valid access token, or a 401. */
    fun user(req: Request): JsonObject {
        val id = tokenUser(req.bearer()) ?: throw HttpError(401, "Could not validate credentials")
        return find("users", id) ?: throw HttpError(401, "User not found")
    }

    fun newToken(): String = UUID.randomUUID().toString().replace("-", "")

    @Synchronized
    fun reset() {
        data = JsonObject()
        val dir = File(System.getProperty("stub.data", "stubs/backend/data"))
        dir.listFiles { f -> f.name.endsWith(".json") }!!.sorted().forEach { f ->
            JsonParser.parseString(f.readText()).asJsonObject.entrySet().forEach { (k, v) -> data.add(k, v.deepCopy()) }
        }
        accessTokens.clear()
        refreshTokens.clear()
        accessExpiry.clear()
    }

    /**
     * Starts the server (port 443 unless -Dstub.port says otherwise). Each Robolectric sandbox
     * loads its own copy of this object: the copy that starts last takes the port over, so the
     * tests always see the data of the server that answers.
     */
    @Synchronized
    fun start() {
        val jvm = System.getProperties()
        if (server != null && jvm["stub.backend.owner"] === this) return
        (jvm["stub.backend.stop"] as? AutoCloseable)?.close()
        reset()
        if (routes.isEmpty()) {
            AuthRoutes.register()
            MosaicRoutes.register()
            DeviceRoutes.register()
            RecordRoutes.register()
            UserRoutes.register()
            MessageRoutes.register()
        }
        val pass = "changeit".toCharArray()
        val ks = KeyStore.getInstance("PKCS12")
        FileInputStream(System.getProperty("stub.keystore", "target/stub-tls.p12")).use { ks.load(it, pass) }
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(ks, pass) }
        val ssl = SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, null, null) }
        val s = HttpsServer.create(InetSocketAddress("127.0.0.1", Integer.getInteger("stub.port", 443)), 50)
        s.httpsConfigurator = HttpsConfigurator(ssl)
        s.executor = Executors.newCachedThreadPool { r -> Thread(r, "stub-backend").apply { isDaemon = true } }
        s.createContext("/") { ex -> handle(ex) }
        s.start()
        server = s
        jvm["stub.backend.owner"] = this
        jvm["stub.backend.stop"] = AutoCloseable { s.stop(0) }
    }

    private fun handle(ex: HttpExchange) {
        val reply = try {
            val path = ex.requestURI.rawPath
            val query = parseParams(ex.requestURI.rawQuery ?: "")
            val headers = ex.requestHeaders.entries.associate { it.key.lowercase() to it.value.joinToString(",") }
            val body = ex.requestBody.readBytes()
            val hit = routes.firstNotNullOfOrNull { (m, rx, h) ->
                if (m == ex.requestMethod) rx.matchEntire(path)?.let { mr -> h to mr } else null
            }
            if (hit == null) Reply(404, gson.toJson(mapOf("detail" to "Not Found")).toByteArray())
            else synchronized(this) { hit.first(Request(ex.requestMethod, path, query, headers, body, hit.second)) }
        } catch (e: HttpError) {
            Reply(e.status, gson.toJson(mapOf("detail" to e.detail)).toByteArray())
        } catch (e: Exception) {
            e.printStackTrace()
            Reply(500, gson.toJson(mapOf("detail" to e.toString())).toByteArray())
        }
        ex.responseHeaders.add("Content-Type", reply.type)
        ex.sendResponseHeaders(reply.status, if (reply.body.isEmpty()) -1 else reply.body.size.toLong())
        if (reply.body.isNotEmpty()) ex.responseBody.use { it.write(reply.body) } else ex.close()
    }
}
