/*
 * Builds the Messenger tab: a view model created from the given API and unauthorized callback is
 * loaded once when the screen appears and again on each pull-to-refresh, and the top bar and body
 * draw from that one instance. The remaining composables hold no state of their own. They render a
 * section title, a comms source, a linked device, a conversation row and a new-chat picker from
 * the values passed in, and report taps only through their callbacks.
 */
package cz.pelvimex.ai.ui.messenger

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Badge
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import cz.pelvimex.ai.data.api.CommsDeviceLink
import cz.pelvimex.ai.data.api.CommsSource
import cz.pelvimex.ai.data.api.MessengerConversation
import cz.pelvimex.ai.data.api.MobileApi
import cz.pelvimex.ai.ui.theme.hiroAccent
import cz.pelvimex.ai.ui.theme.hiroBackground
import cz.pelvimex.ai.ui.theme.hiroOnSurfaceMuted
import cz.pelvimex.ai.ui.theme.hiroSurface

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MessengerScreen(
    api: MobileApi,
    onUnauthorized: () -> Unit,
    onOpenCommsLink: () -> Unit,
    onBack: () -> Unit,
    onStartCall: (conversationId: String, conversationTitle: String, callType: String) -> Unit = { _, _, _ -> },
    /** Otevření konverzace; výchozí je no-op. */
    onOpenConversation: (MessengerConversation) -> Unit = {},
    modifier: Modifier = Modifier,
) {
    // The factory is used only when no view model exists yet for the current owner; later
    // recompositions get the same instance, so a new api or onUnauthorized passed afterwards does
    // not reach it.
    val viewModel: MessengerViewModel = viewModel(
        factory = MessengerViewModel.factory(api, onUnauthorized),
    )
    // The Unit key makes this run once per entry into composition, not on every recomposition;
    // leaving and re-entering the screen triggers another load.
    LaunchedEffect(Unit) { viewModel.load() }

    // Pull-to-refresh kolem celého obsahu Messenger tabu. Indikátor jen při obnově
    // s již načteným hub, ne při prvním načtení.
    val isRefreshing = viewModel.isLoading && viewModel.hub != null
    // Refresh reuses the same load call as the initial effect, so a pull runs the same request as
    // opening the tab.
    PullToRefreshBox(
        isRefreshing = isRefreshing,
        onRefresh = { viewModel.load() },
        modifier = modifier.fillMaxSize(),
    ) {
        // The padding handed to the body is the space taken by the top bar; the body must apply it
        // or its content slides underneath.
        Scaffold(
            topBar = { MessengerTopBar(viewModel = viewModel, onBack = onBack) },
            containerColor = hiroBackground,
        ) { padding ->
            MessengerScreenBody(
                padding = padding,
                viewModel = viewModel,
                onOpenCommsLink = onOpenCommsLink,
                onStartCall = onStartCall,
                onOpenConversation = onOpenConversation,
            )
        }
    }
}

/**
 * Each pair is userId to display name. While isCreating is true the list is swapped for a spinner,
 * outside taps are ignored and Cancel is disabled, so a second pick cannot start during creation;
 * closing after a pick is left to the caller.
 */
@Composable
internal fun NewChatDialog(
    users: List<Pair<String, String>>,
    isCreating: Boolean,
    onDismiss: () -> Unit,
    onPick: (userId: String) -> Unit,
) {
    AlertDialog(
        onDismissRequest = { if (!isCreating) onDismiss() },
        title = { Text("Nová konverzace") },
        text = {
            when {
                isCreating -> Box(modifier = Modifier.fillMaxWidth().padding(24.dp), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(color = hiroAccent)
                }
                // The creating state is checked first, so the spinner wins even when the list is
                // empty.
                users.isEmpty() -> Text(
                    text = "Zatím tu není nikdo, komu jde napsat.",
                    color = hiroOnSurfaceMuted,
                )
                else -> LazyColumn(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                    // The userId is the lazy item key, so ids must be unique; a duplicate key
                    // makes LazyColumn throw.
                    items(users, key = { it.first }) { (userId, name) ->
                        Text(
                            text = name,
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable { onPick(userId) }
                                .padding(vertical = 12.dp),
                        )
                    }
                }
            }
        },
        confirmButton = { TextButton(onClick = onDismiss, enabled = !isCreating) { Text("Zrušit") } },
        containerColor = hiroSurface,
    )
}

@Composable
internal fun SectionTitle(title: String) {
    Text(
        text = title,
        color = hiroAccent,
        style = MaterialTheme.typography.titleSmall,
    )
}

/**
 * The status line depends only on enabled: true gives the accent-coloured active text, false gives
 * the muted inactive text.
 */
@Composable
internal fun SourceCard(source: CommsSource) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = hiroSurface),
    ) {
        Column(modifier = Modifier.padding(12.dp)) {
            Text(text = source.label, style = MaterialTheme.typography.bodyLarge)
            Text(
                text = if (source.enabled) "Aktivní" else "Neaktivní",
                color = if (source.enabled) hiroAccent else hiroOnSurfaceMuted,
                style = MaterialTheme.typography.labelSmall,
            )
        }
    }
}

@Composable
internal fun DeviceCard(device: CommsDeviceLink) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = hiroSurface),
    ) {
        Column(modifier = Modifier.padding(12.dp)) {
            Text(text = device.deviceName, style = MaterialTheme.typography.bodyLarge)
            // A null platform is dropped by listOfNotNull, so platform "android" with the bridge
            // on gives "android · SMS bridge", and no platform with the bridge off gives an empty
            // line.
            Text(
                text = listOfNotNull(device.platform, if (device.smsBridgeEnabled) "SMS bridge" else null)
                    .joinToString(" · "),
                color = hiroOnSurfaceMuted,
                style = MaterialTheme.typography.labelSmall,
            )
        }
    }
}

/**
 * The whole card opens the conversation, while the two icon buttons report the call type instead;
 * with the defaults, every tap is a no-op.
 */
@Composable
internal fun ConversationCard(
    conversation: MessengerConversation,
    unread: Int = 0,
    onCall: (callType: String) -> Unit = {},
    onOpen: () -> Unit = {},
) {
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onOpen),
        colors = CardDefaults.cardColors(containerColor = hiroSurface),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Weight 1 gives the text column all width left after the badge and buttons, so a long
            // title wraps here instead of pushing the icons off the row.
            Column(Modifier.weight(1f)) {
                Text(
                    text = conversation.title.ifBlank { "Konverzace" },
                    style = MaterialTheme.typography.bodyLarge,
                )
                // The timestamp is shown exactly as received, on one line with an ellipsis, and
                // the line is omitted when it is null.
                conversation.updatedAt?.let {
                    Text(
                        text = it,
                        color = hiroOnSurfaceMuted,
                        style = MaterialTheme.typography.labelSmall,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
            // Odznak nepřečtených — zobrazí se jen pokud > 0.
            if (unread > 0) {
                Badge(containerColor = hiroAccent) {
                    Text(
                        text = unread.toString(),
                        style = MaterialTheme.typography.labelSmall,
                        color = hiroBackground,
                    )
                }
            }
            // Telefon = audio hovor, kamera = video hovor.
            IconButton(onClick = { onCall("audio") }) {
                // The button handles its own tap, so pressing it starts a call without also firing
                // the card's onOpen.
                Icon(Icons.Default.Phone, contentDescription = "Volat")
            }
            IconButton(onClick = { onCall("video") }) {
                Icon(Icons.Default.Videocam, contentDescription = "Video hovor")
            }
        }
    }
}
