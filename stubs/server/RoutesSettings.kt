package stub.server

import java.time.Instant
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONArray
import org.json.JSONObject

/**
 * Settings hub: push state and tokens, device location, app updates (poll, APK download,
 * reports), DB backups (admins), the notifications inbox and the account profile.
 */
internal fun StubServer.settingsRoutes() {
    val seed = seed("settings")
    // Push tokens by user id, then device id.
    val pushTokens = ConcurrentHashMap<String, MutableMap<String, String>>()
    // Test pushes asked for, by user id (the stand-in has no FCM to send them through).
    val testPushes = ConcurrentHashMap<String, Int>()
    val locations = ConcurrentHashMap<String, JSONObject>()
    val updates = seed.optJSONArray("updates")?.objects().orEmpty()
    // Offered only once an admin publishes them, so a plain start shows no update banner.
    val published = ConcurrentHashMap.newKeySet<String>()
    // Download and install reports as the app sent them.
    val updateReports: MutableList<JSONObject> = java.util.Collections.synchronizedList(mutableListOf())
    val backups: MutableList<JSONObject> = java.util.Collections.synchronizedList(
        seed.optJSONArray("db_backups")?.objects().orEmpty().toMutableList(),
    )
    // Each user gets a copy of the seed inbox, so reading it as one user changes nothing for the other.
    val inboxes = ConcurrentHashMap<String, List<JSONObject>>()
    fun inbox(userId: String) = inboxes.getOrPut(userId) {
        seed.optJSONArray("notifications")?.objects().orEmpty().map { JSONObject(it.toString()) }
    }

    fun requireAdmin(user: StubServer.User) {
        if (!user.isAdmin) throw StubServer.HttpError(403, "Vyžaduje admin oprávnění")
    }

    get("/mobile/push/status") {
        val devices = pushTokens[me.id].orEmpty()
        JSONObject().put("enabled", devices.isNotEmpty()).put("provider", "fcm").put("devices", devices.size)
    }

    post("/mobile/push/token") {
        val body = json()
        val token = body.optString("token").trim()
        if (token.isEmpty()) throw StubServer.HttpError(400, "Chybí token")
        pushTokens.getOrPut(me.id) { ConcurrentHashMap() }[body.optString("device_id")] = token
        JSONObject().put("ok", true)
    }

    post("/mobile/push/test") {
        if (pushTokens[me.id].isNullOrEmpty()) {
            JSONObject().put("ok", false).put("detail", "Žádné zařízení nemá push token")
        } else {
            testPushes.merge(me.id, 1, Int::plus)
            JSONObject().put("ok", true)
        }
    }

    post("/mobile/devices/location") {
        val body = json()
        locations[body.optString("device_id")] = body.put("user_id", me.id)
        JSONObject().put("ok", true)
    }

    /** The newest update above the app's version code, unless the app already had it. */
    get("/mobile/app/updates/poll") {
        val current = q("current_version_code")?.toIntOrNull() ?: 0
        val latest = updates.filter { it.optString("id") in published }.maxByOrNull { it.optInt("version_code") }
            ?.takeIf { it.optInt("version_code") > current && it.optString("id") != q("after_update_id") }
        JSONObject().put("has_update", latest != null).apply {
            if (latest != null) {
                put("latest", JSONObject(latest.toString()).apply { remove("notification") })
                latest.optJSONObject("notification")?.let { put("notification", it) }
            }
        }
    }

    /** The APK: a stand-in archive of the artifact's size, named after the update. */
    get("/mobile/app/updates/download") {
        val update = updates.firstOrNull { it.optString("id") == q("update_id") }
            ?: throw StubServer.HttpError(404, "Neznámá aktualizace")
        val size = update.optJSONObject("artifact")?.optInt("size_bytes", 1024) ?: 1024
        val head = "PK stand-in ${update.optString("id")} ${update.optString("version_name")}\n".toByteArray()
        StubServer.Res(200, "application/vnd.android.package-archive", head + ByteArray((size - head.size).coerceAtLeast(0)))
    }

    /** Admin: publishes (or withdraws, with published=false) an update build. */
    post("/mobile/app/updates/publish") {
        requireAdmin(me)
        val body = json()
        val id = body.optString("update_id")
        if (updates.none { it.optString("id") == id }) throw StubServer.HttpError(404, "Neznámá aktualizace")
        if (body.optBoolean("published", true)) published += id else published -= id
        JSONObject().put("ok", true).put("published", JSONArray(published.toList()))
    }

    post("/mobile/app/updates/report") {
        updateReports += json().put("user_id", me.id)
        JSONObject().put("ok", true)
    }

    post("/mobile/admin/db-backup") {
        requireAdmin(me)
        val now = Instant.now()
        val name = "hiro-${now.epochSecond}.sql.gz"
        backups += JSONObject().put("filename", name).put("created_at", now.toString())
        JSONObject().put("ok", true).put("detail", "Záloha vytvořena: $name")
    }

    get("/mobile/admin/db-backups") {
        requireAdmin(me)
        // Newest first, as the card shows the first few.
        JSONObject().put("items", JSONArray(backups.sortedByDescending { it.optString("created_at") }))
    }

    get("/mobile/notifications") {
        val items = inbox(me.id)
        JSONObject().put("items", JSONArray(items)).put("unread", items.count { !it.optBoolean("read") })
    }

    post("/mobile/notifications/read-all") {
        val items = inbox(me.id)
        items.forEach { it.put("read", true) }
        JSONObject().put("ok", true).put("marked", items.size)
    }

    get("/mobile/settings/profile") {
        val p = seed.optJSONObject("profiles")?.optJSONObject(me.username) ?: JSONObject()
        JSONObject()
            .put(
                "profile",
                JSONObject()
                    .put("display_name", me.json.optString("display_name"))
                    .put("email", p.optString("email"))
                    .put("locale", p.optString("locale")),
            )
            .put("assistant", JSONObject().put("name", p.optString("assistant")))
            .put("memory", JSONObject().put("enabled", p.optBoolean("memory", true)))
    }
}
