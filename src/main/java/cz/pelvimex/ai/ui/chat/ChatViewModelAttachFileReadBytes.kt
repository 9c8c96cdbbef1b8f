/*
 * Wraps the view model's readUriBytes call for one content Uri so it can run as a single suspend
 * step.
 */
package cz.pelvimex.ai.ui.chat

import android.content.Context
import android.net.Uri

internal class ChatViewModelAttachFileReadBytes(
    private val viewModel: ChatViewModel,
    private val context: Context,
    private val uri: Uri,
) {

    suspend operator fun invoke(): Triple<ByteArray, String, String> {
        return viewModel.readUriBytes(context, uri)
    }
}
