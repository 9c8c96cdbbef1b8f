/*
 * Renders the content editorial screen from the state of a ContentEditorialViewModel, which is
 * built from the given api and onUnauthorized callback. Loading starts once when the screen enters
 * composition, and again from the pull gesture or the top-bar button. Both go through
 * viewModel.load(). The body reads the view model's overview, brands, selected brand, messages,
 * agents and drafts. It shows either a centred spinner before any overview exists or a lazy list
 * of cards. Each draft card shows buttons chosen by the draft's status and hands each tap,
 * together with the view model and that draft, to a matching action function.
 */
package cz.pelvimex.ai.ui.content

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel

import cz.pelvimex.ai.data.api.ContentAgentSummary
import cz.pelvimex.ai.data.api.ContentBrandSummary
import cz.pelvimex.ai.data.api.ContentDraft
import cz.pelvimex.ai.data.api.ContentEditorialOverview
import cz.pelvimex.ai.data.api.MobileApi
import cz.pelvimex.ai.ui.theme.HiroAccent
import cz.pelvimex.ai.ui.theme.hiroAccent
import cz.pelvimex.ai.ui.theme.hiroBackground
import cz.pelvimex.ai.ui.theme.hiroError
import cz.pelvimex.ai.ui.theme.hiroOnSurfaceMuted
import cz.pelvimex.ai.ui.theme.hiroSuccess
import cz.pelvimex.ai.ui.theme.hiroSurface

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ContentEditorialScreen(
    api: MobileApi,
    onUnauthorized: () -> Unit,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The factory is used only when the current ViewModelStoreOwner has no
    // ContentEditorialViewModel yet, so an api or onUnauthorized passed on a later composition
    // does not reach an existing instance.
    val viewModel: ContentEditorialViewModel =
        viewModel(factory = ContentEditorialViewModel.factory(api, onUnauthorized))

    // With a Unit key the effect runs once per entry into composition, not on recomposition;
    // leaving and re-entering the screen calls load() again even if the view model instance
    // survived.
    LaunchedEffect(Unit) {
        viewModel.load()
    }

    // The box wraps the whole Scaffold, so the pull gesture works anywhere on the screen; during
    // the first load the body's own spinner is shown and the box reports not refreshing.
    PullToRefreshBox(
        // The refresh indicator only shows once an overview has been loaded.
        isRefreshing = viewModel.isLoading && viewModel.overview != null,
        onRefresh = { viewModel.load() },
        modifier = modifier.fillMaxSize(),
    ) {
        // innerPadding carries the top bar's height into the body, so the list starts below the
        // bar rather than under it.
        Scaffold(
            topBar = {
                ContentEditorialTopBar(
                    onBack = onBack,
                    viewModel = viewModel,
                )
            },
            containerColor = hiroBackground,
        ) { innerPadding ->
            ContentEditorialBody(
                viewModel = viewModel,
                modifier = Modifier.padding(innerPadding),
            )
        }
    }
}

/** Back to where Content was opened from, and a reload that waits for a running one. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun ContentEditorialTopBar(
    onBack: () -> Unit,
    viewModel: ContentEditorialViewModel,
) {
    // The refresh action is disabled while viewModel.isLoading is true, so a tap cannot start a
    // second load over a running one; the pull gesture in the caller has no such guard.
    TopAppBar(
        title = { Text("Obsah") },
        navigationIcon = {
            IconButton(onClick = onBack) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Zpět")
            }
        },
        actions = {
            IconButton(onClick = { viewModel.load() }, enabled = !viewModel.isLoading) {
                Icon(Icons.Filled.Refresh, contentDescription = "Obnovit")
            }
        },
        colors = TopAppBarDefaults.topAppBarColors(containerColor = hiroBackground),
    )
}

/**
 * The "all brands" chip counts as selected when selectedId is null or blank, and tapping it passes
 * null; a brand chip is selected only on an exact id match. For example, selectedId "b1" selects
 * just the chip whose brand.id is "b1".
 */
@Composable
private fun BrandFilterRow(
    brands: List<ContentBrandSummary>,
    selectedId: String?,
    onSelect: (String?) -> Unit,
) {
    // Horizontal scrolling lets any number of brand chips fit in one line instead of squeezing
    // them.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        FilterChip(
            selected = selectedId.isNullOrBlank(),
            onClick = { onSelect(null) },
            label = { allBrandsLabel() },
            colors = FilterChipDefaults.filterChipColors(
                selectedContainerColor = hiroAccent.copy(alpha = 0.25f),
            ),
        )
        brands.forEach { brand ->
            FilterChip(
                selected = selectedId == brand.id,
                onClick = { onSelect(brand.id) },
                label = { Text(brand.name) },
                colors = FilterChipDefaults.filterChipColors(
                    selectedContainerColor = hiroAccent.copy(alpha = 0.25f),
                ),
            )
        }
    }
}

/**
 * Lists agent names, each with an optional muted subtitle line; an empty list shows a single hint
 * text in place of the names.
 */
