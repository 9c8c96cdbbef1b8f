/*
 * Small composables for the messenger hub screen: its top bar, section titles with counts,
 * empty-state texts, a link button, and thin wrappers that hand a source, a device or a
 * conversation to its card. Counts read from a nullable hub fall back to zero until it loads. The
 * conversation row takes its unread badge from the view model's map and turns card callbacks into
 * calls that carry the conversation's id and title.
 */
package cz.pelvimex.ai.ui.messenger

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import cz.pelvimex.ai.data.api.CommsDeviceLink
import cz.pelvimex.ai.data.api.CommsSource
import cz.pelvimex.ai.data.api.MessengerConversation
import cz.pelvimex.ai.data.api.MessengerHub
import cz.pelvimex.ai.ui.theme.hiroAccent
import cz.pelvimex.ai.ui.theme.hiroBackground
import cz.pelvimex.ai.ui.theme.hiroError
import cz.pelvimex.ai.ui.theme.hiroOnSurfaceMuted

// Rows of the messenger hub's list (MessengerScreenBody), over the cards in MessengerScreen.kt.

@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun MessengerTopBar(viewModel: MessengerViewModel, onBack: () -> Unit) {
    TopAppBar(
        title = { Text("Messenger") },
        navigationIcon = {
            IconButton(onClick = onBack) { Icon(Icons.Default.ArrowBack, contentDescription = "Zpět") }
        },
        actions = {
            IconButton(onClick = { viewModel.openNewChat() }) {
                // The plus action opens the new-chat dialog through the view model, which also
                // starts loading the people directory.
                Icon(Icons.Default.Add, contentDescription = "Nová konverzace", tint = hiroAccent)
            }
        },
        colors = TopAppBarDefaults.topAppBarColors(containerColor = hiroBackground),
    )
}

@Composable
internal fun ErrorItem(message: String) {
    // Error text in the theme's error colour; CommsLinkScreen reuses this row for its own load
    // failures.
    Text(text = message, color = hiroError, style = MaterialTheme.typography.bodySmall)
}

@Composable
internal fun LinkHint() {
    Text(
        text = "Zprávy jsou šifrované mezi zařízeními. Propojený telefon přenáší do hubu i SMS a hovory.",
        color = hiroOnSurfaceMuted,
        style = MaterialTheme.typography.bodySmall,
    )
}

@Composable
internal fun SourcesHeader() {
    SectionTitle("Zdroje")
}

@Composable
internal fun SourceItem(source: CommsSource) {
    SourceCard(source)
}

@Composable
internal fun DevicesHeader(hub: MessengerHub?) {
    // A null hub, before the first successful load, shows a count of 0.
    SectionTitle("Propojená zařízení (${hub?.linkedDevices?.size ?: 0})")
}

@Composable
internal fun DevicesEmpty() {
    Text(text = "Žádné propojené zařízení.", color = hiroOnSurfaceMuted, style = MaterialTheme.typography.bodySmall)
}

@Composable
internal fun DeviceItem(device: CommsDeviceLink) {
    DeviceCard(device)
}

@Composable
internal fun LinkButton(onOpenCommsLink: () -> Unit) {
    // Fills the row width; where the tap leads is left to the caller.
    OutlinedButton(onClick = onOpenCommsLink, modifier = Modifier.fillMaxWidth()) {
        Text("Propojit zařízení")
    }
}

@Composable
internal fun DmHeader(hub: MessengerHub?) {
    // Topics have a parent and are not listed, so they are not counted either.
    SectionTitle("Konverzace (${hub?.dmConversations?.count { it.parentId.isBlank() } ?: 0})")
}

@Composable
internal fun DmEmpty() {
    Text(
        text = "Zatím žádné konverzace — novou založíte tlačítkem +.",
        color = hiroOnSurfaceMuted,
        style = MaterialTheme.typography.bodySmall,
    )
}

@Composable
internal fun DmConversationItem(
    conv: MessengerConversation,
    viewModel: MessengerViewModel,
    onStartCall: (conversationId: String, conversationTitle: String, callType: String) -> Unit,
    onOpenConversation: (MessengerConversation) -> Unit,
) {
    // Conversations with no unread messages are absent from the map, so they show 0; onCall passes
    // on the card's call type unchanged, together with this conversation's id and title.
    ConversationCard(
        conversation = conv,
        unread = viewModel.unreadPerConversation[conv.id] ?: 0,
        onCall = { callType -> onStartCall(conv.id, conv.title, callType) },
        onOpen = { onOpenConversation(conv) },
    )
}
