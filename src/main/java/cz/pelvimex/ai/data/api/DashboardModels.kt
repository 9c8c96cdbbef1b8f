/*
 * Turns the home dashboard JSON into a HomeDashboard. parseHomeDashboard reads the resources,
 * services_summary, summary, mobile_devices and weather objects, passes each device row to
 * parseMobileDeviceSummary and the weather object to parseWeatherSummary. Missing measurements
 * become null and missing counters become 0, so a result is built even when whole sections are
 * absent.
 */
package cz.pelvimex.ai.data.api

import org.json.JSONObject

fun parseHomeDashboard(json: JSONObject): HomeDashboard {
    val resources = json.optJSONObject("resources")
    val services = json.optJSONObject("services_summary")
    val summary = json.optJSONObject("summary")
    val mobileDevicesJson = json.optJSONObject("mobile_devices")
    // Rows come from the items array of mobile_devices by way of mergeJsonObjects, and mapNotNull
    // drops each row that parseMobileDeviceSummary rejects for lacking an id.
    val mobileDevices = mergeJsonObjects(mobileDevicesJson?.optJSONArray("items")).mapNotNull { row ->
        parseMobileDeviceSummary(row)
    }
    val weatherJson = json.optJSONObject("weather")

    // optDouble gives NaN for an absent or non-numeric key, and takeUnless turns that into null,
    // so a missing cpu_percent reads as unknown rather than 0. Counters fall back to 0 whether the
    // key or the whole services or summary object is missing. The scope defaults to account, and
    // weather stays null without a weather object.
    return HomeDashboard(
        summary = DashboardSummary(
            cpuPercent = resources?.optDouble("cpu_percent")?.takeUnless { it.isNaN() },
            ramPercent = resources?.optDouble("ram_percent")?.takeUnless { it.isNaN() },
            ramUsedGb = resources?.optDouble("ram_used_gb")?.takeUnless { it.isNaN() },
            ramTotalGb = resources?.optDouble("ram_total_gb")?.takeUnless { it.isNaN() },
            gpuPercent = resources?.optDouble("gpu_percent")?.takeUnless { it.isNaN() },
            gpuMemUsedGb = resources?.optDouble("gpu_mem_used_gb")?.takeUnless { it.isNaN() },
            gpuMemTotalGb = resources?.optDouble("gpu_mem_total_gb")?.takeUnless { it.isNaN() },
            gpuTempC = resources?.optDouble("gpu_temp_c")?.takeUnless { it.isNaN() },
            cpuTempC = resources?.optDouble("cpu_temp_c")?.takeUnless { it.isNaN() },
            diskPercent = resources?.optDouble("disk_percent")?.takeUnless { it.isNaN() },
            servicesOk = services?.optInt("ok", 0) ?: 0,
            servicesIssues = services?.optInt("issues", 0) ?: 0,
            servicesTotal = services?.optInt("total", 0) ?: 0,
            camerasTotal = summary?.optInt("cameras_total", 0) ?: 0,
            todayEvents = summary?.optInt("today_events", 0) ?: 0
        ),
        devices = mobileDevices,
        devicesScope = mobileDevicesJson?.optStringOrNull("scope") ?: "account",
        weather = weatherJson?.let { parseWeatherSummary(it) }
    )
}

fun parseWeatherSummary(json: JSONObject): WeatherSummary {
    // ok and stale default to false. weather_code is read only when the key exists, because optInt
    // would return 0 for a missing key and make it look like a sent 0.
    return WeatherSummary(
        ok = json.optBoolean("ok", false),
        place = json.optStringOrNull("place"),
        source = json.optStringOrNull("source"),
        temperatureC = json.optDouble("temperature_c").takeUnless { it.isNaN() },
        feelsLikeC = json.optDouble("feels_like_c").takeUnless { it.isNaN() },
        humidityPct = json.optDouble("humidity_pct").takeUnless { it.isNaN() },
        windKmh = json.optDouble("wind_kmh").takeUnless { it.isNaN() },
        precipitationMm = json.optDouble("precipitation_mm").takeUnless { it.isNaN() },
        weatherCode = json.optInt("weather_code").takeIf { json.has("weather_code") },
        stale = json.optBoolean("stale", false)
    )
}

/**
 * Returns null when the row gives no device id, and parseHomeDashboard then skips that row.
 */
fun parseMobileDeviceSummary(row: JSONObject): MobileDeviceSummary? {
    val deviceId = row.firstNonBlank("device_id", "id") ?: return null
    // location is optional, and without it lat, lon and locationAt are all null.
    val location = row.optJSONObject("location")
    // deviceName falls back to the resolved deviceId. status defaults to active and sync_enabled
    // to true. merged_count is clamped upward, so 0 or -2 becomes 1, and a missing value also
    // gives 1.
    return MobileDeviceSummary(
        deviceId = deviceId,
        deviceName = row.firstNonBlank("device_name", "model", "device_id") ?: deviceId,
        platform = row.optStringOrNull("platform"),
        userId = row.optStringOrNull("user_id"),
        lastSeenAt = row.firstNonBlank("last_seen_at", "updated_at"),
        lat = location?.optDouble("lat")?.takeUnless { it.isNaN() },
        lon = location?.optDouble("lon")?.takeUnless { it.isNaN() },
        locationAt = location?.optStringOrNull("captured_at"),
        status = row.optString("status", "active"),
        blocked = row.optBoolean("blocked", false),
        syncEnabled = row.optBoolean("sync_enabled", true),
        mergedCount = row.optInt("merged_count", 1).coerceAtLeast(1),
        appVersion = row.optStringOrNull("app_version"),
        osVersion = row.optStringOrNull("os_version")
    )
}
