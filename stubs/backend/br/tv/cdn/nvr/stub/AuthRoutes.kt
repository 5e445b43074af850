// Backend stand-in (see Backend.kt): sign-in, token exchange and the signed-in user.
package br.tv.cdn.nvr.stub

object AuthRoutes {
    private const val BASE = "/api/nvr-aa/v1"

    fun register() {
        Backend.route("POST", "$BASE/login/refresh-token") { req ->
            val form = req.form()
            val user = Backend.rows("users").firstOrNull { it["username"].asString == form["username"] }
            if (user == null || user["password"].asString != form["password"]) {
                throw HttpError(400, "Incorrect username or password")
            }
            if (!user["is_active"].asBoolean) throw HttpError(400, "Inactive user")
            val token = Backend.newToken()
            Backend.refreshTokens[token] = user["id"].asString
            Backend.ok(mapOf("refresh_token" to token, "token_type" to "bearer"))
        }
        Backend.route("POST", "$BASE/access-token/") { req ->
            val userId = req.bearer()?.let { Backend.refreshTokens[it] }
                ?: throw HttpError(401, "Could not validate credentials")
            val access = Backend.newToken()
            val lifetime = Backend.tokenLifetime()
            Backend.accessTokens[access] = userId
            Backend.accessExpiry[access] = System.currentTimeMillis() + lifetime * 1000L
            Backend.ok(mapOf("refresh_token" to req.bearer(), "access_token" to access,
                "token_type" to "bearer", "expiration_time" to lifetime))
        }
        Backend.route("POST", "$BASE/login/test-token") { req ->
            Backend.ok(publicUser(Backend.user(req)))
        }
    }

    /** A user as the service shows it: without the password. */
    fun publicUser(user: com.google.gson.JsonObject) = user.deepCopy().apply { remove("password") }
}
