package stub.server

import org.json.JSONObject

/** Health, login, session and the messenger key backup. */
internal fun StubServer.coreRoutes() {
    seed("core").optJSONArray("users")?.objects()?.forEach { u ->
        users[u.getString("id")] = StubServer.User(u.getString("id"), u.getString("username"), u.getString("password"), u)
    }

    fun profile(user: StubServer.User, token: String? = null) = JSONObject()
        .put("user", JSONObject().put("id", user.id).put("username", user.username).put("display_name", user.json.optString("display_name")))
        .put("capabilities", user.json.optJSONObject("capabilities") ?: JSONObject())
        .apply { if (token != null) put("session_token", token) }

    get("/health", auth = false) { JSONObject().put("status", "ok") }

    post("/mobile/auth/login", auth = false) {
        val body = json()
        val user = userByName(body.optString("username").trim())
        if (user == null || user.password != body.optString("password")) throw StubServer.HttpError(403, "Špatné jméno nebo heslo")
        profile(user, newToken(user))
    }

    get("/mobile/auth/me") { profile(me) }

    post("/mobile/auth/logout") {
        tokens.entries.removeIf { it.value.id == me.id && headers["authorization"]?.endsWith(it.key) == true }
        JSONObject().put("ok", true)
    }

    get("/mobile/messenger/key-backup") {
        keyBackups[me.id] ?: JSONObject().put("has_backup", false)
    }

    // The user's other client uploads the backup that a login on this device restores.
    put("/mobile/messenger/key-backup") {
        val blob = json().optString("blob").ifBlank { throw StubServer.HttpError(400, "Chybí blob") }
        keyBackups[me.id] = JSONObject().put("has_backup", true).put("blob", blob)
        JSONObject().put("ok", true)
    }
}
