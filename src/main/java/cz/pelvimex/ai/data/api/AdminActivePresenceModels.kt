/*
 * Turns a JSON response into an AdminActivePresenceSnapshot, keeping each object in the items
 * array that has a user_id and filling missing fields with defaults.
 */
package cz.pelvimex.ai.data.api

import org.json.JSONObject

fun parseAdminActivePresence(json: JSONObject): AdminActivePresenceSnapshot {
    // With no items array the result is an empty snapshot with the default 45-minute window, even
    // if window_minutes is present.
    val arr = json.optJSONArray("items") ?: return AdminActivePresenceSnapshot()
    val windowMinutes = json.optInt("window_minutes", 45)
    val items = mutableListOf<AdminActivePresence>()
    for (i in 0 until arr.length()) {
        val o = arr.optJSONObject(i) ?: continue
        // Entries without a user_id are dropped, so the result can be shorter than the array.
        val userId = o.optStringOrNull("user_id") ?: continue
        // A missing id falls back to user id and array index, e.g. user u7 at index 2 gets u7:2.
        items.add(
            AdminActivePresence(
                id = o.optStringOrNull("id") ?: "$userId:$i",
                userId = userId,
                displayName = o.optStringOrNull("display_name") ?: o.optStringOrNull("username") ?: userId,
                username = o.optStringOrNull("username").orEmpty(),
                machineLabel = o.optStringOrNull("machine_label") ?: "Zařízení",
                platform = o.optStringOrNull("platform").orEmpty(),
                deviceId = o.optStringOrNull("device_id"),
                lastSeenAt = o.optStringOrNull("last_seen_at").orEmpty(),
                locationLabel = o.optStringOrNull("location_label")?.takeIf { it.isNotBlank() },
                foreground = if (o.has("foreground") && !o.isNull("foreground")) o.optBoolean("foreground") else null,
                route = o.optStringOrNull("route")?.takeIf { it.isNotBlank() },
                source = o.optStringOrNull("source") ?: "unknown"
            )
        )
    }
    return AdminActivePresenceSnapshot(items = items, windowMinutes = windowMinutes)
}
