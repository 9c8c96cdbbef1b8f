package cz.pelvimex.ai.ui.trading

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun LazyItemScope.TradingGlassCardItem(
    viewModel: TradingViewModel,
) {
    // Chart and chips read the same showSma20, showEma12 and showBb values, so each chip's state
    // always matches the overlay drawn on the chart.
    TradingGlassCard(padding = 10.dp) {
        TradingInteractiveChart(
            chart = viewModel.chart,
            symbol = viewModel.symbol,
            timeframe = viewModel.timeframe,
            lastLiveTickAt = viewModel.lastLiveTickAt,
            livePollEnabled = viewModel.livePollEnabled,
            showSma20 = viewModel.showSma20,
            showEma12 = viewModel.showEma12,
            showBb = viewModel.showBb,
            true,
        )
        Spacer(Modifier.height(10.dp))
        TradingIndicatorChips(
            showSma20 = viewModel.showSma20,
            showEma12 = viewModel.showEma12,
            showBb = viewModel.showBb,
            onSma20 = viewModel::toggleSma20,
            onEma12 = viewModel::toggleEma12,
            onBb = viewModel::toggleBb,
        )
    }
}
