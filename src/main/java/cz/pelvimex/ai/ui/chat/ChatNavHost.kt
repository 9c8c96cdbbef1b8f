/*
 * Hosts the chat interface. It builds an API client, an offline outbox and a ChatViewModel from
 * the session, then draws one of two layouts. On screens at least 600 dp wide it shows a two-pane
 * row with the thread list and the conversation; on narrower screens it uses a two-route
 * navigation graph. On start it checks the session, loads threads and flushes the outbox, and a
 * network callback tells the view model when connectivity returns. Both layouts read the same
 * view-model state, and they turn a pending thread id from outside, or a navigation request from
 * the view model, into either pane selection or a route change.
 */
package cz.pelvimex.ai.ui.chat

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.Uri
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.width
import androidx.compose.material3.VerticalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import cz.pelvimex.ai.data.api.ChatMessage
import cz.pelvimex.ai.data.api.ChatThread
import cz.pelvimex.ai.data.api.MobileApi
import cz.pelvimex.ai.data.api.OfflineOutbox
import cz.pelvimex.ai.data.auth.SessionStore
import cz.pelvimex.ai.data.device.DeviceSession
import cz.pelvimex.ai.ui.theme.HiroOnSurfaceMuted

/**
 * Start destination of the narrow layout's navigation graph.
 */
private const val ROUTE_THREADS = "threads"
/**
 * The placeholder holds either a real thread id or the literal "new", which the conversation
 * destination maps to a null thread id.
 */
private const val ROUTE_CONVERSATION = "conversation/{threadId}"

/**
 * pendingThreadId comes from outside the chat and is blank-trimmed before use.
 * onPendingThreadConsumed is called with the view model's active thread id each time that id
 * changes, including when it becomes null.
 */
