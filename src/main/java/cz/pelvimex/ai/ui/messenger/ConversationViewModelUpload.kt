/*
 * Uploads a file's bytes with its name and MIME type, tied to the model's conversation.
 */
package cz.pelvimex.ai.ui.messenger

class ConversationViewModelUpload(private val model: ConversationViewModel, private val name: String, private val bytes: ByteArray, private val mime: String) {
    suspend fun run() = model.api.uploadMessengerFile(name, bytes, mime, model.conversationId)
}
