/*
 * Draws a scan button's row content: an idle label, or, while scanning, an accent-colored spinner
 * followed by an in-progress label.
 */
package cz.pelvimex.ai.ui.household

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import cz.pelvimex.ai.ui.theme.hiroAccent

class LanScanButtonLabel(private val isScanningLan: Boolean) {

    @Composable
    operator fun RowScope.invoke() {
        if (isScanningLan) {
            CircularProgressIndicator(modifier = Modifier.padding(end = 8.dp), color = hiroAccent, strokeWidth = 2.dp)
        }
        Text(if (isScanningLan) "Skenování LAN…" else "Skenovat síť (server)")
    }
}
