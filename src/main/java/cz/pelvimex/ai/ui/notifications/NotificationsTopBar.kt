/*
 * Builds the top app bar of the notifications screen. It has a title with an optional unread-count
 * subtitle, a back button that hands control to the caller's onBack, and a refresh button that
 * calls the view model's load. The bar is filled with HiroBackground.
 */
package cz.pelvimex.ai.ui.notifications

import androidx.compose.foundation.layout.Column
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import cz.pelvimex.ai.ui.theme.HiroBackground
import cz.pelvimex.ai.ui.theme.HiroTextPrimary
import cz.pelvimex.ai.ui.theme.HiroTextSecondary

/**
 * The opt-in is required because TopAppBar is marked experimental in Material 3.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun NotificationsTopBar(viewModel: NotificationsViewModel, onBack: () -> Unit) {
    TopAppBar(
        title = {
            Column {
                Text("Oznámení", style = MaterialTheme.typography.titleMedium, color = HiroTextPrimary)
                // The subtitle appears only for a positive count: 3 shows "3 nepřečtených", while
                // 0 leaves just the title.
                if (viewModel.unreadCount > 0) {
                    Text("${viewModel.unreadCount} nepřečtených", style = MaterialTheme.typography.bodySmall, color = HiroTextSecondary)
                }
            }
        },
        navigationIcon = {
            IconButton(onClick = onBack) {
                // The auto-mirrored arrow flips in right-to-left layouts.
                Icon(Icons.AutoMirrored.Filled.ArrowBack, "Zpět", tint = HiroTextSecondary)
            }
        },
        actions = {
            IconButton(onClick = { viewModel.load() }) {
                Icon(Icons.Default.Refresh, "Obnovit", tint = HiroTextSecondary)
            }
        },
        colors = TopAppBarDefaults.topAppBarColors(containerColor = HiroBackground),
    )
}
