/*
 * Bundles bubbles with a nullable outlook, where shapes default to an empty list.
 */
package cz.pelvimex.ai.data.api

data class TradingOverlayRefresh(
    val bubbles: List<TradingPredictionBubble>,
    val shapes: List<TradingOverlayShape> = emptyList(),
    val mlOutlook: TradingMlOutlook?,
)
