/*
 * Shows a back icon button only when onBack is non-null; otherwise the navigation slot stays
 * empty.
 */
package cz.pelvimex.ai.ui.household

import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

@Composable
internal fun HouseholdTopBarNavigationIcon(onBack: (() -> Unit)?) {
    if (onBack != null) {
        IconButton(onClick = onBack) {
            HouseholdBackIcon()
        }
    }
}
