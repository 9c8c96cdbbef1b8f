/*
 * Reads the attachment at uri through ConversationViewModel.nactiSoubor and returns its three-part
 * result unchanged.
 */
package cz.pelvimex.ai.ui.messenger

import android.app.Application
import android.net.Uri

class ConversationViewModelLoadAttachment(private val app: Application, private val uri: Uri) {
    suspend fun run(): Triple<String, ByteArray, String> = ConversationViewModel.nactiSoubor(app, uri)
}
