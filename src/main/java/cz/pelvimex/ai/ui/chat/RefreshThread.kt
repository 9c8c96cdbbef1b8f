/*
 * Reloads one thread's messages by delegating directly to the model's API client.
 */
package cz.pelvimex.ai.ui.chat

import cz.pelvimex.ai.data.api.ChatMessage

internal suspend fun refreshThread(model: ChatViewModel, threadId: String): List<ChatMessage> =
    model.api.loadThread(threadId)
