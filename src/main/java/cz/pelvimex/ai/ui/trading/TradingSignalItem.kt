package cz.pelvimex.ai.ui.trading

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import cz.pelvimex.ai.data.api.TradingLiveSignal

@Composable
internal fun LazyItemScope.TradingSignalItem(
    liveSignal: TradingLiveSignal?,
) {
    // A null signal shows the empty placeholder card instead of the hero card.
    if (liveSignal != null) TradingSignalHeroCard(signal = liveSignal) else TradingEmptySignalCard()
}
