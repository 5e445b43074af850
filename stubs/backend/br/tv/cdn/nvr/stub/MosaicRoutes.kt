// Backend stand-in (see Backend.kt): the endpoints of the mosaic area. The read side of devices,
// cameras, models and manufacturers; the user's grid; subscriptions; favourites; thumbnails (plain
// PNGs drawn per request); the organization and its logos (plain PNGs); and, per camera, the live
// HLS playlist the tiles play (a sliding window of MPEG-TS segments carrying only PAT and PMT).
package br.tv.cdn.nvr.stub

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.time.Instant
import javax.imageio.ImageIO

object MosaicRoutes {
    private const val EDGE = "/api/nvr-edge/v1"
    private const val ORIGIN = "/api/nvr-origin/v1"
    private const val SEGMENT_SECONDS = 2

    fun register() {
        Backend.route("GET", "$EDGE/devices/cameras/?") { req ->
            val deviceId = req.query["device_id"]
            Backend.ok(cameras(Backend.user(req)).filter { deviceId == null || it["device_id"].asString == deviceId })
        }
        Backend.route("GET", "$EDGE/tribes/devices/?") { req -> Backend.ok(devices(Backend.user(req))) }
        Backend.route("GET", "$EDGE/devices/model/?") { req -> Backend.user(req); Backend.ok(Backend.rows("models")) }
        Backend.route("GET", "$EDGE/devices/manufacturer/?") { req -> Backend.user(req); Backend.ok(Backend.rows("manufactures")) }

        Backend.route("GET", "$EDGE/tribes/grids/?") { req ->
            val user = Backend.user(req)
            Backend.ok(grid(user, req.query["type_of_player"] ?: "mobile_android") ?: JsonObject().apply {
                addProperty("camera_ids", JsonArray().apply { repeat(16) { add(-1) } }.toString())
                addProperty("type_of_player", req.query["type_of_player"] ?: "mobile_android")
                addProperty("user_id", user["id"].asString)
            })
        }
        Backend.route("PUT", "$ORIGIN/tribes/user/grids/?") { req ->
            val user = Backend.user(req)
            val type = req.query["type_of_player"] ?: "mobile_android"
            val ids = try {
                JsonParser.parseString(req.json().asJsonObject["camera_ids"].asString).asJsonArray.map { it.asInt }
            } catch (e: Exception) {
                throw HttpError(422, "camera_ids must be a string holding a list of camera ids")
            }
            if (ids.size != 16) throw HttpError(422, "camera_ids must hold 16 slots")
            val known = cameras(user).map { it["id"].asInt }.toSet()
            ids.firstOrNull { it != -1 && it !in known }?.let { throw HttpError(422, "Unknown camera: $it") }
            val now = Instant.now().toString()
            val row = grid(user, type) ?: JsonObject().also {
                it.addProperty("id", Backend.nextId("grids").toString())
                it.addProperty("user_id", user["id"].asString)
                it.addProperty("type_of_player", type)
                it.addProperty("created_at", now)
                Backend.table("grids").add(it)
            }
            row.addProperty("camera_ids", ids.joinToString(",", "[", "]"))
            row.addProperty("updated_at", now)
            Backend.ok(row)
        }

        // Per plan: what the tribe bought, what its cameras use, and the difference.
        Backend.route("GET", "$EDGE/tribes/subscriptions/?") { req ->
            val user = Backend.user(req)
            val cams = cameras(user)
            val total = Backend.rows("tribe_subscriptions").filter { it["tribe_id"].asString == user["tribe_id"].asString }
            fun entry(id: Int, quantity: Int) = mapOf("subscription_id" to id, "quantity" to quantity)
            val used = total.map { t -> t["subscription_id"].asInt to cams.count { it["subscription_id"]?.takeIf { s -> !s.isJsonNull }?.asInt == t["subscription_id"].asInt } }
            Backend.ok(mapOf(
                "total" to total.map { entry(it["subscription_id"].asInt, it["quantity"].asInt) },
                "available" to total.zip(used).map { (t, u) -> entry(u.first, maxOf(0, t["quantity"].asInt - u.second)) },
                "used" to used.map { entry(it.first, it.second) }
            ))
        }
        Backend.route("GET", "$EDGE/organizations/subscriptions/?") { req ->
            val org = organization(Backend.user(req))
            Backend.ok(Backend.rows("subscriptions").filter { it["organization_id"].asString == org["id"].asString })
        }
        Backend.route("GET", "$EDGE/tribes/organization/?") { req ->
            val org = organization(Backend.user(req))
            val custom = Backend.rows("organization_customizations").firstOrNull { it["organization_id"].asString == org["id"].asString }
            Backend.ok(JsonObject().apply {
                addProperty("id", org["id"].asInt)
                addProperty("name", org["name"].asString)
                listOf("color_primary", "domain", "is_active", "created_at", "updated_at").forEach { add(it, custom?.get(it)) }
            })
        }

        Backend.route("GET", "$EDGE/tribes/user/favorites/?") { req -> Backend.ok(favorites(Backend.user(req))) }
        Backend.route("POST", "$EDGE/tribes/user/favorites/?") { req ->
            val user = Backend.user(req)
            val cameraId = req.json().asJsonObject["camera_id"]?.takeIf { !it.isJsonNull }?.asInt
                ?: throw HttpError(422, "camera_id is required")
            camera(user, cameraId.toString())
            if (favorites(user).any { it["camera_id"].asInt == cameraId }) throw HttpError(400, "Camera already in favorites")
            val row = JsonObject().apply {
                addProperty("id", Backend.nextId("favorites"))
                addProperty("user_id", user["id"].asString)
                addProperty("camera_id", cameraId)
            }
            Backend.table("favorites").add(row)
            Backend.ok(row, 201)
        }
        Backend.route("DELETE", "$EDGE/tribes/user/favorites/(\\d+)/?") { req ->
            val row = favorites(Backend.user(req)).firstOrNull { it["camera_id"].asString == req.group(1) }
                ?: throw HttpError(404, "Camera not in favorites")
            Backend.table("favorites").remove(row)
            Backend.ok(row)
        }

        // The last frame of a camera: its colour changes with each capture. The token is in the query.
        Backend.route("GET", "$EDGE/devices/cameras/thumbnail/(\\d+)/?") { req ->
            val user = queryUser(req)
            val cam = camera(user, req.group(1))
            val captures = Backend.rows("thumbnails").count { it["camera_id"].asString == req.group(1) }
            png(160, 90, Color.getHSBColor(((cam["id"].asInt * 67 + captures * 23) % 360) / 360f, 0.6f, 0.8f))
        }
        Backend.route("PUT", "$ORIGIN/devices/cameras/thumbnail/(\\d+)/?") { req ->
            val cam = camera(Backend.user(req), req.group(1))
            if (cam["is_active"]?.asBoolean != true) throw HttpError(400, "Camera is not active")
            val row = JsonObject().apply {
                addProperty("camera_id", cam["id"].asInt)
                addProperty("captured_at", Instant.now().toString())
            }
            Backend.table("thumbnails").add(row)
            Backend.ok(row)
        }

        // Logos of the organizations, on the public CDN: header (light and dark) and plain.
        Backend.route("GET", "/images/logo_(header_dark_|header_)?(.+)\\.png") { req ->
            Backend.rows("organizations").firstOrNull { it["name"].asString == req.group(2) }
                ?: throw HttpError(404, "Not Found")
            when (req.group(1)) {
                "header_dark_" -> png(180, 48, Color(0xE0, 0xE0, 0xE0))
                "header_" -> png(180, 48, Color(0x15, 0x65, 0xC0))
                else -> png(96, 96, Color(0x15, 0x65, 0xC0))
            }
        }

        // The live stream of an active camera: a window of the last three segments.
        Backend.route("GET", "/hls/(\\d+)/index\\.m3u8") { req ->
            val cam = camera(queryUser(req), req.group(1))
            if (cam["is_active"]?.asBoolean != true) throw HttpError(404, "Camera is not active")
            val last = Instant.now().epochSecond / SEGMENT_SECONDS
            val text = buildString {
                append("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:$SEGMENT_SECONDS\n#EXT-X-MEDIA-SEQUENCE:${last - 2}\n")
                for (n in last - 2..last) append("#EXTINF:$SEGMENT_SECONDS.0,\nseg$n.ts\n")
            }
            Reply(200, text.toByteArray(), "application/vnd.apple.mpegurl")
        }
        Backend.route("GET", "/hls/(\\d+)/seg(\\d+)\\.ts") { req ->
            if (Backend.rows("cameras").none { it["id"].asString == req.group(1) }) throw HttpError(404, "Not Found")
            Reply(200, tsSegment(), "video/mp2t")
        }
    }

