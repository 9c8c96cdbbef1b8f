/*
 * Base64-encodes recorded audio bytes and sends them for transcription, returning the text.
 */
package cz.pelvimex.ai.ui.chat

import android.util.Base64

internal class ChatViewModelDictateTranscript(
    private val viewModel: ChatViewModel,
    private val wav: ByteArray,
) {

    suspend operator fun invoke(): String {
        // NO_WRAP keeps the encoded output on one line without breaks.
        val b64 = Base64.encodeToString(wav, Base64.NO_WRAP)
        return viewModel.api.transcribeVoiceAudio(b64)
    }
}