@Composable
fun ChatNavHost(
    sessionStore: SessionStore,
    appContext: Context,
    onLogout: () -> Unit,
    pendingThreadId: String? = null,
    onPendingThreadConsumed: (String?) -> Unit = {},
    modifier: Modifier = Modifier,
) {
    // Keyed on origin and token, so changing either one builds a new client; the token lambda also
    // reads the store each time it is invoked.
    val api = remember(sessionStore.apiOrigin, sessionStore.sessionToken) {
        MobileApi(sessionStore.apiOrigin) { sessionStore.sessionToken }
    }
    // Keyed on the context, so one outbox instance lives across recompositions with the same
    // context.
    val outbox = remember(appContext) { OfflineOutbox(appContext) }
    // viewModel() runs the factory only when the owner has no ChatViewModel yet; otherwise it
    // returns the existing instance.
    val chatViewModel: ChatViewModel = viewModel(
        factory = ChatViewModel.factory(api, outbox) {
            // The session is cleared before the caller's logout handler runs, so that handler
            // already sees an empty store.
            sessionStore.clearSession()
            onLogout()
        },
    )
    val nav = rememberNavController()
    // Reading the current configuration makes this recompose on size or rotation changes, which
    // can switch between the two layouts.
    val configuration = LocalConfiguration.current
    // Wide screens show the thread list and the conversation side by side.
    val isWide = configuration.screenWidthDp >= 600

    // Thread shown in the right pane of the wide layout; null shows the new-chat state, titled by
    // threadTitle.
    var tabletThreadId by remember { mutableStateOf<String?>(null) }

    // Runs once when first composed. If validateSession returns false, thread loading and the
    // outbox flush are both skipped, and threads are loaded before queued messages are sent.
    LaunchedEffect(Unit) {
        if (!chatViewModel.validateSession()) return@LaunchedEffect
        chatViewModel.loadThreads(isWide)
        val flushed = chatViewModel.flushOutboxOnStart()
        if (flushed > 0) {
            // The count is shown through the error field, so three flushed messages display
            // "Odesláno 3 zpráv z offline fronty".
            chatViewModel.errorMessage = "Odesláno $flushed zpráv z offline fronty"
        }
    }

    // Listens for any network that has internet capability, and re-registers if the context or
    // view model changes. onDispose unregisters the callback so it does not outlive this
    // composition.
    DisposableEffect(appContext, chatViewModel) {
        val cm = appContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val request = NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .build()
        val callback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                // ConnectivityManager delivers this on its own callback thread and can call it
                // once per network that appears, so onNetworkRestored may run repeatedly and off
                // the main thread.
                chatViewModel.onNetworkRestored()
            }
        }
        cm.registerNetworkCallback(request, callback)
        onDispose { cm.unregisterNetworkCallback(callback) }
    }

    // Re-runs whenever the pending id changes. A null or blank id does nothing, and " abc " is
    // trimmed to "abc". isWide is read at launch time to choose between selecting the pane and
    // navigating.
    LaunchedEffect(pendingThreadId) {
        val id = pendingThreadId?.trim().orEmpty()
        if (id.isEmpty()) return@LaunchedEffect
        chatViewModel.openThread(id)
        if (!isWide) {
            nav.navigate("conversation/$id") { launchSingleTop = true }
        } else {
            tabletThreadId = id
        }
        // Clears the pending id in DeviceSession once it has been acted on.
        DeviceSession.consumeThreadId()
    }

    // Also fires with the initial value, so the caller is told the active id right after first
    // composition.
    LaunchedEffect(chatViewModel.activeThreadId) {
        onPendingThreadConsumed(chatViewModel.activeThreadId)
    }

    if (isWide) {
        // A request is consumed, and only a non-null id replaces the selected pane; a null result
        // leaves the current selection unchanged.
        LaunchedEffect(chatViewModel.threadNavigationRequest) {
            chatViewModel.consumeThreadNavigation()?.let { tabletThreadId = it }
        }
        Row(
            modifier = modifier.fillMaxSize(),
            verticalAlignment = Alignment.Top,
        ) {
            // Left pane is fixed at 320 dp; the conversation takes the remaining width through
            // weight(1f).
            ChatThreadListScreen(
                threads = chatViewModel.threads,
                isLoading = chatViewModel.isLoadingThreads,
                outboxCount = chatViewModel.outboxCount,
                activeThreadId = chatViewModel.activeThreadId,
                errorMessage = chatViewModel.errorMessage,
                onRefresh = remember(chatViewModel) { { chatViewModel.loadThreads() } },
                onNewChat = remember(chatViewModel) {
                    {
                        // The selection is cleared before openNewChat so the right pane switches
                        // to the new-chat state.
                        tabletThreadId = null
                        chatViewModel.openNewChat()
                    }
                },
                onOpenThread = remember(chatViewModel) {
                    { id ->
                        tabletThreadId = id
                        chatViewModel.openThread(id)
                    }
                },
                onLogout = onLogout,
                showTopBar = true,
                modifier = Modifier
                    .width(320.dp)
                    .fillMaxHeight(),
            )
            VerticalDivider(
                modifier = Modifier.fillMaxHeight(),
                color = HiroOnSurfaceMuted.copy(alpha = 0.2f),
            )
            // Captured once so threadId and threadTitle use the same value within this
            // composition.
            val threadId = tabletThreadId
            ChatConversationScreen(
                threadId = threadId,
                messages = chatViewModel.messages,
                draft = chatViewModel.draft,
                isLoading = chatViewModel.isLoadingMessages,
                isSending = chatViewModel.isSending,
                liveDecisionLine = chatViewModel.liveDecisionLine,
                errorMessage = chatViewModel.errorMessage,
                onDraftChange = remember(chatViewModel) { { text: String -> chatViewModel.draft = text } },
                onSend = remember(chatViewModel) { { chatViewModel.sendMessage() } },
                onBack = null,
                pendingAttachments = chatViewModel.pendingAttachments,
                onAttachFile = remember(chatViewModel, appContext) {
                    { uri: Uri -> chatViewModel.attachFile(appContext, uri) }
                },
                onRemoveAttachment = remember(chatViewModel) {
                    { attachment -> chatViewModel.removeAttachment(attachment) }
                },
                isUploadingAttachment = chatViewModel.isUploadingAttachment,
                multipassPlan = chatViewModel.multipassPlan,
                onContinueMultipass = remember(chatViewModel) { { chatViewModel.continueMultipass() } },
                codegenJob = chatViewModel.codegenJob,
                onPickCodegenFiles = remember { { DeviceSession.requestOpenFiles() } },
                onOpenVisualBuilder = remember(chatViewModel) {
                    {
                        // Only a codegen job with a non-blank folder path opens the visual
                        // builder; otherwise the tap does nothing.
                        chatViewModel.codegenJob?.folderPath?.takeIf { it.isNotBlank() }?.let {
                            DeviceSession.requestOpenVisualBuilder(it)
                        }
                    }
                },
                onDeployCodegenDryRun = remember(chatViewModel) { { chatViewModel.deployCodegenDryRun() } },
                onDeployCodegenSshProd = remember(chatViewModel) { { chatViewModel.deployCodegenSshProd() } },
                onDeployCodegenPaasDryRun = remember(chatViewModel) { { chatViewModel.deployCodegenPaasDryRun() } },
                onDeployCodegenPaasProd = remember(chatViewModel) { { chatViewModel.deployCodegenPaasProd() } },
                onBuildCodegenApk = remember(chatViewModel) { { chatViewModel.buildCodegenApk() } },
                onBuildCodegenAab = remember(chatViewModel) { { chatViewModel.buildCodegenAab() } },
                onExportCodegenCi = remember(chatViewModel) { { chatViewModel.exportCodegenCi() } },
                codegenDeployStatus = chatViewModel.codegenDeployStatus,
                codegenDeployBusy = chatViewModel.codegenDeployBusy,
                onMessageFeedback = remember(chatViewModel) {
                    { message: ChatMessage -> chatViewModel.submitMessageFeedback(message) }
                },
                // A failed send puts its text back into the draft; retry sends it again.
                canRetry = chatViewModel.errorMessage != null && chatViewModel.draft.isNotBlank(),
                onRetry = remember(chatViewModel) { { chatViewModel.sendMessage() } },
                onVoiceDictation = remember(chatViewModel) { { chatViewModel.dictateVoice() } },
                voiceBusy = chatViewModel.isVoiceBusy,
                threadTitle = threadTitle(chatViewModel.threads, threadId),
                modifier = Modifier
                    .weight(1f)
                    .fillMaxHeight(),
            )
        }
        // Leaving here keeps the NavHost from being composed in the wide layout, although the nav
        // controller is still remembered above.
        return
    }

    // Narrow layout: the thread list and a single conversation are separate routes with their own
    // back stack.
    NavHost(
        navController = nav,
        startDestination = ROUTE_THREADS,
        modifier = modifier.fillMaxSize(),
    ) {
        composable(ROUTE_THREADS) {
            ChatThreadListScreen(
                threads = chatViewModel.threads,
                isLoading = chatViewModel.isLoadingThreads,
                outboxCount = chatViewModel.outboxCount,
                activeThreadId = chatViewModel.activeThreadId,
                errorMessage = chatViewModel.errorMessage,
                onRefresh = { chatViewModel.loadThreads() },
                onNewChat = remember(chatViewModel, nav) {
                    {
                        chatViewModel.openNewChat()
                        // An unsaved chat has no id yet, so it goes to the "new" route.
                        nav.navigate("conversation/new") { launchSingleTop = true }
                    }
                },
                onOpenThread = remember(chatViewModel, nav) {
                    { id ->
                        chatViewModel.openThread(id)
                        // launchSingleTop keeps the same route from being stacked twice when it is
                        // already on top.
                        nav.navigate("conversation/$id") { launchSingleTop = true }
                    }
                },
                onLogout = onLogout,
            )
        }
        // Serves both real thread ids and "new" through one route pattern.
        composable(
            route = ROUTE_CONVERSATION,
            arguments = listOf(navArgument("threadId") { type = NavType.StringType }),
        ) { entry ->
            val routeArg = entry.arguments?.getString("threadId")
            // "new" becomes null, and a missing argument also stays null.
            val threadId = if (routeArg == "new") null else routeArg

            LaunchedEffect(routeArg) {
                // The thread is skipped when the view model already has it active. This happens
                // after onOpenThread has called openThread before navigating, so the thread is not
                // loaded twice.
                if (!routeArg.isNullOrBlank() && routeArg != "new" && chatViewModel.activeThreadId != routeArg) {
                    chatViewModel.openThread(routeArg)
                }
            }

            // When the view model asks to go to a thread, the app navigates there. Leaving the
            // "new" route pops it inclusively, so back returns to the thread list instead of an
            // empty new chat.
            LaunchedEffect(chatViewModel.threadNavigationRequest) {
                val newId = chatViewModel.consumeThreadNavigation()
                if (newId != null) {
                    nav.navigate("conversation/$newId") {
                        if (routeArg == "new") {
                            popUpTo("conversation/new") { inclusive = true }
                        }
                        launchSingleTop = true
                    }
                }
            }

            // In the "new" route threadId is null, so the view model's active thread, which may be
            // set after the first send, fills in.
            ChatConversationScreen(
                threadId = threadId ?: chatViewModel.activeThreadId,
                messages = chatViewModel.messages,
                draft = chatViewModel.draft,
                isLoading = chatViewModel.isLoadingMessages,
                isSending = chatViewModel.isSending,
                liveDecisionLine = chatViewModel.liveDecisionLine,
                errorMessage = chatViewModel.errorMessage,
                onDraftChange = remember(chatViewModel) { { text: String -> chatViewModel.draft = text } },
                onSend = remember(chatViewModel) { { chatViewModel.sendMessage() } },
                onBack = remember(nav) { { nav.popBackStack() } },
                pendingAttachments = chatViewModel.pendingAttachments,
                onAttachFile = remember(chatViewModel, appContext) {
                    { uri: Uri -> chatViewModel.attachFile(appContext, uri) }
                },
                onRemoveAttachment = remember(chatViewModel) {
                    { attachment -> chatViewModel.removeAttachment(attachment) }
                },
                isUploadingAttachment = chatViewModel.isUploadingAttachment,
                multipassPlan = chatViewModel.multipassPlan,
                onContinueMultipass = remember(chatViewModel) { { chatViewModel.continueMultipass() } },
                codegenJob = chatViewModel.codegenJob,
                onPickCodegenFiles = remember { { DeviceSession.requestOpenFiles() } },
                onOpenVisualBuilder = remember(chatViewModel) {
                    {
                        // Same guard as in the wide layout: a blank or missing folder path does
                        // nothing.
                        chatViewModel.codegenJob?.folderPath?.takeIf { it.isNotBlank() }?.let {
                            DeviceSession.requestOpenVisualBuilder(it)
                        }
                    }
                },
                onDeployCodegenDryRun = remember(chatViewModel) { { chatViewModel.deployCodegenDryRun() } },
                onDeployCodegenSshProd = remember(chatViewModel) { { chatViewModel.deployCodegenSshProd() } },
                onDeployCodegenPaasDryRun = remember(chatViewModel) { { chatViewModel.deployCodegenPaasDryRun() } },
                onDeployCodegenPaasProd = remember(chatViewModel) { { chatViewModel.deployCodegenPaasProd() } },
                onBuildCodegenApk = remember(chatViewModel) { { chatViewModel.buildCodegenApk() } },
                onBuildCodegenAab = remember(chatViewModel) { { chatViewModel.buildCodegenAab() } },
                onExportCodegenCi = remember(chatViewModel) { { chatViewModel.exportCodegenCi() } },
                codegenDeployStatus = chatViewModel.codegenDeployStatus,
                codegenDeployBusy = chatViewModel.codegenDeployBusy,
                onMessageFeedback = remember(chatViewModel) {
                    { message: ChatMessage -> chatViewModel.submitMessageFeedback(message) }
                },
                // A failed send puts its text back into the draft; retry sends it again.
                canRetry = chatViewModel.errorMessage != null && chatViewModel.draft.isNotBlank(),
                onRetry = remember(chatViewModel) { { chatViewModel.sendMessage() } },
                onVoiceDictation = remember(chatViewModel) { { chatViewModel.dictateVoice() } },
                voiceBusy = chatViewModel.isVoiceBusy,
                threadTitle = threadTitle(chatViewModel.threads, threadId ?: chatViewModel.activeThreadId),
            )
        }
    }
}

/**
 * A null id gives the new-chat title. An id not found in the loaded list, such as a thread opened
 * before threads finish loading, falls back to the generic title.
 */
private fun threadTitle(threads: List<ChatThread>, threadId: String?): String {
    if (threadId == null) return "Nový chat"
    return threads.find { it.id == threadId }?.title ?: "Konverzace"
}
