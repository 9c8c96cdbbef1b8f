/*
 * Immutable chart snapshot: bars are required, while overlays, sources, live bid/ask quotes and a
 * message are optional.
 */
package cz.pelvimex.ai.data.api

data class TradingChartState(
    val bars: List<TradingOhlcBar>,
    val bubbles: List<TradingPredictionBubble> = emptyList(),
    val shapes: List<TradingOverlayShape> = emptyList(),
    val chartSource: String? = null,
    val executionSource: String? = null,
    val liveBid: Double? = null,
    val liveAsk: Double? = null,
    val message: String? = null,
)
