/*
 * Shows an error message as medium body text in the hiroError color, used as the household
 * screen's error row.
 */
package cz.pelvimex.ai.ui.household

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import cz.pelvimex.ai.ui.theme.hiroError

@Composable
internal fun ErrorText(error: String) {
    Text(
        text = error,
        color = hiroError,
        style = MaterialTheme.typography.bodyMedium
    )
}
