package cz.pelvimex.ai.ui.settings

import androidx.compose.runtime.MutableState
import cz.pelvimex.ai.data.auth.SessionStore
import cz.pelvimex.ai.data.device.DeviceRegistrar

/** Tests the connection and shows the result as the status message. */
internal suspend fun reportConnectionStatus(sessionStore: SessionStore, statusMessage: MutableState<String>) {
    // The returned text replaces any earlier status message unchanged.
    statusMessage.value = DeviceRegistrar.testConnection(sessionStore)
}
