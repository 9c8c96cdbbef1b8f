/*
 * Carries one weather reading with non-null ok and stale flags, while the place, the source and
 * every measurement may be null.
 */
package cz.pelvimex.ai.data.api

data class WeatherSummary(
    val ok: Boolean,
    val place: String?,
    val source: String?,
    val temperatureC: Double?,
    val feelsLikeC: Double?,
    val humidityPct: Double?,
    val windKmh: Double?,
    val precipitationMm: Double?,
    val weatherCode: Int?,
    val stale: Boolean,
)
