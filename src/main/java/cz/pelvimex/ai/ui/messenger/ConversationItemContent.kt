/*
 * Renders one conversation row of a lazy list. It reads the conversation at the given index and
 * its unread count, builds two remembered click actions, and passes them all to ConversationCard.
 */
package cz.pelvimex.ai.ui.messenger

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import cz.pelvimex.ai.data.api.MessengerConversation

private class ConversationItemContent(
    private val items: List<MessengerConversation>,
    private val viewModel: MessengerViewModel,
    private val onStartCall: (MessengerConversation, CallKind, Boolean) -> Unit,
    private val onOpenConversation: (MessengerConversation) -> Unit,
) {
    @Composable
    fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val convo = items[index]
        // Conversations missing from the unread map show a count of 0.
        val unread = viewModel.unreadPerConversation[convo.id] ?: 0
        // Keyed on the callback and the conversation, so the action object is rebuilt only when
        // either one changes.
        val onStartAudio = remember(onStartCall, convo) { StartCallAction(onStartCall, convo) }
        val onTap = remember(onOpenConversation, convo) { OpenConversationAction(onOpenConversation, convo) }
        ConversationCard(
            conversation = convo,
            unread = unread,
            onCall = onStartAudio,
            onOpen = onTap,
        )
    }
}
