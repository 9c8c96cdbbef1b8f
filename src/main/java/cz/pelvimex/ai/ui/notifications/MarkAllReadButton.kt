/*
 * Adds a single lazy-list item: a button that calls the view model's markAllRead when tapped.
 */
package cz.pelvimex.ai.ui.notifications

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import cz.pelvimex.ai.ui.theme.HiroAccent

internal fun LazyListScope.MarkAllReadButton(viewModel: NotificationsViewModel) {
    item {
        // The fill is the accent colour at 0.15 alpha and the label is the full accent, so the
        // button looks like a faint tint.
        Button(
            onClick = { viewModel.markAllRead() },
            colors = ButtonDefaults.buttonColors(
                containerColor = HiroAccent.copy(alpha = 0.15f),
                contentColor = HiroAccent,
            ),
        ) {
            Text("Označit vše jako přečtené")
        }
    }
}
