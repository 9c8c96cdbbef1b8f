/*
 * Immutable progress snapshot: stage, labels, target and percent may be null, while query and
 * target done/total counts and the active flag are always set.
 */
package cz.pelvimex.ai.data.api

data class AutonomousLearningStatus(
    val stage: String?,
    val statusLabel: String?,
    val activityLabel: String?,
    val currentTarget: String?,
    val progressPercent: Int?,
    val doneQueries: Int,
    val totalQueries: Int,
    val doneTargets: Int,
    val totalTargets: Int,
    val schedulerStatus: String?,
    val isActive: Boolean
)
