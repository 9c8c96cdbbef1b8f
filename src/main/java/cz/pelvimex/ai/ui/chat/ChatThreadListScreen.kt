/*
 * Draws the chat history screen from data and callbacks the caller passes in, and keeps no state
 * of its own. A Scaffold holds an optional top bar with refresh, new-chat and logout actions. Its
 * body sits in a pull-to-refresh box. That box shows either a centered spinner during a first load
 * or a lazy list. The list holds status banners, a new-chat card, one ThreadRow per thread and an
 * empty-state message. ThreadRow draws each thread as a clickable card and tints the one whose id
 * matches activeThreadId.
 */
package cz.pelvimex.ai.ui.chat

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
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import cz.pelvimex.ai.data.api.ChatThread
import cz.pelvimex.ai.ui.theme.hiroAccent
import cz.pelvimex.ai.ui.theme.hiroBackground
import cz.pelvimex.ai.ui.theme.hiroError
import cz.pelvimex.ai.ui.theme.hiroOnSurfaceMuted
import cz.pelvimex.ai.ui.theme.hiroSurface
import cz.pelvimex.ai.ui.theme.hiroWarning

/**
 * Every user action goes back to the caller through the callbacks, so the screen only changes when
 * the caller passes new values. The isLoading flag and whether threads is empty together decide
 * which loading indicator appears. When showTopBar is false, the Scaffold gets an empty top bar
 * slot, and refresh is then only reachable by pulling the list.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ChatThreadListScreen(
    threads: List<ChatThread>,
    isLoading: Boolean,
    outboxCount: Int,
    activeThreadId: String? = null,
    errorMessage: String? = null,
    onRefresh: () -> Unit,
    onNewChat: () -> Unit,
    onOpenThread: (String) -> Unit,
    onLogout: () -> Unit,
    modifier: Modifier = Modifier,
    showTopBar: Boolean = true
) {
    Scaffold(
        modifier = modifier.fillMaxSize(),
        topBar = {
            if (showTopBar) {
                // The refresh and new-chat actions are icon buttons showing text glyphs. Logout is
                // clickable text with horizontal padding, so it has no icon-button touch target.
                TopAppBar(
                    title = { Text("Historie chatů") },
                    actions = {
                        IconButton(onClick = onRefresh) {
                            Text("↻")
                        }
                        IconButton(onClick = onNewChat) {
                            Text("+")
                        }
                        Text(
                            text = "Odhlásit",
                            color = hiroAccent,
                            style = MaterialTheme.typography.labelLarge,
                            modifier = Modifier
                                .clickable(onClick = onLogout)
                                .padding(horizontal = 16.dp)
                        )
                    },
                    colors = TopAppBarDefaults.topAppBarColors(
                        containerColor = hiroBackground,
                        titleContentColor = MaterialTheme.colorScheme.onBackground
                    )
                )
            }
        },
        containerColor = hiroBackground
    ) { padding ->
        PullToRefreshBox(
            isRefreshing = isLoading && threads.isNotEmpty(),
            onRefresh = onRefresh,
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
        ) {
            // Only one loading indicator shows at a time. PullToRefreshBox is told it is
            // refreshing only when threads is not empty. For example, isLoading true with no
            // threads shows this spinner in place of the list. isLoading true with three threads
            // keeps the list visible under the pull-to-refresh indicator.
            if (isLoading && threads.isEmpty()) {
                Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(color = hiroAccent)
                }
            } else {
                // Items appear in a fixed order: outbox banner, error banner, new-chat card,
                // threads, then the empty-state text. Each fixed item has a constant string key,
                // so Compose keeps its identity as banners appear or disappear.
                LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(horizontal = 16.dp, vertical = 12.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp)
                ) {
                    // A count of zero or below hides the banner. The count is dropped into the
                    // text as-is, with no plural handling.
                    if (outboxCount > 0) {
                        item(key = "outbox-banner") {
                            Card(
                                colors = CardDefaults.cardColors(containerColor = hiroSurface)
                            ) {
                                Text(
                                    text = "Čeká na odeslání: $outboxCount zpráv",
                                    modifier = Modifier.padding(14.dp),
                                    color = hiroWarning,
                                    style = MaterialTheme.typography.bodyMedium
                                )
                            }
                        }
                    }
                    // The error banner appears above the thread list and does not replace it, so
                    // old threads stay visible next to a failed refresh.
                    if (errorMessage != null) {
                        item(key = "error-banner") {
                            Card(
                                colors = CardDefaults.cardColors(containerColor = hiroSurface)
                            ) {
                                Text(
                                    text = errorMessage,
                                    modifier = Modifier.padding(14.dp),
                                    color = hiroError,
                                    style = MaterialTheme.typography.bodyMedium
                                )
                            }
                        }
                    }
                    // The new-chat card is always in the list, even when there are no threads. It
                    // calls the same onNewChat as the top bar's plus button.
                    item(key = "new-chat") {
                        Card(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable(onClick = onNewChat),
                            colors = CardDefaults.cardColors(containerColor = hiroSurface)
                        ) {
                            Column(
                                modifier = Modifier.padding(16.dp),
                                verticalArrangement = Arrangement.spacedBy(4.dp)
                            ) {
                                Text(
                                    text = "Nový chat",
                                    style = MaterialTheme.typography.titleMedium
                                )
                                Text(
                                    text = "Vytvoří novou konverzaci s Hirem.",
                                    color = hiroOnSurfaceMuted,
                                    style = MaterialTheme.typography.labelSmall
                                )
                            }
                        }
                    }
                    // The key joins id and title. If a thread is renamed, it gets a new key and
                    // Compose treats it as a new item, dropping any state remembered for the old
                    // one. Two threads with the same id and title would give the same key, and
                    // LazyColumn does not accept duplicate keys.
                    items(
                        items = threads,
                        key = { thread -> "${thread.id}:${thread.title}" }
                    ) { thread ->
                        ThreadRow(
                            thread = thread,
                            isSelected = thread.id == activeThreadId,
                            onClick = { onOpenThread(thread.id) }
                        )
                    }
                    // This branch is reached only when the screen is not loading or threads is
                    // non-empty. So the message shows only after a load has finished with no
                    // threads.
                    if (!isLoading && threads.isEmpty()) {
                        item(key = "empty-threads") {
                            Text(
                                text = "Zatím žádné konverzace.",
                                color = hiroOnSurfaceMuted,
                                style = MaterialTheme.typography.bodyMedium
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * Selection changes only the background, to the accent color at 12% alpha. The whole card is
 * clickable.
 */
@Composable
internal fun ThreadRow(
    thread: ChatThread,
    isSelected: Boolean = false,
    onClick: () -> Unit
) {
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick),
        colors = CardDefaults.cardColors(
            containerColor = if (isSelected) {
                hiroAccent.copy(alpha = 0.12f)
            } else {
                hiroSurface
            }
        )
    ) {
        Column(
            modifier = Modifier.padding(16.dp)
        ) {
            // Long titles are cut to two lines with an ellipsis so every row stays about the same
            // height.
            Text(
                text = thread.title,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
                style = MaterialTheme.typography.titleMedium
            )
            // The updatedAt string is shown exactly as given, with no date formatting. When it is
            // null, the line is left out and the card shrinks to the title alone.
            thread.updatedAt?.let { timestamp ->
                Text(
                    text = timestamp,
                    modifier = Modifier.padding(top = 4.dp),
                    color = hiroOnSurfaceMuted,
                    style = MaterialTheme.typography.labelSmall
                )
            }
        }
    }
}
