/*
 * Maps a list index to its message's content type; out-of-range indexes throw.
 */
package cz.pelvimex.ai.ui.chat

import cz.pelvimex.ai.data.api.ChatMessage

internal class ChatItemContentType(
    val contentType: (ChatMessage) -> Any?,
    val items: List<ChatMessage>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
