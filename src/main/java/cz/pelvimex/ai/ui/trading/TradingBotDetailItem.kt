package cz.pelvimex.ai.ui.trading

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

@Composable
internal fun LazyItemScope.TradingBotDetailItem(
    viewModel: TradingViewModel,
) {
    // Bot status, discipline gate and hub status are shown together in one card.
    TradingBotDetailCard(
        status = viewModel.botStatus,
        disciplineGate = viewModel.disciplineGate,
        hubStatus = viewModel.hubStatus,
    )
}