@Composable
private fun AgentsSection(agents: List<ContentAgentSummary>) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = hiroSurface),
    ) {
        Column(
            modifier = Modifier.padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Text(
                "Agenti",
                color = hiroAccent,
                style = MaterialTheme.typography.titleSmall,
            )
            if (agents.isEmpty()) {
                Text(
                    "Žádní agenti pro tuto značku. Agenti se přiřadí ke značce v dashboardu.",
                    color = hiroOnSurfaceMuted,
                    style = MaterialTheme.typography.bodySmall,
                )
            } else {
                // The subtitle joins brand name, platform and status, dropping blank parts and the
                // status "active". For example, brand "A", platform "instagram" and status
                // "active" give "A · instagram", while status "paused" gives "A · instagram ·
                // paused".
                agents.forEach { agent ->
                    val subtitle = listOfNotNull(
                        agent.brandName.takeIf { it.isNotBlank() },
                        agent.platform.takeIf { it.isNotBlank() },
                        agent.status.takeIf { it.isNotBlank() && it != "active" },
                    ).joinToString(" · ")
                    Text(
                        agent.name,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    // When all three parts were dropped the joined string is empty and no subtitle
                    // line is drawn.
                    if (subtitle.isNotBlank()) {
                        Text(
                            subtitle,
                            color = hiroOnSurfaceMuted,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
            }
        }
    }
}

/**
 * Stateless card: it only reads the draft and calls back, so every change to a draft has to come
 * back through the caller's list.
 */
@Composable
private fun ContentDraftCard(
    draft: ContentDraft,
    onApprove: () -> Unit,
    onReject: () -> Unit,
    onPublishDryRun: () -> Unit,
    onPublishLive: () -> Unit,
    onVariants: () -> Unit,
    onPickWinner: () -> Unit,
    onRepostWinner: () -> Unit,
    onPillarRepost: () -> Unit,
) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = hiroSurface),
    ) {
        Column(
            modifier = Modifier.padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Header example: platform "facebook", status "approved", variantLabel "B" and
            // variantWinner true give "facebook · approved · B · vítěz". A null variantLabel adds
            // nothing, and a null or false variantWinner adds nothing either.
            Text(
                text = "${draft.platform} · ${draft.status}" +
                    (draft.variantLabel?.let { " · $it" } ?: "") +
                    if (draft.variantWinner == true) " · vítěz" else "",
                color = hiroAccent,
                style = MaterialTheme.typography.labelMedium,
            )
            // A blank topic or caption shows a dash, so the card keeps the same rows for every
            // draft.
            Text(
                draft.topic.ifBlank { "—" },
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
                style = MaterialTheme.typography.titleSmall,
            )
            Text(
                draft.caption.ifBlank { "—" },
                color = hiroOnSurfaceMuted,
                maxLines = 4,
                overflow = TextOverflow.Ellipsis,
                style = MaterialTheme.typography.bodySmall,
            )
            // The schedule and webhook lines appear only when their value is non-null and not
            // blank; the text is shown as received.
            draft.scheduledPublishAt?.takeIf { it.isNotBlank() }?.let { schedule ->
                Text(
                    "Plánováno: $schedule",
                    color = hiroOnSurfaceMuted,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
            draft.webhookStatus?.takeIf { it.isNotBlank() }?.let { hook ->
                Text(
                    "Webhook: $hook",
                    color = hiroSuccess,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
            // An approved draft has six actions, more than a phone's width: the row scrolls.
            Row(
                modifier = Modifier.horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // The statuses "pending", "draft" and "pending_approval" get approve and reject,
                // "approved" gets the six publish and variant actions, and any other status shows
                // an empty row with no buttons.
                when (draft.status) {
                    "pending", "draft", "pending_approval" -> {
                        Button(
                            onClick = onApprove,
                            colors = ButtonDefaults.buttonColors(containerColor = hiroSuccess),
                        ) { approveLabel() }
                        OutlinedButton(onClick = onReject) { rejectLabel() }
                    }
                    "approved" -> {
                        OutlinedButton(onClick = onPublishDryRun) { publishDryRunLabel() }
                        Button(
                            onClick = onPublishLive,
                            colors = ButtonDefaults.buttonColors(containerColor = hiroAccent),
                        ) { publishLiveLabel() }
                        OutlinedButton(onClick = onVariants) { variantsLabel() }
                        OutlinedButton(onClick = onPickWinner) { pickWinnerLabel() }
                        OutlinedButton(onClick = onRepostWinner) { repostWinnerLabel() }
                        OutlinedButton(onClick = onPillarRepost) { pillarRepostLabel() }
                    }
                    else -> Unit
                }
            }
        }
    }
}

/**
 * Body of the editorial screen: overview, brand filter, messages, agents, analytics and the
 * drafts with their actions, or the empty state.
 */
@Composable
internal fun ContentEditorialBody(viewModel: ContentEditorialViewModel, modifier: Modifier = Modifier) {
    // The body delegates to an extension on the view model so the content can read its state
    // without qualification.
    viewModel.ContentEditorialScreenContent(modifier)
}

@Composable
private fun ContentEditorialViewModel.ContentEditorialScreenContent(modifier: Modifier) {
    // The item lambdas run in LazyListScope, where `this` is no longer the view model.
    val viewModel = this
    // Only the first load shows a spinner; later reloads keep the current overview visible.
    if (isLoading && overview == null) {
        Box(
            modifier = modifier
                .fillMaxSize(),
            contentAlignment = Alignment.Center,
        ) {
            CircularProgressIndicator(color = HiroAccent)
        }
        // The early return skips the whole list, so no messages or drafts are shown until the
        // first overview arrives or loading stops.
        return
    }

    LazyColumn(
        modifier = modifier
            .fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // A failed first load leaves no overview; the error line below still explains why.
        overview?.let { item { SummaryCard(it) } }
        // The chip row is omitted when there are no brands; a chip tap calls selectBrand with the
        // brand id, or with null for all brands.
        if (brands.isNotEmpty()) item { BrandFilterRow(brands, selectedBrandId, viewModel::selectBrand) }
        // Error and action messages are separate items, so both can show at once, error first in
        // the error colour.
        errorMessage?.let { message ->
            item { Text(message, color = hiroError, style = MaterialTheme.typography.bodyMedium) }
        }
        actionMessage?.let { message ->
            item { Text(message, color = hiroSuccess, style = MaterialTheme.typography.bodyMedium) }
        }
        // The agents card is always added, even for an empty list, so its hint about assigning
        // agents stays visible.
        item { AgentsSection(agents) }
        // The engagement card receives the whole view model rather than selected values.
        item { ContentEngagementCard(viewModel) }
        item {
            Text(
                "Drafty",
                style = MaterialTheme.typography.titleLarge,
                color = MaterialTheme.colorScheme.onSurface,
            )
        }
        // With no drafts, a single empty-state item replaces the cards. Otherwise each card's
        // callbacks pass the view model and that draft to the action functions. Pillar repost is
        // the exception: it calls scheduleWinnerPillars directly with the draft's id and brandId.
        if (drafts.isEmpty()) {
            item { ContentEditorialEmptyItem(viewModel) }
        } else {
            // Keying by draft id keeps each card's Compose state attached to its draft when drafts
            // are added, removed or reordered.
            items(drafts, key = { it.id }) { draft ->
                ContentDraftCard(
                    draft = draft,
                    onApprove = { ApproveDraftAction(viewModel, draft) },
                    onReject = { RejectDraftAction(viewModel, draft) },
                    onPublishDryRun = { PublishDryRunDraftAction(viewModel, draft) },
                    onPublishLive = { PublishLiveDraftAction(viewModel, draft) },
                    onVariants = { GenerateVariantsAction(viewModel, draft) },
                    onPickWinner = { PickWinnerAction(viewModel, draft) },
                    onRepostWinner = { ScheduleWinnerRepostsAction(viewModel, draft) },
                    onPillarRepost = { scheduleWinnerPillars(draft.id, draft.brandId) },
                )
            }
        }
    }
}

/** Counts of the (filtered) overview and the drafts per status, e.g. "approved 2 · rejected 1". */
@Composable
private fun SummaryCard(overview: ContentEditorialOverview) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = hiroSurface),
    ) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text("Přehled", style = MaterialTheme.typography.titleSmall, color = hiroAccent)
            Text(
                "Značky ${overview.brands} · Agenti ${overview.agents} · Drafty ${overview.drafts} · Kalendář ${overview.calendarItems}",
                style = MaterialTheme.typography.bodyMedium,
            )
            // The status line appears only when the map has entries; it lists them in the map's
            // own iteration order.
            if (overview.draftsByStatus.isNotEmpty()) {
                Text(
                    overview.draftsByStatus.entries.joinToString(" · ") { "${it.key} ${it.value}" },
                    style = MaterialTheme.typography.bodySmall,
                    color = hiroOnSurfaceMuted,
                )
            }
        }
    }
}

// Button and chip labels of the draft card and the brand filter.

@Composable
private fun allBrandsLabel() = Text("Všechny značky")

@Composable
private fun approveLabel() = Text("Schválit")

@Composable
private fun rejectLabel() = Text("Zamítnout")

/**
 * Label of the first approved-state button, which calls onPublishDryRun.
 */
@Composable
private fun publishDryRunLabel() = Text("Zkušebně")

@Composable
private fun publishLiveLabel() = Text("Publikovat")

@Composable
private fun variantsLabel() = Text("A/B varianty")

@Composable
private fun pickWinnerLabel() = Text("Vybrat vítěze")

@Composable
private fun repostWinnerLabel() = Text("Repost vítěze")

/**
 * Label of the last approved-state button, whose tap reaches scheduleWinnerPillars.
 */
@Composable
private fun pillarRepostLabel() = Text("Do pilířů")
