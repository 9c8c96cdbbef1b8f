/*
 * Shows a learning overview as a lazy-list item by passing it straight to LearningStatsCard.
 */
package cz.pelvimex.ai.ui.learning

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import cz.pelvimex.ai.data.api.LearningOverview

@Composable
internal fun LazyItemScope.LearningStatsItem(overview: LearningOverview) {
    LearningStatsCard(overview)
}
