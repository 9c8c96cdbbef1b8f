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
    // Read by the conversation screen: tool rows hide the footer, which shows the model and the
    // bridge (routing) tag when the server sends them.
    val type: String? = null,
    val modelUsed: String? = null,
    val bridgeTag: String? = null,
)
