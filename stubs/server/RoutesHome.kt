package stub.server

import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.ZoneOffset
import java.time.temporal.ChronoUnit
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONArray
import org.json.JSONObject

/**
 * Home hub and shell: the dashboard (resources, services, weather, devices), hub tiles, the admin
 * strip (running tasks, users seen lately), focus and active-task badges, the device registry with
 * its command queue, and the Platform modules. Data from data/home.json.
 *
 * Devices: register and heartbeat create or update a record; a heartbeat answers with the device's
 * blocked flag, its sync policy and the commands queued for it (pending_actions), each handed out
 * once. Tests fill the queue through POST /mobile/devices/commands (as the app's admin does) and
 * read it back, with each command's status ("queued", "delivered", then the app's ack), through
 * GET /mobile/devices/commands?device_id=...
 */
internal fun StubServer.homeRoutes() {
    val seed = seed("home")

    fun now(): String = OffsetDateTime.now(ZoneOffset.UTC).truncatedTo(ChronoUnit.SECONDS).toString()

    val devices = ConcurrentHashMap<String, JSONObject>()
    seed.optJSONArray("devices")?.objects()?.forEach { devices[it.getString("device_id")] = JSONObject(it.toString()) }
    // Commands by device id, in queue order.
    val commands = ConcurrentHashMap<String, MutableList<JSONObject>>()
    val activity: MutableList<JSONObject> = java.util.Collections.synchronizedList(mutableListOf())
    val platform = seed.optJSONObject("platform") ?: JSONObject()
    val cameraCount = seed("camera").optJSONArray("cameras")?.length() ?: 0
    var circuit = 1

    fun StubServer.Req.requireAdmin() {
        if (!me.isAdmin) throw StubServer.HttpError(403, "Vyžadována admin role")
    }

    /** A device the caller may manage: any for an admin, otherwise only the caller's own. */
    fun StubServer.Req.managedDevice(deviceId: String): JSONObject {
        val device = devices[deviceId] ?: throw StubServer.HttpError(404, "Zařízení nenalezeno")
        if (!me.isAdmin && device.optString("user_id") != me.id) throw StubServer.HttpError(403, "Cizí zařízení")
        return device
    }

    fun capabilityOn(user: StubServer.User, key: String?): Boolean =
        key.isNullOrBlank() || user.json.optJSONObject("capabilities")?.optBoolean(key) == true

    /** The seed's hub tiles this user's capabilities allow. */
    fun hubTiles(user: StubServer.User) = JSONObject().put(
        "hub_tiles",
        jsonArrayOf(seed.optJSONArray("hub_tiles")?.objects().orEmpty().filter { capabilityOn(user, it.optString("capability")) }),
    )

    fun upsertDevice(user: StubServer.User, body: JSONObject): JSONObject {
        val id = body.optString("device_id").trim().ifEmpty { throw StubServer.HttpError(400, "Chybí device_id") }
        val device = devices.getOrPut(id) {
            JSONObject().put("device_id", id).put("status", "active").put("blocked", false)
                .put("sync_enabled", true).put("merged_count", 1)
        }
        device.put("user_id", user.id).put("last_seen_at", now())
        for (key in listOf("device_name", "platform", "model", "app_version", "os_version", "route", "foreground", "active_thread_id")) {
            if (body.has(key) && !body.isNull(key)) device.put(key, body.get(key))
        }
        return device
    }

    // --- dashboard, tiles, badges ---

    get("/mobile/home/dashboard") {
        val visible = devices.values.filter { me.isAdmin || it.optString("user_id") == me.id }
            .sortedByDescending { it.optString("last_seen_at") }
        // Counted from the stand-in's own cameras and organizer events.
        val today = LocalDate.now().toString()
        val todayEvents = synchronized(organizerEvents) { organizerEvents.count { it.optString("start_at").startsWith(today) } }
        JSONObject()
            .put("resources", seed.optJSONObject("resources"))
            .put("services_summary", seed.optJSONObject("services_summary"))
            .put("summary", JSONObject().put("cameras_total", cameraCount).put("today_events", todayEvents))
            .put("weather", seed.optJSONObject("weather"))
            .put(
                "mobile_devices",
                JSONObject().put("scope", if (me.isAdmin) "all" else "account").put("items", jsonArrayOf(visible)),
            )
    }

    get("/mobile/parity") { hubTiles(me) }

    get("/mobile/bootstrap") { JSONObject().put("parity", hubTiles(me)) }

    /** Focus state per user name ({stav: {druh, popis}}, empty stav without focus). */
    get("/mobile/soustredeni/stav") {
        JSONObject().put("stav", seed.optJSONObject("soustredeni")?.optJSONObject(me.username) ?: JSONObject())
    }

    get("/mobile/ukoly/aktivni") {
        JSONObject().put("popis", seed.optJSONObject("aktivni_ukoly")?.optString(me.username).orEmpty())
    }

    // --- admin strip ---

    get("/mobile/admin/active-tasks") {
        requireAdmin()
        JSONObject().put("tasks", seed.optJSONArray("active_tasks") ?: JSONArray())
    }

    /**
     * Devices seen within the window, newest first, plus the seed's other sessions (desktop
     * browsers), whose last_seen_at is set "minutes_ago" before now.
     */
    get("/mobile/admin/active-presence") {
        requireAdmin()
        val window = seed.optInt("presence_window_minutes", 45)
        val since = OffsetDateTime.now(ZoneOffset.UTC).minusMinutes(window.toLong())
        val fromDevices = devices.values.filter {
            runCatching { OffsetDateTime.parse(it.optString("last_seen_at")).isAfter(since) }.getOrDefault(false)
        }.sortedByDescending { it.optString("last_seen_at") }.map { d ->
            val user = users[d.optString("user_id")]
            JSONObject()
                .put("id", "device:" + d.optString("device_id"))
                .put("user_id", d.optString("user_id"))
                .put("display_name", user?.json?.optString("display_name") ?: d.optString("user_id"))
                .put("username", user?.username.orEmpty())
                .put("machine_label", d.optString("device_name"))
                .put("platform", d.optString("platform"))
                .put("device_id", d.optString("device_id"))
                .put("last_seen_at", d.optString("last_seen_at"))
                .put("foreground", d.opt("foreground") ?: JSONObject.NULL)
                .put("route", d.optString("route"))
                .put("source", "mobile_device")
        }
        val others = seed.optJSONArray("presence")?.objects().orEmpty().map { p ->
            JSONObject(p.toString()).put(
                "last_seen_at",
                OffsetDateTime.now(ZoneOffset.UTC).minusMinutes(p.optLong("minutes_ago")).truncatedTo(ChronoUnit.SECONDS).toString(),
            )
        }
        JSONObject().put("window_minutes", window).put("items", jsonArrayOf(fromDevices + others))
    }

    // --- devices ---

    post("/mobile/devices/register") {
        JSONObject().put("device_id", upsertDevice(me, json()).getString("device_id"))
    }

    post("/mobile/devices/heartbeat") {
        val device = upsertDevice(me, json())
        val queue = commands[device.getString("device_id")].orEmpty()
        val pending = synchronized(queue) {
            queue.filter { it.optString("status") == "queued" }.onEach { it.put("status", "delivered") }
        }
        JSONObject()
            .put("ok", true)
            .put("blocked", device.optBoolean("blocked"))
            .put("sync_policy", JSONObject().put("enabled", device.optBoolean("sync_enabled", true)))
            .put(
                "pending_actions",
                jsonArrayOf(pending.map { JSONObject().put("id", it.getString("id")).put("type", it.getString("type")).put("payload", it.getJSONObject("payload")) }),
            )
    }

    post("/mobile/devices/commands") {
        val body = json()
        val device = managedDevice(body.optString("device_id"))
        val type = body.optString("type").trim().ifEmpty { throw StubServer.HttpError(400, "Chybí type") }
        val command = JSONObject()
            .put("id", "cmd-" + UUID.randomUUID().toString().take(8))
            .put("type", type)
            .put("payload", body.optJSONObject("payload") ?: JSONObject())
            .put("status", "queued")
            .put("created_at", now())
        commands.getOrPut(device.getString("device_id")) { java.util.Collections.synchronizedList(mutableListOf()) } += command
        JSONObject().put("ok", true).put("command", command)
    }

    get("/mobile/devices/commands") {
        val device = managedDevice(q("device_id").orEmpty())
        JSONObject().put("items", jsonArrayOf(commands[device.getString("device_id")].orEmpty().toList()))
    }

    post("/mobile/devices/commands/ack") {
        val body = json()
        val command = commands[body.optString("device_id")].orEmpty().toList()
            .firstOrNull { it.optString("id") == body.optString("command_id") }
            ?: throw StubServer.HttpError(404, "Příkaz nenalezen")
        command.put("status", body.optString("status", "done")).put("result", body.optJSONObject("result") ?: JSONObject())
        JSONObject().put("ok", true)
    }

    post("/mobile/devices/sync-policy") {
        val body = json()
        managedDevice(body.optString("device_id")).put("sync_enabled", body.optBoolean("enabled", true))
        JSONObject().put("ok", true)
    }

    post("/mobile/devices/block") {
        val body = json()
        val blocked = body.optBoolean("blocked")
        managedDevice(body.optString("device_id")).put("blocked", blocked).put("status", if (blocked) "blocked" else "active")
        JSONObject().put("ok", true)
    }

    delete("/mobile/devices") {
        val device = managedDevice(q("device_id").orEmpty())
        devices.remove(device.getString("device_id"))
        commands.remove(device.getString("device_id"))
        JSONObject().put("ok", true)
    }

    /** Records of one owner with the same name and platform become one, the newest kept. */
    post("/mobile/devices/dedupe") {
        requireAdmin()
        var merged = 0
        devices.values.groupBy { Triple(it.optString("user_id"), it.optString("device_name"), it.optString("platform")) }
            .values.filter { it.size > 1 }
            .forEach { group ->
                val keep = group.maxBy { it.optString("last_seen_at") }
                keep.put("merged_count", group.sumOf { it.optInt("merged_count", 1) })
                group.filter { it !== keep }.forEach { devices.remove(it.getString("device_id")); merged++ }
            }
        JSONObject().put("ok", true).put("merged", merged).put("message", "Sloučeno záznamů: $merged")
    }

    post("/mobile/devices/activity") {
        activity += json().put("user_id", me.id).put("at", now())
        JSONObject().put("ok", true)
    }

    // --- platform modules ---

    get("/mobile/platform/{module}") {
        platform.optJSONObject(param("module")) ?: throw StubServer.HttpError(404, "Modul ${param("module")} neexistuje")
    }

    /** Guard's repair clears the issues its state lists and says how many there were. */
    post("/mobile/platform/guard/self-repair") {
        val state = platform.getJSONObject("guard").getJSONObject("state")
        val issues = state.optInt("issues")
        state.put("issues", 0).put("last_repair", now()).put("status", "ok")
        JSONObject().put("ok", true).put("message", "Samooprava dokončena, opraveno problémů: $issues")
    }

    post("/mobile/platform/darkweb/new-circuit") {
        circuit++
        platform.getJSONObject("darkweb").getJSONObject("transport").put("circuit", "okruh-$circuit").put("last_change", now())
        JSONObject().put("ok", true).put("message", "Nový okruh: okruh-$circuit")
    }

    post("/mobile/platform/mining/control") {
        val start = when (json().optString("action")) {
            "start" -> true
            "stop" -> false
            else -> throw StubServer.HttpError(400, "Neznámá akce")
        }
        platform.getJSONObject("mining").getJSONObject("status").put("running", start)
        JSONObject().put("ok", true).put("message", if (start) "Těžba spuštěna" else "Těžba zastavena")
    }
}
