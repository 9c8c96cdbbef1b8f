/*
 * Renders the Files screen from one view model that loads generated files, hub entries and local
 * backups. On each composition the screen checks the view model's open selections in a fixed
 * order: an open generated-file detail, then a hub preview, then a local backup preview. The first
 * one set replaces the whole list. When none is open, the list area shows a centered spinner while
 * loading with no content, a full-screen error when loading failed with no content, or the tabbed
 * content otherwise, all inside a pull-to-refresh box. The card composables render single list
 * rows, and dateLabel formats backup timestamps for those rows.
 */
package cz.pelvimex.ai.ui.files

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel

import cz.pelvimex.ai.backup.UserVisibleStorage
import cz.pelvimex.ai.data.api.GeneratedFileDetail
import cz.pelvimex.ai.data.api.GeneratedFileEntry
import cz.pelvimex.ai.data.api.HubFileEntry
import cz.pelvimex.ai.data.api.HubFilePreview
import cz.pelvimex.ai.data.api.MobileApi
import cz.pelvimex.ai.data.api.formatBytesLabel
import cz.pelvimex.ai.ui.theme.hiroAccent
import cz.pelvimex.ai.ui.theme.hiroBackground
import cz.pelvimex.ai.ui.theme.hiroError
import cz.pelvimex.ai.ui.theme.hiroOnSurfaceMuted
import cz.pelvimex.ai.ui.theme.hiroSurface

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun FilesScreen(
    api: MobileApi,
    onUnauthorized: () -> Unit,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The application context is passed to the factory instead of the activity context, so the
    // view model keeps no reference to the activity.
    val context = LocalContext.current.applicationContext
    // viewModel() runs the factory only when no instance exists yet for the current owner. On
    // later compositions it returns the stored instance and ignores the api, context and
    // onUnauthorized arguments passed here.
    val viewModel: FilesViewModel = viewModel(
        factory = FilesViewModel.factory(api, context, onUnauthorized),
    )
    // The Unit key makes the load run once when this composable enters composition, not on every
    // recomposition. The effect sits above the early returns, so it stays in composition while a
    // detail is shown, and closing a detail does not trigger a reload.
    LaunchedEffect(Unit) { viewModel.load() }

    // An open detail or preview replaces the list; generated-file detail wins over hub and local previews.
    if (viewModel.selectedDetail != null) {
        FileDetailScreen(
            detail = viewModel.selectedDetail!!,
            isLoading = viewModel.isLoadingDetail,
            errorMessage = viewModel.errorMessage,
            onBack = viewModel::closeDetail,
            modifier = modifier,
        )
        return
    }

    // This is reached only when no generated-file detail is open, so a hub preview shows only when
    // selectedDetail is null.
    if (viewModel.hubPreview != null) {
        HubPreviewScreen(
            preview = viewModel.hubPreview!!,
            isLoading = viewModel.isLoadingDetail,
            errorMessage = viewModel.errorMessage,
            onBack = viewModel::closeHubPreview,
            modifier = modifier,
        )
        return
    }

    // A local backup preview closes through closeDetail, the same callback as the generated-file
    // detail, not through closeHubPreview.
    if (viewModel.selectedLocalPreview != null) {
        LocalBackupDetailScreen(
            title = viewModel.selectedLocalTitle.orEmpty(),
            preview = viewModel.selectedLocalPreview!!,
            isLoading = viewModel.isLoadingDetail,
            errorMessage = viewModel.errorMessage,
            onBack = viewModel::closeDetail,
            modifier = modifier,
        )
        return
    }

    // This is true if any of the three lists has entries. It decides whether a load shows the
    // pull-to-refresh indicator or the full-screen spinner.
    val hasListContent = viewModel.files.isNotEmpty() ||
        viewModel.hubEntries.isNotEmpty() ||
        viewModel.localBackups.isNotEmpty()
    // isRefreshing is true only while loading with content on screen. The empty case shows the
    // centered spinner below instead, so the two indicators never appear together. Pulling calls
    // load again.
    PullToRefreshBox(
        isRefreshing = viewModel.isLoading && hasListContent,
        onRefresh = viewModel::load,
        modifier = modifier.fillMaxSize(),
    ) {
        Scaffold(
            containerColor = hiroBackground,
            topBar = {
                TopAppBar(
                    title = { Text("Soubory") },
                    navigationIcon = {
                        TextButton(onClick = onBack) { Text("Zpět") }
                    },
                    colors = TopAppBarDefaults.topAppBarColors(
                        containerColor = hiroBackground,
                    ),
                )
            },
        ) { padding ->
            when {
                // This is the negation of hasListContent combined with isLoading, so the branch
                // covers the first load, or any reload, while every list is still empty.
                viewModel.isLoading && viewModel.files.isEmpty() &&
                    viewModel.hubEntries.isEmpty() && viewModel.localBackups.isEmpty() -> {
                    Box(
                        modifier = Modifier
                            .fillMaxSize()
                            .padding(padding),
                        contentAlignment = Alignment.Center,
                    ) { CircularProgressIndicator(color = hiroAccent) }
                }
                // The error replaces the screen only when it is non-blank, every list is empty and
                // no load is running, because the loading branch is checked first. When any list
                // has entries, an error falls through to the content branch.
                !viewModel.errorMessage.isNullOrBlank() &&
                    viewModel.files.isEmpty() && viewModel.hubEntries.isEmpty() &&
                    viewModel.localBackups.isEmpty() -> {
                    Text(
                        text = viewModel.errorMessage.orEmpty(),
                        modifier = Modifier
                            .fillMaxSize()
                            .padding(padding)
                            .padding(16.dp),
                        color = hiroOnSurfaceMuted,
                    )
                }
                // The tabbed content: Hub, Generated and Device, each with its own list.
                else -> FilesScreenContent(viewModel)(padding)
            }
        }
    }
}

