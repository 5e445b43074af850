// Backend stand-in (see Backend.kt): the endpoints of the message area - the tribe's message board
// (topics = mural categories, murals, messages and their responses) and one subscription plan for
// the subscription screens.
package br.tv.cdn.nvr.stub

import com.google.gson.JsonObject
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

object MessageRoutes {
    private const val EDGE = "/api/nvr-edge/v1"
    private const val MURAL = "/api/nvr-mural/v1"

    private val topicKeys = listOf("id", "title", "created_at", "updated_at", "owner_tribe_id")
    private val muralKeys = listOf("id", "title", "description", "type", "mural_category_id", "updated_at", "created_at", "created_by")
    private val messageKeys = listOf("id", "message", "response_to", "mural_id", "created_at", "updated_at", "created_by")
    private val subscriptionKeys = listOf("value", "name", "id", "created_at", "updated_at", "organization_id")

    fun register() {
        // Topics (mural categories) of the signed-in user's tribe
        Backend.route("GET", "$EDGE/tribes/mural/category/") { req ->
            val tribe = tribe(req)
            Backend.ok(Backend.rows("topics").filter { it.str("owner_tribe_id") == tribe }.map { it.only(topicKeys) })
        }
        Backend.route("GET", "$EDGE/tribes/mural/category/([^/]+)") { req ->
            Backend.ok(topic(req, req.group(1)).only(topicKeys))
        }
        Backend.route("GET", "$EDGE/tribes/mural/category/([^/]+)/murals") { req ->
            val topic = topic(req, req.group(1))
            Backend.ok(murals(tribe(req)).filter { it.str("mural_category_id") == topic.str("id") }.map { muralOut(it) })
        }
        Backend.route("POST", "$MURAL/mural_category/") { req ->
            val user = admin(req)
            val row = JsonObject().apply {
                addProperty("id", Backend.nextId("topics").toString())
                addProperty("title", title(req.json().asJsonObject, "title"))
                addProperty("created_at", now()); addProperty("updated_at", now())
                addProperty("owner_tribe_id", user.str("tribe_id"))
            }
            Backend.table("topics").add(row)
            Backend.ok(row.only(topicKeys))
        }
        Backend.route("PUT", "$MURAL/mural_category/([^/]+)") { req ->
            admin(req)
            val row = topic(req, req.group(1))
            row.addProperty("title", title(req.json().asJsonObject, "title"))
            row.addProperty("updated_at", now())
            Backend.ok(row.only(topicKeys))
        }

        // Murals (posts and threads)
        Backend.route("GET", "$EDGE/tribes/mural/mural/") { req ->
            Backend.ok(murals(tribe(req)).map { muralOut(it) })
        }
        Backend.route("GET", "$EDGE/tribes/mural/mural/([^/]+)") { req ->
            Backend.ok(muralOut(mural(req, req.group(1))))
        }
        Backend.route("GET", "$EDGE/tribes/mural/mural/([^/]+)/messages") { req ->
            val mural = mural(req, req.group(1))
            Backend.ok(Backend.rows("messages").filter { it.str("mural_id") == mural.str("id") && topLevel(it) }.map { messageOut(it) })
        }
        Backend.route("POST", "$MURAL/mural_category/mural/") { req ->
            val user = admin(req)
            val body = req.json().asJsonObject
            val type = body.str("type")
            if (type != "post" && type != "thread") throw HttpError(422, "type must be post or thread")
            val row = JsonObject().apply {
                addProperty("id", Backend.nextId("murals").toString())
                addProperty("title", title(body, "title"))
                addProperty("description", title(body, "description"))
                addProperty("type", type)
                addProperty("mural_category_id", category(user, body))
                addProperty("created_at", now()); addProperty("updated_at", now())
                addProperty("created_by", user.str("id"))
                addProperty("tribe_id", user.str("tribe_id"))
            }
            Backend.table("murals").add(row)
            Backend.ok(muralOut(row))
        }
        Backend.route("PUT", "$MURAL/mural_category/mural/([^/]+)") { req ->
            val user = admin(req)
            val row = mural(req, req.group(1))
            val body = req.json().asJsonObject
            row.addProperty("title", title(body, "title"))
            row.addProperty("description", title(body, "description"))
            // A blank type leaves the stored one; any other value must be a known type.
            when (val type = body.str("type")) {
                null, "" -> {}
                "post", "thread" -> row.addProperty("type", type)
                else -> throw HttpError(422, "type must be post or thread")
            }
            row.addProperty("mural_category_id", category(user, body))
            row.addProperty("updated_at", now())
            Backend.ok(muralOut(row))
        }

        // Messages: one, the responses to one, and a new one (to a mural, or in answer to a message)
        Backend.route("GET", "$EDGE/tribes/mural/message/([^/]+)") { req ->
            Backend.ok(messageOut(message(req, req.group(1))))
        }
        Backend.route("GET", "$EDGE/tribes/mural/message/([^/]+)/responses") { req ->
            val parent = message(req, req.group(1))
            Backend.ok(Backend.rows("messages").filter { it.str("response_to") == parent.str("id") }.map { messageOut(it) })
        }
        Backend.route("POST", "$MURAL/mural_message/") { req ->
            val user = Backend.user(req)
            val body = req.json().asJsonObject
            val text = body.str("message")?.trim()
            if (text.isNullOrEmpty()) throw HttpError(422, "message is required")
            val mural = mural(req, body.str("mural_id") ?: throw HttpError(422, "mural_id is required"))
            val answered = body.str("response_to")?.takeUnless { it == "0" }
            if (answered != null && message(req, answered).str("mural_id") != mural.str("id")) {
                throw HttpError(422, "response_to is not a message of this mural")
            }
            val row = JsonObject().apply {
                addProperty("id", Backend.nextId("messages").toString())
                addProperty("message", text)
                addProperty("response_to", answered ?: "0")
                addProperty("mural_id", mural.str("id"))
                addProperty("created_at", now()); addProperty("updated_at", now())
                addProperty("created_by", user.str("id"))
            }
            Backend.table("messages").add(row)
            Backend.ok(messageOut(row))
        }

        // One subscription plan of the user's organization (the list, the tribe's totals and a plan's
        // cameras are served with the mosaic and device endpoints)
        Backend.route("GET", "$EDGE/organizations/subscriptions/([0-9]+)") { req ->
            val user = Backend.user(req)
            val org = Backend.rows("organizations").firstOrNull { it.str("tribe_id") == user.str("tribe_id") }
            val sub = Backend.find("subscriptions", req.group(1))?.takeIf { org != null && it.str("organization_id") == org.str("id") }
                ?: throw HttpError(404, "Subscription not found")
            Backend.ok(sub.only(subscriptionKeys))
        }
    }

