/*
 * Renders the messenger hub from view model state: a centered spinner during a first load,
 * otherwise one lazy list of sources, linked devices and direct conversations with section
 * headers. Each row key carries a section prefix, so equal ids from different sections cannot
 * clash. When the view model flags a new chat, a dialog is drawn over the body.
 */
package cz.pelvimex.ai.ui.messenger

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import cz.pelvimex.ai.data.api.MessengerConversation
import cz.pelvimex.ai.ui.theme.hiroAccent

@Composable
internal fun MessengerScreenBody(
    padding: PaddingValues,
    viewModel: MessengerViewModel,
    onOpenCommsLink: () -> Unit,
    onStartCall: (String, String, String) -> Unit,
    onOpenConversation: (MessengerConversation) -> Unit,
) {
    when {
        // The spinner shows only while no hub exists yet, so a reload with data already present
        // keeps the list on screen.
        viewModel.isLoading && viewModel.hub == null -> Box(Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) {
            CircularProgressIndicator(color = hiroAccent)
        }
        else -> {
            val hub = viewModel.hub
            LazyColumn(modifier = Modifier.fillMaxSize().padding(padding), contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                viewModel.errorMessage?.let { message -> item("error") { ErrorItem(message) } }
                item("link-hint") { LinkHint() }
                item("sources-header") { SourcesHeader() }
                // With a null hub every section falls back to an empty list, so headers, hint and
                // link button still render.
                items(items = hub?.sources ?: emptyList(), key = { source -> "src-${source.id}" }) { source -> SourceItem(source) }
                item("devices-header") { DevicesHeader(hub) }
                if (hub?.linkedDevices.isNullOrEmpty()) item("devices-empty") { DevicesEmpty() }
                else items(items = hub?.linkedDevices ?: emptyList(), key = { device -> "dev-${device.deviceId}" }) { device -> DeviceItem(device) }
                item("link-btn") { LinkButton(onOpenCommsLink) }
                item("dm-header") { DmHeader(hub) }
                // Emptiness is checked on the full list, but only conversations with a blank
                // parentId are shown, so a hub holding only child conversations shows neither the
                // placeholder nor any rows.
                if (hub?.dmConversations.isNullOrEmpty()) item("dm-empty") { DmEmpty() }
                else items(items = (hub?.dmConversations ?: emptyList()).filter { it.parentId.isBlank() }, key = { conv -> "dm-${conv.id}" }) { conv ->
                    DmConversationItem(conv, viewModel, onStartCall, onOpenConversation)
                }
            }
        }
    }

    if (viewModel.showNewChat) {
        // After a pick, the conversation opens only if its new id is already in the hub's DM list
        // when the view model calls back.
        NewChatDialog(
            users = viewModel.directory,
            isCreating = viewModel.isCreating,
            onDismiss = { viewModel.closeNewChat() },
            onPick = { userId ->
                viewModel.startDirect(userId) { cid ->
                    viewModel.hub?.dmConversations?.firstOrNull { it.id == cid }?.let(onOpenConversation)
                }
            },
        )
    }
}