/**
 * Shows one generated file's metadata and text preview, with the file title in the top bar. While
 * isLoading is true the whole body is a spinner, so metadata and errors appear only once loading
 * ends. Each optional field (path, kind, MIME type, size) is drawn only when it is non-null, so a
 * missing field leaves no empty row.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun FileDetailScreen(
    detail: GeneratedFileDetail,
    isLoading: Boolean,
    errorMessage: String?,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Scaffold(
        modifier = modifier.fillMaxSize(),
        containerColor = hiroBackground,
        topBar = {
            TopAppBar(
                title = { Text(detail.title) },
                navigationIcon = {
                    TextButton(onClick = onBack) { Text("Zpět") }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = hiroBackground,
                ),
            )
        },
    ) { padding ->
        when {
            isLoading -> {
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(padding),
                    contentAlignment = Alignment.Center,
                ) { CircularProgressIndicator(color = hiroAccent) }
            }
            else -> {
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(padding)
                        .verticalScroll(rememberScrollState())
                        .padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    // The error is drawn above the fields rather than replacing them, so a detail
                    // that is already loaded stays visible alongside the message.
                    if (errorMessage != null) {
                        Text(errorMessage, color = hiroError)
                    }
                    detail.path?.let { path ->
                        Text(path, color = hiroOnSurfaceMuted, style = MaterialTheme.typography.labelSmall)
                    }
                    detail.kind?.let { kind ->
                        Text(kind, color = hiroAccent, style = MaterialTheme.typography.labelMedium)
                    }
                    detail.mimeType?.let { mime ->
                        Text("MIME: $mime", style = MaterialTheme.typography.labelSmall)
                    }
                    // If formatBytesLabel returns null, the raw count with a "B" suffix is shown
                    // instead. For example, 512 with no label gives "512 B".
                    detail.sizeBytes?.let { bytes ->
                        Text(
                            "Velikost: ${formatBytesLabel(bytes) ?: "$bytes B"}",
                            style = MaterialTheme.typography.labelSmall,
                        )
                    }
                    // let returns the Card's Unit result, which is not null. The elvis fallback
                    // therefore runs only when contentPreview itself is null, and then shows a
                    // "preview not available" message.
                    detail.contentPreview?.let { preview ->
                        Card(
                            modifier = Modifier.fillMaxWidth(),
                            colors = CardDefaults.cardColors(containerColor = hiroSurface),
                        ) {
                            Text(
                                text = preview,
                                modifier = Modifier.padding(12.dp),
                                style = MaterialTheme.typography.bodySmall.copy(fontFamily = FontFamily.Monospace),
                            )
                        }
                    } ?: Text(
                        "Náhled obsahu není k dispozici.",
                        color = hiroOnSurfaceMuted,
                    )
                }
            }
        }
    }
}

/**
 * Full-screen view of a local backup file's text preview. The title is limited to two lines in the
 * top bar. Unlike the generated-file detail it has no optional fields. Once loading ends, the
 * preview string is always shown in a monospace card, even when it is empty.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun LocalBackupDetailScreen(
    title: String,
    preview: String,
    isLoading: Boolean,
    errorMessage: String?,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Scaffold(
        modifier = modifier.fillMaxSize(),
        containerColor = hiroBackground,
        topBar = {
            TopAppBar(
                title = { Text(title, maxLines = 2) },
                navigationIcon = { TextButton(onClick = onBack) { Text("Zpět") } },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = hiroBackground),
            )
        },
    ) { padding ->
        when {
            isLoading -> {
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(padding),
                    contentAlignment = Alignment.Center,
                ) { CircularProgressIndicator(color = hiroAccent) }
            }
            else -> {
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(padding)
                        .verticalScroll(rememberScrollState())
                        .padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    if (errorMessage != null) {
                        Text(errorMessage, color = hiroError)
                    }
                    // The preview is shown as one monospace block inside a scrolling column. A
                    // long preview scrolls with the page instead of inside the card.
                    Card(
                        modifier = Modifier.fillMaxWidth(),
                        colors = CardDefaults.cardColors(containerColor = hiroSurface),
                    ) {
                        Text(
                            text = preview,
                            modifier = Modifier.padding(12.dp),
                            style = MaterialTheme.typography.bodySmall.copy(
                                fontFamily = FontFamily.Monospace,
                            ),
                        )
                    }
                }
            }
        }
    }
}

/**
 * List row for a generated file. The whole card is clickable. The title is cut to two lines with
 * an ellipsis, and path and kind rows appear only when those fields are non-null.
 */
