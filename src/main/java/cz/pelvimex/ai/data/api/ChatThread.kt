/*
 * Immutable value of an id and title, with an optional updatedAt defaulting to null.
 */
package cz.pelvimex.ai.data.api

data class ChatThread(
    val id: String,
    val title: String,
    val updatedAt: String? = null,
)
