/*
 * Fleet counts kept as strings, each null when the server omits it.
 */
package cz.pelvimex.ai.data.api

data class FleetSummary(
    val edgeOnline: String?,
    val edgeTotal: String?,
    val remoteCameras: String?,
    val networkDevices: String?,
)
