/*
 * Runs an update check through AppUpdateCoordinator and turns its resulting state into one status
 * line for the settings screen.
 */
package cz.pelvimex.ai.ui.settings

import android.content.Context
import androidx.compose.runtime.MutableState
import cz.pelvimex.ai.data.api.MobileApi
import cz.pelvimex.ai.data.auth.SessionStore
import cz.pelvimex.ai.update.AppUpdateCoordinator

suspend fun runSettingsMainUpdateCheck(
    appContext: Context,
    api: MobileApi,
    sessionStore: SessionStore,
    statusMessageState: MutableState<String>,
) {
    AppUpdateCoordinator.checkForUpdates(appContext, api, sessionStore)
    // Read after checkForUpdates returns; a found update wins over an error, and the up-to-date
    // message appears only when neither is set.
    val state = AppUpdateCoordinator.state.value
    statusMessageState.value = when {
        state.hasUpdate -> state.message ?: "Nová verze k dispozici"
        state.error != null -> state.error
        else -> "Máte nejnovější verzi"
    }
}
