/*
 * Builds the learning screen. It gets a LearningViewModel scoped to the current owner, loads it
 * once and polls while the screen is in composition. Everything it shows is read from the view
 * model's properties: loading state, overview, autonomous status, messages and the two focus item
 * lists. Images chosen in the system photo picker go back to the view model for upload. The card
 * composables below it only render nullable API objects, falling back to zero counts or leaving
 * out lines when data is missing.
 */
package cz.pelvimex.ai.ui.learning

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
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
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import cz.pelvimex.ai.data.api.AutonomousLearningStatus
import cz.pelvimex.ai.data.api.LearningItem
import cz.pelvimex.ai.data.api.LearningOverview
import cz.pelvimex.ai.data.api.MobileApi
import cz.pelvimex.ai.ui.theme.hiroAccent
import cz.pelvimex.ai.ui.theme.hiroBackground
import cz.pelvimex.ai.ui.theme.hiroError
import cz.pelvimex.ai.ui.theme.hiroOnSurfaceMuted
import cz.pelvimex.ai.ui.theme.hiroSuccess
import cz.pelvimex.ai.ui.theme.hiroSurface
import cz.pelvimex.ai.ui.theme.hiroWarning

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun LearningScreen(
    api: MobileApi,
    onUnauthorized: () -> Unit,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Only the application context is passed to the factory, because the view model can outlive
    // this composition and the activity it belongs to.
    val context = LocalContext.current
    // viewModel() returns the instance already stored for the current ViewModelStoreOwner and uses
    // the factory only on first creation, so a later api or onUnauthorized does not reach an
    // existing instance.
    val viewModel: LearningViewModel = viewModel(
        factory = LearningViewModel.factory(api, context.applicationContext, onUnauthorized),
    )
    // With the Unit key this runs once per entry into composition, not on recomposition; leaving
    // the screen and returning loads again.
    LaunchedEffect(Unit) {
        viewModel.load()
    }
    // Polling is tied to the composition lifetime: startPolling runs on entry and the paired
    // stopPolling runs in onDispose when the screen leaves, so polling does not continue in the
    // background.
    DisposableEffect(Unit) {
        viewModel.startPolling()
        onDispose { viewModel.stopPolling() }
    }
    // The launcher is registered during composition and remembered, so it stays usable across
    // recompositions; maxItems caps a single selection at 12 images.
    val pickImages = rememberLauncherForActivityResult(
        ActivityResultContracts.PickMultipleVisualMedia(maxItems = 12),
    ) { uris ->
        if (uris.isNotEmpty()) {
            viewModel.uploadDatasetImages(uris)
        }
    }
    // Refresh is shown only when a load runs over existing data. On the first load the overview is
    // null, so isRefreshing is false and the centred spinner below appears instead of the pull
    // indicator.
    PullToRefreshBox(
        isRefreshing = viewModel.isLoading && viewModel.overview != null,
        onRefresh = { viewModel.load() },
        modifier = modifier.fillMaxSize(),
    ) {
        // The Scaffold sits inside the refresh box, so the pull gesture and its indicator cover
        // the whole screen, top bar included.
        Scaffold(
            topBar = {
                Column {
                    TopAppBar(
                        title = { Text("Učení") },
                        navigationIcon = {
                            IconButton(onClick = onBack) {
                                Icon(Icons.Filled.ArrowBack, contentDescription = "Zpět")
                            }
                        },
                        actions = {
                            IconButton(onClick = { viewModel.load() }) {
                                Icon(Icons.Filled.Refresh, contentDescription = "Obnovit")
                            }
                        },
                        colors = TopAppBarDefaults.topAppBarColors(containerColor = hiroSurface),
                    )
                    // The error and action messages are separate optional lines under the app bar,
                    // and both can show at the same time.
                    viewModel.errorMessage?.let { message ->
                        Text(
                            message,
                            color = hiroError,
                            modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
                            style = MaterialTheme.typography.labelSmall,
                        )
                    }
                    viewModel.actionMessage?.let { message ->
                        Text(
                            message,
                            color = hiroSuccess,
                            modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
                            style = MaterialTheme.typography.labelSmall,
                        )
                    }
                }
            },
            containerColor = hiroBackground,
        ) { padding ->
            if (viewModel.isLoading && viewModel.overview == null) {
                // The full-screen spinner appears only while no overview has been loaded yet;
                // later reloads keep the list visible and rely on the pull indicator.
                Box(Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) {
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        CircularProgressIndicator(color = hiroAccent)
                        Spacer(Modifier.height(12.dp))
                        Text("Načítám stav učení…", color = hiroOnSurfaceMuted)
                    }
                }
            } else {
                // The list is also shown when loading has finished without an overview, for
                // example after a failed load, because each card handles null data.
                LazyColumn(
                    modifier = Modifier.fillMaxSize().padding(padding),
                    contentPadding = PaddingValues(12.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    item {
                        // A null autonomous status still renders the card, with the idle label.
                        AutonomousStatusCard(viewModel.autonomous)
                    }
                    item {
                        LearningStatsCard(viewModel.overview)
                    }
                    item {
                        // This button starts the same launcher restricted to images, so the result
                        // goes through the callback registered above.
                        Button(
                            onClick = {
                                pickImages.launch(
                                    PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly),
                                )
                            },
                            modifier = Modifier.fillMaxWidth(),
                        ) {
                            Text("Nahrát obrázky")
                        }
                    }
                    // Research run, online algorithm and the control mode.
                    item {
                        Card(
                            modifier = Modifier.fillMaxWidth(),
                            colors = CardDefaults.cardColors(containerColor = hiroSurface),
                        ) {
                            // The launcher is passed down so actions inside the column start the
                            // same picker and share its upload callback.
                            LearningActionsColumn(viewModel, pickImages)
                        }
                    }
                    item {
                        Text("Fronty", color = hiroAccent, style = MaterialTheme.typography.titleSmall)
                    }
                    item {
                        Text("Aktivní", color = hiroAccent, style = MaterialTheme.typography.labelLarge)
                    }
                    // An empty list is replaced by one placeholder item, so a section heading is
                    // never left without content.
                    if (viewModel.activeFocusItems.isEmpty()) {
                        item {
                            Text(
                                "Žádné aktivní fronty.",
                                color = hiroOnSurfaceMuted,
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }
                    } else {
                        // No key is given, so items are identified by their position in the list.
                        items(viewModel.activeFocusItems) { learningItem ->
                            LearningItemCard(learningItem)
                        }
                    }
                    item {
                        Text("K revizi", color = hiroAccent, style = MaterialTheme.typography.labelLarge)
                    }
                    if (viewModel.queuedFocusItems.isEmpty()) {
                        item {
                            Text(
                                "Žádné položky k revizi.",
                                color = hiroOnSurfaceMuted,
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }
                    } else {
                        items(viewModel.queuedFocusItems) { learningItem ->
                            LearningItemCard(learningItem)
                        }
                    }
                }
            }
        }
    }
}

/**
 * Stateless renderer. A null status still shows the header row with the idle label, and every
 * other line is left out.
 */
@Composable
internal fun AutonomousStatusCard(status: AutonomousLearningStatus?) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = hiroSurface),
    ) {
        Column(
            modifier = Modifier.padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text("Autonomní výzkum", color = hiroAccent, style = MaterialTheme.typography.labelLarge)
                // Comparing with true treats both a null status and a null flag as idle.
                Text(
                    if (status?.isActive == true) "běží" else "nečinný",
                    color = if (status?.isActive == true) hiroSuccess else hiroOnSurfaceMuted,
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
            status?.statusLabel?.let { label ->
                Text(label, fontWeight = FontWeight.Medium, style = MaterialTheme.typography.bodyMedium)
            }
            // Activity, target and stage joined into one detail line
            val detail = buildString {
                status?.activityLabel?.let { append(it) }
                status?.currentTarget?.takeIf { it.isNotBlank() }?.let {
                    // The separator is added only after earlier text, so the first part has no
                    // leading dot. Example: activity null, target "A", stage "B" gives "A · B".
                    if (isNotEmpty()) append(" · ")
                    append(it)
                }
                status?.stage?.takeIf { it.isNotBlank() }?.let {
                    if (isNotEmpty()) append(" · ")
                    append(it)
                }
            }
            // The blank check also hides the line when the only content is a blank activityLabel.
            if (detail.isNotBlank()) {
                Text(detail, color = hiroOnSurfaceMuted, style = MaterialTheme.typography.bodySmall)
            }
            // The value is copied into a local so it can be smart-cast to non-null and captured in
            // the progress lambda.
            val progressPercent = status?.progressPercent
            if (status != null && progressPercent != null) {
                // The indicator takes a fraction from 0 to 1, so the percentage is divided by 100;
                // for example, 45 becomes 0.45.
                LinearProgressIndicator(
                    progress = { progressPercent / 100f },
                    modifier = Modifier.fillMaxWidth().height(6.dp),
                    color = hiroAccent,
                )
                val progressText = buildString {
                    append("$progressPercent %")
                    // Query counts take precedence over target counts. With totalQueries 0,
                    // totalTargets 5 and doneTargets 2 at 45 percent, the text is "45 % · cíle
                    // 2/5"; if both totals are zero, only the percentage is shown.
                    if (status.totalQueries > 0) {
                        append(" · dotazy ${status.doneQueries}/${status.totalQueries}")
                    } else if (status.totalTargets > 0) {
                        append(" · cíle ${status.doneTargets}/${status.totalTargets}")
                    }
                }
                Text(progressText, color = hiroOnSurfaceMuted, style = MaterialTheme.typography.labelSmall)
            }
            // The scheduler line appears only for a non-blank value and uses the warning colour.
            status?.schedulerStatus?.takeIf { it.isNotBlank() }?.let { scheduler ->
                Text("Scheduler: $scheduler", color = hiroWarning, style = MaterialTheme.typography.labelSmall)
            }
        }
    }
}

