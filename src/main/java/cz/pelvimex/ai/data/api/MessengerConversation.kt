package cz.pelvimex.ai.data.api

/** Jedna konverzace v komunikačním hubu. */
data class MessengerConversation(
    val id: String,
    val title: String,
    val updatedAt: String?,
    val memberIds: List<String>,
    val parentId: String = "",
    /** A topic where the assistant answers too. */
    val doAi: Boolean = false,
)