@Composable
internal fun FileCard(
    file: GeneratedFileEntry,
    onClick: () -> Unit,
) {
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick),
        colors = CardDefaults.cardColors(containerColor = hiroSurface),
    ) {
        Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(
                file.title,
                style = MaterialTheme.typography.bodyLarge,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            // The path and kind rows are skipped when null, so a card with neither shows only the
            // title.
            file.path?.let { path ->
                Text(path, style = MaterialTheme.typography.labelSmall, color = hiroOnSurfaceMuted)
            }
            file.kind?.let { kind ->
                Text(kind, style = MaterialTheme.typography.labelSmall, color = hiroAccent)
            }
        }
    }
}

/**
 * List row for a backup file on the device. It shows the display name (up to two lines) and a
 * muted line combining the size with the modification time.
 */
@Composable
internal fun LocalBackupCard(
    entry: UserVisibleStorage.BackupFileEntry,
    onClick: () -> Unit,
) {
    // dateLabel returns "—" for a timestamp of zero or less, so an unknown time still yields a
    // label.
    val whenLabel = dateLabel(entry.modifiedAt)
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick),
        colors = CardDefaults.cardColors(containerColor = hiroSurface),
    ) {
        Column(
            modifier = Modifier.padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            Text(
                text = entry.displayName,
                style = MaterialTheme.typography.bodyLarge,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            // When formatBytesLabel returns null, a dash stands in for the size, giving for
            // example "— · —" when both size and time are unknown.
            Text(
                text = "${formatBytesLabel(entry.sizeBytes) ?: "—"} · $whenLabel",
                style = MaterialTheme.typography.labelSmall,
                color = hiroOnSurfaceMuted,
            )
        }
    }
}

