/*
 * One device's summary: id and name are required, location and timestamps may be null, and the
 * defaults describe an active, unblocked, syncing device counted once.
 */
package cz.pelvimex.ai.data.api

data class MobileDeviceSummary(
    val deviceId: String,
    val deviceName: String,
    val platform: String?,
    val userId: String?,
    val lastSeenAt: String?,
    val lat: Double?,
    val lon: Double?,
    val locationAt: String?,
    val status: String = "active",
    val blocked: Boolean = false,
    val syncEnabled: Boolean = true,
    val mergedCount: Int = 1,
    val appVersion: String? = null,
    val osVersion: String? = null,
)
