package cz.pelvimex.ai.ui.content

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import cz.pelvimex.ai.ui.theme.HiroAccent

@Composable
internal fun ContentEditorialViewModel.ContentEditorialScreenContent(padding: PaddingValues) {
    // Only the first load shows a spinner; later reloads keep the current overview visible.
    if (isLoading && overview == null) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding),
            contentAlignment = Alignment.Center,
        ) {
            CircularProgressIndicator(color = HiroAccent)
        }
        // Returning here means none of the list is composed until the first overview arrives.
        return
    }

    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .padding(padding),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        item { SummaryCard() }
        // The filter row appears only when there is at least one brand.
        if (brands.isNotEmpty()) item { BrandFilterRow() }
        // This item is always added, but it draws nothing while generateAllLabel is null.
        item {
            generateAllLabel?.let { label ->
                StatusBanner(
                    message = label,
                    tone = StatusTone.Neutral,
                )
            }
        }
        item { EditorialActionsCard() }
        item {
            Text(
                tr(en = "Draft plans", cs = "Spooly"),
                style = MaterialTheme.typography.titleLarge,
                color = MaterialTheme.colorScheme.onSurface,
            )
        }
        // With no drafts the header still shows, followed by a placeholder card.
        if (drafts.isEmpty()) {
            item { EmptyPlansCard() }
        } else {
            // Keying by plan id keeps each card's Compose state attached to its plan when drafts
            // are added, removed or reordered.
            items(drafts, key = { it.id }) { plan ->
                ContentDraftCard(
                    plan = plan,
                    onEdit = { editPlan(plan.id) },
                    onApprove = { approvePlan(plan.id) },
                    onArchive = { archivePlan(plan.id) },
                    onRegenerate = { regeneratePlan(plan.id) },
                    onGenerateMissingAssets = { createContentPieces(plan.id) },
                    onScheduleApprovedAssets = { createScheduledPosts(plan.id) },
                    onSaveForLater = { addPlanToCalendarIdeas(plan.id) },
                    onScheduleWinnerPillars = { scheduleWinnerPillars(plan.id, plan.brandId) },
                )
            }
        }
    }
}
