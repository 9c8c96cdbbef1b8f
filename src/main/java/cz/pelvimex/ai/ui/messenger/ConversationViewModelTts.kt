/*
 * Requests speech audio for text, and the API may return null.
 */
package cz.pelvimex.ai.ui.messenger

class ConversationViewModelTts(private val model: ConversationViewModel, private val text: String) {
    suspend fun run(): Pair<ByteArray, String>? = model.api.messengerSpeech(text)
}
