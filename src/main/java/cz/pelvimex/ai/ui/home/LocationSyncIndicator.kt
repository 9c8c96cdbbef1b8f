/*
 * Shows a small accent-coloured spinner while a location sync runs, and a location pin icon
 * otherwise.
 */
package cz.pelvimex.ai.ui.home

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import cz.pelvimex.ai.ui.theme.hiroAccent

@Composable
fun LocationSyncIndicator(isSyncing: Boolean) {
    // Both branches use hiroAccent, so a change of state swaps only the shape and keeps the
    // colour.
    if (isSyncing) {
        CircularProgressIndicator(
            modifier = Modifier.size(18.dp),
            color = hiroAccent,
            strokeWidth = 2.dp,
        )
    } else {
        // Only this idle icon carries a content description.
        Icon(Icons.Default.LocationOn, contentDescription = "Synchronizovat GPS", tint = hiroAccent)
    }
}
