/*
 * Shows one message attachment in a full-screen black dialog, with a title row and close button
 * above a content area. The content is chosen from typ, mime and title. Images and PDF pages are
 * loaded on the IO dispatcher into produceState holders, where a flag tells loading apart from
 * failure. Playable media go to a VideoView. Any other file is downloaded, shared through a
 * FileProvider and offered to other apps in a chooser. onDismiss runs from the close button, from
 * the dialog's dismiss request and after the chooser starts.
 */
package cz.pelvimex.ai.ui.messenger

import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.widget.MediaController
import android.widget.VideoView
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.core.content.FileProvider
import cz.pelvimex.ai.ui.theme.hiroAccent
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Kept as one top-level lambda, so IconButton gets the same content object on every recomposition.
 */
private val closeIconContent: @Composable () -> Unit = {
    Icon(
        Icons.Default.Close,
        contentDescription = "Zavřít",
        tint = Color.White,
    )
}

/**
 * Full-screen viewer of one message attachment: an image, the pages of a PDF, a player for audio,
 * voice and video; any other file is downloaded and handed to an app that opens it.
 */
@Composable
fun PrilohaProhlizec(
    absoluteUrl: String,
    title: String,
    typ: String,
    mime: String,
    onDismiss: () -> Unit,
) {
    val context = LocalContext.current
    // The title check ignores case, so a file with a blank mime named "scan.PDF" still counts as a
    // PDF.
    val jePdf = mime == "application/pdf" || title.lowercase().endsWith(".pdf")
    // usePlatformDefaultWidth = false lets the dialog cover the whole screen instead of the
    // platform's narrower dialog width.
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Column(Modifier.fillMaxSize().background(Color.Black)) {
            Row(Modifier.fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
                // The weight pushes the close button to the right edge, and long titles are cut to
                // one ellipsized line so the button stays visible.
                Text(
                    title,
                    color = Color.White,
                    style = MaterialTheme.typography.titleSmall,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f),
                )
                IconButton(onClick = onDismiss, content = closeIconContent)
            }
            // weight(1f) gives the content box all the height left below the title row.
            Box(Modifier.fillMaxWidth().weight(1f), contentAlignment = Alignment.Center) {
                // Branches are tested in order, so an attachment that matches several gets the
                // first one. A typ "image" file named "scan.pdf" is shown as an image, and a PDF
                // with typ "video" is shown as pages.
                when {
                    typ == "image" || mime.startsWith("image/") -> {
                        // Null while loading and when the download fails; the flag tells the two apart.
                        val obrazek by produceState<Pair<Boolean, Bitmap?>>(false to null, absoluteUrl) {
                            // The flag turns true when the download returns, whether or not it
                            // gave a bitmap. Keying on absoluteUrl restarts the work from false to
                            // null when the URL changes.
                            value = true to withContext(Dispatchers.IO) { stahniObrazek(absoluteUrl) }
                        }
                        val (hotovo, bitmapa) = obrazek
                        when {
                            bitmapa != null -> Image(
                                bitmap = bitmapa.asImageBitmap(),
                                contentDescription = title,
                                contentScale = ContentScale.Fit,
                                modifier = Modifier.fillMaxSize(),
                            )
                            hotovo -> Text("Obrázek se nepodařilo načíst.", color = Color.White)
                            else -> CircularProgressIndicator(color = hiroAccent)
                        }
                    }
                    jePdf -> {
                        // The same loading pattern as the image: the pair turns true once the page
                        // list returns, and a null list leads to the failure text.
                        val stranky by produceState<Pair<Boolean, List<Bitmap>?>>(false to null, absoluteUrl) {
                            value = true to withContext(Dispatchers.IO) { stahniStranky(context, absoluteUrl, title) }
                        }
                        val (hotovo, seznam) = stranky
                        when {
                            // An empty but non-null list still takes this branch and shows an
                            // empty column.
                            seznam != null -> LazyColumn(Modifier.fillMaxSize()) {
                                items(seznam.size) { i -> PdfPageImage(seznam, i) }
                            }
                            hotovo -> Text("PDF se nepodařilo otevřít.", color = Color.White)
                            else -> CircularProgressIndicator(color = hiroAccent)
                        }
                    }
                    // PREHRAVANE covers the typ values, and the mime prefixes also catch audio and
                    // video sent under another typ.
                    typ in PREHRAVANE || mime.startsWith("audio/") || mime.startsWith("video/") -> {
                        // VideoView plays sound-only files too; its controller gives pause and seeking.
                        AndroidView(
                            factory = { ctx ->
                                VideoView(ctx).apply {
                                    // Anchoring the controller to the VideoView places its pause
                                    // and seek controls over the player.
                                    setMediaController(MediaController(ctx).also { it.setAnchorView(this) })
                                    setVideoURI(Uri.parse(absoluteUrl))
                                    // Playback starts as soon as the player has prepared the
                                    // stream, with no tap needed.
                                    setOnPreparedListener { start() }
                                }
                            },
                            onRelease = { it.stopPlayback() },
                            modifier = Modifier.fillMaxSize(),
                        )
                    }
                    else -> {
                        // The flag starts false, so the spinner shows until the download or the
                        // chooser fails.
                        var chyba by remember { mutableStateOf(false) }
                        // Keyed on absoluteUrl, so the download and chooser launch run once per
                        // URL rather than on every recomposition.
                        LaunchedEffect(absoluteUrl) {
                            val soubor = stahniDokument(context, absoluteUrl, title)
                            // A null file means the download failed, so the effect stops here and
                            // no intent is built.
                            if (soubor == null) {
                                chyba = true
                                return@LaunchedEffect
                            }
                            // The downloads folder is one the FileProvider shares.
                            val uri = FileProvider.getUriForFile(context, context.packageName + ".fileprovider", soubor)
                            val intent = Intent(Intent.ACTION_VIEW)
                                .setDataAndType(uri, mime.ifBlank { "*/*" })
                                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                            // Any exception from starting the chooser shows the error text. On
                            // success the viewer closes, because the file now opens in another
                            // app.
                            runCatching { context.startActivity(Intent.createChooser(intent, title)) }
                                .onSuccess { onDismiss() }
                                .onFailure { chyba = true }
                        }
                        if (chyba) Text("Soubor se nepodařilo otevřít.", color = Color.White)
                        else CircularProgressIndicator(color = hiroAccent)
                    }
                }
            }
        }
    }
}

/** Message types played in the viewer. */
private val PREHRAVANE = setOf("audio", "voice", "video")
