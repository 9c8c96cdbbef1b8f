/*
 * Turns a JSON update-poll response into an AppUpdatePollResult, and builds the nested
 * AppUpdateInfo only when a latest object with an id is present.
 */
package cz.pelvimex.ai.data.api

import org.json.JSONObject

fun parseAppUpdatePoll(json: JSONObject): AppUpdatePollResult {
    val hasUpdate = json.optBoolean("has_update", false)
    val latest = json.optJSONObject("latest")
    val artifact = latest?.optJSONObject("artifact")
    val notification = json.optJSONObject("notification")
    val latestInfo = if (latest == null) {
        null
    } else {
        // Without an id no AppUpdateInfo is built, so latest stays null even when has_update is
        // true.
        val updateId = latest.optStringOrNull("id")
        if (updateId == null) {
            null
        } else {
            // Fields in latest win over those in artifact. With no download_url, the path is built
            // from the id, so id abc gives /mobile/app/updates/download?update_id=abc.
            AppUpdateInfo(
                updateId = updateId,
                versionName = latest.optStringOrNull("version_name") ?: artifact?.optStringOrNull("version_name"),
                versionCode = latest.optInt("version_code", artifact?.optInt("version_code", 0) ?: 0),
                downloadUrl = latest.optStringOrNull("download_url") ?: "/mobile/app/updates/download?update_id=$updateId",
                artifactName = artifact?.optStringOrNull("name"),
                sizeBytes = artifact?.optLong("size_bytes", 0L) ?: 0L,
                autoDownload = latest.optBoolean("auto_download", false),
            )
        }
    }
    return AppUpdatePollResult(
        hasUpdate = hasUpdate,
        detail = json.optStringOrNull("detail"),
        latest = latestInfo,
        notificationTitle = notification?.optStringOrNull("title"),
        notificationMessage = notification?.optStringOrNull("message"),
    )
}
