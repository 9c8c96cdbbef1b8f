/*
 * Holds the parsed outcome of an update poll, including optional notification text.
 */
package cz.pelvimex.ai.data.api

data class AppUpdatePollResult(
    val hasUpdate: Boolean,
    val detail: String?,
    val latest: AppUpdateInfo?,
    val notificationTitle: String?,
    val notificationMessage: String?,
)
