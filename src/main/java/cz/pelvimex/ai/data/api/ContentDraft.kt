/*
 * Holds one content draft with its publishing schedule, A/B variant label and winner flag, and
 * webhook status.
 */
package cz.pelvimex.ai.data.api

data class ContentDraft(
    val id: String,
    val platform: String,
    val status: String,
    val topic: String,
    val caption: String,
    val brandId: String = "",
    val scheduledPublishAt: String? = null,
    val variantLabel: String? = null,
    val variantWinner: Boolean = false,
    val webhookStatus: String? = null,
)
