package cz.pelvimex.ai.data.api

/**
 * One label/value line of a platform module's status, e.g. "Transport · Last sync" and "12:40".
 */
data class PlatformStatusRow(
    val label: String,
    val value: String,
)
