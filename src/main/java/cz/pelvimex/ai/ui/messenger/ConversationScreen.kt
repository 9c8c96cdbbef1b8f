/*
 * Shows one conversation as a Compose screen whose state is read from and changed on a
 * ConversationViewModel. The top of the screen has an optional topic picker and chips, a hint, the
 * newest pin and an error banner. Below them are the message list, a reply preview and the input
 * row, which has attach, voice and send controls. Each message is drawn by MessageBubble, whose
 * long-press menu and attachment taps call back into the same view model. The list keeps itself
 * pinned to the newest message only while the user is already at the bottom. Tapping an attachment
 * records its message in local state, which opens a full-screen viewer until it is dismissed.
 */
package cz.pelvimex.ai.ui.messenger

import android.Manifest
import android.graphics.Bitmap
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.AttachFile
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.Send
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import cz.pelvimex.ai.ui.theme.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Builds the whole screen, with serverOrigin prefixed to each attachment's relative link to form
 * its URL. Most state lives in the view model and is read on each recomposition. The attachment
 * shown in the viewer, the seen-message count and the chosen topic name are kept locally with
 * remember.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ConversationScreen(
    viewModel: ConversationViewModel,
    title: String,
    onBack: () -> Unit,
    serverOrigin: String = "",
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val listState = rememberLazyListState()
    // The message whose attachment the viewer shows; null means the viewer is closed.
    var prohlizec by remember { mutableStateOf<ChatMessage?>(null) }
    // The count of messages the bottom is judged by: the one before a change, until the effect
    // below has handled it, so a newly arrived message does not count as already scrolled past.
    var videnoZprav by remember { mutableStateOf(0) }
    // True when nothing is visible yet or the last visible row is the last seen message. For
    // example, with 10 seen messages and row 9 visible, an 11th message still finds the user at
    // the bottom, so the effect scrolls to row 10. Because it is derived from layout info and
    // videnoZprav, it recomputes on scrolling as well as on count changes.
    val jeDole by remember {
        derivedStateOf {
            val info = listState.layoutInfo.visibleItemsInfo.lastOrNull()
            info == null || info.index >= videnoZprav - 1
        }
    }

    // Runs again on every change in message count, deletions included, and on the first
    // composition, where an empty list skips the scroll. jeDole is read here before videnoZprav is
    // updated, so it still reflects the count the user had seen.
    LaunchedEffect(viewModel.messages.size) {
        if (viewModel.messages.isNotEmpty() && jeDole) {
            listState.scrollToItem(viewModel.messages.size - 1)
        }
        // Updated only after the scroll decision, so the next change is judged against this count.
        videnoZprav = viewModel.messages.size
    }

    // System document picker; a cancelled pick delivers a null uri and sends nothing.
    val pickFile = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.OpenDocument(),
    ) { uri ->
        if (uri != null) viewModel.sendAttachment(uri)
    }
    // Every tap on the mic goes through this permission request, and only a granted result toggles
    // recording, so starting and stopping both depend on the grant.
    val recordAudioPermission = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestPermission(),
    ) { granted ->
        if (granted) viewModel.toggleRecording()
    }

    // Name of the topic chosen on this screen; an empty string means the whole chat. It is local
    // UI state, separate from the view model's selection.
    var temaNazev by remember { mutableStateOf("") }
    Scaffold(
        containerColor = hiroBackground,
        topBar = {
            TopAppBar(
                title = {
                    Column {
                        Text(title, style = MaterialTheme.typography.titleMedium)
                        // Prefers the title of the topic whose id equals the conversation id and
                        // falls back to the locally chosen name. A blank result shows no subtitle.
                        val t = viewModel.temata.firstOrNull { it.id == viewModel.conversationId }?.title ?: temaNazev
                        if (t.isNotBlank()) {
                            Text(
                                t,
                                style = MaterialTheme.typography.labelSmall,
                                color = hiroAccent,
                            )
                        }
                        Text(
                            when {
                                viewModel.ai -> "AI"
                                viewModel.grupa -> "Skupina"
                                else -> "DM"
                            },
                            style = MaterialTheme.typography.labelSmall,
                            color = hiroOnSurfaceMuted,
                        )
                    }
                },
                navigationIcon = {
                    IconButton(onClick = onBack) { Icon(Icons.Default.ArrowBack, contentDescription = null) }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = hiroBackground),
            )
        },
    ) { padding ->
        Column(
            Modifier
                .fillMaxSize()
                .padding(padding)
                .imePadding(),
        ) {
            // The topic row is shown only when the conversation has topics.
            if (viewModel.temata.isNotEmpty()) {
                LazyRow(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 8.dp),
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    // The first row entry is a dropdown that repeats the topics and adds a
                    // whole-chat choice. Its expanded flag is remembered inside this lazy item.
                    item {
                        var expanded by remember { mutableStateOf(false) }
                        Box {
                            TextButton(onClick = { expanded = true }) {
                                Text("Téma: ${temaNazev.ifBlank { "—" }}")
                            }
                            DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
                                DropdownMenuItem(
                                    text = { Text("Celý chat") },
                                    onClick = {
                                        expanded = false
                                        temaNazev = ""
                                        viewModel.selectTema(null)
                                    },
                                )
                                viewModel.temata.forEach { item ->
                                    DropdownMenuItem(
                                        text = { Text(item.title + if (item.doAi) " (AI)" else "") },
                                        onClick = {
                                            expanded = false
                                            temaNazev = item.title
                                            viewModel.selectTema(item.id)
                                        },
                                    )
                                }
                            }
                        }
                    }
                    // Chips are keyed by topic id, but a chip counts as selected when its title
                    // equals the local name. Topics with equal titles would therefore all appear
                    // selected together.
                    items(viewModel.temata, key = { it.id }) { item ->
                        FilterChip(
                            selected = temaNazev == item.title,
                            onClick = {
                                temaNazev = item.title
                                viewModel.selectTema(item.id)
                            },
                            label = {
                                Text(item.title + if (item.doAi) " ◉" else "")
                            },
                        )
                    }
                }
            }
            // Hint text is also reused as the input placeholder when nothing higher-priority
            // applies.
            if (viewModel.hint.isNotBlank()) {
                Text(
                    viewModel.hint,
                    modifier = Modifier.padding(horizontal = 12.dp),
                    color = hiroOnSurfaceMuted,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
            // Only the last entry of pins is shown; its attachment name is preferred over the
            // message text.
            viewModel.pins.lastOrNull()?.let { pin ->
                Row(
                    Modifier
                        .fillMaxWidth()
                        .background(hiroSurface)
                        .padding(horizontal = 12.dp, vertical = 6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Column(Modifier.weight(1f)) {
                        Text("Připnuto", color = hiroAccent, style = MaterialTheme.typography.labelSmall)
                        Text(
                            pin.priloha?.nazev ?: pin.text,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                    // Unpins through the same call the context menu uses, with false meaning
                    // remove.
                    TextButton(onClick = { viewModel.pripni(pin, false) }) { Text("✕") }
                }
            }
            // The dismissible banner appears only once the conversation is ready. Before that, the
            // same error replaces the content in the branch below.
            viewModel.errorMessage?.let { err ->
                if (viewModel.ready) {
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 12.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(
                            err,
                            color = hiroError,
                            style = MaterialTheme.typography.labelSmall,
                            modifier = Modifier.weight(1f),
                        )
                        IconButton(onClick = { viewModel.clearError() }) {
                            Icon(Icons.Default.Close, contentDescription = "Zavřít")
                        }
                    }
                }
            }
            when {
                // Loading takes precedence over both the error view and the message list.
                viewModel.isLoading -> {
                    Box(
                        Modifier.fillMaxSize(),
                        contentAlignment = Alignment.Center,
                    ) { CircularProgressIndicator(color = hiroAccent) }
                }
                // An error before the conversation is ready hides the list and the input row
                // entirely.
                viewModel.errorMessage != null && !viewModel.ready -> {
                    Box(
                        Modifier
                            .fillMaxSize()
                            .padding(24.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        Text(viewModel.errorMessage!!, color = hiroError)
                    }
                }
                else -> {
                    // Takes the leftover height so the reply bar and input row stay at the bottom.
                    Box(modifier = Modifier.weight(1f).fillMaxWidth()) {
                        LazyColumn(
                            modifier = Modifier.fillMaxSize().padding(horizontal = 12.dp),
                            state = listState,
                            verticalArrangement = Arrangement.spacedBy(6.dp),
                        ) {
                            // Each bubble gets the message it replies to, looked up by id in the
                            // loaded list. It is null when that message is not loaded. The
                            // attachment callback ignores its URL argument and stores the whole
                            // message for the viewer.
                            items(viewModel.messages, key = { it.id }) { msg ->
                                MessageBubble(
                                    msg = msg,
                                    serverOrigin = serverOrigin,
                                    viewModel = viewModel,
                                    quoted = msg.replyToId.let { rid ->
                                        viewModel.messages.firstOrNull { it.id == rid }
                                    },
                                    onOpenAttachment = { prohlizec = msg },
                                )
                            }
                        }
                        // The jump-to-bottom button appears only while the user has scrolled away
                        // from the newest message.
                        if (!jeDole && viewModel.messages.isNotEmpty()) {
                            FilledTonalButton(
                                onClick = {
                                    scope.launch {
                                        listState.animateScrollToItem(viewModel.messages.size - 1)
                                    }
                                },
                                modifier = Modifier
                                    .align(Alignment.BottomEnd)
                                    .padding(12.dp),
                            ) { Text("Dolů") }
                        }
                    }
                    // A preview of the message being answered. Closing it clears replyTo in the
                    // view model, so the next send is not a reply.
                    viewModel.replyTo?.let { reply ->
                        Row(
                            Modifier
                                .fillMaxWidth()
                                .padding(horizontal = 12.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // The preview shows at most 60 characters, taken from the attachment
                            // name when there is one, else from the text.
                            Text(
                                "Odpověď na: ${(reply.priloha?.nazev ?: reply.text).take(60)}",
                                color = hiroOnSurfaceMuted,
                                style = MaterialTheme.typography.labelSmall,
                                modifier = Modifier.weight(1f),
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                            )
                            IconButton(onClick = { viewModel.replyTo = null }) {
                                Icon(Icons.Default.Close, contentDescription = null)
                            }
                        }
                    }
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .padding(8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // Any MIME type may be picked. The button is disabled and shows a spinner
                        // while an upload is running, which stops a second concurrent pick.
                        IconButton(
                            onClick = { pickFile.launch(arrayOf("*/*")) },
                            enabled = !viewModel.isUploading,
                        ) {
                            if (viewModel.isUploading) {
                                CircularProgressIndicator(Modifier.size(22.dp), strokeWidth = 2.dp)
                            } else {
                                Icon(Icons.Default.AttachFile, contentDescription = "Příloha")
                            }
                        }
                        // Icon, description and tint all switch on isRecording, so the same button
                        // shows start or stop.
                        IconButton(
                            onClick = { recordAudioPermission.launch(Manifest.permission.RECORD_AUDIO) },
                        ) {
                            Icon(
                                if (viewModel.isRecording) Icons.Default.Stop else Icons.Default.Mic,
                                contentDescription = if (viewModel.isRecording) "Stop" else "Hlas",
                                tint = if (viewModel.isRecording) hiroError else hiroOnSurface,
                            )
                        }
                        // The text lives in the view model's input, so it survives recomposition
                        // and is what send reads.
                        OutlinedTextField(
                            value = viewModel.input,
                            onValueChange = { viewModel.input = it },
                            placeholder = {
                                Text(
                                    when {
                                        // Placeholder priority runs from recording, to uploading,
                                        // to the hint, to the default prompt.
                                        viewModel.isRecording -> "Nahrávám…"
                                        viewModel.isUploading -> "Nahrávám soubor…"
                                        viewModel.hint.isNotBlank() -> viewModel.hint
                                        else -> "Zpráva"
                                    },
                                )
                            },
                            modifier = Modifier.weight(1f),
                            maxLines = 4,
                        )
                        // Sending is possible only with non-blank input; attachments and voice go
                        // through their own paths.
                        IconButton(
                            onClick = viewModel::send,
                            enabled = viewModel.input.isNotBlank(),
                        ) { Icon(Icons.Default.Send, contentDescription = "Odeslat") }
                    }
                }
            }
        }
    }
    // The viewer opens only for a message that has an attachment. Its URL is the server origin
    // followed by the attachment's relative link, and dismissing it clears the selected message.
    prohlizec?.let { zprava ->
        zprava.priloha?.let { p ->
            val origin = serverOrigin.trimEnd(*charArrayOf())
            PrilohaProhlizec(
                absoluteUrl = origin + p.odkaz,
                title = p.nazev,
                typ = zprava.type,
                mime = p.mime,
                onDismiss = { prohlizec = null },
            )
        }
    }
}

/**
 * Draws one message with its long-press menu, an optional quoted reply, the sender name, the body
 * or attachment, and a timestamp. The bubble's clickable area exists only to catch the long press;
 * its tap handler does nothing.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun MessageBubble(
    msg: ChatMessage,
    serverOrigin: String,
    viewModel: ConversationViewModel,
    quoted: ChatMessage?,
    onOpenAttachment: (String) -> Unit,
) {
    // Open state of this bubble's context menu, set by a long press on the bubble or on its media
    // preview.
    var ctxMenu by remember { mutableStateOf(false) }
    val clipboard = LocalClipboardManager.current
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = if (msg.fromMe) Arrangement.End else Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        // Own messages get an accent bubble; the others span the full width without a background.
        Column(
            modifier = (
                if (msg.fromMe) {
                    Modifier
                        .widthIn(max = 320.dp)
                        .clip(RoundedCornerShape(14.dp))
                        .background(hiroAccent)
                        .padding(horizontal = 12.dp, vertical = 8.dp)
                } else {
                    Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 4.dp, vertical = 6.dp)
                }
                ).combinedClickable(
                    onClick = {},
                    onLongClick = { ctxMenu = true },
                ),
        ) {
            // The menu is anchored inside the bubble's column, so it opens at the message that was
            // long-pressed.
            DropdownMenu(expanded = ctxMenu, onDismissRequest = { ctxMenu = false }) {
                DropdownMenuItem(text = { Text("Odpovědět") }, onClick = {
                    ctxMenu = false
                    viewModel.odpovedet(msg)
                })
                // Offers stop when this message is the one being read aloud, otherwise offers to
                // read it.
                if (viewModel.cteneId == msg.id) {
                    DropdownMenuItem(text = { Text("Zastavit čtení") }, onClick = {
                        ctxMenu = false
                        viewModel.zastavCteni()
                    })
                } else {
                    DropdownMenuItem(text = { Text("Přečíst") }, onClick = {
                        ctxMenu = false
                        viewModel.precti(msg)
                    })
                }
                // The label and the new pinned value both come from whether the message id is in
                // pins. For example, a pinned message shows Odepnout and calls pripni with false.
                DropdownMenuItem(text = { Text(if (viewModel.pins.any { it.id == msg.id }) "Odepnout" else "Připnout") }, onClick = {
                    ctxMenu = false
                    viewModel.pripni(msg, viewModel.pins.none { it.id == msg.id })
                })
                // Copies the attachment name for attachments and the text for plain messages.
                DropdownMenuItem(text = { Text("Kopírovat") }, onClick = {
                    ctxMenu = false
                    clipboard.setText(AnnotatedString(msg.priloha?.nazev ?: msg.text))
                })
                // Delete is offered only on the user's own messages.
                if (msg.fromMe) {
                    DropdownMenuItem(text = { Text("Smazat") }, onClick = {
                        ctxMenu = false
                        viewModel.smaz(msg)
                    })
                }
            }
            // Own messages use the background colour as text so it stays readable on the accent
            // bubble.
            val textOnBubble = if (msg.fromMe) hiroBackground else MaterialTheme.colorScheme.onSurface
            // The quoted reply is drawn inside the bubble, cut to two lines, with a translucent
            // backing on own messages.
            quoted?.let { q ->
                Column(
                    Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(8.dp))
                        .background(if (msg.fromMe) hiroBackground.copy(alpha = 0.25f) else hiroSurface)
                        .padding(6.dp)
                ) {
                    Text(
                        q.senderName.ifBlank { if (q.fromMe) "" else "" },
                        color = hiroAccent,
                        style = MaterialTheme.typography.labelSmall,
                    )
                    Text(
                        q.priloha?.nazev ?: q.text,
                        color = textOnBubble,
                        style = MaterialTheme.typography.labelSmall,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
            // Sender names are shown only for other people's messages and only when non-blank.
            if (!msg.fromMe && !msg.senderName.isNullOrBlank()) {
                Text(
                    msg.senderName,
                    color = hiroAccent,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
            // Messages without an attachment show their text; with one, the body depends on
            // msg.type.
            val priloha = msg.priloha
            if (priloha == null) {
                Text(msg.text, color = textOnBubble, style = MaterialTheme.typography.bodyMedium)
            } else {
                // Same URL construction as the full-screen viewer, so the preview and the viewer
                // load the same address.
                val absUrl = serverOrigin.trimEnd(*charArrayOf()) + priloha.odkaz
                when (msg.type) {
                    "image" -> {
                        // Starts as null and loads the image on the IO dispatcher. It restarts
                        // only when the URL changes, and while the value is null a text
                        // placeholder is shown.
                        val bitmap by produceState<Bitmap?>(null, absUrl) {
                            value = withContext(Dispatchers.IO) { stahniObrazek(absUrl) }
                        }
                        val b = bitmap
                        if (b != null) {
                            // The image has its own clickable so a tap opens the viewer, while a
                            // long press still opens the menu.
                            Image(
                                bitmap = b.asImageBitmap(),
                                contentDescription = priloha.nazev,
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .heightIn(max = 320.dp)
                                    .clip(RoundedCornerShape(8.dp))
                                    .combinedClickable(
                                        onClick = { onOpenAttachment(absUrl) },
                                        onLongClick = { ctxMenu = true },
                                    ),
                            )
                        } else {
                            // Shown both while loading and when the load yields no bitmap.
                            Text("Obrázek: ${priloha.nazev}", color = textOnBubble)
                        }
                    }
                    "video" -> {
                        // The video preview forwards taps to the viewer and long presses to the
                        // menu, like the image.
                        NahledVidea(
                            absoluteUrl = absUrl,
                            onClick = { onOpenAttachment(absUrl) },
                            onLongClick = { ctxMenu = true },
                        )
                        // The name is followed by velikost divided by 1024.
                        Text(
                            "${priloha.nazev}${priloha.velikost / 1024}",
                            color = textOnBubble,
                            style = MaterialTheme.typography.labelSmall,
                        )
                    }
                    else -> {
                        // Types not matched here, including unknown ones, fall back to the generic
                        // file label.
                        val label = when (msg.type) {
                            "voice" -> "Hlasová zpráva"
                            "audio" -> ""
                            "table" -> "Tabulka"
                            else -> "Soubor"
                        }
                        // Uses the duration when it is positive, otherwise velikost divided by
                        // 1024. For example, a voice note with trvaniS 12 shows 12, and a file
                        // with trvaniS 0 and velikost 2048 shows 2.
                        val extra = if (priloha.trvaniS > 0) "${priloha.trvaniS}" else "${priloha.velikost / 1024}"
                        Text(
                            "$label: ${priloha.nazev}$extra",
                            color = textOnBubble,
                            style = MaterialTheme.typography.bodyMedium,
                        )
                    }
                }
                // Every attachment also gets a text button that opens the viewer, whatever its
                // type.
                TextButton(onClick = { onOpenAttachment(absUrl) }) {
                    Text(
                        if (msg.type == "voice" || msg.type == "audio") "" else "",
                        color = if (msg.fromMe) hiroBackground else hiroAccent,
                    )
                }
            }
            // Keeps the first 16 characters and replaces T with a space, so an ISO-like
            // YYYY-MM-DDTHH:MM:SS becomes YYYY-MM-DD HH:MM.
            Text(
                msg.createdAt.take(16).replace('T', ' '),
                color = if (msg.fromMe) hiroBackground else hiroOnSurfaceMuted,
                style = MaterialTheme.typography.labelSmall,
            )
        }
    }
}
