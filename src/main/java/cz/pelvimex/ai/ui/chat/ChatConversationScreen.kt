/*
 * Renders one chat conversation as a Scaffold with three parts. The top bar shows the title and a
 * back arrow when a back handler is given. The body shows a spinner, an empty-state prompt or the
 * message list. The bottom bar stacks an error/retry banner above the composer block built by
 * ChatBottomBlock. All data comes in as parameters and every user action leaves through callbacks;
 * the screen itself only keeps the list scroll state and three activity-result launchers. It hands
 * the file-picker and microphone-permission launchers, together with the context, to
 * ChatBottomBlock, and its own retry button uses the notification-permission launcher.
 */
package cz.pelvimex.ai.ui.chat

import android.Manifest
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import cz.pelvimex.ai.data.api.ChatMessage
import cz.pelvimex.ai.data.api.ChatPendingAttachment
import cz.pelvimex.ai.data.api.CodegenJobUi
import cz.pelvimex.ai.data.api.MultipassUi
import cz.pelvimex.ai.ui.theme.HiroAccent
import cz.pelvimex.ai.ui.theme.HiroBackground
import cz.pelvimex.ai.ui.theme.HiroOnSurfaceMuted
import cz.pelvimex.ai.ui.theme.HiroSurfaceVariant

/**
 * By default the title depends only on whether threadId is null; callers pass threadTitle to show
 * the thread's own title. The bottom block is [ChatBottomBlock].
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ChatConversationScreen(
    threadId: String?,
    messages: List<ChatMessage>,
    draft: String,
    isLoading: Boolean,
    isSending: Boolean,
    liveDecisionLine: String? = null,
    onDraftChange: (String) -> Unit,
    onSend: () -> Unit,
    // Null in the wide layout, where the thread list stays beside the conversation.
    onBack: (() -> Unit)?,
    pendingAttachments: List<ChatPendingAttachment> = emptyList(),
    onAttachFile: ((Uri) -> Unit)? = null,
    onRemoveAttachment: (ChatPendingAttachment) -> Unit = {},
    isUploadingAttachment: Boolean = false,
    multipassPlan: MultipassUi? = null,
    onContinueMultipass: (() -> Unit)? = null,
    codegenJob: CodegenJobUi? = null,
    onPickCodegenFiles: () -> Unit = {},
    onOpenVisualBuilder: (() -> Unit)? = null,
    onDeployCodegenDryRun: () -> Unit = {},
    onDeployCodegenSshProd: () -> Unit = {},
    onDeployCodegenPaasDryRun: () -> Unit = {},
    onDeployCodegenPaasProd: () -> Unit = {},
    onBuildCodegenApk: () -> Unit = {},
    onBuildCodegenAab: () -> Unit = {},
    onExportCodegenCi: () -> Unit = {},
    codegenDeployStatus: String? = null,
    codegenDeployBusy: Boolean = false,
    errorMessage: String? = null,
    canRetry: Boolean = false,
    onMessageFeedback: ((ChatMessage) -> Unit)? = null,
    onRetry: (() -> Unit)? = null,
    onVoiceDictation: (() -> Unit)? = null,
    voiceBusy: Boolean = false,
    modifier: Modifier = Modifier,
    threadTitle: String = if (threadId == null) "Nový chat" else "Konverzace",
) {
    // Shared by the LazyColumn and the auto-scroll effect below; it is remembered across
    // recompositions, so the scroll position holds while new messages arrive.
    val listState = rememberLazyListState()
    // Used for the notification-permission check in the bottom bar and passed on to
    // ChatBottomBlock.
    val context = LocalContext.current

    // Retry runs once the notification permission has been asked for, whether granted or not.
    val permLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { _ ->
        onRetry?.invoke()
    }

    // OpenDocument yields null when the picker is dismissed, so only an actual selection reaches
    // onAttachFile.
    val attachmentLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) {
            // When onAttachFile is null, a document the user picked is dropped without any effect.
            onAttachFile?.invoke(uri)
        }
    }

    // Dictation starts once the microphone permission is granted; a refusal drops the click.
    val voicePermissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) {
            // A null onVoiceDictation makes a granted permission a no-op as well.
            onVoiceDictation?.invoke()
        }
    }

    // Keeps the newest message (or the decision strip while sending) in view.
    LaunchedEffect(messages.size, isSending) {
        // The target index is the last message, or one past it when the decision strip is shown.
        // With 5 messages and isSending true, this gives 4 + 1 = 5, which is the strip's position.
        // With no messages and not sending, it gives -1 and no scroll happens.
        val last = messages.lastIndex + if (isSending) 1 else 0
        if (last >= 0) {
            // This suspends while the animation runs. If messages.size or isSending changes first,
            // the effect is cancelled and restarts with the new target.
            listState.animateScrollToItem(last)
        }
    }

    // The content lambda receives padding that covers the top bar and the bottom bar. The bottom
    // bar grows when the banner appears, so the body shrinks with it instead of being hidden
    // underneath. ChatBottomBlock(...) returns a composable function that is invoked right away
    // with the trailing ().
    Scaffold(
        modifier = modifier.fillMaxSize(),
        topBar = {
            TopAppBar(
                title = { Text(text = threadTitle) },
                navigationIcon = {
                    if (onBack != null) {
                        // onBack is a parameter, so the null check above lets it be passed
                        // directly as the click handler.
                        IconButton(onClick = onBack) {
                            Icon(
                                imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                                contentDescription = null,
                            )
                        }
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = HiroBackground,
                    titleContentColor = MaterialTheme.colorScheme.onBackground,
                ),
            )
        },
        bottomBar = {
            val hasNotifPermission = Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
                ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) ==
                PackageManager.PERMISSION_GRANTED
            Column {
                // The banner also appears with no error text when retry is possible. The fallback
                // message replaces a null or blank errorMessage.
                if (!errorMessage.isNullOrBlank() || canRetry) {
                    // The Surface and its 10dp outer padding give the banner its own rounded card
                    // above the composer.
                    Surface(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(10.dp),
                        color = HiroSurfaceVariant,
                        shape = RoundedCornerShape(12.dp),
                    ) {
                        Row(
                            modifier = Modifier.padding(horizontal = 12.dp, vertical = 10.dp),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(10.dp),
                        ) {
                            Icon(
                                imageVector = Icons.Filled.Warning,
                                contentDescription = null,
                                tint = HiroAccent,
                                modifier = Modifier.size(18.dp),
                            )
                            // Example: errorMessage "Timeout" is shown as is, while null, "" or "
                            // " all show the fallback hint.
                            Text(
                                text = errorMessage?.takeIf { it.isNotBlank() } ?: "Zkontroluj připojení nebo přihlášení a zkus to znovu.",
                                modifier = Modifier.weight(1f),
                                color = MaterialTheme.colorScheme.onBackground,
                                style = MaterialTheme.typography.bodySmall,
                            )
                            // Without canRetry the banner only informs and offers no action.
                            if (canRetry) {
                                TextButton(
                                    onClick = {
                                        if (hasNotifPermission) {
                                            // hasNotifPermission is true on every version below
                                            // API 33, where no runtime notification permission
                                            // exists, so those devices retry immediately.
                                            onRetry?.invoke()
                                        } else {
                                            // On API 33 and above, without the grant, tapping the
                                            // button asks for the permission first. The launcher's
                                            // callback then runs onRetry whatever the answer was,
                                            // so one tap always ends in a retry.
                                            permLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
                                        }
                                    },
                                ) {
                                    Text(text = "Zkusit znovu", color = HiroAccent)
                                }
                            }
                        }
                    }
                }
                // The banner above already shows the error, so the bottom block gets none.
                ChatBottomBlock(
                    errorMessage = null,
                    multipassPlan = multipassPlan,
                    onMultipassContinue = onContinueMultipass,
                    codegenJob = codegenJob,
                    onCodegenOpenFiles = onPickCodegenFiles,
                    onCodegenDeploySshDry = onDeployCodegenDryRun,
                    onCodegenDeploySshProd = onDeployCodegenSshProd,
                    onCodegenDeployPaasDry = onDeployCodegenPaasDryRun,
                    onCodegenDeployPaasProd = onDeployCodegenPaasProd,
                    onCodegenBuildApk = onBuildCodegenApk,
                    onCodegenBuildAab = onBuildCodegenAab,
                    onCodegenExportCi = onExportCodegenCi,
                    onCodegenOpenVisual = onOpenVisualBuilder,
                    codegenDeployStatus = codegenDeployStatus,
                    codegenDeployBusy = codegenDeployBusy,
                    draft = draft,
                    onDraftChange = onDraftChange,
                    onSend = onSend,
                    isSending = isSending,
                    attachments = pendingAttachments,
                    onAttachFile = onAttachFile,
                    onRemoveAttachment = onRemoveAttachment,
                    isUploadingAttachment = isUploadingAttachment,
                    onVoiceClick = onVoiceDictation,
                    isVoiceBusy = voiceBusy,
                    filePicker = attachmentLauncher,
                    context = context,
                    voicePermissionLauncher = voicePermissionLauncher,
                )()
            }
        },
        containerColor = HiroBackground,
    ) { padding ->
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding),
            contentAlignment = Alignment.TopStart,
        ) {
            // The branches are checked in order, so loading only matters while there are no
            // messages.
            when {
                // The spinner replaces the list only while the first load is running. A refresh
                // with messages already present keeps them visible.
                isLoading && messages.isEmpty() -> {
                    CircularProgressIndicator(
                        color = HiroAccent,
                        modifier = Modifier.align(Alignment.Center),
                    )
                }

                // This is reached only when not loading and the list is empty, for example a new
                // thread before its first message is sent.
                messages.isEmpty() -> {
                    Column(
                        modifier = Modifier
                            .fillMaxSize()
                            .padding(32.dp),
                        verticalArrangement = Arrangement.Center,
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        Text(
                            text = "Jak vám mohu pomoci?",
                            style = MaterialTheme.typography.headlineMedium,
                            textAlign = TextAlign.Center,
                        )
                        Text(
                            text = "Napište dotaz — SENTRA odpoví přes váš server.",
                            color = HiroOnSurfaceMuted,
                            style = MaterialTheme.typography.bodyMedium,
                            modifier = Modifier.padding(top = 8.dp),
                            textAlign = TextAlign.Center,
                        )
                    }
                }

                else -> {
                    // This is the only branch that attaches listState, so the scroll effect moves
                    // this list only while messages exist.
                    LazyColumn(
                        state = listState,
                        modifier = Modifier.fillMaxSize(),
                        contentPadding = PaddingValues(12.dp),
                        verticalArrangement = Arrangement.spacedBy(10.dp),
                    ) {
                        // Compose requires every key in this list to be unique, including the
                        // "decision-strip" key. The key mixes id, role and the text's hash. For
                        // example, id "a1", role "assistant" and a text hash of 812 give
                        // "a1:assistant:812". When a streamed message's text changes, its key
                        // changes too and the item is rebuilt, not reused.
                        items(
                            count = messages.size,
                            key = { index ->
                                val m = messages[index]
                                "${m.id}:${m.role}:${m.text.hashCode()}"
                            },
                        ) { index ->
                            val msg = messages[index]
                            // The footer with model and routing info is hidden for tool messages,
                            // whatever their case, and needs at least one of the two values. For
                            // example, type "Tool" with a model gives false, while type "text"
                            // with only a bridgeTag gives true.
                            val showFooterMeta = !msg.type.equals("tool", ignoreCase = true) &&
                                (msg.modelUsed != null || msg.bridgeTag != null)
                            // modelLabel and routingTag are taken from the same message and passed
                            // alongside it. onFeedback may be null, and that null is passed
                            // through unchanged.
                            ChatMessageBubble(
                                message = msg,
                                modelLabel = msg.modelUsed,
                                routingTag = msg.bridgeTag,
                                showFooterMeta = showFooterMeta,
                                onFeedback = onMessageFeedback,
                            )
                        }

                        // Placed after all messages, the strip sits at index messages.size, the
                        // same index the scroll effect targets while sending.
                        if (isSending) {
                            item(key = "decision-strip") {
                                // liveDecisionLine may still be null when sending starts; the
                                // strip is shown anyway and gets the null.
                                ChatDecisionStrip(line = liveDecisionLine)
                            }
                        }
                    }
                }

            }
        }
    }
}
