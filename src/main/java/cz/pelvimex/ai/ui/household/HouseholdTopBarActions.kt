/*
 * Places a single refresh icon button in the top bar, and a tap calls onRefresh directly.
 */
package cz.pelvimex.ai.ui.household

import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

@Composable
internal fun HouseholdTopBarActions(onRefresh: () -> Unit) {
    IconButton(onClick = onRefresh) {
        HouseholdRefreshIcon()
    }
}
