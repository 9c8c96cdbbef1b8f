package cz.pelvimex.ai.ui.settings

import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import cz.pelvimex.ai.ui.components.HiroHubTopBar
import cz.pelvimex.ai.ui.theme.hiroBackground

/** Top bar of the settings screen; shows the hub bar when a way back to the hub is given. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SettingsMainTopBar(onBackToHub: (() -> Unit)?) {
    // A non-null callback selects the hub bar, and its menu action calls that callback. Without
    // one, the plain bar shows only the title.
    if (onBackToHub != null) {
        HiroHubTopBar("Nastavení", onBackToHub)
    } else {
        TopAppBar(
            title = { Text("Nastavení", style = MaterialTheme.typography.titleSmall) },
            colors = TopAppBarDefaults.topAppBarColors(containerColor = hiroBackground),
        )
    }
}