/**
 * List row for a hub entry, which can be a directory or a file. The name, full path and optional
 * size are stacked in one clickable card.
 */
@Composable
internal fun HubEntryCard(
    entry: HubFileEntry,
    onClick: () -> Unit,
) {
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick),
        colors = CardDefaults.cardColors(containerColor = hiroSurface),
    ) {
        Column(
            modifier = Modifier.padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            // Directories are marked with a folder emoji in front of the name. Files show the bare
            // name.
            Text(
                text = if (entry.isDir) "📁 ${entry.name}" else entry.name,
                style = MaterialTheme.typography.bodyLarge,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            Text(
                text = entry.path,
                style = MaterialTheme.typography.labelSmall,
                color = hiroOnSurfaceMuted,
            )
            // The size row appears only when sizeBytes is non-null. entry.sizeHuman is passed to
            // formatBytesLabel together with the byte count, and the raw "<bytes> B" form is used
            // when the formatter returns null.
            entry.sizeBytes?.let { bytes ->
                Text(
                    text = formatBytesLabel(bytes, entry.sizeHuman) ?: "$bytes B",
                    style = MaterialTheme.typography.labelSmall,
                    color = hiroOnSurfaceMuted,
                )
            }
        }
    }
}

/**
 * Full-screen view of a hub file preview. The file name appears in the top bar and the root key
 * and path appear above the content. The loading and error handling follow the same pattern as the
 * other detail screens: a spinner replaces the body while loading, and any error is drawn above
 * the content afterwards.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun HubPreviewScreen(
    preview: HubFilePreview,
    isLoading: Boolean,
    errorMessage: String?,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Scaffold(
        modifier = modifier.fillMaxSize(),
        containerColor = hiroBackground,
        topBar = {
            TopAppBar(
                title = { Text(preview.name, maxLines = 2) },
                navigationIcon = { TextButton(onClick = onBack) { Text("Zpět") } },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = hiroBackground),
            )
        },
    ) { padding ->
        when {
            isLoading -> {
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(padding),
                    contentAlignment = Alignment.Center,
                ) { CircularProgressIndicator(color = hiroAccent) }
            }
            else -> {
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(padding)
                        .verticalScroll(rememberScrollState())
                        .padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    if (errorMessage != null) {
                        Text(errorMessage, color = hiroError)
                    }
                    // The location is built by joining rootKey and path with a slash. For example,
                    // root "docs" and path "a/b.txt" give "docs/a/b.txt".
                    Text(
                        text = "${preview.rootKey}/${preview.path}",
                        color = hiroOnSurfaceMuted,
                        style = MaterialTheme.typography.labelSmall,
                    )
                    Card(
                        modifier = Modifier.fillMaxWidth(),
                        colors = CardDefaults.cardColors(containerColor = hiroSurface),
                    ) {
                        // A null text shows a message saying this file type cannot be displayed in
                        // the preview, in place of the file body.
                        Text(
                            text = preview.text ?: "Nelze zobrazit tento typ souboru ve viewer náhledu.",
                            modifier = Modifier.padding(12.dp),
                            style = MaterialTheme.typography.bodySmall.copy(fontFamily = FontFamily.Monospace),
                        )
                    }
                }
            }
        }
    }
}

// A non-positive timestamp means the modification time is unknown.
@Composable
private fun dateLabel(millis: Long): String {
    if (millis <= 0) return "—"
    // A new formatter is created on each call with the Czech locale. The pattern writes the day
    // and month without leading zeros, then a four-digit year and a 24-hour time, in the device's
    // default time zone.
    val formatter = SimpleDateFormat("d. M. yyyy HH:mm", Locale("cs", "CZ"))
    return formatter.format(Date(millis))
}
