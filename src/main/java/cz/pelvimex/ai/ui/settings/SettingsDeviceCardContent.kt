/*
 * Renders the device and push card of the settings page and lets the user re-register the device
 * or ask the backend for a test push. Displayed values come from SessionStore and from three
 * MutableState holders owned by the caller. The button handlers write pushStatus and statusMessage
 * back into those holders, so anything reading them recomposes with the results. All button work
 * runs as coroutines in the supplied CoroutineScope.
 */
package cz.pelvimex.ai.ui.settings

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import cz.pelvimex.ai.data.auth.SessionStore
import cz.pelvimex.ai.data.device.DeviceRegistrar
import cz.pelvimex.ai.push.PushRegistrar
import cz.pelvimex.ai.ui.theme.hiroAccent
import cz.pelvimex.ai.ui.theme.hiroOnSurfaceMuted
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Karta Zařízení a push na hlavní stránce nastavení (SettingsScreen). */
internal class SettingsDeviceCardContent(
    private val sessionStore: SessionStore,
    private val scope: CoroutineScope,
    private val appContext: Context,
    private val deviceId: MutableState<String?>,
    private val pushStatus: MutableState<String?>,
    private val statusMessage: MutableState<String>,
) {
    /**
     * Declared as a ColumnScope extension, so it can only be called inside a Column-like scope,
     * yet it wraps its rows in its own Column with 16 dp padding and 8 dp gaps.
     */
    @Composable
    fun ColumnScope.Content() {
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("Zařízení a push", color = hiroAccent, style = MaterialTheme.typography.titleSmall)
            // Shows an em dash while deviceId is null.
            Text(deviceId.value ?: "—", color = hiroOnSurfaceMuted, style = MaterialTheme.typography.bodySmall)
            // A null pushStatus shows a loading text until the register button, or the caller,
            // stores a fetched status.
            Text("Push: ${pushStatus.value ?: "načítám…"}", style = MaterialTheme.typography.bodyMedium)
            // Date reads lastHeartbeatAt as epoch milliseconds. Zero or negative hides the row,
            // and only the time of day in the device's locale and time zone is shown, so a
            // heartbeat from an earlier day looks the same as today's.
            val lastHeartbeatAt = sessionStore.lastHeartbeatAt
            if (lastHeartbeatAt > 0) {
                Text(
                    "Poslední heartbeat: ${
                        SimpleDateFormat("HH:mm:ss", Locale.getDefault())
                            .format(Date(lastHeartbeatAt))
                    }",
                    color = hiroOnSurfaceMuted,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
            // Null or blank tokens are skipped. Otherwise only the first 18 characters are shown,
            // so a 150-character token appears as 18 characters plus an ellipsis.
            sessionStore.lastPushToken?.takeIf { it.isNotBlank() }?.let {
                Text("FCM token: ${it.take(18)}…", color = hiroOnSurfaceMuted, style = MaterialTheme.typography.labelSmall)
            }
            // This hint is shown regardless of whether FCM is actually configured.
            Text(
                "FCM: placeholder google-services.json — nahraďte souborem z Firebase Console (package cz.pelvimex.ai.native), pak přebuildujte APK.",
                color = hiroOnSurfaceMuted,
                style = MaterialTheme.typography.labelSmall,
            )
            Button(
                onClick = {
                    scope.launch {
                        // These steps run one after another, so the token sync starts only after
                        // registration returns and the status is fetched after both. A null token
                        // from the sync selects the not-configured message.
                        DeviceRegistrar.registerIfLoggedIn(appContext, sessionStore)
                        val pushToken = PushRegistrar.syncTokenIfPossible(appContext, sessionStore)
                        pushStatus.value = DeviceRegistrar.fetchPushStatus(sessionStore)
                        statusMessage.value = if (pushToken != null) {
                            "Push token synchronizován"
                        } else {
                            "FCM není nakonfigurován (placeholder google-services.json)"
                        }
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                colors = ButtonDefaults.buttonColors(
                    containerColor = hiroAccent.copy(alpha = 0.15f),
                    contentColor = hiroAccent,
                ),
            ) { Text("Zaregistrovat zařízení a zkontrolovat token") }
            Button(
                onClick = {
                    scope.launch {
                        // The text returned by requestTestPush replaces statusMessage as is.
                        statusMessage.value = PushRegistrar.requestTestPush(sessionStore)
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                colors = ButtonDefaults.buttonColors(
                    containerColor = hiroOnSurfaceMuted.copy(alpha = 0.12f),
                    contentColor = hiroAccent,
                ),
            ) { Text("Odeslat testovací push z backendu") }
        }
    }
}
