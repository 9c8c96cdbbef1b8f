/*
 * Fetches the messages of the thread with the given id through the view model's API.
 */
package cz.pelvimex.ai.ui.chat

import cz.pelvimex.ai.data.api.ChatMessage

internal class ChatViewModelLoadMessages(
    private val viewModel: ChatViewModel,
    private val id: String,
) {

    suspend operator fun invoke(): List<ChatMessage> {
        return viewModel.api.loadThread(id)
    }
}
