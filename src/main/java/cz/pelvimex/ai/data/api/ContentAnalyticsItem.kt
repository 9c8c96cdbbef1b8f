/*
 * Holds one analytics row: draft, platform, topic, engagement score and metric summary.
 */
package cz.pelvimex.ai.data.api

data class ContentAnalyticsItem(
    val draftId: String,
    val platform: String,
    val topic: String,
    val score: Double,
    val summary: String,
)