    private fun devices(user: JsonObject) = Backend.rows("devices").filter { it["owner_tribe_id"]?.asString == user["tribe_id"].asString }

    /** The cameras of the user's tribe; some are only for administrators. */
    private fun cameras(user: JsonObject): List<JsonObject> {
        val deviceIds = devices(user).map { it["id"].asString }.toSet()
        val admin = user["is_adminuser"]?.asBoolean == true
        return Backend.rows("cameras").filter {
            it["device_id"]?.takeIf { d -> !d.isJsonNull }?.asString in deviceIds &&
                (admin || it["just_admins_can_access"]?.takeIf { a -> !a.isJsonNull }?.asBoolean != true)
        }
    }

    private fun camera(user: JsonObject, id: String) =
        cameras(user).firstOrNull { it["id"].asString == id } ?: throw HttpError(404, "Camera not found")

    private fun grid(user: JsonObject, type: String) =
        Backend.rows("grids").firstOrNull { it["user_id"].asString == user["id"].asString && it["type_of_player"].asString == type }

    private fun favorites(user: JsonObject) = Backend.rows("favorites").filter { it["user_id"].asString == user["id"].asString }

    private fun organization(user: JsonObject) =
        Backend.rows("organizations").firstOrNull { it["tribe_id"]?.asString == user["tribe_id"].asString }
            ?: throw HttpError(404, "Organization not found")

