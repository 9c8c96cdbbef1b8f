/*
 * Renders the chat input bar: a text field with optional attach and dictation buttons and a send
 * button, progress banners for speech transcription and attachment upload, and a horizontal strip
 * of pending attachment chips. ChatComposerBar holds no state of its own. The caller owns the
 * draft, the attachment list, the busy flags and every callback, and the bar only derives
 * visibility and enabled states from them. Each chip is drawn by AttachmentPreviewChip, which
 * decodes an image thumbnail from the attachment's local content URI on the IO dispatcher and
 * otherwise shows a file-extension badge.
 */
package cz.pelvimex.ai.ui.chat.components

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.AttachFile
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import cz.pelvimex.ai.data.api.ChatPendingAttachment
import cz.pelvimex.ai.ui.theme.hiroAccent
import cz.pelvimex.ai.ui.theme.hiroBackground
import cz.pelvimex.ai.ui.theme.hiroComposerBar
import cz.pelvimex.ai.ui.theme.hiroOnSurfaceMuted
import cz.pelvimex.ai.ui.theme.hiroSurface
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
fun ChatComposerBar(
    draft: String,
    onDraftChange: (String) -> Unit,
    onSend: () -> Unit,
    enabled: Boolean,
    attachments: List<ChatPendingAttachment> = emptyList(),
    onAttachClick: (() -> Unit)? = null,
    onRemoveAttachment: ((ChatPendingAttachment) -> Unit)? = null,
    isUploadingAttachment: Boolean = false,
    onVoiceClick: (() -> Unit)? = null,
    isVoiceBusy: Boolean = false,
    modifier: Modifier = Modifier
) {
    // Whitespace alone does not count as a message, but an attachment does. With draft "   " and
    // no attachments, trim() leaves "" and canSend is false. The same draft with one attachment
    // gives true. When enabled is false, sending is blocked regardless of content. The busy flags
    // are not part of this check.
    val canSend = enabled && (draft.trim().isNotEmpty() || attachments.isNotEmpty())
    Surface(
        modifier = modifier.fillMaxWidth(),
        color = hiroComposerBar,
        tonalElevation = 4.dp
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 12.dp, vertical = 8.dp)
        ) {
            // The voice banner and the upload banner are independent, so when both flags are true
            // the two bars and labels stack.
            if (isVoiceBusy) {
                LinearProgressIndicator(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(bottom = 8.dp),
                    color = hiroAccent,
                    trackColor = hiroSurface
                )
                Text(
                    text = "Nahrávám a přepisuji řeč…",
                    modifier = Modifier.padding(bottom = 8.dp),
                    color = hiroOnSurfaceMuted,
                    style = MaterialTheme.typography.labelSmall
                )
            }
            if (isUploadingAttachment) {
                LinearProgressIndicator(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(bottom = 8.dp),
                    color = hiroAccent,
                    trackColor = hiroSurface
                )
                Text(
                    text = "Nahrávám přílohu…",
                    modifier = Modifier.padding(bottom = 8.dp),
                    color = hiroOnSurfaceMuted,
                    style = MaterialTheme.typography.labelSmall
                )
            }
            // The strip is skipped entirely when there are no attachments, so its bottom padding
            // does not leave an empty gap.
            if (attachments.isNotEmpty()) {
                LazyRow(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(bottom = 8.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // Keying by jobId lets each chip keep its remembered thumbnail when items are
                    // added or removed. LazyRow requires unique keys, so two attachments with the
                    // same jobId would fail at layout.
                    items(attachments, key = { it.jobId }) { attachment ->
                        AttachmentPreviewChip(
                            attachment = attachment,
                            onRemove = onRemoveAttachment?.let { remove -> { remove(attachment) } }
                        )
                    }
                }
            }
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.Bottom
            ) {
                // Attaching is blocked during dictation but still allowed while another upload is
                // running.
                if (onAttachClick != null) {
                    IconButton(
                        onClick = onAttachClick,
                        modifier = Modifier.size(48.dp),
                        enabled = enabled && !isVoiceBusy
                    ) {
                        Icon(
                            imageVector = Icons.Default.AttachFile,
                            contentDescription = "Přiložit soubor"
                        )
                    }
                }
                // Dictation is blocked while either a voice job or an upload is in progress, and
                // the icon tint turns muted while voice is busy.
                if (onVoiceClick != null) {
                    IconButton(
                        onClick = onVoiceClick,
                        modifier = Modifier.size(48.dp),
                        enabled = enabled && !isVoiceBusy && !isUploadingAttachment
                    ) {
                        Icon(
                            imageVector = Icons.Default.Mic,
                            contentDescription = "Diktovat",
                            tint = if (isVoiceBusy) hiroOnSurfaceMuted else hiroAccent
                        )
                    }
                }
                // weight(1f) gives the field whatever width the optional buttons and the send
                // button leave. maxLines = 6 lets it grow with multi-line drafts up to that height
                // before scrolling.
                OutlinedTextField(
                    value = draft,
                    onValueChange = onDraftChange,
                    modifier = Modifier.weight(1f),
                    placeholder = { Text("Napište zprávu…") },
                    maxLines = 6,
                    shape = RoundedCornerShape(22.dp),
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedTextColor = MaterialTheme.colorScheme.onBackground,
                        unfocusedTextColor = MaterialTheme.colorScheme.onBackground,
                        focusedContainerColor = hiroSurface,
                        unfocusedContainerColor = hiroSurface,
                        cursorColor = hiroAccent,
                        focusedBorderColor = hiroAccent.copy(alpha = 0.5f),
                        unfocusedBorderColor = hiroOnSurfaceMuted.copy(alpha = 0.25f)
                    )
                )
                // Enabled only by canSend, so the disabled colors show whenever the draft is blank
                // with no attachments or the bar is disabled.
                FilledIconButton(
                    onClick = onSend,
                    modifier = Modifier
                        .padding(start = 8.dp)
                        .size(48.dp),
                    enabled = canSend,
                    shape = CircleShape,
                    colors = IconButtonDefaults.filledIconButtonColors(
                        containerColor = hiroAccent,
                        contentColor = hiroBackground,
                        disabledContainerColor = hiroSurface,
                        disabledContentColor = hiroOnSurfaceMuted
                    )
                ) {
                    Icon(
                        imageVector = Icons.AutoMirrored.Filled.Send,
                        contentDescription = "Odeslat"
                    )
                }
            }
        }
    }
}

