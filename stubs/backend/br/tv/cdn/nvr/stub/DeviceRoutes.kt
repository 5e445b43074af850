// Backend stand-in (see Backend.kt): the endpoints of the device area. Devices and cameras of the
// signed-in user's tribe are created, changed and deleted in the shared "devices" / "cameras"
// tables (seeded by the mosaic area), and the cameras on one plan are listed. It also answers the Nominatim geocoder that the device map
// asks (host nominatim.openstreetmap.org), from the small "places" table.
package br.tv.cdn.nvr.stub

import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import java.time.Instant
import kotlin.math.cos
import kotlin.math.pow

object DeviceRoutes {
    private const val ORIGIN = "/api/nvr-origin/v1"
    private const val EDGE = "/api/nvr-edge/v1"

    /** Fields a client may write on a device (the DeviceDTO keys; Jackson writes dDns as "ddns"). */
    private val DEVICE_FIELDS = listOf("name", "host_v6", "model_id", "is_active", "host", "port", "ddns", "user", "password",
        "longitude", "latitude", "rtsp", "hls", "hls_range", "mp4_export")
    private val CAMERA_FIELDS = listOf("number", "is_active", "rtsp", "title", "subscription_id", "hls", "mp4", "is_movement_detection",
        "is_rtmp", "device_id", "just_admins_can_access", "system_admins_can_access")

    fun register() {
        Backend.route("POST", "$ORIGIN/tribes/devices/?") { req ->
            val user = admin(req)
            val body = req.json().asJsonObject
            val name = body["name"]?.takeUnless { it.isJsonNull }?.asString
            if (name.isNullOrBlank()) throw HttpError(422, "name is required")
            val now = Instant.now().toString()
            val device = JsonObject().apply {
                addProperty("id", Backend.nextId("devices"))
                DEVICE_FIELDS.forEach { add(it, body[it] ?: JsonNull.INSTANCE) }
                if (body["is_active"] == null || body["is_active"].isJsonNull) addProperty("is_active", true)
                addProperty("owner_tribe_id", user["tribe_id"].asString)
                addProperty("created_at", now)
                addProperty("updated_at", now)
            }
            device.add("model", modelOf(device))
            Backend.table("devices").add(device)
            Backend.ok(device)
        }
        Backend.route("PUT", "$ORIGIN/tribes/devices/(\\d+)") { req ->
            val device = ownDevice(admin(req), req.group(1))
            val body = req.json().asJsonObject
            DEVICE_FIELDS.forEach { key -> body[key]?.takeUnless { key == "password" && (it.isJsonNull || it.asString.isBlank()) }?.let { device.add(key, it) } }
            device.add("model", modelOf(device))
            device.addProperty("updated_at", Instant.now().toString())
            Backend.ok(device)
        }
        Backend.route("DELETE", "$ORIGIN/tribes/devices/(\\d+)") { req ->
            val device = ownDevice(admin(req), req.group(1))
            val cameras = Backend.rows("cameras").filter { it["device_id"]?.asString == device["id"].asString }
            if (cameras.isNotEmpty() && req.query["force"] != "true") throw HttpError(409, "The device still has cameras")
            cameras.forEach { Backend.table("cameras").remove(it) }
            Backend.table("devices").remove(device)
            Backend.ok(device)
        }
        Backend.route("POST", "$ORIGIN/devices/cameras/?") { req ->
            val user = admin(req)
            val body = req.json().asJsonObject
            val deviceId = body["device_id"]?.takeUnless { it.isJsonNull }?.asString ?: throw HttpError(422, "device_id is required")
            ownDevice(user, deviceId)
            if (body["number"] == null || body["number"].isJsonNull) throw HttpError(422, "number is required")
            val now = Instant.now().toString()
            val camera = JsonObject().apply {
                addProperty("id", Backend.nextId("cameras"))
                CAMERA_FIELDS.forEach { add(it, body[it] ?: JsonNull.INSTANCE) }
                addProperty("created_at", now)
                addProperty("updated_at", now)
            }
            Backend.table("cameras").add(camera)
            Backend.ok(camera)
        }
        Backend.route("PUT", "$ORIGIN/devices/cameras/(\\d+)") { req ->
            val camera = ownCamera(admin(req), req.group(1))
            val body = req.json().asJsonObject
            CAMERA_FIELDS.filter { it != "device_id" }.forEach { key -> body[key]?.let { camera.add(key, it) } }
            camera.addProperty("updated_at", Instant.now().toString())
            Backend.ok(camera)
        }
        Backend.route("DELETE", "$ORIGIN/devices/cameras/(\\d+)") { req ->
            val camera = ownCamera(admin(req), req.group(1))
            Backend.table("cameras").remove(camera)
            Backend.ok(camera)
        }
        // The cameras of the tribe on one plan (non-administrators do not see the admin-only ones).
        Backend.route("GET", "$EDGE/organizations/subscriptions/(\\d+)/cameras/?") { req ->
            val user = Backend.user(req)
            val tribeDevices = tribeDeviceIds(user)
            val admin = user["is_adminuser"]?.asBoolean == true
            Backend.ok(Backend.rows("cameras").filter { cam ->
                cam["device_id"]?.takeUnless { it.isJsonNull }?.asString in tribeDevices &&
                    cam["subscription_id"]?.takeUnless { it.isJsonNull }?.asString == req.group(1) &&
                    (admin || cam["just_admins_can_access"]?.takeUnless { it.isJsonNull }?.asBoolean != true)
            })
        }
        Backend.route("GET", "$EDGE/tribes/devices/event-monitoring-support/(\\d+)") { req ->
            val device = ownDevice(Backend.user(req), req.group(1))
            val model = Backend.find("models", device["model_id"]?.takeUnless { it.isJsonNull }?.asString ?: "")
            Backend.ok(model?.get("event_monitoring")?.asBoolean ?: false)
        }
        // Nominatim: places by name, and the place nearest to a point.
        Backend.route("GET", "/search") { req ->
            val q = req.query["q"].orEmpty().lowercase()
            val limit = req.query["limit"]?.toIntOrNull() ?: 10
            Backend.ok(Backend.rows("places").filter { q.isNotBlank() && it["display_name"].asString.lowercase().contains(q) }.take(limit))
        }
        Backend.route("GET", "/reverse") { req ->
            val lat = req.query["lat"]?.toDoubleOrNull() ?: throw HttpError(400, "lat is required")
            val lon = req.query["lon"]?.toDoubleOrNull() ?: throw HttpError(400, "lon is required")
            // This always picks the nearest row of the places table, however far away it is, and
            // ignores any zoom parameter. As a result, the "Unable to geocode" reply appears only
            // when the table is empty, while Nominatim gives that error when nothing lies near the
            // point.
            val nearest = Backend.rows("places").minByOrNull {
                val dLat = it["lat"].asString.toDouble() - lat
                val dLon = (it["lon"].asString.toDouble() - lon) * cos(Math.toRadians(lat))
                dLat.pow(2) + dLon.pow(2)
            }
            Backend.ok(nearest ?: mapOf("error" to "Unable to geocode"))
        }
    }

