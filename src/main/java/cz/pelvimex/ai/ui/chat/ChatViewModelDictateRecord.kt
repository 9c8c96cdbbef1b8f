/*
 * Records audio through WavAudioRecorder with a fixed argument and returns the bytes.
 */
package cz.pelvimex.ai.ui.chat

import cz.pelvimex.ai.voice.WavAudioRecorder

internal class ChatViewModelDictateRecord {

    suspend operator fun invoke(): ByteArray {
        return WavAudioRecorder.recordWav(6)
    }
}
