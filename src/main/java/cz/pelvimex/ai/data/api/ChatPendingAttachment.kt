package cz.pelvimex.ai.data.api

/**
 * By default an attachment is treated as an image: route "image", isImage true.
 */
data class ChatPendingAttachment(
    val jobId: String,
    val filename: String,
    val route: String = "image",
    val localUri: String? = null,
    val isImage: Boolean = true,
)