    /** Media URLs carry the access token as ?t= instead of a header. */
    private fun queryUser(req: Request): JsonObject {
        val id = Backend.tokenUser(req.query["t"]) ?: throw HttpError(401, "Could not validate credentials")
        return Backend.find("users", id) ?: throw HttpError(401, "User not found")
    }

    private fun png(width: Int, height: Int, color: Color): Reply {
        val image = BufferedImage(width, height, BufferedImage.TYPE_INT_RGB)
        image.createGraphics().apply { this.color = color; fillRect(0, 0, width, height); dispose() }
        val out = ByteArrayOutputStream()
        ImageIO.write(image, "png", out)
        return Reply(200, out.toByteArray(), "image/png")
    }

    /** One MPEG-TS segment: a PAT and a PMT announcing an H.264 stream on PID 0x100. */
    private fun tsSegment(): ByteArray {
        fun packet(pid: Int, section: ByteArray): ByteArray {
            val p = ByteArray(188) { 0xFF.toByte() }
            p[0] = 0x47; p[1] = (0x40 or (pid shr 8)).toByte(); p[2] = pid.toByte(); p[3] = 0x10; p[4] = 0
            section.copyInto(p, 5)
            return p
        }
        fun section(tableId: Int, body: ByteArray): ByteArray {
            val len = body.size + 5 + 4
            val head = byteArrayOf(tableId.toByte(), (0xB0 or (len shr 8)).toByte(), len.toByte(), 0, 1, 0xC1.toByte(), 0, 0)
            val data = head + body
            var crc = -1
            for (b in data) {
                crc = crc xor ((b.toInt() and 0xFF) shl 24)
                repeat(8) { crc = if (crc < 0) (crc shl 1) xor 0x04C11DB7 else crc shl 1 }
            }
            return data + byteArrayOf((crc ushr 24).toByte(), (crc ushr 16).toByte(), (crc ushr 8).toByte(), crc.toByte())
        }
        val pat = section(0x00, byteArrayOf(0, 1, 0xF0.toByte(), 0x00))
        val pmt = section(0x02, byteArrayOf(0xE1.toByte(), 0x00, 0xF0.toByte(), 0x00, 0x1B, 0xE1.toByte(), 0x00, 0xF0.toByte(), 0x00))
        return packet(0, pat) + packet(0x1000, pmt)
    }
}
