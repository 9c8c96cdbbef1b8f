/*
 * Renders the learning screen body from the view model's state, which this function reads but
 * never modifies. It shows optional error and success banners, autonomous status, statistics,
 * action controls, an item-count header, and then either an empty-state hint or one card per item.
 * The image-picker launcher is only passed through to the action column.
 */
package cz.pelvimex.ai.ui.learning

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cz.pelvimex.ai.ui.theme.hiroAccent
import cz.pelvimex.ai.ui.theme.hiroOnSurfaceMuted
import cz.pelvimex.ai.ui.theme.hiroSurface

// Scaffold body of the learning screen: a spinner on the first load, otherwise the overview list.
@Composable
internal fun LearningScreenContent(
    viewModel: LearningViewModel,
    pickImages: ManagedActivityResultLauncher<PickVisualMediaRequest, List<@JvmWildcard Uri>>,
    innerPadding: PaddingValues,
) {
    // Both conditions are needed for the spinner, so a reload that already has an overview keeps
    // the list on screen instead of blanking it.
    if (viewModel.isLoading && viewModel.overview == null) {
        Box(
            modifier = Modifier.fillMaxSize().padding(innerPadding),
            contentAlignment = Alignment.Center,
        ) {
            CircularProgressIndicator(color = hiroAccent)
        }
    } else {
        val overview = viewModel.overview
        val auto = viewModel.autonomous
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(innerPadding),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // Each banner is added only while its message is non-null, and its fixed key keeps its
            // position stable across recompositions.
            viewModel.errorMessage?.let { error ->
                item(key = "err") {
                    ErrorItem(error)
                }
            }
            viewModel.actionMessage?.let { info ->
                item(key = "ok") {
                    SuccessItem(info)
                }
            }
            item(key = "autonomous") {
                AutonomousStatusCard(auto)
            }
            item(key = "stats") {
                // The overview can still be null here, for example when loading finished without
                // producing one, so the stats card must accept null.
                LearningStatsCard(overview)
            }
            item(key = "control") {
                Card(
                    colors =
                        CardDefaults.cardColors(
                            containerColor = hiroSurface,
                        ),
                ) {
                    LearningActionsColumn(viewModel, pickImages)
                }
            }
            item(key = "items-h") {
                // A null overview or null item list shows a count of 0.
                Text(
                    "Položky (${overview?.items?.size ?: 0})",
                    color = hiroAccent,
                )
            }
            val items = overview?.items.orEmpty()
            // The hint is hidden while loading, so an empty list during a refresh shows neither
            // the hint nor any cards.
            if (items.isEmpty() && !viewModel.isLoading) {
                item(key = "empty") {
                    Text(
                        "Zatím žádné učební položky.\nPro plně autonomní učení jen shazujte " +
                            "screenshoty přes Sdílet — importovací klad extrahuje fakta i sám.",
                        color = hiroOnSurfaceMuted,
                        fontSize = 13.sp,
                    )
                }
            } else {
                // Item ids serve as LazyColumn keys, so they must be unique within the list, or
                // Compose throws.
                items(items, key = { it.id }) { item ->
                    LearningItemCard(item)
                }
            }
        }
    }
}
