/*
 * Renders a modal bottom sheet that summarizes one device and, for admins, offers management
 * actions. Every action is only reported upward through callbacks, and the sheet keeps no state of
 * its own. The caller must therefore pass a fresh device and busy flag after an action before the
 * labels and enabled states change.
 */
package cz.pelvimex.ai.ui.home

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import cz.pelvimex.ai.data.api.MobileDeviceSummary
import cz.pelvimex.ai.ui.theme.hiroError
import cz.pelvimex.ai.ui.theme.hiroOnSurfaceMuted

/**
 * onToggleSync and onBlock receive the requested new value, which is the inverse of the device's
 * current flag. busy disables every action button at once.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DeviceManagementSheet(
    device: MobileDeviceSummary,
    isAdmin: Boolean,
    isCurrentDevice: Boolean,
    busy: Boolean,
    onDismiss: () -> Unit,
    onConnect: () -> Unit,
    onToggleSync: (enabled: Boolean) -> Unit,
    onRemoteLogout: () -> Unit,
    onBlock: (blocked: Boolean) -> Unit,
    onRemove: () -> Unit,
) {
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
    ) {
        Column(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Text(device.deviceName, style = MaterialTheme.typography.titleMedium)
            // Joins the optional details with " · " separators. For platform "Android", appVersion
            // "2.1" and mergedCount 3 on the current device, it yields "Android · v2.1 · sloučeno
            // 3× · toto zařízení". A mergedCount of 0 or 1 adds no merge note.
            val sub = buildString {
                device.platform?.let { append(it) }
                device.appVersion?.let { append(" · v$it") }
                if (device.mergedCount > 1) append(" · sloučeno ${device.mergedCount}×")
                if (isCurrentDevice) append(" · toto zařízení")
            }
            Text(
                sub,
                style = MaterialTheme.typography.bodySmall,
                color = hiroOnSurfaceMuted,
            )
            // At most one status line shows. A blocked device shows the blocked state even when
            // sync is also off, and an unblocked device with sync on shows neither line.
            when {
                device.blocked -> Text(
                    "Stav: zablokováno",
                    style = MaterialTheme.typography.bodyMedium,
                    color = hiroError,
                )
                !device.syncEnabled -> Text(
                    "Sync: vypnuto na serveru",
                    style = MaterialTheme.typography.bodyMedium,
                    color = hiroOnSurfaceMuted,
                )
            }
            // Non-admins see only a notice, and no action buttons are composed for them.
            if (!isAdmin) {
                Text(
                    "Správu zařízení mohou provádět jen administrátoři.",
                    style = MaterialTheme.typography.bodySmall,
                    color = hiroOnSurfaceMuted,
                )
            } else {
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Connect is the only action still allowed on the current device, and only
                    // busy gates it.
                    OutlinedButton(
                        onClick = onConnect,
                        modifier = Modifier.weight(1f),
                        enabled = !busy,
                    ) { Text("Připojit (profil)") }
                    // Disabled on the current device, like the logout, block and remove actions
                    // below, so these actions can only target other devices.
                    OutlinedButton(
                        onClick = { onToggleSync(!device.syncEnabled) },
                        modifier = Modifier.weight(1f),
                        enabled = !busy && !isCurrentDevice,
                    ) {
                        // The label follows the current flag: with sync on, it reads as turning
                        // sync off, and tapping sends false.
                        Text(if (device.syncEnabled) "Vypnout sync" else "Zapnout sync")
                    }
                }
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    OutlinedButton(
                        onClick = onRemoteLogout,
                        modifier = Modifier.weight(1f),
                        enabled = !busy && !isCurrentDevice,
                    ) { Text("Unlink") }
                    OutlinedButton(
                        onClick = { onBlock(!device.blocked) },
                        modifier = Modifier.weight(1f),
                        enabled = !busy && !isCurrentDevice,
                    ) {
                        // With device.blocked true, the button offers unblocking and onBlock
                        // receives false.
                        Text(if (device.blocked) "Odblokovat" else "Zablokovat")
                    }
                }
                // Removal gets a filled full-width button, unlike the outlined button pairs above.
                Button(
                    onClick = onRemove,
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !busy && !isCurrentDevice,
                ) { Text("Odstranit ze serveru") }
            }
        }
    }
}
