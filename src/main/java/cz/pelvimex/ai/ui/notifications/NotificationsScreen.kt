/*
 * Shows the notification inbox in a Scaffold with a top bar and a body, both driven by
 * NotificationsViewModel. The screen loads the inbox once each time it enters composition.
 * NotificationCard draws one item and styles its title by the read flag. EmptyNotifications is the
 * plain placeholder text for an empty inbox.
 */
package cz.pelvimex.ai.ui.notifications

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import cz.pelvimex.ai.data.api.MobileApi
import cz.pelvimex.ai.data.api.NotificationItem
import cz.pelvimex.ai.ui.theme.HiroAccent
import cz.pelvimex.ai.ui.theme.HiroBackground
import cz.pelvimex.ai.ui.theme.HiroOnSurfaceMuted
import cz.pelvimex.ai.ui.theme.HiroSurface

/** Notifications inbox opened from Settings ("Oznámení", hiroai://notifications). */
@Composable
fun NotificationsScreen(
    api: MobileApi,
    onUnauthorized: () -> Unit,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // viewModel() returns the same instance for this owner across recompositions. The factory,
    // with its api and onUnauthorized, is used only when that instance is first created.
    val viewModel: NotificationsViewModel = viewModel(
        factory = NotificationsViewModel.factory(api, onUnauthorized),
    )
    // Every opening reloads, so the list and count are current each time the panel is shown.
    LaunchedEffect(Unit) { viewModel.load() }
    // The body is built from the view model, so it recomposes whenever the inbox, loading or error
    // state changes.
    Scaffold(
        modifier = modifier.fillMaxSize(),
        topBar = { NotificationsTopBar(viewModel, onBack) },
        containerColor = HiroBackground,
        content = notificationsScreenContent(viewModel),
    )
}

/** One notification; unread ones have an accent title. */
@Composable
internal fun NotificationCard(item: NotificationItem) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = HiroSurface),
    ) {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            // The read flag sets both the weight and the colour: an unread item is semibold in the
            // accent colour, and a read item is normal in onSurface.
            Text(
                item.title,
                style = MaterialTheme.typography.bodyLarge,
                fontWeight = if (item.read) FontWeight.Normal else FontWeight.SemiBold,
                color = if (item.read) MaterialTheme.colorScheme.onSurface else HiroAccent,
            )
            // A null message adds no line, so the card shrinks to the title and the meta line.
            item.message?.let { Text(it, style = MaterialTheme.typography.bodyMedium) }
            // Kind and time are shown as the server sends them.
            val meta = listOfNotNull(item.kind, item.createdAt).joinToString(" · ")
            // If both kind and createdAt are null, listOfNotNull is empty and meta is "", so no
            // line is drawn. A kind of "chat" with no time gives just "chat", with no separator.
            if (meta.isNotEmpty()) {
                Text(meta, color = HiroOnSurfaceMuted, style = MaterialTheme.typography.labelSmall)
            }
        }
    }
}

/**
 * Only the muted text, with no padding or alignment of its own; the caller places it.
 */
@Composable
internal fun EmptyNotifications() {
    Text("Žádná oznámení", color = HiroOnSurfaceMuted, style = MaterialTheme.typography.bodyMedium)
}
