/*
 * One prediction bubble: only barTime, side and entryPrice are required, and the other fields
 * default to null.
 */
package cz.pelvimex.ai.data.api

data class TradingPredictionBubble(
    val barTime: String,
    val side: String,
    val entryPrice: Double,
    val targetPrice: Double? = null,
    val stopPrice: Double? = null,
    val confidence: Double? = null,
    val label: String? = null
)
