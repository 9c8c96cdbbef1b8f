package cz.pelvimex.ai.ui

import androidx.compose.material3.SnackbarHostState
import cz.pelvimex.ai.data.device.DeviceSession
import kotlinx.coroutines.flow.FlowCollector

/**
 * Blank or null messages are skipped and leave the pending toast untouched.
 */
internal class SnackbarMessageCollector(private val snackbarHostState: SnackbarHostState) : FlowCollector<String?> {
    override suspend fun emit(value: String?) {
        if (!value.isNullOrBlank()) {
            snackbarHostState.showSnackbar(value)
            // showSnackbar suspends until dismissal, so the toast is consumed only after it
            // closes; a newer toast that replaced it meanwhile is left for the next emit.
            if (DeviceSession.toastMessage.value == value) DeviceSession.consumeToast()
        }
    }
}