/**
 * Stateless renderer. A null overview shows every chip as "0" and leaves out the score and summary
 * lines.
 */
@Composable
internal fun LearningStatsCard(overview: LearningOverview?) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = hiroSurface),
    ) {
        Column(
            modifier = Modifier.padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Text("Přehled učení", color = hiroAccent, style = MaterialTheme.typography.labelLarge)
            overview?.score?.let { score ->
                Text(score, style = MaterialTheme.typography.headlineSmall)
            }
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Missing counts default to 0 so every chip always renders, and weight(1f) splits
                // each row into three equal columns.
                StatChip("Témata", (overview?.topicsTotal ?: 0).toString(), Modifier.weight(1f))
                StatChip("Focus", (overview?.focusTopicsTotal ?: 0).toString(), Modifier.weight(1f))
                StatChip("Review", (overview?.reviewQueueTotal ?: 0).toString(), Modifier.weight(1f))
            }
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                StatChip("Aktivní", (overview?.focusActive ?: 0).toString(), Modifier.weight(1f))
                StatChip("Kritické", (overview?.focusCritical ?: 0).toString(), Modifier.weight(1f))
                StatChip("Ke kontrole", (overview?.focusNeedsReview ?: 0).toString(), Modifier.weight(1f))
            }
            // Raw JSON summaries are not shown
            overview?.summary
                ?.takeIf {
                    // The leading whitespace is trimmed before the check, so a summary such as "
                    // {..." is still hidden, while text that has a brace later on is shown.
                    it.isNotBlank() &&
                        !it.trimStart().startsWith("{") &&
                        !it.trimStart().startsWith("[")
                }
                ?.let { summary ->
                    Text(summary, color = hiroOnSurfaceMuted, style = MaterialTheme.typography.bodySmall)
                }
        }
    }
}

/**
 * Shows the value above its label. The caller's modifier, which carries the row weight, comes
 * first and the padding is added after it.
 */
@Composable
private fun StatChip(
    label: String,
    value: String,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier.padding(8.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            value,
            color = hiroAccent,
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.titleMedium,
        )
        Text(label, color = hiroOnSurfaceMuted, style = MaterialTheme.typography.labelSmall)
    }
}

/**
 * The title is always shown; status and updatedAt each add a line only when non-null, and
 * updatedAt is shown as the raw string without formatting.
 */
@Composable
internal fun LearningItemCard(item: LearningItem) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = hiroSurface),
    ) {
        Column(
            modifier = Modifier.padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            Text(item.title, style = MaterialTheme.typography.bodyLarge)
            item.status?.let { status ->
                Text(status, color = hiroOnSurfaceMuted, style = MaterialTheme.typography.labelSmall)
            }
            item.updatedAt?.let { updatedAt ->
                Text(updatedAt, color = hiroOnSurfaceMuted, style = MaterialTheme.typography.labelSmall)
            }
        }
    }
}
