/*
 * One user's presence row, built by parseAdminActivePresence; null fields mark values the parser
 * could not take from the JSON.
 */
package cz.pelvimex.ai.data.api

data class AdminActivePresence(
    val id: String,
    val userId: String,
    val displayName: String,
    val username: String,
    val machineLabel: String,
    val platform: String,
    val deviceId: String?,
    val lastSeenAt: String,
    val locationLabel: String?,
    val foreground: Boolean?,
    val route: String?,
    val source: String
)
