/*
 * Supplies a connect button's row content: an in-progress label while connecting and an idle label
 * otherwise.
 */
package cz.pelvimex.ai.ui.household

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

class WifiConnectButtonLabel(private val isConnecting: Boolean) {

    @Composable
    operator fun RowScope.invoke() {
        Text(if (isConnecting) "Připojování…" else "Připojit automaticky")
    }
}
