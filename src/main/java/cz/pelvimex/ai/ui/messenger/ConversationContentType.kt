/*
 * Adapts a per-conversation content-type function to list indexes by looking up items[index]
 * first.
 */
package cz.pelvimex.ai.ui.messenger

import cz.pelvimex.ai.data.api.MessengerConversation

private class ConversationContentType(
    private val contentType: (MessengerConversation) -> Any?,
    private val items: List<MessengerConversation>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
