/*
 * Describes one chat message as an immutable value with defaults for optional fields.
 */
package cz.pelvimex.ai.ui.messenger

/**
 * As a data class, equals and copy cover all eight properties.
 */
data class ChatMessage(
    val id: String,
    val fromMe: Boolean,
    val text: String,
    val createdAt: String,
    val senderName: String = "",
    val type: String = "text",
    val priloha: Priloha? = null,
    val replyToId: String = ""
)
