/*
 * Builds the learning screen's top app bar with a fixed title and the hiroBackground container
 * colour. It hands the back button to LearningTopBarNavigationIcon with onBack and the trailing
 * actions to LearningTopBarActions with the view model.
 */
package cz.pelvimex.ai.ui.learning

import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import cz.pelvimex.ai.ui.theme.hiroBackground

@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun LearningTopBar(
    onBack: () -> Unit,
    viewModel: LearningViewModel,
) {
    TopAppBar(
        title = { Text("Učení") },
        navigationIcon = { LearningTopBarNavigationIcon(onBack) },
        actions = { LearningTopBarActions(viewModel) },
        colors = TopAppBarDefaults.topAppBarColors(containerColor = hiroBackground),
    )
}
