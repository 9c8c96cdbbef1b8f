package cz.pelvimex.ai.ui.trading

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import cz.pelvimex.ai.data.api.TradingStrategyRow

@Composable
internal fun LazyItemScope.TradingStrategyItem(
    row: TradingStrategyRow,
) {
    // Each strategy row becomes one list item and is passed on unchanged.
    TradingStrategyCard(strategy = row)
}