    private fun tribe(req: Request): String? = Backend.user(req).str("tribe_id")

    private fun admin(req: Request): JsonObject = Backend.user(req).also {
        if (it["is_adminuser"]?.takeUnless { v -> v.isJsonNull }?.asBoolean != true) throw HttpError(403, "Not enough privileges")
    }

    private fun topic(req: Request, id: String): JsonObject =
        Backend.find("topics", id)?.takeIf { it.str("owner_tribe_id") == tribe(req) } ?: throw HttpError(404, "Category not found")

    private fun murals(tribe: String?) = Backend.rows("murals").filter { it.str("tribe_id") == tribe }

    private fun mural(req: Request, id: String): JsonObject =
        Backend.find("murals", id)?.takeIf { it.str("tribe_id") == tribe(req) } ?: throw HttpError(404, "Mural not found")

    private fun message(req: Request, id: String): JsonObject =
        Backend.find("messages", id)?.also { mural(req, it.str("mural_id") ?: "") } ?: throw HttpError(404, "Message not found")

    private fun topLevel(m: JsonObject) = m.str("response_to").let { it == null || it == "0" }

    private fun muralOut(row: JsonObject) = row.only(muralKeys).apply {
        addProperty("number_of_messages", Backend.rows("messages").count { it.str("mural_id") == row.str("id") }.toString())
    }

    private fun messageOut(row: JsonObject) = row.only(messageKeys).apply {
        addProperty("number_of_responses", Backend.rows("messages").count { it.str("response_to") == row.str("id") })
    }

    /** A required text field of at most 255 characters. */
    private fun title(body: JsonObject, key: String): String {
        val value = body.str(key)?.trim()
        if (value.isNullOrEmpty() || value.length > 255) throw HttpError(422, "$key must have 1 to 255 characters")
        return value
    }

    /** The category id of a mural body: null or a topic of the user's tribe. */
    private fun category(user: JsonObject, body: JsonObject): String? {
        val id = body.str("mural_category_id") ?: return null
        Backend.find("topics", id)?.takeIf { it.str("owner_tribe_id") == user.str("tribe_id") } ?: throw HttpError(422, "Unknown category")
        return id
    }

    private fun now(): String = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSSSS"))

    private fun JsonObject.str(key: String): String? = get(key)?.takeUnless { it.isJsonNull }?.asString

    private fun JsonObject.only(keys: List<String>) = JsonObject().also { out -> keys.forEach { out.add(it, get(it)) } }
}
