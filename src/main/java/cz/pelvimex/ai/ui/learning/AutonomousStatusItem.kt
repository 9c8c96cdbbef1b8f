/*
 * Shows an autonomous learning status as a lazy-list item by passing it straight to
 * AutonomousStatusCard.
 */
package cz.pelvimex.ai.ui.learning

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import cz.pelvimex.ai.data.api.AutonomousLearningStatus

@Composable
internal fun LazyItemScope.AutonomousStatusItem(status: AutonomousLearningStatus) {
    AutonomousStatusCard(status)
}
