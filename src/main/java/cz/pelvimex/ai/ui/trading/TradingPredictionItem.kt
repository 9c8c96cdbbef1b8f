/*
 * Renders one prediction row of a lazy list as a card whose expanded state is held in the view
 * model and toggled by prediction id.
 */
package cz.pelvimex.ai.ui.trading

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import cz.pelvimex.ai.data.api.TradingPrediction

@Composable
fun LazyItemScope.TradingPredictionItem(
    rows: List<TradingPrediction>,
    viewModel: TradingViewModel,
    rowIndex: Int,
) {
    val row = rows[rowIndex]
    TradingPredictionCard(
        prediction = row,
        expanded = row.id in viewModel.expandedPredictionIds,
        onToggle = { viewModel.togglePredictionExpanded(row.id) },
    )
}
