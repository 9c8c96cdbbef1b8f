package cz.pelvimex.ai.ui.organizer

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import cz.pelvimex.ai.ui.theme.hiroAccent

/**
 * Create-event FAB. Opens the editor for a new event and uses the
 * hiroAccent container color.
 */
internal class OrganizerFabContent(
    private val viewModel: OrganizerViewModel,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // The tap goes straight to openCreateEditor. The icon's content description is the FAB's
        // only accessible label because it has no text.
        FloatingActionButton(
            onClick = viewModel::openCreateEditor,
            containerColor = hiroAccent,
        ) { Icon(Icons.Filled.Add, contentDescription = "Nová událost") }
    }
}
