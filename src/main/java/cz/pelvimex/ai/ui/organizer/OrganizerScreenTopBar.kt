/*
 * Builds the organizer screen's Material 3 top bar with a fixed title, a back button that calls
 * the supplied onBack, and a refresh action wired to OrganizerViewModel.load. The class keeps no
 * state of its own. Each click goes straight to the caller's lambda or to the view model, so a
 * refresh does exactly what load does.
 */
package cz.pelvimex.ai.ui.organizer

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import cz.pelvimex.ai.ui.theme.hiroBackground

/**
 * Top app bar with a back button and a reload action.
 *
 * Passes through:
 * - the back click handler
 * - the OrganizerViewModel for load()
 */
internal class OrganizerScreenTopBar(
    private val onBack: () -> Unit,
    private val viewModel: OrganizerViewModel,
) : @Composable () -> Unit {
    /**
     * Opts in to ExperimentalMaterial3Api so that TopAppBar and its color defaults can be called
     * without an experimental-API error.
     */
    @OptIn(ExperimentalMaterial3Api::class)
    @Composable
    override fun invoke() {
        TopAppBar(
            title = { Text("Plánovač") },
            colors =
                TopAppBarDefaults.topAppBarColors(
                    containerColor = hiroBackground,
                ),
            navigationIcon = {
                IconButton(onClick = onBack) {
                    Icon(Icons.Filled.ArrowBack, contentDescription = "Zpět")
                }
            },
            actions = {
                IconButton(onClick = viewModel::load) {
                    Icon(Icons.Filled.Refresh, contentDescription = "Obnovit")
                }
            },
        )
    }
}
