/*
 * Describes one exercise and whether it is done today, and streak is zero when the caller does not
 * give it.
 */
package cz.pelvimex.ai.data.api

data class WellnessExercise(
    val id: String,
    val title: String,
    val doneToday: Boolean,
    val streak: Int = 0,
)
