/*
 * Bundles an optional score and summary with a list of learning items; every count defaults to
 * zero when the caller omits it.
 */
package cz.pelvimex.ai.data.api

data class LearningOverview(
    val score: String?,
    val summary: String?,
    val items: List<LearningItem>,
    val topicsTotal: Int = 0,
    val focusTopicsTotal: Int = 0,
    val reviewQueueTotal: Int = 0,
    val focusActive: Int = 0,
    val focusCritical: Int = 0,
    val focusNeedsReview: Int = 0,
)
