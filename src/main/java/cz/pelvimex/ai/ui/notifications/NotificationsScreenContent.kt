/*
 * Builds the scaffold body for the notifications screen from the view model's loading flag, inbox
 * and error message. A centered spinner shows only while loading with no inbox yet. Otherwise a
 * padded list shows any error row, a mark-all-read control and then either an empty placeholder or
 * the notification cards.
 */
package cz.pelvimex.ai.ui.notifications

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import cz.pelvimex.ai.ui.theme.hiroAccent

@Composable
internal fun notificationsScreenContent(viewModel: NotificationsViewModel): @Composable ((PaddingValues) -> Unit) = { padding ->
    if (viewModel.isLoading && viewModel.inbox == null) {
        Box(Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) {
            CircularProgressIndicator(color = hiroAccent)
        }
    } else {
        // A null inbox or null items list becomes an empty list, so the rows below never handle
        // null.
        val notifications = viewModel.inbox?.items.orEmpty()
        LazyColumn(
            Modifier.fillMaxSize().padding(padding),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            viewModel.errorMessage?.let {
                NotificationErrorItem(it)
            }

            // A null inbox counts as zero unread, which hides the button.
            if ((viewModel.inbox?.unread ?: 0) > 0) {
                MarkAllReadButton(viewModel)
            }

            // While a load runs with an empty list, neither the placeholder nor any cards appear.
            if (notifications.isEmpty() && !viewModel.isLoading) {
                item("empty") {
                    EmptyNotifications()
                }
            } else {
                items(
                    count = notifications.size,
                    key = { index -> notifications[index].id },
                ) { index ->
                    NotificationCard(notifications[index])
                }
            }
        }
    }
}
