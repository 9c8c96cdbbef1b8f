package cz.pelvimex.ai.ui.messenger

import cz.pelvimex.ai.data.api.MessengerConversation

/** Tap on a conversation card; the conversation is fixed at construction, so the tap needs no argument. */
internal class OpenConversationAction(
    private val onOpenConversation: (MessengerConversation) -> Unit,
    private val convo: MessengerConversation,
) : () -> Unit {
    override fun invoke() {
        onOpenConversation(convo)
    }
}
