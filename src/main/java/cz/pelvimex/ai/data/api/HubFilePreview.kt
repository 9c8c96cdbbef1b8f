package cz.pelvimex.ai.data.api

/**
 * preview holds text as received, keyed by rootKey and path.
 */
data class HubFilePreview(
    val rootKey: String,
    val path: String,
    val preview: String,
)
