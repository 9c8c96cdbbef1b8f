package cz.pelvimex.ai.ui.household

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import cz.pelvimex.ai.ui.theme.hiroAccent

// The pieces HouseholdTopBar puts into its bar; the texts match the main household screen's bar.

@Composable
internal fun HouseholdTitle() {
    Text("Domácnost")
}

@Composable
internal fun HouseholdRefreshIcon() {
    Icon(Icons.Default.Refresh, contentDescription = "Obnovit", tint = hiroAccent)
}

@Composable
internal fun HouseholdBackIcon() {
    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Zpět")
}
