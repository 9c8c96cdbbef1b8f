/*
 * Draws the bottom of the chat screen from top to bottom: an optional error line, a multipass
 * steps bar, the codegen job bar and the message composer. The class is itself a composable
 * function object. Every value and callback is fixed at construction, so new state needs a new
 * instance that is then invoked in composition. Voice and attach clicks are wrapped before they
 * reach the composer: voice first checks the microphone permission, and attach opens the file
 * picker with a fixed set of MIME types. The composer is disabled while a message is sending or an
 * attachment is uploading.
 */
package cz.pelvimex.ai.ui.chat

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import cz.pelvimex.ai.data.api.ChatPendingAttachment
import cz.pelvimex.ai.data.api.CodegenJobUi
import cz.pelvimex.ai.data.api.MultipassUi
import cz.pelvimex.ai.ui.chat.components.ChatComposerBar
import cz.pelvimex.ai.ui.chat.components.CodegenJobBar
import cz.pelvimex.ai.ui.chat.components.MultipassStepsBar
import cz.pelvimex.ai.ui.theme.hiroError

/**
 * Spodní část chatu: chybová hláška, multipass kroky, codegen lišta a [ChatComposerBar].
 */
internal class ChatBottomBlock(
    val errorMessage: String?,
    val multipassPlan: MultipassUi?,
    val onMultipassContinue: (() -> Unit)?,
    val codegenJob: CodegenJobUi?,
    val onCodegenOpenFiles: () -> Unit,
    val onCodegenDeploySshDry: () -> Unit,
    val onCodegenDeploySshProd: () -> Unit,
    val onCodegenDeployPaasDry: () -> Unit,
    val onCodegenDeployPaasProd: () -> Unit,
    val onCodegenBuildApk: () -> Unit,
    val onCodegenBuildAab: () -> Unit,
    val onCodegenExportCi: () -> Unit,
    val onCodegenOpenVisual: (() -> Unit)?,
    val codegenDeployStatus: String?,
    val codegenDeployBusy: Boolean,
    val draft: String,
    val onDraftChange: (String) -> Unit,
    val onSend: () -> Unit,
    val isSending: Boolean,
    val attachments: List<ChatPendingAttachment>,
    val onAttachFile: ((Uri) -> Unit)?,
    val onRemoveAttachment: (ChatPendingAttachment) -> Unit,
    val isUploadingAttachment: Boolean,
    val onVoiceClick: (() -> Unit)?,
    val isVoiceBusy: Boolean,
    val filePicker: ManagedActivityResultLauncher<Array<String>, Uri?>,
    val context: Context,
    val voicePermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
) : (@Composable () -> Unit) {

    /**
     * Must run inside composition because it calls remember and other composables, so the instance
     * is used where a composable lambda is expected.
     */
    @Composable
    override fun invoke() {
        // The navigation bar and keyboard insets are applied here, so the whole block, with the
        // composer last, moves up above the on-screen keyboard when it opens.
        val outer = Modifier
            .fillMaxWidth()
            .navigationBarsPadding()
            .imePadding()
        Column(
            modifier = outer,
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // A null message adds no row. An empty string still adds a padded, empty Text row.
            errorMessage?.let { msg ->
                Text(
                    text = msg,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp, vertical = 6.dp),
                    style = MaterialTheme.typography.labelSmall,
                    color = hiroError,
                )
            }
            // Whether the bar appears depends only on the continue callback, not on the plan. A
            // null multipassPlan is passed through unchanged when a callback exists.
            if (onMultipassContinue != null) {
                MultipassStepsBar(
                    plan = multipassPlan,
                    onContinue = onMultipassContinue,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 12.dp, vertical = 4.dp),
                )
            }
            // This is added on every composition, including when codegenJob is null. The null job
            // and the deploy status are passed on unchanged.
            CodegenJobBar(
                ui = codegenJob,
                onClick = onCodegenOpenFiles,
                onDeploySshDry = onCodegenDeploySshDry,
                onDeploySshProd = onCodegenDeploySshProd,
                onDeployPaasDry = onCodegenDeployPaasDry,
                onDeployPaasProd = onCodegenDeployPaasProd,
                onBuildApk = onCodegenBuildApk,
                onBuildAab = onCodegenBuildAab,
                onExportCi = onCodegenExportCi,
                onOpenVisual = onCodegenOpenVisual,
                deployNote = codegenDeployStatus,
                deployBusy = codegenDeployBusy,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 12.dp, vertical = 4.dp),
            )
            // Sending or uploading disables the whole composer. Upload state also goes separately
            // to isUploadingAttachment.
            val composerEnabled = !isSending && !isUploadingAttachment
            // Hlasový vstup nejdřív ověří oprávnění k mikrofonu, jinak si o něj požádá.
            val voiceClick = if (onVoiceClick == null) {
                // With no voice callback, the composer receives null and so gets no voice action.
                null
            } else {
                // The lambda is cached against context, callback and launcher. If a caller passes
                // a new onVoiceClick lambda on each recomposition, the cached wrapper is rebuilt
                // each time.
                remember(context, onVoiceClick, voicePermissionLauncher) {
                    {
                        // The permission is checked on each click rather than once, so a grant or
                        // revoke made after composition is still seen.
                        val granted = ContextCompat.checkSelfPermission(
                            context,
                            Manifest.permission.RECORD_AUDIO,
                        ) == PackageManager.PERMISSION_GRANTED
                        if (granted) onVoiceClick() else {
                            // This path does not call onVoiceClick; the grant result goes only to the
                            // launcher's own callback.
                            voicePermissionLauncher.launch(Manifest.permission.RECORD_AUDIO)
                        }
                    }
                }
            }
            // onAttachFile only decides whether an attach action exists. The picked Uri comes back
            // through the filePicker result callback, not from here.
            val attachClick = if (onAttachFile != null) {
                // The cache is keyed only on filePicker. The accepted types are images, PDF, Word
                // and Excel documents, and any text type.
                remember(filePicker) {
                    { filePicker.launch(
                        arrayOf(
                            "image/*",
                            "application/pdf",
                            "application/vnd.openxmlformats-officedocument.wordprocessingml.document",
                            "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
                            "text/*",
                        ),
                    ) }
                }
            } else {
                null
            }
            // The composer gets the wrapped voice and attach actions, not the raw callbacks, along
            // with the combined enabled flag.
            ChatComposerBar(
                draft = draft,
                onDraftChange = onDraftChange,
                onSend = onSend,
                enabled = composerEnabled,
                attachments = attachments,
                onAttachClick = attachClick,
                onRemoveAttachment = onRemoveAttachment,
                isUploadingAttachment = isUploadingAttachment,
                onVoiceClick = voiceClick,
                isVoiceBusy = isVoiceBusy,
            )
        }
    }
}
