/*
 * Builds the screen's Material 3 top app bar from a title, a back button shown only when one is
 * given, and a refresh action, over a hiroBackground container.
 */
package cz.pelvimex.ai.ui.household

import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import cz.pelvimex.ai.ui.theme.hiroBackground

/**
 * The opt-in is required because Material 3 marks TopAppBar as experimental API.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun HouseholdTopBar(onBack: (() -> Unit)?, onRefresh: () -> Unit) {
    // Only the container color is overridden; every other bar color keeps the Material default.
    val colors = TopAppBarDefaults.topAppBarColors(containerColor = hiroBackground)
    TopAppBar(
        title = { HouseholdTitle() },
        navigationIcon = { HouseholdTopBarNavigationIcon(onBack) },
        actions = { HouseholdTopBarActions(onRefresh) },
        colors = colors
    )
}
