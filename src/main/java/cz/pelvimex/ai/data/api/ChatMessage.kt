package cz.pelvimex.ai.data.api

/**
 * sortIndex defaults to 0, so messages built without one share the same index.
 */
data class ChatMessage(
    val id: String,
    val role: String,
    val text: String,
    val createdAt: String? = null,
    val sortIndex: Int = 0,
)
