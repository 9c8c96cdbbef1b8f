/*
 * Uploads the given bytes as a chat attachment, reading the active thread id and the trimmed draft
 * text from the view model at call time.
 */
package cz.pelvimex.ai.ui.chat

import cz.pelvimex.ai.data.api.ChatPendingAttachment

internal class ChatViewModelAttachFileUpload(
    private val viewModel: ChatViewModel,
    private val bytes: ByteArray,
    private val filename: String,
    private val mime: String,
) {

    suspend operator fun invoke(): ChatPendingAttachment {
        return viewModel.api.uploadChatAttachment(
            viewModel.activeThreadId,
            bytes,
            filename,
            mime,
            viewModel.draft.trim(),
        )
    }
}
