/*
 * Builds capability flags and the user model from server JSON: flags are read key by key with
 * fixed fallbacks, and the user object is found under either of two nestings before its fields are
 * read under alternate keys.
 */
package cz.pelvimex.ai.data.api

import org.json.JSONObject

fun parseCapabilities(json: JSONObject?): MobileCapabilities {
    // Null yields the class defaults, which equal the optBoolean fallbacks below, so null and {}
    // give the same flags.
    if (json == null) return MobileCapabilities()
    return MobileCapabilities(
        chat = json.optBoolean("chat", true),
        cameras = json.optBoolean("cameras", false),
        organizer = json.optBoolean("organizer", false),
        dashboard = json.optBoolean("dashboard", false),
        trading = json.optBoolean("trading", false),
        learning = json.optBoolean("learning", false),
        wellness = json.optBoolean("wellness", false),
        household = json.optBoolean("household", false),
        settings = json.optBoolean("settings", true),
        system = json.optBoolean("system", false),
        monitoring = json.optBoolean("monitoring", false),
        content = json.optBoolean("content", false),
    )
}

fun parseAuthUser(json: JSONObject): MobileUser {
    val identity = json.optJSONObject("identity")
    // identity.user wins over top-level user; with neither, an empty object is read.
    val user = identity?.optJSONObject("user") ?: json.optJSONObject("user") ?: JSONObject()
    return MobileUser(
        id = user.optStringOrNull("id") ?: user.optStringOrNull("user_id"),
        username = user.optStringOrNull("username") ?: user.optStringOrNull("login"),
        displayName = user.optStringOrNull("display_name"),
    )
}
