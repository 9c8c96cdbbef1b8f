package cz.pelvimex.ai.data.api

/**
 * A medication still to be taken today; parseWellnessDashboard gives it a fallback id when the
 * server sends none.
 */
data class WellnessMedicationReminder(
    val id: String,
    val title: String,
)
