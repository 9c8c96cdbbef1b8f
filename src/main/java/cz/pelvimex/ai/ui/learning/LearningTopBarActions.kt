/*
 * Puts one refresh icon button in a top bar's action row; each tap asks LearningViewModel to load
 * again.
 */
package cz.pelvimex.ai.ui.learning

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

/**
 * The RowScope receiver limits callers to row content such as an actions slot.
 */
@Composable
internal fun RowScope.LearningTopBarActions(viewModel: LearningViewModel) {
    // Refresh hands straight to viewModel.load(); any reload behaviour lives there.
    IconButton(onClick = { viewModel.load() }) {
        Icon(Icons.Default.Refresh, contentDescription = "Obnovit")
    }
}
