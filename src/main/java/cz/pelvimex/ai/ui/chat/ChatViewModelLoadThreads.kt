/*
 * Fetches the thread list through the view model's API in one suspend call.
 */
package cz.pelvimex.ai.ui.chat

import cz.pelvimex.ai.data.api.ChatThread

internal class ChatViewModelLoadThreads(
    private val viewModel: ChatViewModel,
) {

    suspend operator fun invoke(): List<ChatThread> {
        return viewModel.api.listThreads()
    }
}
