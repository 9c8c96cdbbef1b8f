/*
 * Sends "down" learning feedback for a message in the active thread, with the message text cut to
 * its first 500 characters.
 */
package cz.pelvimex.ai.ui.chat

import cz.pelvimex.ai.data.api.ChatMessage
import org.json.JSONObject

internal suspend fun submitFeedback(
    model: ChatViewModel,
    message: ChatMessage,
): JSONObject =
    model.api.submitLearningFeedback(
        model.activeThreadId,
        message.id,
        "down",
        message.text.take(500),
    )
