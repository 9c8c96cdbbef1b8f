/*
 * Writes the audio bytes to a fixed file in the app cache and returns that file, so each call
 * overwrites the previous one.
 */
package cz.pelvimex.ai.ui.messenger

import android.app.Application
import java.io.File

class ConversationViewModelSaveAudio(private val model: ConversationViewModel, private val zvuk: Pair<ByteArray, String>) {
    fun run(): File {
        val soubor = File(model.getApplication<Application>().cacheDir, "cteni.wav"); soubor.writeBytes(zvuk.first); return soubor
    }
}
