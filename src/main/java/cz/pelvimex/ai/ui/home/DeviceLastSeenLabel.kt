/*
 * Shows a device's last-seen value as one small, muted, padded text line.
 */
package cz.pelvimex.ai.ui.home

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import cz.pelvimex.ai.ui.theme.hiroOnSurfaceMuted

@Composable
fun DeviceLastSeenLabel(seen: String) {
    // The raw seen string goes through formatLastSeen before display, and maxLines = 1 keeps the
    // label to a single line.
    Text(
        text = formatLastSeen(seen),
        modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
        style = MaterialTheme.typography.labelSmall,
        color = hiroOnSurfaceMuted,
        maxLines = 1,
    )
}
