package cz.pelvimex.ai.location

/**
 * One position of this device. [capturedAt] is an ISO-8601 instant; [accuracyM] is null when the
 * provider gave no accuracy; [source] names where it came from ("android_fused", "cached", ...).
 */
data class LocationFix(
    val lat: Double,
    val lon: Double,
    val accuracyM: Float?,
    val capturedAt: String,
    val source: String,
)
