// Backend stand-in (see Backend.kt): the endpoints of the user area. Users of the caller's tribe
// (list with limit/offset, one, me, create, update incl. status and password, delete) under both
// the origin and the edge API, and the notifications list. Answers never carry passwords.
package br.tv.cdn.nvr.stub

import com.google.gson.JsonObject

object UserRoutes {
    private const val USERS = "/api/nvr-(?:origin|edge)/v1/tribes/users"
    private val FIELDS = listOf("name", "email", "username", "cpf", "cep", "address")
    private val FLAGS = listOf("is_active", "is_adminuser", "admin_cam_access")

    fun register() {
        Backend.route("GET", "$USERS/?") { req ->
            val me = Backend.user(req)
            val limit = req.query["limit"]?.toIntOrNull() ?: 100
            val offset = req.query["offset"]?.toIntOrNull() ?: 0
            Backend.ok(tribe(me).sortedBy { it["id"].asString.toInt() }.drop(offset).take(limit).map { AuthRoutes.publicUser(it) })
        }
        Backend.route("GET", "$USERS/me/?") { req -> Backend.ok(AuthRoutes.publicUser(Backend.user(req))) }
        Backend.route("GET", "$USERS/([^/]+)/?") { req ->
            Backend.ok(AuthRoutes.publicUser(member(Backend.user(req), req.group(1))))
        }
        Backend.route("POST", "$USERS/?") { req ->
            val me = admin(req)
            val body = req.json().asJsonObject
            val username = body["username"]?.takeIf { !it.isJsonNull }?.asString.orEmpty()
            val password = body["password"]?.takeIf { !it.isJsonNull }?.asString.orEmpty()
            if (username.isBlank() || password.isBlank()) throw HttpError(422, "username and password are required")
            if (Backend.rows("users").any { it["username"].asString == username }) throw HttpError(400, "Username already registered")
            val user = JsonObject()
            user.addProperty("id", Backend.nextId("users").toString())
            FIELDS.forEach { user.add(it, body[it] ?: com.google.gson.JsonNull.INSTANCE) }
            FLAGS.forEach { user.addProperty(it, body[it]?.takeIf { v -> !v.isJsonNull }?.asBoolean ?: false) }
            user.addProperty("password", password)
            user.addProperty("tribe_id", me["tribe_id"].asString)
            Backend.table("users").add(user)
            Backend.ok(AuthRoutes.publicUser(user), 201)
        }
        // One PUT serves the profile, the status switch and the password: only the keys sent change.
        Backend.route("PUT", "$USERS/([^/]+)/?") { req ->
            val me = Backend.user(req)
            val user = member(me, req.group(1))
            val isAdmin = me["is_adminuser"].asBoolean
            if (!isAdmin && user !== me) throw HttpError(403, "Not enough permissions")
            val body = req.json().asJsonObject
            body["username"]?.takeIf { !it.isJsonNull }?.asString?.let { name ->
                if (Backend.rows("users").any { it !== user && it["username"].asString == name }) throw HttpError(400, "Username already registered")
            }
            FIELDS.filter { body.has(it) }.forEach { user.add(it, body[it]) }
            if (isAdmin) FLAGS.filter { body.has(it) && !body[it].isJsonNull }.forEach { user.add(it, body[it]) }
            body["password"]?.takeIf { !it.isJsonNull && it.asString.isNotBlank() }?.let { user.add("password", it) }
            Backend.ok(AuthRoutes.publicUser(user))
        }
        Backend.route("DELETE", "$USERS/([^/]+)/?") { req ->
            val me = Backend.user(req)
            val user = member(me, req.group(1))
            if (!me["is_adminuser"].asBoolean && user !== me) throw HttpError(403, "Not enough permissions")
            Backend.table("users").remove(user)
            // The deleted user's sessions end with it.
            val id = user["id"].asString
            Backend.accessTokens.values.removeAll { it == id }
            Backend.refreshTokens.values.removeAll { it == id }
            Backend.ok(AuthRoutes.publicUser(user))
        }
        Backend.route("GET", "/api/notifications/?") { _ -> Backend.ok(Backend.rows("notifications")) }
    }

    private fun tribe(me: JsonObject) = Backend.rows("users").filter { it["tribe_id"].asString == me["tribe_id"].asString }

    private fun member(me: JsonObject, id: String) =
        tribe(me).firstOrNull { it["id"].asString == id } ?: throw HttpError(404, "User not found")

    private fun admin(req: Request): JsonObject {
        val me = Backend.user(req)
        if (!me["is_adminuser"].asBoolean) throw HttpError(403, "Not enough permissions")
        return me
    }
}
