/*
 * Binds one message to the feedback callback, so invoking it reports that message.
 */
package cz.pelvimex.ai.ui.chat

import cz.pelvimex.ai.data.api.ChatMessage

internal class MessageFeedbackAction(
    val onMessageFeedback: (ChatMessage) -> Unit,
    val message: ChatMessage,
) : (() -> Unit) {
    override fun invoke() {
        onMessageFeedback(message)
    }
}
