/*
 * Turns server JSON into the household data classes: the overview, network devices, scan results
 * and Wi-Fi vault entries. parseHouseholdOverview reads the module sub-objects and the
 * network_devices array, which goes through mergeJsonObjects and then parseNetworkDevice. Rows
 * that parse to null are dropped. Missing modules fall back to zero counts or null fields.
 */
package cz.pelvimex.ai.data.api

import org.json.JSONObject

internal fun parseHouseholdOverview(json: JSONObject): HouseholdOverview {
    val modules = json.optJSONObject("modules")
    val deviceRegistry = modules?.optJSONObject("device_registry")
    val security = modules?.optJSONObject("security_watch")
    val weather = modules?.optJSONObject("weather")
    val discovery = modules?.optJSONObject("network_discovery")
    val rows = mergeJsonObjects(json.optJSONArray("network_devices"))
    val devices = rows.mapNotNull(::parseNetworkDevice)
    // enabled falls back to "ok", then false. deviceCount falls back to the parsed list size:
    // three parsed devices and no network_discovery gives 3. optDouble yields NaN for a missing
    // temperature, which is mapped to null.
    return HouseholdOverview(
        enabled = json.optBoolean("enabled", json.optBoolean("ok", false)),
        status = json.optStringOrNull("status"),
        deviceCount = discovery?.optInt("device_count", devices.size) ?: devices.size,
        knownCount = deviceRegistry?.optInt("known", 0) ?: 0,
        unknownCount = deviceRegistry?.optInt("unknown", 0) ?: 0,
        suspiciousCount = security?.optInt("suspicious_count", 0) ?: 0,
        weatherPlace = weather?.optStringOrNull("place"),
        weatherTempC = weather?.optDouble("temperature_c")?.takeIf { !it.isNaN() },
        networkDevices = devices,
    )
}

fun parseNetworkDevice(row: JSONObject): NetworkDevice? {
    // A null id drops the whole row, so the overview never holds a device without one.
    val id = row.firstNonBlank("id", "device_id", "ip") ?: return null
    val ports = mutableListOf<Int>()
    val portsArray = row.optJSONArray("open_ports")
    if (portsArray != null) {
        for (i in 0 until portsArray.length()) {
            // Entries that are neither numbers nor parseable strings are skipped; "abc" adds
            // nothing, and Number.toInt truncates, so 22.9 becomes 22.
            val p = portsArray.opt(i)
            // Ports may arrive as numbers or numeric strings
            when (p) {
                is Number -> ports.add(p.toInt())
                is String -> p.toIntOrNull()?.let(ports::add)
            }
        }
    }
    return NetworkDevice(
        id = id,
        name = row.firstNonBlank("name", "hostname", "label") ?: id,
        ip = row.optStringOrNull("ip"),
        mac = row.optStringOrNull("mac"),
        deviceType = row.firstNonBlank("device_type", "type"),
        knownState = row.optStringOrNull("known_state"),
        isSuspicious = row.optBoolean("is_suspicious", false),
        suspiciousAlert = row.optStringOrNull("suspicious_alert"),
        openPorts = ports,
    )
}

/**
 * totalFound prefers total_found, then found_count, then 0. scannedCidrs only counts the array's
 * entries, and message prefers detail over message.
 */
internal fun parseHouseholdScanResult(json: JSONObject): HouseholdScanResult =
    HouseholdScanResult(
        ok = json.optBoolean("ok", false),
        totalFound = json.optInt("total_found", json.optInt("found_count", 0)),
        scannedCidrs = json.optJSONArray("scanned_cidrs")?.length() ?: 0,
        message = json.optStringOrNull("detail") ?: json.optStringOrNull("message"),
    )

internal fun parseWifiVaultEntries(json: JSONObject): List<WifiVaultEntry> =
    mergeJsonObjects(json.optJSONArray("items")).mapNotNull { obj ->
        val ssid = obj.firstNonBlank("ssid", "title") ?: return@mapNotNull null
        // An item lacking either the SSID keys or the ID keys is skipped.
        val entryId = obj.firstNonBlank("entry_id", "id") ?: return@mapNotNull null
        WifiVaultEntry(
            entryId = entryId,
            ssid = ssid,
            hasPassword = obj.optBoolean("has_password", false),
            password = obj.optStringOrNull("password"),
        )
    }
