package cz.pelvimex.ai.voice

import android.annotation.SuppressLint
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Short dictation recordings: 16 kHz mono 16-bit PCM from the microphone, wrapped in a WAV header
 * so the server's speech-to-text can read it as a file.
 */
object WavAudioRecorder {
    private const val SAMPLE_RATE = 16_000
    private const val CHANNEL = AudioFormat.CHANNEL_IN_MONO
    private const val ENCODING = AudioFormat.ENCODING_PCM_16BIT

    /**
     * Blocks for about [seconds] while it records (call it off the main thread). The caller has
     * already checked RECORD_AUDIO. A recording cut short by the microphone keeps what it got.
     */
    @SuppressLint("MissingPermission")
    fun recordWav(seconds: Int): ByteArray {
        // getMinBufferSize answers a negative error code when the format is not supported.
        val minBuffer = AudioRecord.getMinBufferSize(SAMPLE_RATE, CHANNEL, ENCODING)
        val bufferSize = maxOf(minBuffer, SAMPLE_RATE / 5)
        val recorder = AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, CHANNEL, ENCODING, bufferSize)
        if (recorder.state != AudioRecord.STATE_INITIALIZED) {
            recorder.release()
            throw IllegalStateException("Mikrofon není dostupný")
        }
        val wanted = SAMPLE_RATE * 2 * seconds.coerceAtLeast(1)
        val pcm = ByteArrayOutputStream(wanted)
        val buffer = ByteArray(bufferSize)
        try {
            recorder.startRecording()
            while (pcm.size() < wanted) {
                val read = recorder.read(buffer, 0, minOf(buffer.size, wanted - pcm.size()))
                if (read <= 0) break
                pcm.write(buffer, 0, read)
            }
        } finally {
            recorder.stop()
            recorder.release()
        }
        return wavHeader(pcm.size()) + pcm.toByteArray()
    }

    /** The 44-byte RIFF/WAVE header of a PCM data chunk of [dataSize] bytes (little-endian). */
    private fun wavHeader(dataSize: Int): ByteArray =
        ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN).apply {
            put("RIFF".toByteArray(Charsets.US_ASCII))
            putInt(36 + dataSize)
            put("WAVE".toByteArray(Charsets.US_ASCII))
            put("fmt ".toByteArray(Charsets.US_ASCII))
            putInt(16)
            putShort(1) // PCM
            putShort(1) // mono
            putInt(SAMPLE_RATE)
            putInt(SAMPLE_RATE * 2) // byte rate
            putShort(2) // block align
            putShort(16) // bits per sample
            put("data".toByteArray(Charsets.US_ASCII))
            putInt(dataSize)
        }.array()
}
