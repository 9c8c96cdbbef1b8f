package cz.pelvimex.ai.ui.trading

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import cz.pelvimex.ai.data.api.TradingMlOutlook

@Composable
internal fun LazyItemScope.TradingMlCardItem(
    outlook: TradingMlOutlook,
) {
    // Thin LazyItemScope wrapper that places the ML card as one list item.
    TradingMlCard(outlook = outlook)
}
