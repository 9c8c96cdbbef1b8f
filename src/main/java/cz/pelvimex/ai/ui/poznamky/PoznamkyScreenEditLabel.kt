/*
 * Shows the text of the mode toggle: "Číst" while upravy is true, otherwise "Upravit".
 */
package cz.pelvimex.ai.ui.poznamky

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class PoznamkyScreenEditLabel(private val upravy: MutableState<Boolean>) {
    @Composable
    fun RowScope.Content() {
        Text(if (upravy.value) "Číst" else "Upravit")
    }
}
