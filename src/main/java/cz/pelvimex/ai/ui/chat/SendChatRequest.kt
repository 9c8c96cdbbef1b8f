/*
 * Sends the outbound text and attachments to the thread that was current before sending, and
 * returns the API's send result.
 */
package cz.pelvimex.ai.ui.chat

import androidx.lifecycle.viewModelScope
import cz.pelvimex.ai.data.api.ChatPendingAttachment
import cz.pelvimex.ai.data.api.ChatSendResult
import kotlinx.coroutines.launch

internal suspend fun sendChatRequest(
    model: ChatViewModel,
    threadBeforeSend: String,
    outboundText: String,
    sentAttachments: List<ChatPendingAttachment>,
): ChatSendResult =
    model.api.sendChat(
        threadBeforeSend,
        outboundText,
        sentAttachments,
    ) { statusLine ->
        model.viewModelScope.launch { model.liveDecisionLine = statusLine }
    }
