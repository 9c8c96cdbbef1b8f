/*
 * Adapts a per-conversation key function to list indexes, giving the key of items[index].
 */
package cz.pelvimex.ai.ui.messenger

import cz.pelvimex.ai.data.api.MessengerConversation

private class ConversationItemKey(
    private val key: (MessengerConversation) -> Any,
    private val items: List<MessengerConversation>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
