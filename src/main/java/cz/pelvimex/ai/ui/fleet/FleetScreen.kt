/*
 * Renders a fleet status screen around a view model built from the given API and unauthorized
 * callback. Data loads once when the screen enters composition and again on pull-to-refresh, the
 * toolbar button or retry. Until an overview exists, the screen shows either a centered spinner or
 * a full-screen error. Once it exists, the list stays visible, and errors and status text appear
 * as rows above the sync row. EdgeCard and FleetSummaryRow are internal helpers that draw one
 * server card and a three-card summary row.
 */
package cz.pelvimex.ai.ui.fleet

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import cz.pelvimex.ai.data.api.EdgeServer
import cz.pelvimex.ai.data.api.MobileApi
import cz.pelvimex.ai.ui.theme.hiroBackground
import cz.pelvimex.ai.ui.theme.hiroOnSurface
import cz.pelvimex.ai.ui.theme.hiroOnSurfaceMuted
import cz.pelvimex.ai.ui.theme.hiroSuccess
import cz.pelvimex.ai.ui.theme.hiroSurface
import cz.pelvimex.ai.ui.theme.hiroWarning

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun FleetScreen(
    api: MobileApi,
    onUnauthorized: () -> Unit,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The view model is scoped to the current ViewModelStoreOwner, so the factory runs only when
    // no instance exists there yet. Later recompositions with a different api or onUnauthorized
    // reuse the instance that was already built.
    val vm: FleetViewModel =
        viewModel(factory = FleetViewModel.factory(api, onUnauthorized))

    // The Unit key makes this run once each time FleetScreen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { vm.load() }

    // The pull indicator only shows when data is already present. The first load is shown by the
    // centered spinner instead, so the two never appear together.
    PullToRefreshBox(
        isRefreshing = vm.isLoading && vm.overview != null,
        onRefresh = { vm.load() },
        modifier = modifier.fillMaxSize(),
    ) {
        Scaffold(
            topBar = {
                TopAppBar(
                    title = { Text("Fleet") },
                    navigationIcon = {
                        IconButton(onClick = onBack) {
                            Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Zpět")
                        }
                    },
                    actions = {
                        IconButton(onClick = { vm.load() }) {
                            Icon(Icons.Filled.Refresh, contentDescription = "Obnovit")
                        }
                    },
                    colors = TopAppBarDefaults.topAppBarColors(
                        containerColor = hiroBackground,
                        titleContentColor = hiroOnSurface,
                        navigationIconContentColor = hiroOnSurface,
                        actionIconContentColor = hiroOnSurface,
                    ),
                )
            },
            containerColor = hiroBackground,
        ) { inner ->
            when {
                // Branch order matters. With isLoading true and no overview, the spinner shows.
                // With isLoading false, an error and no overview, the error state shows. Once an
                // overview exists, the list shows even while loading or after an error.
                vm.isLoading && vm.overview == null -> {
                    Box(
                        modifier = Modifier
                            .fillMaxSize()
                            .padding(inner),
                        contentAlignment = Alignment.Center,
                    ) { CircularProgressIndicator() }
                }

                vm.errorMessage != null && vm.overview == null -> {
                    // The fallback gives ErrorState a non-null String because errorMessage is read
                    // from the view model again here. The bound vm::load reference lets retry go
                    // through the same load path as the other refresh triggers.
                    ErrorState(error = vm.errorMessage ?: "Chyba", onRetry = vm::load, modifier = Modifier.padding(inner))
                }

                else -> {
                    // The overview can still be null here when nothing is loading and there is no
                    // error, for example before the first load starts. In that case the summary
                    // receives null.
                    val overview = vm.overview
                    LazyColumn(
                        modifier = Modifier
                            .fillMaxSize()
                            .padding(inner),
                        contentPadding = PaddingValues(horizontal = 16.dp, vertical = 16.dp),
                        verticalArrangement = Arrangement.spacedBy(20.dp),
                    ) {
                        item {
                            Text(
                                "Souhrn",
                                style = MaterialTheme.typography.titleMedium,
                                color = hiroOnSurface,
                            )
                            Spacer(Modifier.height(8.dp))
                            SummaryItem(overview?.summary)
                        }
                        // A failed sync or reload keeps the list and says why above the action.
                        vm.errorMessage?.let { item(key = "err") { ErrorItem(it) } }
                        // The error and status rows are independent, so both can show at once,
                        // with the error placed first.
                        vm.statusMessage?.let { item(key = "ok") { StatusItem(it) } }
                        // Lazy list keys must be unique across every item, including the edge ids
                        // below. The fixed keys keep this row's identity stable when the rows
                        // above it appear or disappear.
                        item(key = "sync") { SyncItem(vm) }
                        item {
                            Text(
                                "Edge servery",
                                style = MaterialTheme.typography.titleMedium,
                                color = hiroOnSurface,
                            )
                            Spacer(Modifier.height(8.dp))
                        }
                        // Each card is keyed by edge id, so a vm.edges list that repeats an id
                        // would break the unique-key rule.
                        items(
                            items = vm.edges,
                            key = { it.id },
                        ) { edge ->
                            EdgeCard(edge)
                        }
                    }
                }
            }
        }
    }
}

@Composable
internal fun FleetSummaryRow(
    cameras: String,
    edgeServers: String,
    networkDevices: String,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Each card gets weight 1f, so the three cards share the width left after the two 8dp gaps
        // equally.
        SummaryCard("Kamery", cameras, Modifier.weight(1f))
        SummaryCard("Edge online", edgeServers, Modifier.weight(1f))
        SummaryCard("Zařízení v síti", networkDevices, Modifier.weight(1f))
    }
}

@Composable
private fun SummaryCard(title: String, value: String, modifier: Modifier = Modifier) {
    Card(
        modifier = modifier,
        colors = CardDefaults.cardColors(containerColor = hiroSurface),
    ) {
        Column(modifier = Modifier.padding(12.dp)) {
            // The value is drawn large above its muted label.
            Text(value, style = MaterialTheme.typography.titleLarge)
            Text(title, style = MaterialTheme.typography.labelMedium, color = hiroOnSurfaceMuted)
        }
    }
}

@Composable
internal fun EdgeCard(edge: EdgeServer) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = hiroSurface),
    ) {
        Column(
            modifier = Modifier.padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            Text(edge.name, style = MaterialTheme.typography.titleSmall)
            // Only the online flag picks both the label and its colour: true gives "online" in the
            // success colour, false gives "offline" in the warning colour.
            Text(
                if (edge.online) "online" else "offline",
                color = if (edge.online) hiroSuccess else hiroWarning,
                style = MaterialTheme.typography.labelMedium,
            )
            // A null baseUrl drops this line entirely. Otherwise it is cut to a single line with
            // an ellipsis.
            edge.baseUrl?.let {
                Text(
                    it,
                    style = MaterialTheme.typography.labelSmall,
                    color = hiroOnSurfaceMuted,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            // A missing camera count shows as 0 and a false authOk shows as a dash. For example,
            // authOk true with camerasCount null renders "Auth: OK · Kamery: 0".
            Text(
                "Auth: ${if (edge.authOk) "OK" else "—"} · Kamery: ${edge.camerasCount ?: 0}",
                style = MaterialTheme.typography.bodySmall,
                color = hiroOnSurfaceMuted,
            )
        }
    }
}
