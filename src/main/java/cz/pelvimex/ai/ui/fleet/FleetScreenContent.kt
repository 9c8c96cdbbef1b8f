/*
 * Builds the fleet screen body from a FleetViewModel's loading, overview, error and status state,
 * reading them each time the lambda composes. Once an overview exists, or loading has ended, a
 * LazyColumn shows optional error, status and summary rows, then the sync and title rows, then an
 * empty notice or one card per edge server.
 */
package cz.pelvimex.ai.ui.fleet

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
import cz.pelvimex.ai.ui.theme.HiroAccent

// Scaffold body of the fleet screen: a spinner while the first overview loads, the list otherwise.
private fun FleetScreenContent(
    viewModel: FleetViewModel,
): @Composable (PaddingValues) -> Unit = { padding ->
    if (viewModel.isLoading && viewModel.overview == null) {
        // The scaffold padding is applied so the spinner centres in the area left free by the
        // bars.
        Box(Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) {
            CircularProgressIndicator(color = HiroAccent)
        }
    } else {
        // Copied into a local because a property read on viewModel cannot be smart-cast to
        // non-null.
        val ov = viewModel.overview
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(padding),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            val errorMessage = viewModel.errorMessage
            if (errorMessage != null) {
                // Each row gets a fixed string key; LazyColumn keys must be unique, so edge ids
                // must not equal these strings or each other.
                item(key = "err") {
                    ErrorItem(errorMessage)
                }
            }
            val statusMessage = viewModel.statusMessage
            if (statusMessage != null) {
                item(key = "ok") {
                    StatusItem(statusMessage)
                }
            }
            if (ov != null) {
                val summary = ov.summary
                if (summary != null) {
                    item(key = "summary") {
                        SummaryItem(summary)
                    }
                }
            }
            // The sync and title rows appear even when ov is null, for example after a failed load
            // with an error message.
            item(key = "sync") {
                SyncItem(viewModel)
            }
            item(key = "edges-title") {
                EdgesTitleItem(ov)
            }
            // Example: ov with edgeServers = [] and isLoading false shows the empty row; during a
            // refresh it stays hidden.
            if (ov?.edgeServers.isNullOrEmpty() && !viewModel.isLoading) {
                item(key = "empty") {
                    EmptyItem()
                }
            }
            if (ov != null) {
                val edgeServers = ov.edgeServers
                if (edgeServers != null) {
                    items(edgeServers, key = { it.id }) { edge ->
                        EdgeCard(edge)
                    }
                }
            }
        }
    }
}
