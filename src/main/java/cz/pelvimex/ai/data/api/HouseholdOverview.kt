/*
 * Holds the household summary that parseHouseholdOverview builds, including the parsed network
 * devices.
 */
package cz.pelvimex.ai.data.api

data class HouseholdOverview(
    val enabled: Boolean,
    val status: String?,
    val deviceCount: Int,
    val knownCount: Int,
    val unknownCount: Int,
    val suspiciousCount: Int,
    val weatherPlace: String?,
    val weatherTempC: Double?,
    val networkDevices: List<NetworkDevice>,
)
