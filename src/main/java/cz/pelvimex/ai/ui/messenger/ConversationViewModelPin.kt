/*
 * Sends a pin or unpin request for msg in the model's current conversation.
 */
package cz.pelvimex.ai.ui.messenger

class ConversationViewModelPin(private val model: ConversationViewModel, private val msg: ChatMessage, private val pin: Boolean) {
    suspend fun run() = model.api.pinMessengerMessage(model.conversationId, msg.id, pin)
}
