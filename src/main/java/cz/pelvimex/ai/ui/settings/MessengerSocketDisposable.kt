/*
 * Ties a MessengerSocket to a Compose effect's lifetime: disposing the effect closes the socket
 * passed in.
 */
package cz.pelvimex.ai.ui.settings

import androidx.compose.runtime.DisposableEffectResult
import cz.pelvimex.ai.data.call.MessengerSocket

internal class MessengerSocketDisposable(
    private val socket: MessengerSocket,
) : DisposableEffectResult {
    override fun dispose() {
        socket.close()
    }
}
