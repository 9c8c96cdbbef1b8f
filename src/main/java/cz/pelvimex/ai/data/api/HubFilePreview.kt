package cz.pelvimex.ai.data.api

/**
 * preview holds text as received, keyed by rootKey and path.
 */
data class HubFilePreview(
    val rootKey: String,
    val path: String,
    val preview: String,
) {
    /** The file name: the last segment of path. */
    val name: String get() = path.substringAfterLast('/')

    /** The preview text, or null when the server sent none (a file that is not text). */
    val text: String? get() = preview.ifBlank { null }
}