    private fun admin(req: Request): JsonObject {
        val user = Backend.user(req)
        if (user["is_adminuser"]?.asBoolean != true) throw HttpError(403, "Only administrators can do this")
        return user
    }

    private fun tribeDeviceIds(user: JsonObject): Set<String> =
        Backend.rows("devices").filter { it["owner_tribe_id"]?.asString == user["tribe_id"].asString }.map { it["id"].asString }.toSet()

    private fun ownDevice(user: JsonObject, id: String): JsonObject =
        Backend.find("devices", id)?.takeIf { it["owner_tribe_id"]?.asString == user["tribe_id"].asString }
            ?: throw HttpError(404, "Device not found")

    private fun ownCamera(user: JsonObject, id: String): JsonObject =
        Backend.find("cameras", id)?.takeIf { it["device_id"]?.takeUnless { d -> d.isJsonNull }?.asString in tribeDeviceIds(user) }
            ?: throw HttpError(404, "Camera not found")

    /** The nested "model" of a device row: {id, manufacturer, type} from the models table. */
    private fun modelOf(device: JsonObject): JsonElement {
        val model = Backend.find("models", device["model_id"]?.takeUnless { it.isJsonNull }?.asString ?: return JsonNull.INSTANCE)
            ?: return JsonNull.INSTANCE
        return JsonObject().apply {
            addProperty("id", model["id"].asString)
            addProperty("manufacturer", model["manufacturer_id"]?.asString ?: "")
            addProperty("type", model["type"].asString)
        }
    }
}
