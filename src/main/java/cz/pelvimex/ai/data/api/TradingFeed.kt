/*
 * Bundles predictions and a nullable live signal with optional outlook, strategy rows and error
 * text.
 */
package cz.pelvimex.ai.data.api

data class TradingFeed(
    val predictions: List<TradingPrediction>,
    val live: TradingLiveSignal?,
    val mlOutlook: TradingMlOutlook? = null,
    val strategies: List<TradingStrategyRow> = emptyList(),
    val error: String? = null,
)
