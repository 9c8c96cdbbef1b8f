package stub.server

import java.util.concurrent.ConcurrentHashMap
import org.json.JSONArray
import org.json.JSONObject

/**
 * Household: the LAN overview, the server's LAN scan, the Wi-Fi vault and the phone's exported
 * Wi-Fi scans (data/household.json). The LAN scan "finds" the seed's lan_found_by_scan devices, so
 * the next overview lists them; exports are kept per device and read back on GET.
 */
internal fun StubServer.householdRoutes() {
    val seed = seed("household")
    val devices = java.util.Collections.synchronizedList(seed.optJSONArray("network_devices")?.objects().orEmpty().toMutableList())
    val foundByScan = seed.optJSONArray("lan_found_by_scan")?.objects().orEmpty()
    val vault = seed.optJSONArray("wifi_vault")?.objects().orEmpty()
    val wifiScans = ConcurrentHashMap<String, JSONArray>()

    fun overview(): JSONObject {
        val rows = synchronized(devices) { devices.toList() }
        val known = rows.count { it.optString("known_state") == "known" }
        return JSONObject()
            .put("enabled", true)
            .put("status", "ok")
            .put(
                "modules",
                JSONObject()
                    .put("device_registry", JSONObject().put("known", known).put("unknown", rows.size - known))
                    .put("security_watch", JSONObject().put("suspicious_count", rows.count { it.optBoolean("is_suspicious") }))
                    .put("weather", seed.optJSONObject("weather") ?: JSONObject())
                    .put("network_discovery", JSONObject().put("device_count", rows.size)),
            )
            .put("network_devices", jsonArrayOf(rows))
    }

    get("/mobile/household/overview") { overview() }

    post("/mobile/household/network-scan") {
        if (json().optString("device_id").isBlank()) throw StubServer.HttpError(400, "Chybí device_id")
        synchronized(devices) {
            foundByScan.filter { f -> devices.none { it.optString("id") == f.optString("id") } }.forEach { devices += it }
        }
        JSONObject()
            .put("ok", true)
            .put("total_found", devices.size)
            .put("scanned_cidrs", seed.optJSONArray("scanned_cidrs") ?: JSONArray())
    }

    get("/mobile/household/wifi-vault") {
        JSONObject().put("items", jsonArrayOf(vault))
    }

    // The phone's scan replaces the previous one of the same device; the count is of distinct SSIDs.
    post("/mobile/household/wifi-scan") {
        val body = json()
        val deviceId = body.optString("device_id").ifBlank { throw StubServer.HttpError(400, "Chybí device_id") }
        val networks = body.optJSONArray("networks") ?: JSONArray()
        wifiScans[deviceId] = networks
        val count = networks.objects().map { it.optString("ssid").lowercase() }.filter { it.isNotBlank() }.toSet().size
        JSONObject().put("ok", true).put("count", count)
    }

    /** The stored exports by device id, as the server's Domácnost view lists them. */
    get("/mobile/household/wifi-scan") {
        JSONObject().put("scans", JSONObject().apply { wifiScans.forEach { (device, networks) -> put(device, networks) } })
    }
}
