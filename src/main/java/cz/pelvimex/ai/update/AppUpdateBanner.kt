/*
 * Shows an update banner driven by the shared AppUpdateCoordinator state flow, which stays hidden
 * unless an update exists or an error is present. It picks one detail line and shows a spinner
 * while checking or downloading, or an install button when an update is available. The install and
 * dismiss actions are left to the caller's callbacks.
 */
package cz.pelvimex.ai.update

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import cz.pelvimex.ai.ui.theme.hiroAccent
import cz.pelvimex.ai.ui.theme.hiroOnSurfaceMuted
import cz.pelvimex.ai.ui.theme.hiroSurface
import cz.pelvimex.ai.ui.theme.hiroWarning

@Composable
fun AppUpdateBanner(
    onInstall: () -> Unit,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val state by AppUpdateCoordinator.state.collectAsState()
    // A non-blank error shows the banner even without an update, under the same title text.
    if (!state.hasUpdate && state.error.isNullOrBlank()) return

    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(hiroSurface)
            .padding(horizontal = 12.dp, vertical = 10.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text(
            text = "Dostupná aktualizace SENTRA",
            color = hiroWarning,
            style = MaterialTheme.typography.labelLarge,
        )
        // The detail prefers the coordinator's message, then the update's version and size, then
        // the error, and a missing version name prints as "?".
        val detail = state.message
            ?: state.update?.let { u ->
                "Verze ${u.versionName ?: "?"} · ${formatSize(u.sizeBytes)}"
            }
            ?: state.error
        if (detail != null) {
            Text(detail, color = hiroOnSurfaceMuted, style = MaterialTheme.typography.bodySmall)
        }
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The spinner takes precedence, so the install button stays hidden while a check or
            // download runs, even when an update is known.
            if (state.isDownloading || state.isChecking) {
                CircularProgressIndicator(
                    modifier = Modifier.padding(4.dp),
                    color = hiroAccent,
                    strokeWidth = 2.dp,
                )
            } else if (state.hasUpdate) {
                Button(onClick = onInstall, modifier = Modifier.weight(1f)) {
                    Text("Instalovat")
                }
            }
            OutlinedButton(onClick = onDismiss) {
                Text(if (state.hasUpdate) "Později" else "Zavřít")
            }
        }
    }
}

/**
 * Sizes of zero or less show as APK, and sizes below 1 MiB show as truncated whole kilobytes, so
 * 500,000 bytes prints as 488 KB and 1,500,000 bytes as 1.4 MB.
 */
private fun formatSize(bytes: Long): String = when {
    bytes <= 0 -> "APK"
    bytes < 1024 * 1024 -> "${bytes / 1024} KB"
    else -> "%.1f MB".format(bytes / (1024.0 * 1024.0))
}
