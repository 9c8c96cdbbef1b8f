/*
 * Dashboard data: a summary, a device list with its scope string, and weather that may be absent.
 */
package cz.pelvimex.ai.data.api

data class HomeDashboard(
    val summary: DashboardSummary,
    val devices: List<MobileDeviceSummary>,
    val devicesScope: String,
    val weather: WeatherSummary?,
)
