package cz.pelvimex.ai.ui.chat

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import cz.pelvimex.ai.data.api.ChatMessage
import cz.pelvimex.ai.data.api.isUser
import cz.pelvimex.ai.ui.chat.components.MessageBubble

/**
 * Obsah položky zprávy v seznamu; zpětnou vazbu lze dát jen ke zprávám, které nenapsal uživatel.
 */
internal class ChatMessageItem(
    val items: List<ChatMessage>,
    val onMessageFeedback: ((ChatMessage) -> Unit)?,
) : (@Composable LazyItemScope.(Int) -> Unit) {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // The index must refer to this same items list given to the lazy list.
        val m = items[index]
        // Only messages not written by the user, and only with a callback present, get feedback.
        // Otherwise the bubble receives null.
        val onFb = if (!m.isUser && onMessageFeedback != null) {
            // Keyed on callback and message, so recompositions reuse the same action instance.
            remember(onMessageFeedback, m) {
                MessageFeedbackAction(onMessageFeedback, m)
            }
        } else {
            null
        }
        MessageBubble(message = m, onFeedback = onFb)
    }
}