/**
 * Draws one 88×72 dp tile for a pending attachment: a cropped thumbnail for images that decode,
 * otherwise a document icon with an extension badge, plus a filename strip and an optional remove
 * button.
 */
@Composable
private fun AttachmentPreviewChip(
    attachment: ChatPendingAttachment,
    onRemove: (() -> Unit)?
) {
    val context = LocalContext.current
    // The state is keyed on URI and jobId so a different attachment never starts out showing the
    // previous one's bitmap.
    var thumb by remember(attachment.localUri, attachment.jobId) {
        mutableStateOf<Bitmap?>(null)
    }
    // Restarting on a URI or isImage change cancels any decode still running for the old values.
    // Clearing thumb first means the badge shows until the new decode finishes.
    LaunchedEffect(attachment.localUri, attachment.isImage) {
        thumb = null
        // Non-images and attachments without a local URI never load a bitmap, so they keep the
        // badge layout.
        if (!attachment.isImage) return@LaunchedEffect
        val uri = attachment.localUri ?: return@LaunchedEffect
        // Decoding runs off the main thread. Any exception from parsing, opening or decoding
        // becomes null through runCatching, as does a null stream from openInputStream or
        // undecodable data from decodeStream, and all of these fall back to the badge.
        thumb = withContext(Dispatchers.IO) {
            runCatching {
                context.contentResolver.openInputStream(Uri.parse(uri))?.use { input ->
                    BitmapFactory.decodeStream(input)
                }
            }.getOrNull()
        }
    }
    Box(
        modifier = Modifier
            .size(88.dp, 72.dp)
            .clip(RoundedCornerShape(10.dp))
            .background(hiroSurface)
    ) {
        // The null check and the !! read happen in the same composition pass against the same
        // state value.
        if (attachment.isImage && thumb != null) {
            Image(
                bitmap = thumb!!.asImageBitmap(),
                contentDescription = attachment.filename,
                modifier = Modifier
                    .matchParentSize()
                    .clip(RoundedCornerShape(10.dp)),
                contentScale = ContentScale.Crop
            )
        } else {
            Column(
                modifier = Modifier
                    .matchParentSize()
                    .padding(8.dp),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Icon(
                    imageVector = Icons.Default.Description,
                    contentDescription = null,
                    modifier = Modifier.size(24.dp),
                    tint = hiroAccent
                )
                // Shows the text after the last dot, uppercased and cut to 6 characters.
                // "report.final.pdf" gives "PDF" and "archive.tar.gz" gives "GZ". A name with no
                // dot yields the whole name, so "notes_long" gives "NOTES_".
                Text(
                    text = attachment.filename.substringAfterLast('.').uppercase().take(6),
                    color = hiroOnSurfaceMuted,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    style = MaterialTheme.typography.labelSmall
                )
            }
        }
        // Drawn after the content so it sits on top at the bottom edge. The 0.82-alpha surface
        // background keeps the name readable over a photo.
        Text(
            text = attachment.filename,
            modifier = Modifier
                .align(Alignment.BottomStart)
                .fillMaxWidth()
                .background(MaterialTheme.colorScheme.surface.copy(alpha = 0.82f))
                .padding(horizontal = 4.dp, vertical = 2.dp),
            color = MaterialTheme.colorScheme.onBackground,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
            style = MaterialTheme.typography.labelSmall
        )
        // The button appears only when the bar received onRemoveAttachment. It is drawn last so it
        // overlays the thumbnail and filename strip at the top-right corner.
        if (onRemove != null) {
            IconButton(
                onClick = onRemove,
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .size(28.dp)
                    .background(
                        MaterialTheme.colorScheme.error.copy(alpha = 0.92f),
                        CircleShape
                    )
            ) {
                Icon(
                    imageVector = Icons.Default.Close,
                    contentDescription = null
                )
            }
        }
    }
}
