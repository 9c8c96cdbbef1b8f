/*
 * Groups exercise and medication reminder lists into one wellness view with an optional summary
 * text.
 */
package cz.pelvimex.ai.data.api

data class WellnessDashboard(
    val exercises: List<WellnessExercise>,
    val medicationReminders: List<WellnessMedicationReminder>,
    val summary: String?,
)
