package cz.pelvimex.ai.ui.settings

import android.app.Application
import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.viewmodel.compose.viewModel
import cz.pelvimex.ai.data.api.MessengerConversation
import cz.pelvimex.ai.data.api.MobileApi
import cz.pelvimex.ai.data.auth.SessionStore
import cz.pelvimex.ai.data.call.MessengerSocket
import cz.pelvimex.ai.push.HivoxSluzba
import cz.pelvimex.ai.ui.call.CallScreen
import cz.pelvimex.ai.ui.call.CallViewModel
import cz.pelvimex.ai.ui.call.IncomingCallScreen
import cz.pelvimex.ai.ui.messenger.ConversationScreen
import cz.pelvimex.ai.ui.messenger.ConversationViewModel
import cz.pelvimex.ai.ui.messenger.ConversationViewModelFactory
import cz.pelvimex.ai.ui.messenger.MessengerScreen
import kotlinx.coroutines.launch

/** An outgoing call started from the messenger list; [key] keeps each call's view model apart. */
private data class OutgoingCall(
    val conversationId: String,
    val title: String,
    val kind: String,
    val key: Long = System.nanoTime(),
)

/**
 * The messenger inside Settings: the hub list, an open conversation, outgoing and incoming calls.
 * While this panel is shown, the live messenger connection reports incoming calls, and a
 * conversation requested by a Hivox notification is opened.
 */
@Composable
internal fun SettingsMessengerPanel(
    api: MobileApi,
    sessionStore: SessionStore,
    onUnauthorized: () -> Unit,
    onOpenCommsLink: () -> Unit,
    onBack: () -> Unit,
) {
    val app = LocalContext.current.applicationContext as Application
    val scope = rememberCoroutineScope()
    var conversation by remember { mutableStateOf<MessengerConversation?>(null) }
    var outgoing by remember { mutableStateOf<OutgoingCall?>(null) }
    var incoming by remember { mutableStateOf<IncomingReq?>(null) }

    // A conversation asked for by a notification tap opens as soon as it is found.
    val pozadovana by HivoxSluzba.pozadovana.collectAsState()
    LaunchedEffect(pozadovana) {
        val cid = pozadovana?.takeIf { it.isNotBlank() } ?: return@LaunchedEffect
        findMessengerConversation(api, cid)?.let { conversation = it }
        HivoxSluzba.setPozadovana("")
    }

    // The live connection lives as long as the panel: a call to this user rings here until it is
    // answered or declined, or the caller gives up before that.
    DisposableEffect(api) {
        val socket = MessengerSocket(
            api = api,
            onIncomingCall = { cid, callId, kind, peerLabel -> incoming = IncomingReq(cid, callId, kind, peerLabel) },
            onCallEnded = { _, callId, _ ->
                if (incoming?.callId == callId && incoming?.accepted == false) incoming = null
            },
        )
        MessengerSocketDisposable(socket)
    }

    val call = incoming
    val out = outgoing
    val conv = conversation
    when {
        call != null && !call.accepted -> IncomingCallScreen(
            peerLabel = call.peerLabel,
            kind = call.kind,
            onAccept = { incoming = call.copy(accepted = true) },
            onDecline = {
                incoming = null
                scope.launch { endMessengerCall(api, call) }
            },
        )
        call != null -> {
            val vm: CallViewModel = viewModel(
                key = "hovor-${call.callId}",
                factory = CallViewModel.factory(app, api),
            )
            LaunchedEffect(call.callId) {
                vm.acceptIncoming(call.conversationId, call.callId, call.kind, call.peerLabel)
            }
            CallScreen(viewModel = vm, onClosed = { incoming = null })
        }
        out != null -> {
            val vm: CallViewModel = viewModel(
                key = "hovor-${out.conversationId}-${out.key}",
                factory = CallViewModel.factory(app, api),
            )
            LaunchedEffect(out.key) {
                vm.startOutgoing(out.conversationId, out.kind, peerLabel = out.title)
            }
            BackHandler { vm.hangUp() }
            CallScreen(viewModel = vm, onClosed = { outgoing = null })
        }
        conv != null -> {
            // Messages of the open conversation don't notify.
            DisposableEffect(conv.id) {
                HivoxSluzba.otevrene = conv.id
                HivoxClearDisposable()
            }
            BackHandler { conversation = null }
            val vm: ConversationViewModel = viewModel(
                key = "konverzace-${conv.id}",
                factory = ConversationViewModelFactory(app, api, conv.id, conv.memberIds),
            )
            ConversationScreen(
                viewModel = vm,
                title = conv.title,
                onBack = { conversation = null },
                serverOrigin = sessionStore.apiOrigin,
            )
        }
        else -> MessengerScreen(
            api = api,
            onUnauthorized = onUnauthorized,
            onOpenCommsLink = onOpenCommsLink,
            onBack = onBack,
            onStartCall = { cid, title, kind -> outgoing = OutgoingCall(cid, title, kind) },
            onOpenConversation = { conversation = it },
        )
    }
}
